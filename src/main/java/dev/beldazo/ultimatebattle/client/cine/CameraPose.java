package dev.beldazo.ultimatebattle.client.cine;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Where the client camera sits and what it aims at for a single cinematic frame.
 *
 * <p>A pose is pure data: it can be {@link #lerp blended} into another, and its aim can be read back
 * as yaw/pitch angles.</p>
 */
public record CameraPose(Vec3 position, Vec3 look, float fov, float roll) {

    /** The yaw that aims this pose at its {@link #look}. */
    public float yaw() {
        Vec3 d = look.subtract(position);
        // Minecraft yaw convention: facing +Z gives 0 and facing -X gives 90, so d = (-1, 0, 0)
        // yields atan2(1, 0) = 90.
        return (float) Math.toDegrees(Math.atan2(-d.x, d.z));
    }

    /** The pitch that aims this pose at its {@link #look}. */
    public float pitch() {
        Vec3 d = look.subtract(position);
        // Negated so looking up is negative pitch, as the game expects: d = (1, 1, 0) gives -45.
        return (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
    }

    /** This pose partway to {@code other}. */
    public CameraPose lerp(CameraPose other, float t) {
        return new CameraPose(position.lerp(other.position, t), look.lerp(other.look, t),
                Mth.lerp(t, fov, other.fov), Mth.lerp(t, roll, other.roll));
    }

    /** Smoothstep of {@code t}, clamped to [0, 1]. */
    public static float smooth(float t) {
        t = Mth.clamp(t, 0F, 1F);
        // Zero slope at both ends, so blends start and stop without a jolt; 0.25 maps to 0.15625,
        // 0.5 stays 0.5.
        return t * t * (3 - 2 * t);
    }

    /** Cubic ease-out of {@code t}, clamped to [0, 1]. */
    public static float easeOut(float t) {
        t = Mth.clamp(t, 0F, 1F);
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    /**
     * Cubic ease-in of t, clamped to [0, 1]; 0.5 maps to 0.125.
     */
    public static float easeIn(float t) {
        t = Mth.clamp(t, 0F, 1F);
        return t * t * t;
    }

    /** Where {@code age} sits inside the window {@code [a, b)}, clamped to it. */
    public static float span(float age, float a, float b) {
        // The 0.001 floor keeps an empty or inverted window from dividing by zero; such a window
        // jumps from 0 to 1 at a. Example: age 15 in [10, 20) gives 0.5.
        return Mth.clamp((age - a) / Math.max(b - a, 0.001F), 0F, 1F);
    }

    /** {@code point} carried {@code degrees} around {@code pivot}, on the horizontal plane. */
    public static Vec3 orbit(Vec3 point, Vec3 pivot, double degrees) {
        double rad = Math.toRadians(degrees);
        double dx = point.x - pivot.x;
        double dz = point.z - pivot.z;
        // Rotates the horizontal offset and keeps the point's own height; +90 carries a point one
        // block +X of the pivot to one block +Z.
        return new Vec3(pivot.x + dx * Math.cos(rad) - dz * Math.sin(rad), point.y,
                pivot.z + dx * Math.sin(rad) + dz * Math.cos(rad));
    }
}
