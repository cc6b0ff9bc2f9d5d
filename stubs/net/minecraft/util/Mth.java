// Stand-in for the host (Minecraft): small math helpers.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float TWO_PI = PI * 2;
    public static final float DEG_TO_RAD = PI / 180;

    private Mth() {}

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    /**
     * Exact Math.sin and Math.cos here; Minecraft's Mth.sin and Mth.cos read a lookup table, so
     * results differ slightly.
     */
    public static float sin(double a) { return (float) Math.sin(a); }
    public static float cos(double a) { return (float) Math.cos(a); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    /** The fractional part: {@code v - floor(v)}. */
    public static double frac(double v) { return v - Math.floor(v); }
    /** Turns from angle {@code a} to {@code b} (degrees) the short way round, by {@code t}. */
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
    /** An angle in degrees brought into [-180, 180). */
    public static float wrapDegrees(float deg) { return (float) wrapDegrees((double) deg); }
    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
}
