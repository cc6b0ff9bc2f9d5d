// Stand-in for the host (Minecraft): a texture on the GPU, with its label.
package com.mojang.blaze3d.textures;

public abstract class GpuTexture {
    private final String label;

    protected GpuTexture(String label) {
        this.label = label;
    }
}
