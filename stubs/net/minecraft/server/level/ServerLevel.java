// Stand-in for the host (Minecraft): a server level: ticks its entities, keeps its players, and
// records the sounds and particles sent from it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<SoundPlay> sounds = new ArrayList<>();
    private final List<ParticleSend> particles = new ArrayList<>();
    private boolean pvp = true;

    /** A sound played in the level; {@code except} is the player who does not hear it (or null). */
    public record SoundPlay(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {}

    /** Particles sent from the level; {@code only} is the single receiver, or null for everyone in range. */
    public record ParticleSend(ServerPlayer only, ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed, int receivers) {}

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    @Override
    public List<ServerPlayer> players() { return Collections.unmodifiableList(players); }

    /**
     * Always true in this stub, since pvp is never changed; in Minecraft it follows the server's
     * PvP setting.
     */
    public boolean isPvpAllowed() { return pvp; }

    /** Adds an entity (a new one, or one arriving from another level) to this level. */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        addEntity(entity);
        if (entity instanceof ServerPlayer p && !players.contains(p)) players.add(p);
        // Always true, even for an entity already in the level, whereas Minecraft returns false
        // when an entity with the same UUID is already present.
        return true;
    }

    @Override
    public void removeEntity(Entity entity) {
        super.removeEntity(entity);
        if (entity instanceof ServerPlayer p) players.remove(p);
    }

    /** One level tick: every entity ticks, in the order added. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Only entities tick and hasTimeLeft is never read; the time, weather and block ticks of
        // Minecraft's level tick don't happen here.
        for (Entity e : new ArrayList<>(entities())) {
            if (!e.isRemoved() && e.level() == this) e.tick();
        }
    }

    // ----- Sounds and particles -----

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        // Only recorded for takeSounds; unlike Minecraft, no player is sent the sound.
        sounds.add(new SoundPlay(except, x, y, z, sound, source, volume, pitch));
    }

    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    /** Sends particles to every player in range (32 blocks, 512 with {@code overrideLimiter}); returns how many. */
    public int sendParticles(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        int n = 0;
        for (ServerPlayer p : players) if (inParticleRange(p, overrideLimiter, x, y, z)) n++;
        particles.add(new ParticleSend(null, particle, overrideLimiter, alwaysShow, x, y, z, count, dx, dy, dz, speed, n));
        return n;
    }

    /** Sends particles to one player, if in range; returns whether they were sent. */
    public boolean sendParticles(ServerPlayer player, ParticleOptions particle, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        boolean sent = player.level() == this && inParticleRange(player, overrideLimiter, x, y, z);
        particles.add(new ParticleSend(player, particle, overrideLimiter, alwaysShow, x, y, z, count, dx, dy, dz, speed,
                sent ? 1 : 0));
        return sent;
    }

    private static boolean inParticleRange(ServerPlayer p, boolean overrideLimiter, double x, double y, double z) {
        double range = overrideLimiter ? 512 : 32;
        double dx = p.getX() - x, dy = p.getY() - y, dz = p.getZ() - z;
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    /** Host-side: the sounds played since the last call, then forgets them. */
    public List<SoundPlay> takeSounds() {
        List<SoundPlay> out = List.copyOf(sounds);
        sounds.clear();
        return out;
    }

    /** Host-side: the particle sends since the last call, then forgets them. */
    public List<ParticleSend> takeParticles() {
        List<ParticleSend> out = List.copyOf(particles);
        particles.clear();
        return out;
    }

    @Override
    public String toString() { return "ServerLevel[" + dimension() + "]"; }
}
