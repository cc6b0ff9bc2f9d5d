/*
 * Spawns falling feather particles: the nested provider picks a random sprite from its set and a
 * random size, and each particle then drifts from its given velocity under gravity, friction and
 * block collision until it expires.
 */
package dev.beldazo.ultimatebattle.client.valkyrie;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/** Falling feather particle. Constructed through the particle provider below. */
public final class FeatherParticle extends SingleQuadParticle {

    FeatherParticle(ClientLevel level, double x, double y, double z,
                    double xd, double yd, double zd, TextureAtlasSprite sprite, float quadSize) {
        super(level, x, y, z, sprite);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        // Gravity pulls the feather down each tick while friction 0.98 slowly damps all velocity,
        // so the initial push fades gently.
        this.gravity = 0.08F;
        this.friction = 0.98F;
        this.quadSize = quadSize;
        // Fixed lifetime of 32 ticks; no random spread is applied here.
        this.lifetime = 32;
        // Lets the feather collide with blocks.
        this.hasPhysics = true;
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double xd, double yd, double zd, RandomSource random) {
            // The size falls in the range 0.6 to 0.9; for example, a random value of 0.5 gives 0.6
            // + 0.15 = 0.75.
            return new FeatherParticle(level, x, y, z, xd, yd, zd, sprites.get(random),
                    0.6F + random.nextFloat() * 0.3F);
        }
    }
}
