/*
 * Builds poses and tick-keyed timelines for a two-handed weapon on the client. Every pose starts
 * from GUARD, a low carry with a fixed grip. Private helpers make one keyframe pose each, mostly
 * through two, which mirrors the right arm onto the left and attaches a grip array. The public
 * Anim builders chain these poses, each starting at GUARD on tick 0 and ending on GUARD. rest
 * instead computes a live idle pose every frame from the entity's walk animation and the client
 * clock. ironCyclone takes its spin per tick from TitanMoves.IronCyclone.turns.
 */
package dev.beldazo.ultimatebattle.client.anim;

import dev.beldazo.ultimatebattle.client.BattleClient;
import dev.beldazo.ultimatebattle.server.TitanMoves;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Poses and skill animations for the two-handed titan weapon, keyed in ticks.
 */
public final class TitanAnims {
    private TitanAnims() {}

    // grip values passed to BodyPose#grip
    private static final float[] CARRY = { 69.4f, 11.7f, -179.8f, 0.12f };
    /**
     * Each array holds four floats that held passes to grip in order. Only the last value varies:
     * it is 0.20 in POMMEL_UP and 0.12 everywhere else.
     */
    private static final float[] CLEAVE_UP = { -31.7f, 3.7f, -151.1f, 0.12f };
    private static final float[] CLEAVE_HIT = { -79.8f, 27.6f, 150.8f, 0.12f };
    private static final float[] BACK_WIND = { 138.8f, 81.3f, -112.6f, 0.12f };
    private static final float[] BACK_HIT = { -61.5f, 83.1f, -90.0f, 0.12f };
    private static final float[] BACK_FOLLOW = { 179.1f, 71.6f, -90.0f, 0.12f };
    private static final float[] RISE_LOW = { 115.7f, 25.9f, 10.9f, 0.12f };
    private static final float[] RISE_HIT = { 73.6f, 15.8f, -9.7f, 0.12f };
    private static final float[] OVERHEAD = { -53.1f, -0.4f, -177.2f, 0.12f };
    private static final float[] CRASH_HIT = { -100.5f, 0.0f, 180.0f, 0.12f };
    private static final float[] DRAG = { 130.1f, -5.8f, -15.4f, 0.12f };
    private static final float[] SPIN_OUT = { -3.6f, -88.3f, -101.8f, 0.12f };
    private static final float[] STAB_DOWN = { 170.3f, 0f, 0f, 0.12f };
    private static final float[] POMMEL_UP = { -140.4f, 2.5f, -1.5f, 0.20f };

    /** The low two-handed idle carry. */
    public static final BodyPose GUARD = BodyPose.arms(-1.3f, -0.10f, -0.20f, -0.25f, 0.10f, -0.20f)
            .body(0.05f, 0.00f, 0.00f)
            .grip(CARRY[0], CARRY[1], CARRY[2], CARRY[3]);

    /**
     * Reads indices 0 to 3, so any grip array needs at least four entries.
     */
    private static BodyPose held(BodyPose pose, float[] grip) {
        return pose.grip(grip[0], grip[1], grip[2], grip[3]);
    }

    /**
     * Derives the left arm from the right: pitch +0.08, yaw +0.30, and roll negated and halved.
     * For example, right (-2.80, -0.25, 0.25) gives left (-2.72, 0.05, -0.125). Body, legs and
     * root keep GUARD's values unless the caller overrides them.
     */
    private static BodyPose two(float rightPitch, float rightYaw, float rightRoll, float[] grip) {
        return held(GUARD.rArm(rightPitch, rightYaw, rightRoll)
                .lArm(rightPitch + 0.08f, rightYaw + 0.30f, -rightRoll * 0.5f), grip);
    }

