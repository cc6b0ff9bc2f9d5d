// Stand-in for the host (Minecraft): a loaded texture; holds the GPU texture (a real GL texture once the launcher made one).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTexture;

public abstract class AbstractTexture {
    protected GpuTexture texture;

    public GpuTexture getTexture() {
        return texture;
    }

    /** Host side: sets the GPU texture behind this texture. */
    public void setTexture(GpuTexture texture) {
        this.texture = texture;
    }
}
