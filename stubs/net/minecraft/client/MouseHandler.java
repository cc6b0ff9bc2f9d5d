// Stand-in for the host (Minecraft): the mouse: cursor position in GUI pixels, buttons and wheel,
// routed to the open screen or to the attack/use key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** Host side: the cursor moved to GUI pixel ({@code x}, {@code y}). */
    public void onMove(double x, double y) {
        xpos = x;
        ypos = y;
    }

    /** Host side: button 0 (left), 1 (right) went down or up. */
    public void onButton(int button, boolean pressed) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), pressed);
        } else {
            if (pressed) screen.mouseClicked(new MouseButtonEvent(xpos, ypos, button), false);
            else KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), false);
        }
    }

    /** Host side: the wheel turned ({@code dy} > 0 is away from the player). */
    public void onScroll(double dx, double dy) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.mouseScrolled(xpos, ypos, dx, dy);
    }
}
