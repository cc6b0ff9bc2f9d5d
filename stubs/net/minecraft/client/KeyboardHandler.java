// Stand-in for the host (Minecraft): raw key input from the window, routed to the open screen or the key mappings.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** One key event from window {@code handle}; {@code action} is GLFW_RELEASE (0), GLFW_PRESS (1) or GLFW_REPEAT (2). */
    public void keyPress(long handle, int action, KeyEvent event) {
        if (handle != minecraft.getWindow().handle()) return;
        Screen screen = minecraft.gui.screen();
        // Keys the game acts on itself, such as Escape, F1 to F11 and F3 combinations, get no
        // handling here, unlike in Minecraft's KeyboardHandler.
        if (action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(event.key()), false);
            if (screen != null) screen.keyReleased(event);
        } else if (screen != null) {
            screen.keyPressed(event);
        } else {
            KeyMapping.set(com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(event.key()), true);
        }
    }
}
