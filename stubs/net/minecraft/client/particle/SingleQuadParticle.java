// Stand-in for the host (Minecraft): a particle drawn as one camera-facing textured quad.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.quadSize = 0.1F * (level.getRandom().nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                                 TextureAtlasSprite sprite) {
        this(level, x, y, z, sprite);
        // The velocity is taken exactly as given, where Minecraft's particle adds a random spread
        // to it and rescales it.
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    /** Which pass the quad is drawn in. */
    protected abstract Layer getLayer();

    /** A particle draw pass. */
    public record Layer(String name, boolean translucent) {
        public static final Layer OPAQUE = new Layer("opaque", false);
        public static final Layer TRANSLUCENT = new Layer("translucent", true);
    }
}
