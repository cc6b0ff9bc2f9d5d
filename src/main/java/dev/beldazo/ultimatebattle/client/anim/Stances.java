package dev.beldazo.ultimatebattle.client.anim;

import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.client.BattleClient;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

/**
 * The idle fighter leg stance, one per weapon style. It fades out as the entity
 * starts walking.
 *
 * <p>While the entity is riding, swimming, gliding, sleeping or crouching,
 * {@link #apply} returns the pose unchanged.
 */
public final class Stances {
    // {rT, rR, lT, lR, rKnee, lKnee, sway, shiver}
    private static final float[][] STANCE = new float[Style.values().length][];
    static {
        // Index 6 is the sway size and index 7 the shiver's frequency, not its size; 0 at index 7
        // turns the shiver off. A style given no row stays null.
        STANCE[Style.BLADE.ordinal()]     = new float[] { -0.30f, 0.08f, 0.28f, -0.10f, 0.35f, 0.50f, 0.03f, 0f };
        STANCE[Style.MARTIAL.ordinal()]   = new float[] { 0.22f, 0.12f, -0.25f, -0.12f, 0.40f, 0.35f, 0.05f, 0.42f };
        STANCE[Style.KI.ordinal()]        = new float[] { 0f, 0.34f, 0f, -0.34f, 0.60f, 0.60f, 0.04f, 0f };
        STANCE[Style.SHADOW.ordinal()]    = new float[] { 0.35f, 0.10f, -0.30f, -0.10f, 0.70f, 0.60f, 0.03f, 0f };
        STANCE[Style.THUNDER.ordinal()]   = new float[] { -0.08f, 0.12f, 0.10f, -0.12f, 0.28f, 0.28f, 0.06f, 0.60f };
        STANCE[Style.MIRAGE.ordinal()]    = new float[] { 0.12f, 0.16f, -0.15f, -0.16f, 0.32f, 0.30f, 0.08f, 0.12f };
        STANCE[Style.CELESTIAL.ordinal()] = new float[] { -0.38f, 0.06f, 0.30f, -0.08f, 0.30f, 0.08f, 0.03f, 0f };
        STANCE[Style.COSMIC.ordinal()]    = new float[] { 0.05f, 0.06f, -0.08f, -0.06f, 0.12f, 0.10f, 0.02f, 0f };
        STANCE[Style.ABYSS.ordinal()]     = new float[] { -0.15f, 0.26f, 0.10f, -0.26f, 0.80f, 0.75f, 0.05f, 0f };
        STANCE[Style.CIPHER.ordinal()]    = new float[] { 0.30f, 0.12f, -0.28f, -0.10f, 0.50f, 0.40f, 0.03f, 0f };
        STANCE[Style.LANCER.ordinal()]    = new float[] { 0.42f, 0.10f, -0.45f, -0.12f, 0.15f, 0.55f, 0.03f, 0f };
        STANCE[Style.RIFT.ordinal()]      = new float[] { -0.05f, 0.10f, 0.12f, -0.14f, 0.10f, 0.30f, 0.02f, 0f };
    }

    private Stances() {}

    public static BodyPose apply(BodyPose pose, Style style, int entityId, float pt) {
        float[] s = STANCE[style.ordinal()];
        Minecraft mc = Minecraft.getInstance();
        Entity e = mc.level == null ? null : mc.level.getEntity(entityId);
        // A style with no row, no loaded level, or a missing or non-living entity leaves the pose
        // unchanged.
        if (s == null || !(e instanceof LivingEntity le)) return pose;
        // the legs are doing something else: riding, gliding, swimming, resting, or sneaking
        if (le.isPassenger() || le.isSwimming() || le.isFallFlying()
                || le.isSleeping() || le.isCrouching() || le.getPose() == Pose.SWIMMING) return pose;
        float move = Math.min(1f, le.walkAnimation.speed(pt));
        // Idle is 1 when standing and 0 from walk speed 0.5 up; speed 0.2 gives 0.6.
        float idle = 1f - Mth.clamp(move * 2f, 0f, 1f);
        if (idle <= 0f) return pose;
        float t = BattleClient.now(pt);
        float sway  = (float) Math.sin(t * 0.09f) * s[6];
        float shiver = s[7] > 0f ? (float) Math.sin(t * s[7]) * 0.06f : 0f;
        // Sway bends both knees together, while shiver bends them opposite ways by up to 0.06.
        float kneeR = s[4] + sway + shiver, kneeL = s[5] + sway - shiver;
        // how much the longer of the two bent legs falls short of its 12 px length;
        // the model is sunk by that amount so the feet stay on the ground
        float shift = 12f - Math.max(6f * Mth.cos(s[0]) + 6f * Mth.cos(s[0] + kneeR),
                                     6f * Mth.cos(s[2]) + 6f * Mth.cos(s[2] + kneeL));
        // Stride grows as idle falls, so stance and walk cross-fade.
        float step = Mth.cos(le.walkAnimation.position(pt) * 0.6662f) * 1.4f * move * (1f - idle);
        // For BLADE at rest, the longer leg reaches about 11.72 px, so the root drops about 0.28
        // px, or about 0.016 after the /16 and 0.9375.
        return pose
                .rLeg(s[0] * idle + step, 0f, s[1] * idle)
                .lLeg(s[2] * idle - step, 0f, s[3] * idle)
                .knees(kneeR * idle, kneeL * idle)
                .root(0f, 0f, 0f, -shift / 16f * 0.9375f * idle);
    }
}
