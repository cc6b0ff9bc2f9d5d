// Stand-in for the host (Minecraft): the environment attributes the mod reads.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    /** Height of the cloud layer, in blocks. */
    public static final EnvironmentAttribute<Float> CLOUD_HEIGHT = new EnvironmentAttribute<>("cloud_height", 192.33F);
    /** Angles of the sun and moon from straight overhead, in degrees; the stand-in's day stands at noon. */
    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>("sun_angle", 0.0F);
    public static final EnvironmentAttribute<Float> MOON_ANGLE = new EnvironmentAttribute<>("moon_angle", 180.0F);

    private EnvironmentAttributes() {}
}