    /** The idle carry with breathing and walking leg swing for the given entity. */
    public static BodyPose rest(int id, float pt) {
        // If there is no level, or the id is not a living entity, move and walk stay 0. The result
        // is then the standing stance with breathing only.
        Minecraft mc = Minecraft.getInstance();
        Entity e = mc.level == null ? null : mc.level.getEntity(id);
        float t = BattleClient.now(pt), move = 0f, walk = 0f;
        if (e instanceof LivingEntity le) {
            move = Math.min(1f, le.walkAnimation.speed(pt));
            walk = le.walkAnimation.position(pt);
        }
        // Doubling the speed before clamping reaches the full walking blend at half speed. For
        // example, move 0.3 gives gait 0.6 and stand 0.4.
        float gait = Mth.clamp(move * 2f, 0f, 1f);
        float stand = 1f - gait;
        float breath = (float) Math.sin(t * 0.09f);
        // The swing is scaled by move, so it fades to 0 as the entity stops.
        float swing = Mth.cos(walk * 0.6662f) * 1.4f * move;
        // Each leg blends a standing offset weighted by stand with the walking swing weighted by
        // gait. Extra knee bend goes only to the right knee while swing is positive and only to
        // the left knee while it is negative.
        return GUARD
                .rArm(-1.3f + 0.03f * breath, -0.10f, -0.2f)
                .lArm(-0.25f * (1f - 0.40f * gait) + 0.03f * breath + 0.55f * swing,
                        0.10f, -0.2f - 0.03f * breath)
                .body(0.05f + 0.025f * breath + 0.06f * gait, 0f, 0f)
                .rLeg(-0.32f * stand + swing * gait, 0f, 0.10f * stand)
                .lLeg(0.08f * stand - swing * gait, 0f, -0.16f * stand)
                .knees(0.58f * stand + 0.03f * breath * stand + 0.50f * gait * Math.max(0f, swing),
                        0.04f * stand + 0.50f * gait * Math.max(0f, -swing));
    }

    /**
     * Each pose helper builds a new pose on every call. This lets callers such as
     * cleaveHit().root(...) derive variants without sharing state.
     */
    private static BodyPose cleaveUp() {
        return two(-2.80f, -0.25f, 0.25f, CLEAVE_UP)
                .body(-0.20f, 0.25f, 0f)
                .rLeg(0.30f, 0f, 0.08f).lLeg(-0.35f, 0f, -0.10f).knees(0.20f, 0.35f)
                .root(-8f, 0f, 14f, 0f);
    }

    private static BodyPose cleaveHit() {
        return two(-0.75f, 0.35f, 0f, CLEAVE_HIT)
                .body(0.50f, -0.30f, 0f)
                .rLeg(0.45f, 0f, 0.10f).lLeg(-0.60f, 0f, -0.10f).knees(0.15f, 0.80f)
                .root(16f, 0f, -12f, -0.15f);
    }

    private static BodyPose backWind() {
        return two(-1.35f, 0.95f, 0f, BACK_WIND)
                .body(0.15f, 0.75f, 0f)
                .rLeg(-0.30f, 0f, 0.10f).lLeg(0.30f, 0f, -0.10f).knees(0.50f, 0.20f)
                .root(6f, 0f, 35f, -0.08f);
    }

    private static BodyPose backHit() {
        return two(-1.45f, -0.65f, 0f, BACK_HIT)
                .body(0.20f, -0.60f, 0f)
                .rLeg(0.35f, 0f, 0.10f).lLeg(-0.40f, 0f, -0.10f).knees(0.20f, 0.55f)
                .root(10f, 0f, -28f, -0.12f);
    }

    private static BodyPose backFollow() {
        return two(-1.25f, -1.25f, 0f, BACK_FOLLOW)
                .body(0.15f, -0.85f, 0f)
                .rLeg(0.40f, 0f, 0.10f).lLeg(-0.45f, 0f, -0.10f).knees(0.20f, 0.60f)
                .root(8f, 0f, -48f, -0.12f);
    }

    private static BodyPose riseLow() {
        return two(0.25f, -0.20f, 0.25f, RISE_LOW)
                .body(0.55f, -0.20f, 0f)
                .rLeg(-0.75f, 0f, 0.12f).lLeg(0.50f, 0f, -0.10f).knees(1.10f, 0.60f)
                .root(14f, 0f, 10f, -0.35f);
    }

    private static BodyPose riseHit() {
        return two(-2.45f, 0.10f, 0.05f, RISE_HIT)
                .body(-0.25f, 0.15f, 0f)
                .rLeg(0.30f, 0f, 0.08f).lLeg(-0.40f, 0f, -0.08f).knees(0.10f, 0.30f)
                .root(-12f, 0f, -6f, 0.15f);
    }

