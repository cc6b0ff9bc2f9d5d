// Stand-in for the host (Minecraft): a block type with one default state.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final BlockState defaultState;

    Block(String name, boolean air) {
        this.name = name;
        this.defaultState = new BlockState(this, air);
    }

    public BlockState defaultBlockState() { return defaultState; }
    /** The item of the same name (air for blocks with no item). */
    public Item asItem() {
        // Finds the item by the block's name, unlike Minecraft, which maps each block to its item
        // by reference.
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(name));
        return item == null ? Items.AIR : item;
    }
    @Override public String toString() { return "minecraft:" + name; }
}
