package dev.beldazo.ultimatebattle.client.cine;

import dev.beldazo.ultimatebattle.client.ClientState;
import dev.beldazo.ultimatebattle.client.FightKeys;
import dev.beldazo.ultimatebattle.client.fx.Fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * A cinematic has exactly one owner: the {@link Fx} currently filming. This class blends the
 * player's view into that camera and later back out, and is safe to call every frame.
 */
public final class Director {
    /**
     * Ticks the camera takes to blend in from the start of the shot.
     */
    private static final int FADE_IN = 5;

    /**
     * Ticks the camera takes to blend back out before cutsceneLength ends.
     */
    private static final int FADE_OUT = 12;

    private static Fx current;

    private static int age;

    private static boolean skipped;

    private static int skipAge;

    private static float lastWeight;

    private static float lastRoll;

    private static float lastFov = 70F;

    private Director() {
    }

    /** Start {@code fx} as the cinematic, replacing whatever was filming. */
    public static void play(Fx fx) {
        // With cutscenes off or a zero length, nothing changes and any running shot keeps filming.
        if (!ClientState.cutscenes() || fx.cutsceneLength() <= 0) return;
        current = fx;
        age = 0;
        skipped = false;
    }

    /**
     * The player asked to skip this one. Returns {@code true} if there was something to skip.
     * The cut is not instant: the shot fades out over 8 ticks instead.
     */
    public static boolean skip() {
        // A repeat press returns false and leaves skipAge alone, so the 8-tick fade is not
        // restarted.
        if (current == null || skipped) return false;
        skipped = true;
        skipAge = age;
        return true;
    }

    /** Drop whatever is filming and reclaim the camera at once. */
    public static void clear() {
        current = null;
        // Zeroing the weight makes active() and hideHud() false right away, before the next
        // apply().
        lastWeight = 0F;
    }

    public static void tick() {
        if (current == null) return;
        if (current.inIntro()) return; // The clock does not run while the Fx is in its intro.
        age++;
        // Matches the skip fade in weight(), which reaches zero 8 ticks after skipAge.
        final var past = skipped && age - skipAge > 8;
        if (age > current.cutsceneLength() || past || current.finished()) current = null;
    }

    /** The Fx currently filming, or null. */
    public static Fx filming() {
        return current;
    }

    /** Whether the camera is currently being handed over (a {@link #skip()} fades it out over 8 ticks). */
    public static boolean active() {
        return current != null && lastWeight > 0.001F;
    }

    /**
     * Whether the combat HUD should stay out of this frame.
     *
     * <p>Deliberately later than {@link #active()}: the camera starts blending on the first frame,
     * the HUD waits until the blend is further along.</p>
     */
    public static boolean hideHud() {
        return current != null && lastWeight > 0.35F;
    }

    /** The shot's roll, scaled by how far the camera has been handed over. */
    public static float roll() {
        return lastRoll * lastWeight;
    }

    /**
     * Moves from the player's fov toward the shot's by the same weight as the camera.
     */
    public static float fov(float base) {
        return active() ? Mth.lerp(lastWeight, base, lastFov) : base;
    }

    private static float weight(float partialTick) {
        final var t = age + partialTick;
        final var length = current.cutsceneLength();
        float in = CameraPose.smooth(t / FADE_IN);
        // With length 40 this stays 1 until t = 28 and reaches 0.5 at t = 34; shots shorter than
        // FADE_IN + FADE_OUT never reach full weight.
        float out = 1F - CameraPose.smooth((t - (length - FADE_OUT)) / FADE_OUT);
        if (skipped) out = Math.min(out, 1F - CameraPose.smooth((age + partialTick - skipAge) / 8F));
        return Math.max(0F, Math.min(in, out));
    }

