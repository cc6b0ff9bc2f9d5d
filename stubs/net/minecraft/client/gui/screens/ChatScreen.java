// Stand-in for the host (Minecraft): the chat input screen (holds the text it was opened with).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    protected final String initial;

    public ChatScreen(String initial) {
        super(Component.literal("Chat"));
        this.initial = initial;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
