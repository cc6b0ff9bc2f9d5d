// Stand-in for the host (Minecraft): a named GPU pipeline (shaders and state) that draws are made with.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location) {
    @Override
    public String toString() {
        return location.toString();
    }
}