    /**
     * Blend {@code eye}/{@code yaw}/{@code pitch} toward the cinematic camera for this frame.
     *
     * @return the camera to use this frame, or {@code null} when the player is in charge
     */
    public static CameraPose apply(Vec3 eye, float yaw, float pitch, float partialTick) {
        if (current == null) { lastWeight = 0F; return null; }
        if (current.inIntro()) { lastWeight = 0F; return null; }
        final var weight = weight(partialTick);
        // The Fx is not asked for a camera when the weight is negligible; a null pose hands
        // control back.
        final var pose = weight > 0.001F ? current.camera(age + partialTick) : null;
        if (pose == null) {
            lastWeight = 0F;
            return null;
        }
        lastWeight = weight;
        final var clipped = clip(pose);
        lastRoll = clipped.roll();
        lastFov = clipped.fov();
        // The player's own view: the eye, aimed along the player's yaw and pitch.
        final var rotRad = Math.toRadians(yaw);
        final var pitRad = Math.toRadians(pitch);
        // Unit vector from yaw and pitch, the inverse of CameraPose.yaw()/pitch(); added to the
        // eye it gives a look point one block ahead.
        final var ahead = eye.add(-Math.sin(rotRad) * Math.cos(pitRad),
                -Math.sin(pitRad), Math.cos(rotRad) * Math.cos(pitRad));
        final var free = new CameraPose(eye, ahead, clipped.fov(), 0F);
        // Weight 0 keeps the player's eye and aim, weight 1 gives the clipped shot exactly.
        return free.lerp(clipped, weight);
    }

    /**
     * Stop a shot being taken through a wall.
     *
     * <p>Traces from just above the target toward the lens and pulls the lens in front of the first
     * block it hits.</p>
     */
    private static CameraPose clip(CameraPose pose) {
        final var level = Minecraft.getInstance().level;
        if (level == null) return pose;
        // The trace starts 0.4 above the target rather than at it.
        final var look = pose.look().add(0, 0.4, 0);
        final var toCam = pose.position().subtract(look);
        final var dist = toCam.length();
        if (dist < 0.001) return pose;
        final var step = toCam.scale(1 / dist);

        var pos = look;
        var travelled = 0D;
        // The target itself can sit inside scenery, so step out of solid blocks before tracing.
        while (solid(level, pos)) {
            if (travelled >= dist) return pose;
            pos = pos.add(step);
            travelled += 1;
        }
        final var hit = level.clip(new ClipContext(pos, pose.position(),
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE,
                CollisionContext.empty()));
        if (hit.getType() != HitResult.Type.BLOCK) return pose;
        // The aim point is kept, so only the lens moves.
        final var nudged = hit.getLocation().subtract(step.scale(0.4)); // Back off from the face it struck.
        return new CameraPose(nudged, pose.look(), pose.fov(), pose.roll());
    }

    private static boolean solid(Level level, Vec3 point) {
        final var pos = BlockPos.containing(point);
        // Anything below the world's minimum Y counts as solid.
        return pos.getY() < level.getMinY()
                || !level.getBlockState(pos).getVisualShape(level, pos,
                        CollisionContext.empty()).isEmpty();
    }

    /** Draws the cinematic bars and the skip hint; called from the HUD layer. */
    public static void renderHud(GuiGraphicsExtractor gui, float partialTick) {
        if (current == null || lastWeight <= 0.001F) return;
        final var font = Minecraft.getInstance().font;
        final var w = gui.guiWidth();
        final var h = gui.guiHeight();
        // Each bar grows to 11% of the screen height, e.g. 26 px when the height is 240.
        final var bar = (int) (h * 0.11F * CameraPose.smooth(lastWeight));
        gui.fill(0, 0, w, bar, 0xFF000000);
        gui.fill(0, h - bar, w, h, 0xFF000000);
        // The skip hint fades in a few ticks into the shot, once the blend is past halfway.
        final var hint = Mth.clamp((age + partialTick - 6) / 8F, 0F, 1F)
                * Mth.clamp(lastWeight * 2F - 1F, 0F, 1F);
        // At most 120 of 255, so the hint stays faint.
        final var alpha = (int) (hint * 120);
        // Only drawn once the bar is over 12 px tall, centered in the bottom bar and right-aligned
        // 10 px from the edge.
        if (alpha > 4 && bar > 12) {
            final var text = "[%s] skip".formatted(FightKeys.label(FightKeys.cutscene));
            gui.text(font, text, w - 10 - font.width(text), h - bar / 2 - 4, (alpha << 24) | 0xFFFFFF, false);
        }
    }
}
