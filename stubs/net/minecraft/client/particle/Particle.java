// Stand-in for the host (Minecraft): a client particle: velocity, gravity, friction and a lifetime. The stand-in's
// level records particles (ClientLevel.addParticle) rather than spawning and moving them.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean hasPhysics = true;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;

    /**
     * Ignores the position, which Minecraft's particle stores.
     */
    protected Particle(ClientLevel level, double x, double y, double z) {
        this.lifetime = (int) (4.0F / (level.getRandom().nextFloat() * 0.9F + 0.1F));
    }
}
