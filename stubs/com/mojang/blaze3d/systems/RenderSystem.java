// Stand-in for the host (Minecraft): the render thread check and the GPU device of the GL context the launcher opens.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static Thread renderThread;
    private static GpuDevice device = new GpuDevice(false);

    private RenderSystem() {
    }

    /** Host side: marks the calling thread as the render thread and sets the device it renders with. */
    public static void initRenderer(GpuDevice gpu) {
        renderThread = Thread.currentThread();
        device = gpu;
    }

    public static boolean isOnRenderThread() {
        // Until initRenderer runs, every thread passes this check in this stub; in the game, no
        // thread does.
        return renderThread == null || Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static GpuDevice getDevice() {
        return device;
    }
}
