// Stand-in for the host (Minecraft): a block type with one default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final BlockState defaultState;

    Block(String name, boolean air) {
        this.name = name;
        this.defaultState = new BlockState(this, air);
    }

    public BlockState defaultBlockState() { return defaultState; }
    @Override public String toString() { return "minecraft:" + name; }
}
