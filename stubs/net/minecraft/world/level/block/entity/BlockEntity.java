// Stand-in for the host (Minecraft): a block's extra data; the stand-in world has none, so it is never made.
package net.minecraft.world.level.block.entity;

/**
 * Empty here; Minecraft's holds position, state and saved data.
 */
public abstract class BlockEntity {
}
