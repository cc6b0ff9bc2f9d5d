// Stand-in for the host (Minecraft): a particle to spawn, with its parameters.
package net.minecraft.core.particles;

/**
 * Declares no getType(), which Minecraft's ParticleOptions requires.
 */
public interface ParticleOptions {
}