    private static BodyPose overhead() {
        return two(-3.00f, 0f, 0.05f, OVERHEAD)
                .body(-0.30f, 0f, 0f)
                .rLeg(0.20f, 0f, 0.08f).lLeg(-0.30f, 0f, -0.08f).knees(0.30f, 0.40f)
                .root(-10f, 0f, 0f, 0f);
    }

    /**
     * crashHit is the landing pose for every overhead slam: kind 9 and the default stage of basic,
     * ironCyclone, and the overhead strike in siegeBreaker.
     */
    private static BodyPose crashHit() {
        return two(-1.05f, 0f, 0f, CRASH_HIT)
                .body(0.60f, 0f, 0f)
                .rLeg(-0.90f, 0f, 0.15f).lLeg(0.55f, 0f, -0.12f).knees(1.20f, 1.00f)
                .root(22f, 0f, 0f, -0.45f);
    }

    private static BodyPose stabDown() {
        return two(-1.55f, 0f, 0f, STAB_DOWN)
                .body(0.35f, 0f, 0f)
                .rLeg(-0.60f, 0f, 0.10f).lLeg(0.30f, 0f, -0.10f).knees(1.00f, 0.90f)
                .root(18f, 0f, 0f, 0f);
    }

    private static BodyPose planted() {
        return GUARD
                .rArm(-1.25f, 0.35f, 0f).lArm(-1.25f, -0.35f, 0f)
                .body(0.18f, 0f, 0f)
                .rLeg(-0.10f, 0f, 0.12f).lLeg(0.05f, 0f, -0.12f).knees(0.30f, 0.20f)
                .root(4f, 0f, 0f, -0.06f).head(0.35f, 0f, 0f);
    }

    /**
     * Keys run GUARD at 0, windup at 60% of time, a trembling windup held until 0.6 ticks before
     * the hit, a snap to hit at time, recovery 4 ticks later, and GUARD at time+recoverTicks. For
     * example, time 10 and recoverTicks 12 give keys at 0, 6, 9.4, 10, 14 and 22. The key times
     * rise in order only when time exceeds 1.5 and recoverTicks exceeds 4.
     */
    private static Anim strike(BodyPose windup, BodyPose hit, BodyPose recovery, float time, float recoverTicks) {
        return new Anim().fadeIn(0f).key(0f, GUARD)
                .key(time * 0.60f, windup, Anim.Ease.OUT)
                .key(time - 0.60f, windup.tremble(0.020f), Anim.Ease.HOLD)
                .key(time, hit, Anim.Ease.SNAP)
                .key(time + 4f, recovery, Anim.Ease.BACK)
                .key(time + recoverTicks, GUARD, Anim.Ease.SMOOTH);
    }

    /**
     * kind 9 takes its own overhead-slam timeline before stage is looked at. Otherwise stages 0, 1
     * and 2 choose a strike, and any other stage, including a negative one, falls through to the
     * default crouched overhead slam.
     */
    public static Anim basic(int stage, int kind, int time, int recoverTicks) {
        if (kind == 9) {
            var windup = overhead().root(-14f, 0f, 0f, 0f);
            // The windup key lands at min(2, time-1). For example, time 6 puts it at tick 2, while
            // time 2 puts it at tick 1, still before the IN key at time-0.5.
            return new Anim().fadeIn(0f).key(0f, GUARD)
                    .key(Math.min(2f, time - 1f), windup, Anim.Ease.OUT)
                    .key(time - 0.5f, windup.root(-6f, 0f, 0f, 0f), Anim.Ease.IN)
                    .key(time, crashHit(), Anim.Ease.SNAP)
                    .key(time + 5f, crashHit(), Anim.Ease.HOLD)
                    .key(time + recoverTicks, GUARD, Anim.Ease.SMOOTH);
        }
        return switch (stage) {
            case 0 -> strike(cleaveUp(), cleaveHit(), cleaveHit().root(20f, 0f, -16f, -0.20f), time, recoverTicks);
            case 1 -> strike(backWind(), backHit(), backFollow(), time, recoverTicks);
            case 2 -> strike(riseLow(), riseHit(), riseHit().root(-14f, 0f, -8f, 0.20f), time, recoverTicks);
            // The default stage crouches into the overhead by tick 2 and rises with a raised root
            // at time-2. It then drops to the crash at time and settles lower 6 ticks later.
            default -> new Anim().fadeIn(0f).key(0f, GUARD)
                    .key(2f, overhead().rLeg(-0.50f, 0f, 0.10f).lLeg(0.40f, 0f, -0.10f)
                            .knees(1.20f, 1.10f).root(12f, 0f, 0f, -0.40f), Anim.Ease.OUT)
                    .key(time - 2f, overhead().root(-12f, 0f, 0f, 0.90f), Anim.Ease.SMOOTH)
                    .key(time - 0.5f, overhead().root(-4f, 0f, 0f, 0.40f), Anim.Ease.IN)
                    .key(time, crashHit(), Anim.Ease.SNAP)
                    .key(time + 6f, crashHit().root(24f, 0f, 0f, -0.50f), Anim.Ease.HOLD)
                    .key(time + recoverTicks, GUARD, Anim.Ease.SMOOTH);
        };
    }

