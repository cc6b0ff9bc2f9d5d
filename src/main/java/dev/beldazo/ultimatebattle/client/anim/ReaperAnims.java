/*
 * Builds the reaper's client-side animation data: fixed poses, a live rest pose, and keyframed
 * clips for each attack. Each clip is an Anim chain that starts at tick 0 in GUARD and ends back
 * in GUARD, with keys added in rising time order. Strike poses are made by overriding channels on
 * GUARD and attaching a four-value grip array through held. rest reads the entity's walk animation
 * every frame, while the attack clips are fixed timelines built from punish and recover tick
 * counts. finalHarvest takes its hit ticks from ReaperMoves.FinalHarvest.Plan, so its strike keys
 * follow that class's schedule.
 */
package dev.beldazo.ultimatebattle.client.anim;

import dev.beldazo.ultimatebattle.server.ReaperMoves;

/**
 * Keyframes for the reaper: a guard stance with the blade carried two-handed, committed strikes,
 * and one clip per maneuver.
 */
public final class ReaperAnims {

    /**
     * Static holder only; it cannot be instantiated.
     */
    private ReaperAnims() {}

    /** Blade held two-handed at the right side, the reaper's carry. */
    public static final BodyPose GUARD = BodyPose.arms(-1.8F, 0.8F, 0.0F, -0.45F, -0.2F, -0.55F)
        .body(0.06F, 0.0F, 0.0F)
        .grip(77.0F, -2.5F, 170.0F, 0.1F);

    /** The guard grip as a grip state. */
    private static final float[] CARRY = {77.0F, -2.5F, 170.0F, 0.1F};

    /** Sweep grip variants, one per direction. */
    private static final float[] SWEEP_L = {90.0F, -90.0F, 0.0F, 0.15F};
    /**
     * Mirror of SWEEP_L: only the sign of the second value differs, matching the d sign flip used
     * by the sweep builders.
     */
    private static final float[] SWEEP_R = {90.0F, 90.0F, 0.0F, 0.15F};

    // ===== Grip states. =====
    private static final float[] STRAIGHT = {90.0F, 0.0F, 0.0F, 0.15F};   // along the arm
    /**
     * Each grip array must have at least four entries, because held reads indices 0 to 3 by
     * position.
     */
    private static final float[] REACH = {90.0F, 0.0F, 0.0F, 0.06F};    // open gesture
    private static final float[] HOOK = {-106.0F, 0.5F, -177.2F, 0.06F};      // crook in
    private static final float[] DRAWN = {-89.9F, -0.3F, -177.2F, 0.42F};      // tuck to chest
    private static final float[] WHIRL = {5.7F, 63.0F, -89.8F, 0.025F};    // edge toward spin center
    private static final float[] RAISED = {-103.3F, 2.6F, -178.8F, 0.1F};

