// Stand-in for the host (Minecraft): heightmap kinds (for the flat floor the height is the same for every kind).
package net.minecraft.world.level.levelgen;

public class Heightmap {
    /**
     * Only one of Minecraft's heightmap types.
     */
    public enum Types { MOTION_BLOCKING }
}