    /**
     * The hit lands on tick 10 and the timeline ends on tick 33 whatever the caller's timing. The
     * drag pose gathers by tick 3, then sinks and trembles linearly until 0.6 ticks before the
     * upward snap.
     */
    public static Anim earthsplitter() {
        final int impact = 10;
        var drag = two(0.35f, -0.30f, 0.30f, DRAG)
                .body(0.55f, -0.35f, 0f)
                .rLeg(-0.70f, 0f, 0.12f).lLeg(0.55f, 0f, -0.10f).knees(1.10f, 0.50f)
                .root(16f, 0f, 18f, -0.35f);
        return new Anim().fadeIn(0f).key(0f, GUARD)
                .key(3f, drag, Anim.Ease.OUT)
                .key(impact - 0.60f, drag.root(18f, 0f, 22f, -0.40f).tremble(0.030f), Anim.Ease.LINEAR)
                .key(impact, riseHit(), Anim.Ease.SNAP)
                .key(impact + 10f, riseHit().root(-14f, 0f, -8f, 0.15f), Anim.Ease.HOLD)
                .key(33f, GUARD, Anim.Ease.SMOOTH);
    }

    /**
     * Ticks set the phases: lift by tick 5, whirl from 7 to 31, slam at 36 and rest at 50. The
     * spin starts 40 degrees off in the root's third value.
     */
    public static Anim ironCyclone() {
        final int liftStart = 5, whirlStart = 7, whirlEnd = 31, impact = 36;
        float angle = 40f;
        var lowSpin = two(-1.55f, -1.45f, 0f, SPIN_OUT)
                .body(0.10f, -0.40f, 0f).rLeg(-0.30f, 0f, 0.15f).lLeg(0.30f, 0f, -0.15f).knees(0.50f, 0.50f);
        var anim = new Anim().fadeIn(0f).key(0f, GUARD)
                .key(liftStart, lowSpin.root(6f, 0f, angle, -0.15f), Anim.Ease.OUT);
        // Places a LINEAR key on every second tick from 7 to 31, 13 keys in all. Each one turns
        // the low spin pose to 40 plus 360 times turns(tick).
        for (int tick = whirlStart; tick <= whirlEnd; tick += 2) {
            anim.key(tick, lowSpin.root(8f, 0f,
                            angle + 360f * (float) TitanMoves.IronCyclone.turns(tick), -0.15f), Anim.Ease.LINEAR);
        }
        // round the final spin up to whole turns so the slam faces forward again
        angle += 360f * (float) TitanMoves.IronCyclone.turns(whirlEnd);
        // For example, if turns(31) were 2.3, the angle would be 40 + 828 = 868; 868/360 rounds up
        // to 3, giving 1080. Every later key, including the final GUARD, keeps this angle so the
        // body does not unwind.
        angle = 360f * (float) Math.ceil(angle / 360f);
        anim.key(whirlEnd + 2f, overhead().root(-12f, 0f, angle, 0.80f), Anim.Ease.OUT)
                .key(impact - 0.50f, overhead().root(-4f, 0f, angle, 0.40f), Anim.Ease.IN)
                .key(impact, crashHit().root(22f, 0f, angle, -0.45f), Anim.Ease.SNAP)
                .key(impact + 6f, crashHit().root(24f, 0f, angle, -0.50f), Anim.Ease.HOLD)
                .key(50f, GUARD.root(0f, 0f, angle, 0f), Anim.Ease.SMOOTH);
        return anim;
    }

