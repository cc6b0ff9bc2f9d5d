// Stand-in for the host (Minecraft): a render target with its color and depth textures (set by the launcher).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;

public class RenderTarget {
    public int width;
    public int height;
    protected GpuTexture colorTexture;
    protected GpuTexture depthTexture;

    public RenderTarget(int width, int height, GpuTexture color, GpuTexture depth) {
        this.width = width;
        this.height = height;
        this.colorTexture = color;
        this.depthTexture = depth;
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }
}
