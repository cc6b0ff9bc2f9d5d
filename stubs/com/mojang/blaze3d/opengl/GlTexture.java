// Stand-in for the host (Minecraft): a GL texture; holds the real GL texture name the launcher created.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTexture;

public class GlTexture extends GpuTexture {
    private final int id;

    public GlTexture(String label, int id) {
        super(label);
        this.id = id;
    }

    /** The GL texture name. */
    public int glId() {
        return id;
    }
}
