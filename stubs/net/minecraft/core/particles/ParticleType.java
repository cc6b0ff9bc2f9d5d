// Stand-in for the host (Minecraft): a kind of particle (registered in BuiltInRegistries.PARTICLE_TYPE).
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleType<T extends ParticleOptions> {
    /**
     * Takes no overrideLimiter flag, unlike Minecraft's constructor.
     */
    protected ParticleType() {}

    @Override public String toString() {
        var id = BuiltInRegistries.PARTICLE_TYPE.getKey(this);
        return id == null ? super.toString() : id.toString();
    }
}
