// Stand-in for the host (Minecraft): the blocks of the stand-in world (air, the stone floor) and those the mod names.
package net.minecraft.world.level.block;

/**
 * Only three blocks, none put in a registry, unlike Minecraft's registered full list.
 */
public final class Blocks {
    public static final Block AIR = new Block("air", true);
    public static final Block STONE = new Block("stone", false);
    public static final Block GLASS = new Block("glass", false);

    private Blocks() {}
}
