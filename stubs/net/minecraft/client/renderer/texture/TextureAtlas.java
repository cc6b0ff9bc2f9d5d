// Stand-in for the host (Minecraft): an atlas: sprites packed in rows into one texture, with a missing sprite first.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier MISSING = Identifier.withDefaultNamespace("missingno");
    private final Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private final TextureAtlasSprite missing;

    /** Packs the missing sprite and {@code contents}, in order, left to right in rows no wider than 1024 texels. */
    public TextureAtlas(Identifier location, List<SpriteContents> contents) {
        List<SpriteContents> all = new ArrayList<>();
        all.add(new SpriteContents(MISSING, 16, 16));
        all.addAll(contents);
        int rowWidth = 1024;
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int[][] at = new int[all.size()][];
        for (int i = 0; i < all.size(); i++) {
            SpriteContents c = all.get(i);
            if (x + c.width() > rowWidth) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            at[i] = new int[] {x, y};
            x += c.width();
            rowHeight = Math.max(rowHeight, c.height());
        }
        for (int i = 0; i < all.size(); i++) {
            sprites.put(all.get(i).name(), new TextureAtlasSprite(location, all.get(i), at[i][0], at[i][1]));
        }
        this.missing = sprites.get(MISSING);
    }

    /** The sprite named {@code name}, or the missing sprite. */
    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.getOrDefault(name, missing);
    }

    public TextureAtlasSprite missingSprite() {
        return missing;
    }
}
