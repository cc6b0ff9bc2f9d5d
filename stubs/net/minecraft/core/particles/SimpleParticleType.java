// Stand-in for the host (Minecraft): a particle type without parameters, which is its own options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    /** {@code overrideLimiter} (show even when particles are reduced) has no effect here. */
    public SimpleParticleType(boolean overrideLimiter) {}
}
