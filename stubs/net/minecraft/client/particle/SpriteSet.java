// Stand-in for the host (Minecraft): the sprites of one particle type.
package net.minecraft.client.particle;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
    TextureAtlasSprite get(RandomSource random);

    /** Host side: a set over a fixed list of sprites (at least one). */
    static SpriteSet of(List<TextureAtlasSprite> sprites) {
        return random -> sprites.get(random.nextInt(sprites.size()));
    }
}