    /**
     * Six strikes land on fixed ticks: cleave 12, back 22, overhead 32, rise 44, pommel 56 and
     * plunge 72. Each phase eases into its windup 3 to 6 ticks early and snaps on its tick. The
     * local int named overhead does not hide the overhead() method, because Java looks up method
     * calls separately from variables.
     */
    public static Anim siegeBreaker() {
        final int cleave = 12, back = 22, overhead = 32, rise = 44, pommel = 56, plunge = 72, rootDone = 78, recover = 112;
        var windup = GUARD.body(0.45f, 0f, 0f).rLeg(-0.70f, 0f, 0.10f).lLeg(0.60f, 0f, -0.10f)
                .root(12f, 0f, 0f, 0f);
        // pommelLift and upward share the POMMEL_UP grip, the only grip array with 0.20 as its
        // last value.
        var pommelLift = two(-0.60f, 0.05f, 0f, POMMEL_UP)
                .body(0.35f, 0f, 0f).knees(0.90f, 0.90f).root(10f, 0f, 0f, -0.30f);
        var upward = two(-2.60f, 0.05f, 0f, POMMEL_UP)
                .body(-0.30f, 0f, 0f).rLeg(0.20f, 0f, 0.08f).lLeg(-0.50f, 0f, -0.08f)
                .knees(0.10f, 0.90f).root(-12f, 0f, 0f, 0f);
        // highGuard crouches deep under the overhead pose before the plunge.
        var highGuard = overhead().knees(1.30f, 1.30f).rLeg(-0.90f, 0f, 0.10f).lLeg(-0.70f, 0f, -0.10f)
                .root(-20f, 0f, 0f, 0f);
        // After the plunge, stabDown sinks linearly until tick 78 and reaches the planted pose by
        // 82. The head lifts until 109, the body snaps up into riseHit at 112, and GUARD returns
        // at 130.
        return new Anim().fadeIn(0f).key(0f, GUARD)
                .key(3f, windup, Anim.Ease.OUT)
                .key(cleave - 3f, cleaveUp(), Anim.Ease.SMOOTH)
                .key(cleave - 0.5f, cleaveUp().tremble(0.020f), Anim.Ease.HOLD)
                .key(cleave, cleaveHit(), Anim.Ease.SNAP)
                .key(cleave + 4f, cleaveHit(), Anim.Ease.BACK)
                .key(back - 3f, backWind(), Anim.Ease.SMOOTH)
                .key(back, backHit(), Anim.Ease.SNAP)
                .key(back + 4f, backFollow(), Anim.Ease.BACK)
                .key(overhead - 3f, overhead(), Anim.Ease.SMOOTH)
                .key(overhead - 0.5f, overhead().tremble(0.030f), Anim.Ease.HOLD)
                .key(overhead, crashHit(), Anim.Ease.SNAP)
                .key(overhead + 5f, crashHit(), Anim.Ease.HOLD)
                .key(rise - 4f, riseLow(), Anim.Ease.SMOOTH)
                .key(rise, riseHit(), Anim.Ease.SNAP)
                .key(rise + 4f, riseHit(), Anim.Ease.BACK)
                .key(pommel - 4f, pommelLift, Anim.Ease.SMOOTH)
                .key(pommel, upward, Anim.Ease.SNAP)
                .key(pommel + 4f, upward, Anim.Ease.BACK)
                .key(plunge - 6f, highGuard, Anim.Ease.SMOOTH)
                .key(plunge - 0.5f, highGuard.tremble(0.030f), Anim.Ease.HOLD)
                .key(plunge, stabDown(), Anim.Ease.SNAP)
                .key(rootDone, stabDown().root(22f, 0f, 0f, -0.30f), Anim.Ease.LINEAR)
                .key(rootDone + 4f, planted(), Anim.Ease.SMOOTH)
                .key(recover - 3f, planted().head(0.10f, 0f, 0f), Anim.Ease.SMOOTH)
                .key(recover, riseHit().root(-10f, 0f, 0f, 0.10f), Anim.Ease.SNAP)
                .key(recover + 6f, riseHit(), Anim.Ease.BACK)
                .key(130f, GUARD, Anim.Ease.SMOOTH);
    }
}
