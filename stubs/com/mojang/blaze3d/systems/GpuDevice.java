// Stand-in for the host (Minecraft): the GPU device; here only its facts about the GL context.
package com.mojang.blaze3d.systems;

public final class GpuDevice {
    private final DeviceInfo info;

    /** @param zZeroToOne whether clip-space depth runs 0..1 (GL's default is -1..1) */
    public GpuDevice(boolean zZeroToOne) {
        this.info = new DeviceInfo(zZeroToOne);
    }

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    public record DeviceInfo(boolean isZZeroToOne) {
    }
}
