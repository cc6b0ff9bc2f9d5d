// Stand-in for the host (Minecraft): the game's texture atlases by id. The stand-in ships no vanilla
// block textures, so the blocks atlas holds only the missing sprite.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    public AtlasManager(TextureManager textures) {
        // Only the blocks atlas exists, so other ids throw in getAtlasOrThrow; Minecraft also has
        // its other atlases.
        TextureAtlas blocks = new TextureAtlas(AtlasIds.BLOCKS, List.of());
        atlases.put(AtlasIds.BLOCKS, blocks);
        textures.register(AtlasIds.BLOCKS, blocks);
    }

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas atlas = atlases.get(id);
        if (atlas == null) throw new IllegalArgumentException("No atlas " + id);
        return atlas;
    }
}
