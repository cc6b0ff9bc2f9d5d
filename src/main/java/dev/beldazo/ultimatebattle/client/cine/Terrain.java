package dev.beldazo.ultimatebattle.client.cine;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a shot out of the ground, using the client's own copy of the world.
 */
public final class Terrain {
    private Terrain() {
    }

    /**
     * Lifts {@code point} to at least {@code clearance} above the ground at its column.
     *
     * <p>It only ever raises the point, never lowers it.</p>
     */
    public static Vec3 above(Vec3 point, double clearance) {
        final var level = Minecraft.getInstance().level;
        if (level == null) return point;

        final var x = Mth.floor(point.x);
        final var z = Mth.floor(point.z);
        // MOTION_BLOCKING gives the first free Y above the column's top blocking block: a top
        // block at y 63 reads 64, so clearance 2 lifts anything below 66 to 66.
        final var ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);

        // A void column reads as the dimension's floor; leave the point alone there.
        if (ground <= level.getMinY() + 1) return point;

        // Only raises; a point already high enough is returned unchanged.
        return point.y < ground + clearance ? new Vec3(point.x, ground + clearance, point.z) : point;
    }
}
