// Stand-in for the host (Minecraft): a coloured dust particle (0xRRGGBB colour, size scale).
package net.minecraft.core.particles;

/**
 * Scale is stored as given, whereas Minecraft clamps it to 0.01–4.0.
 */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    @Override public String toString() { return ParticleTypes.DUST + String.format("[#%06X x%.2f]", color, scale); }
}
