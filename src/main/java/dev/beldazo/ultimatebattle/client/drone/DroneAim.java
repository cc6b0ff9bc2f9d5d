/*
 * A per-tick request an effect makes for its caster's drone. FxManager.droneAim returns it, and
 * DroneClient.step eases the drone toward it. DroneClient tells HIDDEN apart by identity (==), so
 * a new record with equal fields is still drawn.
 */
package dev.beldazo.ultimatebattle.client.drone;

import net.minecraft.world.phys.Vec3;

/**
 * Where an effect wants its caster's drone this tick (see {@link DroneClient}).
 */
public record DroneAim(
        /** Where the drone flies, or null for its shoulder socket. */
        Vec3 station,
        /** The point its nose turns onto, or null for the caster's facing. */
        Vec3 lookAt,
        /** Fraction of the way to the station (and to the scale and blend) covered each tick. */
        float rate,
        /** Visual scale, 1 at home. */
        float scale,
        /** Fin spread, see {@link Drone#blend()}. */
        float blend) {

    /** How fast a drone without an aim of its own follows its caster. */
    static final float FOLLOW = 0.35f;

    /** Stays home and is not drawn, while the effect draws drones of its own. */
    public static final DroneAim HIDDEN = new DroneAim(null, null, FOLLOW, 1f, 0f);

    /** Stays home, nose on {@code at}. */
    public static DroneAim looking(Vec3 at) {
        // Blend 0 keeps the fins folded while the drone stays at home at the follow rate.
        return new DroneAim(null, at, FOLLOW, 1f, 0f);
    }
}
