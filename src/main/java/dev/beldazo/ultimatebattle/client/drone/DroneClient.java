/*
 * Keeps two states for each Cipher fighter's drone. tick() runs once per client tick, after
 * FxManager.tick so that droneAim reflects this tick's effects, and replaces each entry with {old
 * current, step(old current)}. of() interpolates the pair with the frame's partial tick, and
 * drones() feeds DroneRenderer.extract. The map is keyed by entity id and pruned every tick to the
 * fighters BattleClient still lists with the Cipher style.
 */
package dev.beldazo.ultimatebattle.client.drone;

import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.client.BattleClient;
import dev.beldazo.ultimatebattle.client.fx.FxManager;
import dev.beldazo.ultimatebattle.server.CipherMoves;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The drone of every Cipher fighter in battle. It rides its caster's right shoulder, or flies to
 * the station of the caster's newest effect ({@link FxManager#droneAim}), and keeps last tick's
 * and this tick's state so it is drawn smoothly between ticks.
 */
public final class DroneClient {

    /** One tick of one drone. */
    private record State(Vec3 center, float yaw, float pitch, float scale, float blend, boolean hidden) {
    }

    /** Entity id → {previous tick, this tick}. */
    private static final Map<Integer, State[]> DRONES = new HashMap<>();

    /** A drone farther than this (squared, 32 blocks) from home jumps there, as after a teleport. */
    private static final double LOST = 32.0 * 32.0;

    private DroneClient() {
    }

    /**
     * Drops all history, so on the next tick each drone starts fresh at its caster's shoulder.
     */
    public static void clear() {
        DRONES.clear();
    }

    /** The shoulder socket the drone rests in. */
    public static Vec3 home(Entity entity, float partial) {
        // Uses only the caster's position and view yaw at partial. Tick code passes 1 to get the
        // current tick's socket.
        return CipherMoves.shoulder(entity.getPosition(partial), entity.getViewYRot(partial));
    }

    /** Advances every Cipher fighter's drone by one tick and drops the ones no longer tracked. */
    public static void tick(Minecraft mc) {
        // With no level, no caster can be found, so all history goes.
        if (mc.level == null) {
            DRONES.clear();
            return;
        }
        Set<Integer> seen = new HashSet<>();
        for (Map.Entry<Integer, Style> entry : BattleClient.all().entrySet()) {
            // Fighters with any other style map to null and are skipped here, so the retainAll
            // below drops their drones.
            Entity caster = entry.getValue() == Style.CIPHER ? mc.level.getEntity(entry.getKey()) : null;
            if (caster == null || caster.isRemoved()) continue;
            seen.add(entry.getKey());
            State[] track = DRONES.get(entry.getKey());
            // A drone seen for the first time starts at home with its caster's facing, and uses
            // that start as its previous state, so it never glides in from the origin.
            State now = track != null ? track[1]
                    : new State(home(caster, 1f), caster.getYRot(), caster.getXRot(), 1f, 0f, false);
            // Shifts the window: last tick's current state becomes the previous one.
            DRONES.put(entry.getKey(), new State[]{now, step(now, caster)});
        }
        // Removes drones whose fighter has left the battle, changed style or is gone from the
        // level.
        DRONES.keySet().retainAll(seen);
    }

    /** The next tick: eases toward the aim's station (else home) at its rate, nosed at its look point. */
    private static State step(State from, Entity caster) {
        DroneAim aim = FxManager.droneAim(caster.getId());
        Vec3 home = home(caster, 1f);
        // A null aim or a null station means the goal is the shoulder socket.
        Vec3 goal = aim != null && aim.station() != null ? aim.station() : home;
        float rate = aim != null ? aim.rate() : DroneAim.FOLLOW;
        // If the last centre is more than 32 blocks from home, stepping starts from home instead.
        // Without this, a 100-block teleport at rate 0.35 would leave the drone 65 blocks behind
        // after one tick.
        Vec3 at = from.center.distanceToSqr(home) > LOST ? home : from.center;
        // An exponential ease: each tick covers rate of the remaining gap. At 0.35 a 10-block gap
        // shrinks to 6.5 after one tick and to about 4.2 after two.
        Vec3 center = at.lerp(goal, rate);
        // The heading is taken from the new centre, so the nose stays on the target while the
        // drone moves.
        float[] look = aim != null && aim.lookAt() != null ? Drone.heading(center, aim.lookAt())
                : new float[]{caster.getYRot(), caster.getXRot()};
        float scale = aim != null ? aim.scale() : 1f;
        float blend = aim != null ? aim.blend() : 0f;
        // Scale and blend ease at the same rate as the position. hidden is true only for the
        // HIDDEN instance itself.
        return new State(center, look[0], look[1], from.scale + (scale - from.scale) * rate,
                from.blend + (blend - from.blend) * rate, aim == DroneAim.HIDDEN);
    }

    /** The caster's drone at this partial tick, or null when it has none. */
    public static Drone of(int id, float partial) {
        State[] track = DRONES.get(id);
        if (track == null) return null;
        // a is the previous tick and b the current one. rotLerp takes the short way round, so 350
        // to 10 passes through 0. Recoil is fixed at 0 and glow at 1 for these drones.
        State a = track[0], b = track[1];
        return new Drone(a.center.lerp(b.center, partial), Mth.rotLerp(partial, a.yaw, b.yaw),
                Mth.lerp(partial, a.pitch, b.pitch), 0f, Mth.lerp(partial, a.scale, b.scale), 1f,
                Mth.lerp(partial, a.blend, b.blend));
    }

    /** Where the caster's drone fires from: its nose, else the caster's shoulder, else the origin. */
    public static Vec3 nose(int id, float partial) {
        Drone drone = of(id, partial);
        // Falls back to the shoulder when the caster has no tracked drone, as when it isn't a
        // Cipher fighter.
        if (drone != null) return drone.nose();
        Minecraft mc = Minecraft.getInstance();
        Entity caster = mc.level == null ? null : mc.level.getEntity(id);
        // Returns Vec3.ZERO when there is no level or the caster isn't in it.
        return caster != null ? home(caster, partial) : Vec3.ZERO;
    }

    /** Adds every tracked drone that isn't {@link DroneAim#HIDDEN} this tick. */
    static void drones(float partial, List<Drone> out) {
        for (Map.Entry<Integer, State[]> entry : DRONES.entrySet()) {
            // Only the current state's hidden flag counts. of() can't return null here because the
            // key was just read from the map.
            if (!entry.getValue()[1].hidden) out.add(of(entry.getKey(), partial));
        }
    }
}
