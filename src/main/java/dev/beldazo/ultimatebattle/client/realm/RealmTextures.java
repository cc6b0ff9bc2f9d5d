package dev.beldazo.ultimatebattle.client.realm;

import com.mojang.blaze3d.opengl.GlTexture;

import dev.beldazo.ultimatebattle.client.fx.Uniforms;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

/** Everything a realm's shader reads besides its volume and its uniforms:
 *  the block atlas with its sprite geometry, and the effect textures. */
public final class RealmTextures {

    /**
     * Palette entries past MAX are ignored. Both tables are always sized for MAX blocks, and
     * unused slots stay zero.
     */
    public static final int MAX = 32;

    private static final Identifier END_SKY =
            Identifier.withDefaultNamespace("textures/environment/end_sky.png");
    private static final Identifier END_PORTAL =
            Identifier.withDefaultNamespace("textures/entity/end_portal/end_portal.png");
    private static final Identifier LAVA =
            Identifier.withDefaultNamespace("textures/block/lava_still.png");
    private static final Identifier MAGMA =
            Identifier.withDefaultNamespace("textures/block/magma.png");
    private static final Identifier PORTAL =
            Identifier.withDefaultNamespace("textures/block/nether_portal.png");

    private RealmTextures() {}

    private static TextureAtlas blocks() {
        return Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
    }

    /**
     * Gives 0 when the texture is absent or is not an OpenGL texture.
     */
    private static int id(AbstractTexture texture) {
        return texture != null && texture.getTexture() instanceof GlTexture gl ? gl.glId() : 0;
    }

    private static int texture(Identifier location) {
        return id(Minecraft.getInstance().getTextureManager().getTexture(location));
    }

    /** Pulls every realm texture into the cache ahead of the first realm, so
     *  its frame is not what waits on them. */
    public static void preload() {
        // The IDs are thrown away. Only the lookup matters here.
        for (Identifier location : new Identifier[] { END_SKY, END_PORTAL, LAVA, MAGMA, PORTAL })
            texture(location);
    }

    /** The three faces a block shows, as sprite names: up, the four sides,
     *  down. */
    static String[] faces(String block) {
        // Drops the namespace: "minecraft:basalt" becomes "basalt". With no colon, indexOf gives
        // -1 and the whole string is kept.
        String path = block.substring(block.indexOf(':') + 1);
        // A prefix match, so every wall torch name draws with the plain torch sprite.
        if (path.startsWith("wall_torch")) return new String[] { "torch", "torch", "torch" };
        return switch (path) {
            case "basalt", "polished_basalt" -> new String[] { path + "_top", path + "_side", path + "_top" };
            case "blackstone" -> new String[] { "blackstone_top", "blackstone", "blackstone_top" };
            // Nylium shows netherrack underneath.
            case "warped_nylium", "crimson_nylium" -> new String[] { path, path + "_side", "netherrack" };
            case "warped_stem", "crimson_stem" -> new String[] { path + "_top", path, path + "_top" };
            case "ancient_debris" -> new String[] { "ancient_debris_top", "ancient_debris_side", "ancient_debris_top" };
            case "magma_block" -> new String[] { "magma", "magma", "magma" };
            case "lava" -> new String[] { "lava_still", "lava_still", "lava_still" };
            case "bone_block" -> new String[] { "bone_block_top", "bone_block_side", "bone_block_top" };
            // Any block not listed uses the sprite named like the block on all three faces.
            default -> new String[] { path, path, path };
        };
    }

    /** The shader's sprite table, in palette order: each face's x, y and size
     *  in atlas texels. A missing sprite falls back to netherrack. */
    static float[] sprites(String[] palette) {
        TextureAtlas atlas = blocks();
        TextureAtlasSprite missing = atlas.missingSprite();
        // 32 blocks × 3 faces × 4 floats = 384 floats, which is 96 vec4s.
        float[] out = new float[MAX * 3 * 4];
        for (int block = 0; block < Math.min(MAX, palette.length); block++) {
            String[] names = faces(palette[block]);
            for (int face = 0; face < 3; face++) {
                TextureAtlasSprite sprite = atlas.getSprite(
                        Identifier.withDefaultNamespace("block/" + names[face]));
                // Compared by identity with the atlas's missing sprite.
                if (sprite == missing)
                    sprite = atlas.getSprite(Identifier.withDefaultNamespace("block/netherrack"));
                // Example: block 2, face 1 starts at (2*3+1)*4 = 28.
                int at = (block * 3 + face) * 4;
                out[at] = sprite.getX();
                out[at + 1] = sprite.getY();
                out[at + 2] = sprite.contents().width();
                out[at + 3] = sprite.contents().height();
            }
        }
        return out;
    }

    /** What marks a palette block for the shader beyond its texture: lava or
     *  magma, whether it gives out light, whether it is iron bars, and its
     *  one-based index among the torches (zero if none). */
    static float[] flags(String[] palette) {
        // One vec4 per block: 32 × 4 = 128 floats.
        float[] out = new float[MAX * 4];
        for (int block = 0; block < Math.min(MAX, palette.length); block++) {
            String name = palette[block];
            // 1 for lava, 2 for magma block, 0 otherwise. Here names are compared with their
            // namespace, unlike in faces.
            out[block * 4] = name.equals("minecraft:lava") ? 1 : name.equals("minecraft:magma_block") ? 2 : 0;
            out[block * 4 + 1] = RealmVolume.emission(name) > 0 ? 1 : 0;
            out[block * 4 + 2] = name.equals("minecraft:iron_bars") ? 1 : 0;
            // indexOf gives -1 for a block that is not a torch, so adding 1 gives 0. The first
            // torch gets 1.
            out[block * 4 + 3] = List.of(RealmVolume.TORCHES).indexOf(name) + 1;
        }
        return out;
    }

    /** Fills a pipeline's uniforms with every texture and, if a volume is
     *  given, its sprite and flag tables. */
    public static void bind(Uniforms uniforms, RealmVolume volume) {
        uniforms.texture("BlockAtlas", id(blocks()));
        uniforms.texture("EndSky", texture(END_SKY));
        uniforms.texture("EndPortalTex", texture(END_PORTAL));
        uniforms.texture("LavaTex", texture(LAVA));
        uniforms.texture("MagmaTex", texture(MAGMA));
        uniforms.texture("PortalTex", texture(PORTAL));
        // The mipmap option is capped at 4.
        uniforms.f1("AtlasMips", Math.min(4, Minecraft.getInstance().options.mipmapLevels().get()));
        // Without a volume, only the textures and the mip count are set here.
        if (volume != null) {
            uniforms.vec4s("Sprites", sprites(volume.palette));
            uniforms.vec4s("Flags", flags(volume.palette));
        }
    }
}
