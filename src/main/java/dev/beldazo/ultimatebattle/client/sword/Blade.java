package dev.beldazo.ultimatebattle.client.sword;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * One floating, scripted blade — everything a renderer needs to draw it and nothing a renderer
 * doesn't.
 *
 * <p>A blade is an oriented point, not a transform. {@code <center>} is the middle of the blade;
 * the tip lies along {@code <dir>} from there, see {@link #point()}. Use {@link #tip} to place a
 * blade by its tip instead.
 */
public record Blade(
        /** World position of the blade's centre. */
        Vec3 center,
        /** Unit-ish vector from the centre toward the tip, ie the direction the steel points. */
        Vec3 dir,
        /** Preferred up reference. The renderer projects this off {@link #dir} so every blade has
         * stable "flat" and "edge" sides instead of spinning freely around its own axis. */
        Vec3 face,
        /** Uniform scale relative to the model's own size. */
        float scale,
        /** Render with the enchant-glint pass. */
        boolean glint,
        /** The item to render for this blade, or null for the default sword. */
        ItemStack item) {

    /** Constructor without an item, ie the default sword. */
    public Blade(Vec3 center, Vec3 dir, Vec3 face, float scale, boolean glint) {
        // A null item makes SwordRenderer draw the shared default sword.
        this(center, dir, face, scale, glint, null);
    }

    /** Distance from the centre to the tip, in blocks at scale 1. */
    private static final double HALF_LENGTH = 0.64;

    /** A blade whose {@code <point>} is its tip — the natural way to talk about a weapon. */
    public static Blade tip(Vec3 point, Vec3 dir, Vec3 face, float scale, boolean glint) {
        // The centre sits HALF_LENGTH * scale behind the tip along dir. For example, a tip at y =
        // 10 with dir (0, 1, 0) and scale 2 gives a centre at y = 10 - 1.28 = 8.72. dir is not
        // normalised here, so a longer dir moves the centre further back.
        return new Blade(point.subtract(dir.scale(HALF_LENGTH * scale)), dir, face, scale, glint);
    }

    /** Where the tip actually sits, recovered from the centre. */
    public Vec3 point() {
        // This undoes tip() exactly for the same dir and scale, so Blade.tip(p, ...).point() gives
        // p back.
        return center.add(dir.scale(HALF_LENGTH * scale));
    }
}
