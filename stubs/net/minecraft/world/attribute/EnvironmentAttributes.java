// Stand-in for the host (Minecraft): the environment attributes the mod reads.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    /** Height of the cloud layer, in blocks. */
    public static final EnvironmentAttribute<Float> CLOUD_HEIGHT = new EnvironmentAttribute<>("cloud_height", 192.33F);

    private EnvironmentAttributes() {}
}