    /**
     * Live rest pose: a slow breathing sway on the client clock, blended toward a walking stride
     * as the entity's walk speed rises.
     */
    public static BodyPose rest(int entityId, float partialTick) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // With no client level or no such entity, e stays null, so speed and pos stay 0 and the
        // pose below is the plain standing sway.
        net.minecraft.world.entity.Entity e = mc.level == null ? null : mc.level.getEntity(entityId);
        float t = dev.beldazo.ultimatebattle.client.BattleClient.now(partialTick);
        float speed = 0F;
        float pos = 0F;
        if (e instanceof net.minecraft.world.entity.LivingEntity living) {
            // Capped at 1 so the stride amplitude 1.4 * speed never exceeds 1.4.
            speed = Math.min(1F, living.walkAnimation.speed(partialTick));
            pos = living.walkAnimation.position(partialTick);
        }
        // gait is full at half walk speed: speed 0.25 gives 0.5, and speed 0.5 or more gives 1.
        float gait = net.minecraft.util.Mth.clamp(speed * 2F, 0F, 1F);   // walking dissolves the sway
        // stand is the share of the standing leg pose; it reaches 0 once gait is full, handing
        // the legs to the stride.
        float stand = 1F - gait;
        // The sway has a period of 2π / 0.10, about 62.8 units of the clock value t.
        float b = (float) Math.sin(t * 0.10F);                                     // resting amplitude
        // Example: at speed 0.5 and pos 0, cos(0) = 1, so stride = 1.4 * 0.5 = 0.7. Then gait is 1
        // and stand is 0, so rLeg pitch is 0.7, lLeg pitch is -0.7, the right knee bends 0.35 and
        // the left knee bends 0.
        float stride = net.minecraft.util.Mth.cos(pos * 0.6662F) * 1.4F * speed;   // real stride phase
        // Each knee bends only on its own half of the stride: the right while stride is positive,
        // the left while it is negative. At gait 0 they rest at 0.60 and 0.04.
        return GUARD
            .rArm(-1.8F + 0.03F * b, 0.8F, 0.0F)
            .lArm(-0.45F * (1F - 0.4F * gait) + 0.035F * b + 0.55F * stride, -0.2F, -0.55F + 0.03F * b)
            .body(0.06F + 0.025F * b + 0.06F * gait, 0.0F, 0.0F)
            .rLeg(-0.30F * stand + stride * gait, 0.0F, 0.06F * stand)
            .lLeg(0.06F * stand - stride * gait, 0.0F, -0.10F * stand)
            .knees(0.60F * stand + 0.03F * b * stand + 0.5F * gait * Math.max(0.0F, stride),
                0.04F * stand + 0.5F * gait * Math.max(0.0F, -stride));
    }

    /** Applies a grip state to a pose. */
    private static BodyPose held(BodyPose p, float[] grip) {
        // Copies the four grip values into the pose in array order; an array shorter than four
        // throws ArrayIndexOutOfBoundsException.
        return p.grip(grip[0], grip[1], grip[2], grip[3]);
    }

    // ===== Strike building blocks. =====

    /**
     * Wide horizontal sweep with the arms bending and the body coiling into the turn.
     * {@code left} picks the sweep direction.
     */
    private static BodyPose sweepWind(boolean left) {
        // d mirrors every sideways value. For a left sweep the third root value runs -18 in the
        // wind, +22 in the hit and +30 in the follow-through; a right sweep runs the same path
        // with the signs reversed.
        float d = left ? 1.0F : -1.0F;
        return held(
            GUARD.rArm(-1.5F, 1.0F * d, 0.25F)
                .lArm(-1.25F, 0.65F * d, 0.0F)
                .body(0.12F, 0.65F * d, 0.0F)          // coil into the turn
                .root(4.0F, 0.0F, -18.0F * d, -0.05F),
            left ? SWEEP_L : SWEEP_R);
    }

    /**
     * Impact frame of the sweep: arms and body swing past centre to the opposite side of the wind,
     * with a deeper forward root lean of 8.
     */
    private static BodyPose sweepHit(boolean left) {
        float d = left ? 1.0F : -1.0F;
        return held(
            GUARD.rArm(-1.55F, -1.2F * d, 0.25F)
                .lArm(-1.3F, -0.9F * d, 0.0F)
                .body(0.18F, -0.65F * d, 0.0F)
                .root(8.0F, 0.0F, 22.0F * d, -0.1F),
            left ? SWEEP_L : SWEEP_R);
    }

    /**
     * Past the hit the arms keep travelling further across (-1.55 * d) and the root turn grows to
     * 30 * d.
     */
    private static BodyPose sweepFollow(boolean left) {
        float d = left ? 1.0F : -1.0F;
        return held(
            GUARD.rArm(-1.35F, -1.55F * d, 0.35F)
                .lArm(-1.1F, -1.2F * d, 0.0F)
                .body(0.15F, -0.8F * d, 0.0F)
                .root(6.0F, 0.0F, 30.0F * d, -0.08F),
            left ? SWEEP_L : SWEEP_R);
    }

    /**
     * Both arms raised near vertical with a backward root lean; used as the wind-up before every
     * slam.
     */
    private static BodyPose overhead() {
        return held(
            GUARD.rArm(-2.95F, 0.05F, 0.05F)
                .lArm(-2.75F, 0.30F, -0.05F)
                .body(-0.25F, 0.0F, 0.0F)
                .root(-8.0F, 0.0F, 0.0F, 0.0F),
            STRAIGHT);
    }

    /**
     * Arms driven down and forward, body bent 0.55 and legs split, giving the landing frame that
     * overhead winds into.
     */
    private static BodyPose slam() {
        return held(
            GUARD.rArm(-0.85F, 0.0F, 0.05F)
                .lArm(-0.85F, 0.30F, -0.05F)
                .body(0.55F, 0.0F, 0.0F)
                .rLeg(-0.50F, 0.0F, 0.10F).lLeg(0.45F, 0.0F, -0.10F)
                .root(14.0F, 0.0F, 0.0F, -0.2F),
            STRAIGHT);
    }

    /** wind -> snap into [punishable] -> follow-through, then auto recover to guard. */
    private static Anim strike(BodyPose wind, BodyPose hit, BodyPose follow, float punish, float recoverTicks) {
        // The wind key falls at the later of punish - 1.4 and punish * 0.45, which keeps it after
        // tick 0 for small punish values. For punish 10 it lands at max(8.6, 4.5) = 8.6; for
        // punish 2 at max(0.6, 0.9) = 0.9. The keys stay in rising time order only while
        // recoverTicks exceeds 3.
        return new Anim()
            .fadeIn(0.0F)
            .key(0.0F, GUARD)
            .key(Math.max(punish - 1.4F, punish * 0.45F), wind, Anim.Ease.OUT)
            .key(punish, hit, Anim.Ease.SNAP)
            .key(punish + 3.0F, follow, Anim.Ease.BACK)
            .key(punish + recoverTicks, GUARD, Anim.Ease.SMOOTH);
    }

    /** Basic combo strike by slot; variant 8 is an overhead slam. */
    public static Anim basic(int index, int variant, int punish, int recoverTicks) {
        // Variant 8 is tested before index, so it replaces whichever slot strike would otherwise
        // play.
        if (variant == 8) {
            return new Anim()
                .fadeIn(0.0F)
                .key(0.0F, GUARD)
                .key(1.0F, overhead(), Anim.Ease.OUT)
                .hold(punish - 0.6F)
                .key(punish, slam(), Anim.Ease.SNAP)
                .key(punish + 3.0F, slam().root(10.0F, 0.0F, 0.0F, -0.14F), Anim.Ease.BACK)
                .key(punish + recoverTicks, GUARD, Anim.Ease.SMOOTH);
        }
        // Slot 0 is a left sweep, slot 1 a cross-body right sweep, slot 2 a hooking pull, and any
        // other index the spinning slam.
        return switch (index) {
            case 0 -> strike(sweepWind(true), sweepHit(true), sweepFollow(true), punish, recoverTicks);
            case 1 -> {
                // Reuses the left follow-through as the wind, so the clip starts from the end
                // point of slot 0's swing.
                BodyPose wind = sweepFollow(true);                                   // forward-across
                // A third root value of 300 makes the hit turn most of a circle; the follow key
                // then completes it at 360.
                BodyPose hit = sweepHit(false).root(8.0F, 0.0F, 300.0F, -0.10F);
                // Right after this key, at punish + 3.01, the same pose is set again with 0 in
                // place of 360. In Skeleton.applyRoot these render alike because angles are
                // wrapped, and the recovery to GUARD then starts from 0.
                BodyPose follow = sweepFollow(false).root(6.0F, 0.0F, 360.0F, -0.08F);
                yield new Anim()
                    .fadeIn(0.0F)
                    .key(0.0F, GUARD)
                    .key(punish - 1.4F, wind, Anim.Ease.OUT)
                    .key(punish, hit, Anim.Ease.SNAP)
                    .key(punish + 3.0F, follow, Anim.Ease.BACK)
                    .key(punish + 3.01F, follow.root(6.0F, 0.0F, 0.0F, -0.08F), Anim.Ease.HOLD)
                    .key(punish + recoverTicks, GUARD, Anim.Ease.SMOOTH);
            }
            case 2 -> {
                // Example with punish 10: raise lands at 4, start at 9, hit at 10, the settle at
                // 13 and GUARD at 10 + recoverTicks.
                BodyPose raise = held(GUARD.rArm(-2.7F, -0.05F, 0.0F).lArm(-2.5F, 0.25F, 0.0F)
                    .body(-0.15F, 0.0F, 0.0F).root(-6.0F, 0.0F, 0.0F, 0.05F), RAISED);
                // Lunge frame: body pitched 0.35, legs split and forward offset 0.4, with the
                // blade in the HOOK grip.
                BodyPose start = held(GUARD.rArm(-1.9F, -0.05F, 0.0F).lArm(-1.8F, 0.25F, 0.0F)
                    .body(0.35F, 0.0F, 0.0F).rLeg(-0.45F, 0.0F, 0.05F).lLeg(0.4F, 0.0F, -0.05F)
                    .root(16.0F, 0.0F, 0.0F, -0.08F).forward(0.4F), HOOK);
                // The pull-back hit leans the root back and uses a negative forward offset,
                // drawing the blade in with DRAWN.
                BodyPose hit = held(GUARD.rArm(-1.45F, -0.05F, 0.0F).lArm(-1.35F, 0.25F, 0.0F)
                    .body(-0.2F, 0.0F, 0.0F).rLeg(0.35F, 0.0F, 0.05F).lLeg(-0.2F, 0.0F, -0.05F)
                    .root(-10.0F, 0.0F, 0.0F, 0.0F).forward(-0.3F), DRAWN);
                yield new Anim()
                    .fadeIn(0.0F)
                    .key(0.0F, GUARD)
                    .key(punish * 0.4F, raise, Anim.Ease.OUT)
                    .key(punish - 1.0F, start, Anim.Ease.IN)
                    .key(punish, hit, Anim.Ease.SNAP)
                    .key(punish + 3.0F, hit.root(-12.0F, 0.0F, 0.0F, 0.0F), Anim.Ease.BACK)
                    .key(punish + recoverTicks, GUARD, Anim.Ease.SMOOTH);
            }
            default -> {   // spinning slam
                // Crouched right-sweep wind-up turned -40 in the third root value, held at tick
                // 1.2.
                BodyPose wind = sweepWind(false).rLeg(-0.6F, 0.0F, 0.12F).lLeg(0.5F, 0.0F, -0.12F)
                    .root(10.0F, 0.0F, -40.0F, -0.2F);
                // The first full turn always lands at tick 4, whatever punish is, so the spin-up
                // key at punish - 1 follows it only when punish exceeds 5.
                int firstTurnAt = 4;
                BodyPose spin = sweepHit(false).root(6.0F, 0.0F, 360.0F, -0.05F);   // 1.0 turn
                // 620 and then 720 in the slam add close to a second full turn between punish - 1
                // and punish.
                BodyPose spinUp = overhead().root(-6.0F, 0.0F, 620.0F, 0.05F);
                BodyPose slamSpun = slam().root(14.0F, 0.0F, 720.0F, -0.2F);
                yield new Anim()
                    .fadeIn(0.0F)
                    .key(0.0F, GUARD)
                    .key(1.2F, wind, Anim.Ease.OUT)
                    .key(firstTurnAt, spin, Anim.Ease.LINEAR)
                    .key(punish - 1.0F, spinUp, Anim.Ease.SMOOTH)
                    .key(punish, slamSpun, Anim.Ease.SNAP)
                    .key(punish + 3.0F, slamSpun.root(10.0F, 0.0F, 720.0F, -0.15F), Anim.Ease.BACK)
                    .key(punish + 3.01F, slamSpun.root(10.0F, 0.0F, 0.0F, -0.15F), Anim.Ease.HOLD)
                    .key(punish + recoverTicks, GUARD, Anim.Ease.SMOOTH);
            }
        };
    }

    // ===== Hook reap: raise > coil > pull > grab > reach (optional barrage) > recover. =====

    /** Same clip for both phases; phase 2 adds a late sweep and slams. */
    public static Anim hookReap(boolean phase2) {
        // The raise lifts the right arm overhead while the left arm stays low, and the body yaws
        // 0.5 toward the blade.
        BodyPose raise = held(GUARD.rArm(-2.7F, 0.6F, 0.3F).lArm(-0.6F, -0.3F, -0.3F).body(-0.1F, 0.5F, 0.0F).root(-6.0F, 0.0F, -20.0F, 0.0F), STRAIGHT);
        BodyPose coil = GUARD.rArm(-1.6F, -0.3F, 0.1F).lArm(-0.3F, 0.2F, -0.5F).body(0.25F, -0.4F, 0.0F).root(10.0F, 0.0F, 15.0F, 0.0F);
        BodyPose pull = GUARD.rArm(-1.5F, 0.0F, 0.1F).lArm(-1.5F, 0.2F, -0.1F).body(-0.2F, 0.0F, 0.0F).rLeg(0.3F, 0.0F, 0.05F).lLeg(-0.3F, 0.0F, -0.05F).root(-10.0F, 0.0F, 0.0F, 0.0F);
        BodyPose grab = held(GUARD.rArm(-0.5F, 0.4F, 0.2F).lArm(-0.5F, 0.6F, 0.0F).body(0.35F, 0.3F, 0.0F).rLeg(-0.6F, 0.0F, 0.1F).lLeg(-0.4F, 0.0F, -0.1F).root(12.0F, 0.0F, -15.0F, -0.25F), STRAIGHT);
        BodyPose bigReach = overhead().root(-14.0F, 0.0F, 10.0F, 0.0F);

        // Phase 1 timeline: raise at 3, coil at 4, pull at 7, grab at 16 held until 17.5, reach at
        // 18.5, settle at 22 and GUARD at 28.
        int raiseAt = 4;
        int grabAt = 16;
        int reapAt = 18;
        int end = 38;
        Anim anim = new Anim()
            .fadeIn(1.0F)
            .key(0.0F, GUARD)
            .key(raiseAt - 1.0F, raise, Anim.Ease.OUT)
            .key(raiseAt, coil, Anim.Ease.SNAP)
            .key(raiseAt + 3.0F, pull, Anim.Ease.SMOOTH)
            .hold(grabAt - 1.0F)
            .key(grabAt, grab, Anim.Ease.SNAP)
            .key(reapAt - 0.5F, grab, Anim.Ease.LINEAR)                   // hold the grab
            .key(reapAt + 0.5F, bigReach, Anim.Ease.SNAP);
        // Phase 1 finishes here with its own end; phase 2 keeps adding keys to the same anim.
        if (!phase2) {
            return anim
                .key(reapAt + 4.0F, bigReach.root(-10.0F, 0.0F, 10.0F, 0.0F), Anim.Ease.BACK)
                .key(end - 10.0F, GUARD, Anim.Ease.SMOOTH)
                .end(42.0F, 4.0F);
        }
        // Phase 2 appends a left sweep wind at 23.5, the hit at 25, an overhead at 27, a slam at
        // 28 that eases to 31, a crouch at 36, a second slam at 39 and GUARD at 42.
        int sweepAt = 25;
        int slamAt = 28;
        return anim
            .key(sweepAt - 1.5F, sweepWind(true), Anim.Ease.SMOOTH)
            .key(sweepAt, sweepHit(true), Anim.Ease.SNAP)
            .key(slamAt - 1.0F, overhead().root(-4.0F, 0.0F, 25.0F, 0.0F), Anim.Ease.OUT)
            .key(slamAt, slam().root(30.0F, 0.0F, 0.0F, 0.0F), Anim.Ease.SNAP)
            .key(slamAt + 3.0F, slam().root(18.0F, 0.0F, 0.0F, 0.0F), Anim.Ease.BACK)
            .key(end - 2.0F, held(GUARD.rArm(-0.6F, 0.2F, 0.3F).lArm(-0.4F, -0.2F, -0.4F).rLeg(-0.4F, 0.0F, 0.1F).lLeg(0.2F, 0.0F, -0.1F), STRAIGHT), Anim.Ease.SMOOTH)
            .key(end + 1.0F, slam().root(8.0F, 0.0F, 0.0F, -0.3F), Anim.Ease.SNAP)   // post-reap dent
            .key(42.0F, GUARD, Anim.Ease.SMOOTH)
            .end(46.0F, 4.0F);
    }

    // ===== Death whirl: stacked 360s that build into the slam. =====

    public static Anim deathWhirl() {
        // Deep right-sweep wind-up with the third root value at -50 and a heavier drop of -0.25.
        BodyPose windUp = sweepWind(false).rLeg(-0.7F, 0.0F, 0.12F).lArm(-1.1F, -0.5F, 0.0F).lLeg(0.5F, 0.0F, -0.12F).root(14.0F, 0.0F, -50.0F, -0.25F);   // deep windup
        // One spin frame shared by all turns; only the root values change per turn.
        BodyPose spin = held(GUARD.rArm(-1.28F, -0.035F, -0.01F).lArm(-1.38F, 0.55F, 0.0F).body(0.1F, 0.0F, 0.0F).rLeg(-0.2F, 0.0F, 0.25F).lLeg(0.2F, 0.0F, -0.25F), WHIRL);

        // spinCount = (32 - 4) / 4 = 7, so turns land at ticks 8, 12 and so on up to 32, which is
        // lastSpinAt.
        int firstSpinAt = 4;
        int lastSpinAt = 32;
        int endAt = 34;
        Anim anim = new Anim()
            .fadeIn(1.0F)
            .key(0.0F, GUARD)
            .key(firstSpinAt - 0.5F, windUp, Anim.Ease.OUT);
        // one full turn every 4 ticks, alternating the roll
        int spinCount = (lastSpinAt - firstSpinAt) / 4;
        for (int i = 1; i <= spinCount; i++) {
            // Odd turns use -6 and even turns +6 in the second root value; the third value climbs
            // 360 per turn, reaching 2520 after turn 7.
            anim.key(firstSpinAt + 4.0F * i, spin.root(10.0F, i % 2 == 0 ? 6.0F : -6.0F, 360.0F * i, 0.05F), Anim.Ease.LINEAR);
        }
        // The overhead at 32.8 carries 2540 (7 × 360 + 20) and the slam at 34 carries 2520. At
        // 34.05 a HOLD key sets the turn back to 0, which renders the same because Skeleton wraps
        // the angle.
        return anim
            .key(endAt - 1.2F, overhead().root(-6.0F, 0.0F, 360.0F * spinCount + 20.0F, 0.05F), Anim.Ease.OUT)
            .key(endAt, slam().root(18.0F, 0.0F, 360.0F * spinCount, -0.25F), Anim.Ease.SNAP)
            .key(endAt + 0.05F, slam().root(18.0F, 0.0F, 0.0F, -0.25F), Anim.Ease.HOLD)
            .key(endAt + 4.0F, slam().root(12.0F, 0.0F, 0.0F, -0.20F), Anim.Ease.BACK)
            .key(46.0F, GUARD, Anim.Ease.SMOOTH)
            .end(48.0F, 3.0F);
    }

    // ===== Final harvest: ten varied strikes + reach + overhead + slam + reset. =====

    public static Anim finalHarvest() {
        // Fixed marks for the closing section; the strike keys between raiseAt and reachAt come
        // from the plan loop below.
        int raiseAt = 10;
        int reachAt = 74;
        int spinAt = 86;
        int dropBegin = 96;
        int slamAt = 100;
        int slamEnd = 104;
        int resetDone = 122;
        int end = 136;

        // Deep forward crouch with the third root value at 30, reached at tick 4.
        BodyPose ready = held(GUARD.rArm(-0.4F, 0.5F, 0.4F).lArm(-0.3F, -0.2F, -0.4F).body(0.4F, 0.0F, 0.0F).rLeg(0.5F, 0.0F, 0.05F).lLeg(-0.6F, 0.0F, -0.05F).root(30.0F, 0.0F, 0.0F, 0.0F), STRAIGHT);
        BodyPose settled = held(GUARD.rArm(-0.5F, 0.4F, 0.2F).lArm(-0.5F, 0.6F, 0.0F).body(0.35F, 0.3F, 0.0F).root(12.0F, 0.0F, -15.0F, -0.25F), STRAIGHT);
        Anim anim = new Anim()
            .fadeIn(1.0F)
            .key(0.0F, GUARD)
            .key(4.0F, ready, Anim.Ease.OUT)
            .key(raiseAt - 0.5F, settled, Anim.Ease.SMOOTH)
            .key(raiseAt, overhead().root(-16.0F, 0.0F, 0.0F, 0.0F), Anim.Ease.SNAP);

        // Cycles four strike shapes by i % 4: left sweep, cross right sweep, overhead slam, hook
        // then draw.
        for (int i = 0; i < ReaperMoves.FinalHarvest.HITS; i++) {
            // The hit tick comes from ReaperMoves.FinalHarvest.Plan, so each snap key lands on the
            // tick that the plan gives for hit i.
            int t = ReaperMoves.FinalHarvest.Plan.hitAt(i);
            BodyPose wind;
            BodyPose hit;
            switch (i % 4) {
                case 0 -> {
                    wind = sweepWind(true);
                    hit = sweepHit(true);
                }
                case 1 -> {
                    wind = sweepFollow(true);
                    hit = sweepHit(false);
                }
                case 2 -> {
                    wind = overhead();
                    hit = slam().root(26.0F, 0.0F, 0.0F, 0.0F);
                }
                default -> {
                    wind = held(GUARD.rArm(-1.75F, 0.0F, 0.0F).lArm(-1.6F, 0.25F, 0.0F).body(0.3F, 0.0F, 0.0F).root(16.0F, 0.0F, 0.0F, 0.0F), HOOK);
                    hit = held(GUARD.rArm(-1.45F, -0.05F, 0.0F).lArm(-1.35F, 0.25F, 0.0F).body(-0.2F, 0.0F, 0.0F).root(-10.0F, 0.0F, 0.0F, 0.0F).forward(-0.3F), DRAWN);
                }
            }
            // Each strike adds a wind key 2 ticks before its hit tick and a SNAP key on it.
            anim.key(t - 2.0F, wind, Anim.Ease.SMOOTH).key(t, hit, Anim.Ease.SNAP);
        }

        BodyPose reach = held(GUARD.rArm(-1.55F, -0.1F, 0.3F).lArm(-1.5F, 0.2F, -0.1F).body(-0.25F, 0.0F, 0.0F).root(-10.0F, 0.0F, 0.0F, 0.0F), REACH);
        BodyPose droppedSlam = held(GUARD.rArm(-0.85F, 0.0F, 0.05F).lArm(-0.85F, 0.3F, -0.05F).body(0.5F, 0.0F, 0.0F).rLeg(-1.45F, 0.0F, 0.10F).lLeg(0.05F, 0.0F, -0.08F).root(12.0F, 0.0F, 0.0F, -0.5F), STRAIGHT);
        // A one-off grip array with 300 as the third value, used only for this pose.
        BodyPose shatterReset = held(GUARD.rArm(-1.9F, -0.3F, 0.2F).lArm(-0.2F, 0.1F, -0.3F).body(0.0F, 0.0F, 0.0F), new float[]{90.0F, 0.0F, 300.0F, 0.4F});
        // Closing timeline: reach at 74, a spin of 720 by 85.5 set back to 0 at 85.55, overhead at
        // 87, a tremble before the slam at 100, the dropped slam at 106, shatterReset at 118 and
        // GUARD at 122, ending at 136.
        return anim
            .key(reachAt, reach, Anim.Ease.SNAP)
            .key(spinAt - 0.5F, reach.root(-10.0F, 0.0F, 720.0F, 0.0F), Anim.Ease.SMOOTH)
            .key(spinAt - 0.45F, reach.root(-10.0F, 0.0F, 0.0F, 0.0F), Anim.Ease.HOLD)
            .key(spinAt + 1.0F, overhead().root(-20.0F, 0.0F, 0.0F, 0.0F), Anim.Ease.SNAP)
            .key(dropBegin, overhead(), Anim.Ease.SMOOTH)
            .key(slamAt - 0.8F, overhead().root(-24.0F, 0.0F, 0.0F, 0.0F).tremble(0.03F), Anim.Ease.IN)
            .key(slamAt, slam().root(34.0F, 0.0F, 0.0F, 0.0F), Anim.Ease.SNAP)
            .key(slamEnd, slam().root(30.0F, 0.0F, 0.0F, 0.0F), Anim.Ease.LINEAR)
            .key(slamEnd + 2.0F, droppedSlam, Anim.Ease.SNAP)
            .hold(114.0F)
            .key(resetDone - 4.0F, shatterReset, Anim.Ease.SMOOTH)
            .key(resetDone, GUARD, Anim.Ease.SMOOTH)
            .end(end, 6.0F);
    }
}
