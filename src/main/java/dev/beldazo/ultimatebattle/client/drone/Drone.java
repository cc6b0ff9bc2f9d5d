/*
 * An immutable snapshot of one drone for one frame. DroneClient and the effects build it and
 * DroneRenderer draws it. It also supplies the point lasers start from and the angles that aim at
 * a target.
 */
package dev.beldazo.ultimatebattle.client.drone;

import dev.beldazo.ultimatebattle.client.cine.CameraPose;

import net.minecraft.world.phys.Vec3;

/**
 * One drone to draw this frame: an oriented point. Yaw and pitch follow the game's convention (yaw
 * 0 faces +z, 90 faces -x; positive pitch looks down), so {@link #heading} feeds them directly.
 */
public record Drone(
        /** World position of the drone's centre. */
        Vec3 center,
        /** Heading in degrees, as an entity's yRot. */
        float yaw,
        /** Nose pitch in degrees, as an entity's xRot. */
        float pitch,
        /** Extra pitch of the body only, in degrees; the nose point ignores it. */
        float recoil,
        /** Uniform scale relative to the model's own size. */
        float scale,
        /** Strength of the full-bright glow pass, 0 to 1. */
        float glow,
        /** 0 with the fins folded down, 1 with them spread level. */
        float blend) {

    /** Distance from the centre to the nose, in blocks at scale 1. */
    private static final double NOSE = 0.32;

    /** Where lasers leave the drone: ahead of the centre along yaw and pitch. */
    public Vec3 nose() {
        // directionFromRotation takes pitch first, then yaw. The unit vector is scaled by 0.32
        // times scale, so at scale 2 the nose sits 0.64 blocks out from the centre.
        return center.add(Vec3.directionFromRotation(pitch, yaw).scale(NOSE * scale));
    }

    /** The {yaw, pitch} that points from {@code from} at {@code to}. */
    public static float[] heading(Vec3 from, Vec3 to) {
        // Borrows CameraPose's look-at maths and keeps only its yaw and pitch, so the result fits
        // straight into a Drone's yaw and pitch.
        CameraPose aim = new CameraPose(from, to, 0f, 0f);
        return new float[]{aim.yaw(), aim.pitch()};
    }
}
