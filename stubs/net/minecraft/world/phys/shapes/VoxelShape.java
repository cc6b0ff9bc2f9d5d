// Stand-in for the host (Minecraft): a block's shape; the stand-in's blocks are either a full cube or nothing.
package net.minecraft.world.phys.shapes;

/**
 * Only empty or a full cube here, unlike Minecraft's arbitrary shapes.
 */
public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(true);
    public static final VoxelShape BLOCK = new VoxelShape(false);
    private final boolean empty;

    private VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }
}
