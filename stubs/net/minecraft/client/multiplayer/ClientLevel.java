// Stand-in for the host (Minecraft): the client's mirror of one server level: copies of the
// server's entities under the same ids (kept in step by ClientPacketListener), the client clock,
// and the particles the client spawned (recorded).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    /** One particle the client spawned. */
    public record ParticleAdd(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
    }

    private final RandomSource random = RandomSource.create();
    private final TickRateManager tickRateManager = new TickRateManager();
    private final List<ParticleAdd> particles = new ArrayList<>();
    private long gameTime;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entities()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    /** Host side: puts an entity (a server copy or the local player) into the level. */
    @Override
    public void addEntity(Entity entity) {
        super.addEntity(entity);
    }

    /** Takes the entity with this id out of the level (the server removed it), marked removed. */
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity == null) return;
        // The reason is not used. The entity is only marked removed, where the game's level passes
        // the reason on to it.
        removeEntity(entity);
        entity.setRemoved();
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(entities());
    }

    /** Every entity but {@code except} whose box meets {@code box} and passes {@code filter}. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    /**
     * Nothing is drawn. The particle is only recorded for takeParticles, where the game's level
     * hands it to its renderer.
     */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
        particles.add(new ParticleAdd(particle, x, y, z, xd, yd, zd));
    }

    /**
     * overrideLimiter and alwaysShow are ignored here, whereas the game passes both on with the
     * particle.
     */
    public void addParticle(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow,
            double x, double y, double z, double xd, double yd, double zd) {
        addParticle(particle, x, y, z, xd, yd, zd);
    }

    /** Host side: the particles spawned since the last call. */
    public List<ParticleAdd> takeParticles() {
        List<ParticleAdd> out = List.copyOf(particles);
        particles.clear();
        return out;
    }

    /**
     * Host side: one client tick of the level: the clock, and every entity but the local player
     * (which moves itself) eases toward the server's position; living ones swing their limbs.
     */
    public void tick(Entity localPlayer) {
        gameTime++;
        for (Entity e : List.copyOf(entities())) {
            if (e != localPlayer) {
                e.setOldPosAndRot();
                InterpolationHandler interpolation = e.getInterpolation();
                if (interpolation != null) interpolation.interpolate();
                e.tickCount++;
            }
            if (e instanceof LivingEntity living) living.updateWalkAnimation();
        }
    }
}
