// Stand-in for the host (Minecraft): packed light coordinates (block light in bits 4-7, sky light in bits 20-23).
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    /** Light at {@code pos}: full sky light at or above the surface, none below; no block light sources exist. */
    public static int getLightCoords(Level level, BlockPos pos) {
        int sky = pos.getY() >= level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 : 0;
        return pack(0, sky);
    }
}
