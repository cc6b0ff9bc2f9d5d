// Stand-in for the host (Minecraft): the game window: its GLFW handle, framebuffer size, and the
// GUI scale picked as the game's "auto" does (the largest that keeps the GUI at least 320x240).
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle;
    private final int width;
    private final int height;
    private final int guiScale;

    /** Host side: wraps a window the launcher opened (its handle, framebuffer width and height). */
    public Window(long handle, int width, int height) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        // This stub fixes the scale at the automatic choice (1920x1080 gives 4); the game also
        // honours a GUI scale the player picks.
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        this.guiScale = scale;
    }

    public long handle() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }
}
