// Stand-in for the host (Minecraft): the chat input screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/**
 * The initial text is ignored here, while the game's chat screen puts it in its input box.
 */
public class ChatScreen extends Screen {
    public ChatScreen(String initial) {
        super(Component.literal("Chat"));
    }

    /** The game goes on behind the chat. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
