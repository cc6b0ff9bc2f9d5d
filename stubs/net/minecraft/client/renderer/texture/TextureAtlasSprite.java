// Stand-in for the host (Minecraft): a sprite's place in its atlas, in texels.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/**
 * Unlike the game's sprite, this keeps no atlas size or padding, so it has only texel positions
 * and no UV coordinates.
 */
public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final SpriteContents contents;
    private final int x;
    private final int y;

    public TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents, int x, int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.x = x;
        this.y = y;
    }

    public SpriteContents contents() {
        return contents;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public String toString() {
        return "Sprite{" + contents.name() + " at " + x + "," + y + " in " + atlasLocation + "}";
    }
}
