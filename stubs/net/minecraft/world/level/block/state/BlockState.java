// Stand-in for the host (Minecraft): a block in a given state (blocks here have just one).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final boolean air;

    /** Made by Block for its default state. */
    public BlockState(Block block, boolean air) { this.block = block; this.air = air; }

    public Block getBlock() { return block; }
    /** The shape drawn for the block: a full cube, or nothing for air. */
    public VoxelShape getVisualShape(Level level, BlockPos pos, CollisionContext context) { return air ? VoxelShape.EMPTY : VoxelShape.BLOCK; }
    public boolean isAir() { return air; }
    @Override public String toString() { return block.toString(); }
}
