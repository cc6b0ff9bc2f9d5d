// Stand-in for the host (Minecraft): the title screen the game opens first.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * This screen draws only its title text, centred a quarter of the way down, with none of the
 * game's buttons, logo or panorama.
 */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        String name = title.getString();
        graphics.text(font, name, (width - font.width(name)) / 2, height / 4, 0xFFFFFFFF, true);
    }
}
