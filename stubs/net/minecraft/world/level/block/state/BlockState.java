// Stand-in for the host (Minecraft): a block in a given state (blocks here have just one).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public final class BlockState {
    private final Block block;
    private final boolean air;

    /** Made by Block for its default state. */
    public BlockState(Block block, boolean air) { this.block = block; this.air = air; }

    public boolean isAir() { return air; }
    @Override public String toString() { return block.toString(); }
}
