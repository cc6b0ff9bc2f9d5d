// Stand-in for the host (Minecraft): textures by location, loaded on first use through the host's loader.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import com.mojang.blaze3d.textures.GpuTexture;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();
    /** Makes the GPU texture for a location; without a GL context nothing is made. */
    private Function<Identifier, GpuTexture> loader = location -> null;

    public AbstractTexture getTexture(Identifier location) {
        return textures.computeIfAbsent(location, id -> {
            AbstractTexture texture = new AbstractTexture() {
            };
            // Here the texture gets whatever the loader returns, null by default; Minecraft loads
            // the image file instead.
            texture.setTexture(loader.apply(id));
            return texture;
        });
    }

    public void register(Identifier location, AbstractTexture texture) {
        textures.put(location, texture);
    }
}
