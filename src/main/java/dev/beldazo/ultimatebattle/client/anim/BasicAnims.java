/*
 * Builds keyframed Anim timelines for each weapon's abilities out of BodyPose values. Each public
 * factory starts from a static rest pose and derives wind-up, impact and follow-through poses by
 * chaining limb, body, root and forward adjustments onto it. It then either passes those poses to
 * a shared timeline helper (strike, dash or flow) or lays out the keys inline. Where a factory
 * takes a castStyle, that value is tested before abilityIndex and, when it equals the weapon's own
 * style number, replaces the per-ability choice. Most timelines key the rest pose at tick 0, put
 * the impact key at hitTick and return to rest at hitTick + totalTicks. The lancer factories link
 * up: the charge ends on the pose that the throw and recall timelines open with, and the only
 * shared state is the set of static final poses.
 */
package dev.beldazo.ultimatebattle.client.anim;

/**
 * Per-weapon gameplay motion: one hand-authored rest pose per weapon (over
 * the {@link BodyPose#arms} stance), timed and blended by {@link Anim} into
 * each ability's duration.
 */
public final class BasicAnims {
    private BasicAnims() {}

    // ----- rest poses (over BodyPose.arms) ------------------------------------
    private static final BodyPose BLADE = BodyPose.arms(
            -0.55f, 0.25f, 0.05f, -0.35f, 0.35f, -0.05f);
    private static final BodyPose MARTIAL = BodyPose.arms(
            -1.00f, 0.35f, 0.15f, -1.15f, -0.35f, -0.15f);
    private static final BodyPose KI = BodyPose.arms(
            -0.45f, 0f, 0.35f, -0.45f, 0f, -0.35f);
    private static final BodyPose SHADOW = BodyPose.arms(
            -0.75f, 0.55f, 0.20f, -0.30f, 0f, -0.25f);
    private static final BodyPose THUNDER = BodyPose.arms(
            -0.60f, 0.10f, 0.55f, -0.60f, -0.10f, -0.55f);

    /** Strike: wind up, hit, follow through, settle back to rest. */
    private static Anim strike(BodyPose rest, BodyPose windUp, BodyPose impact,
                               BodyPose follow, float hitTime, float totalTicks) {
        // Keys in order: rest at 0, wind-up at max(hitTime - 1, hitTime * 0.5), impact at hitTime,
        // follow at hitTime + 2.5, rest at hitTime + totalTicks. The max keeps the wind-up after
        // tick 0 for early hits: hitTime 6 gives max(5, 3) = 5, while hitTime 1 gives max(0, 0.5)
        // = 0.5, and the two terms meet at 2. With hitTime 6 and totalTicks 10, follow lands at
        // 8.5 and rest at 16, so totalTicks counts from the hit, not from tick 0.
        return new Anim()
                .fadeIn(0f)
                .key(0f, rest)
                .key(Math.max(hitTime - 1f, hitTime * 0.5f), windUp, Anim.Ease.OUT)
                .key(hitTime, impact, Anim.Ease.SNAP)
                .key(hitTime + 2.5f, follow, Anim.Ease.BACK)
                .key(hitTime + totalTicks, rest, Anim.Ease.SMOOTH);
    }

    /**
     * castStyle 1 is the blade's own style. The other factories that take castStyle each test a
     * different number (martial 2, mirage 3, celestial 4, cosmic 5, abyss 6, cipher 7), and any
     * non-matching value falls through to the abilityIndex switch.
     */
    public static Anim blade(int abilityIndex, int castStyle, int hitTick, int totalTicks) {
        BodyPose R = BLADE;

        if (castStyle == 1) {
            // Raise the blade overhead, hold until the hit, then bring it down leaning in.
            BodyPose windUp = R.rArm(-3.0f, 0.15f, 0.1f).lArm(-2.9f, -0.15f, -0.1f)
                    .body(-0.15f, 0f, 0f);
            // whirl is both the impact and, with its root changed, the follow key, so those two
            // keys differ only in root values.
            BodyPose whirl = R.rArm(-0.8f, -0.10f, 0.05f).lArm(-0.8f, 0.10f, -0.05f)
                    .body(0.45f, 0f, 0f).rLeg(-0.7f, 0f, 0.1f).lLeg(0.5f, 0f, -0.1f)
                    .root(14f, 0f, 0f, -0.2f);
            // Same shape as the dash helper but with a distinct follow pose. The wind-up is
            // reached at a fixed tick 1 whatever hitTick is, and then comes the hold call at
            // hitTick - 0.5. With hitTick 8 the times run 0, 1, 7.5, 8, 11 and 8 + totalTicks, and
            // they stay in rising order only while hitTick is above 1.5.
            return new Anim()
                    .fadeIn(0f)
                    .key(0f, R)
                    .key(1.0f, windUp, Anim.Ease.OUT)
                    .hold(hitTick - 0.5f)
                    .key(hitTick, whirl, Anim.Ease.SNAP)
                    .key(hitTick + 3f, whirl.root(10f, 0f, 0f, -0.12f), Anim.Ease.BACK)
                    .key(hitTick + totalTicks, R, Anim.Ease.SMOOTH);
        }

        // Every arrow case returns, so the switch is exhaustive through default; any index other
        // than 0 to 2, negatives included, gets the chop.
        switch (abilityIndex) {
            case 0 ->   // high backswing, then a cross-body slash
                    { return strike(R,
                        R.rArm(-2.4f, 0.70f, 0.45f).body(0.05f, 0.40f, 0f),
                        R.rArm(-1.15f, -1.15f, 0.35f).lArm(-0.30f, 0.20f, -0.30f)
                                .body(0.15f, -0.45f, 0f),
                        R.rArm(-0.85f, -1.35f, 0.55f).lArm(-0.30f, 0.20f, -0.30f)
                                .body(0.12f, -0.55f, 0f),
                        hitTick, totalTicks); }
            case 1 ->   // low backswing, then a rising overhead swing
                    { return strike(R,
                        R.rArm(-0.45f, -1.10f, 0.70f).body(0.10f, -0.40f, 0f),
                        R.rArm(-2.50f, 0.75f, 0.35f).body(-0.05f, 0.40f, 0f),
                        R.rArm(-2.75f, 0.95f, 0.45f).body(-0.05f, 0.50f, 0f),
                        hitTick, totalTicks); }
            case 2 ->   // forward thrust with the right arm
                    { return strike(R,
                        R.rArm(-0.80f, 0.35f, 0.15f).body(0.05f, 0.35f, 0f),
                        R.rArm(-1.62f, -0.05f, 0f).lArm(0.40f, 0f, -0.20f)
                                .body(0.20f, -0.25f, 0f).root(8f, 0, 0, -0.05f),
                        R.rArm(-1.55f, -0.12f, 0.05f).lArm(0.40f, 0f, -0.20f)
                                .body(0.18f, -0.25f, 0f).root(6f, 0, 0, -0.04f),
                        hitTick, totalTicks); }
            // This wind-up uses the same arm and body values as the castStyle 1 wind-up above, so
            // both start from one raised pose. Here the timing comes from strike instead, and the
            // impact has no leg changes.
            default -> // two-handed overhead chop
                    { return strike(R,
                        R.rArm(-3.0f, 0.15f, 0.1f).lArm(-2.9f, -0.15f, -0.1f)
                                .body(-0.15f, 0f, 0f),
                        R.rArm(-0.85f, -0.10f, 0.05f).lArm(-0.85f, 0.10f, -0.05f)
                                .body(0.40f, 0f, 0f).root(12f, 0f, 0f, -0.12f),
                        R.rArm(-0.60f, -0.10f, 0.05f).lArm(-0.60f, 0.10f, -0.05f)
                                .body(0.35f, 0f, 0f).root(10f, 0f, 0f, -0.10f),
                        hitTick, totalTicks); }
        }
    }

    /**
     * Martial timeline: castStyle 2 replaces the per-ability choice with a kick, indices 0 to 2
     * are hand strikes, and any other index gives the spinning kick.
     */
    public static Anim martial(int abilityIndex, int castStyle, int hitTick, int totalTicks) {
        BodyPose R = MARTIAL;

        if (castStyle == 2) {
            // Crouch forward, then kick high with the right leg while leaning back.
            BodyPose kick = R.rArm(-0.3f, 0f, 1.0f).lArm(-0.3f, 0f, -1.0f)
                    .body(-0.15f, 0f, 0f).rLeg(-1.9f, 0f, 0.1f).lLeg(0.4f, 0f, -0.05f)
                    .root(-10f, 0f, 0f, 0.3f);
            // Going through strike means the crouch wind-up lands at max(hitTick - 1, hitTick *
            // 0.5) rather than at tick 1. The follow is the kick with only its root changed.
            return strike(R, R.body(0.30f, 0f, 0f).root(18f, 0f, 0f, 0f), kick,
                    kick.root(-6f, 0f, 0f, 0.15f), hitTick, totalTicks);
        }

        switch (abilityIndex) {
            case 0 ->   // left jab
                    { return strike(R,
                        R.lArm(-0.75f, -0.50f, -0.15f).body(0.15f, -0.10f, 0f),
                        R.lArm(-1.72f, 0.10f, -0.05f).rArm(-0.90f, 0.40f, 0.15f)
                                .body(0.20f, 0.30f, 0f),
                        R.lArm(-1.60f, 0.05f, -0.05f).rArm(-0.90f, 0.40f, 0.15f)
                                .body(0.20f, 0.30f, 0f),
                        hitTick, totalTicks); }
            case 1 ->   // right cross
                    { return strike(R,
                        R.rArm(-0.75f, 0.50f, 0.15f).body(0.15f, 0.15f, 0f),
                        R.rArm(-1.72f, -0.10f, 0.05f).lArm(-1.0f, -0.40f, -0.15f)
                                .body(0.30f, -0.45f, 0f),
                        R.rArm(-1.60f, -0.05f, 0.05f).lArm(-1.0f, -0.40f, -0.15f)
                                .body(0.30f, -0.45f, 0f),
                        hitTick, totalTicks); }
            case 2 ->   // left hook
                    { return strike(R,
                        R.lArm(-1.25f, -0.70f, -0.45f).body(0.10f, -0.35f, 0f),
                        R.lArm(-1.45f, 0.80f, -0.20f).body(0.20f, 0.55f, 0f),
                        R.lArm(-1.35f, 1.00f, -0.15f).body(0.20f, 0.65f, 0f),
                        hitTick, totalTicks); }
            default -> // turning wind-up, then a spinning side kick
                    {
                        // Across wind-up, impact and follow the root's third value falls steadily
                        // from 50 through -30 to -45, while both legs change at the impact.
                        BodyPose windUp = R.body(0.10f, -0.30f, 0f).rLeg(-0.6f, 0f, 0.30f)
                                .lLeg(0.1f, 0f, -0.05f).root(0f, 0f, 50f, 0f);
                        BodyPose slam = R.rArm(-0.40f, 0f, 1.2f).lArm(-0.6f, 0f, -1.0f)
                                .body(0.0f, 0.40f, 0f).rLeg(-1.55f, 0f, 0.95f)
                                .lLeg(0.2f, 0f, -0.1f).root(-4f, -26f, -30f, 0f);
                        return strike(R, windUp, slam,
                                slam.root(-4f, -22f, -45f, 0f), hitTick, totalTicks);
                    }
        }
    }

    /**
     * Ki timeline takes no castStyle: index 1 uses the left hand, indices 0 and 2 share one
     * right-hand strike, and every other index gives the two-handed push.
     */
    public static Anim ki(int abilityIndex, int hitTick, int totalTicks) {
        BodyPose R = KI;

        switch (abilityIndex) {
            case 1 ->   // left palm strike
                    { return strike(R,
                        R.lArm(-1.0f, -0.20f, -0.20f).body(0.05f, -0.15f, 0f),
                        R.lArm(-1.62f, 0.05f, 0f).body(0.10f, 0.25f, 0f),
                        R.lArm(-1.50f, 0f, -0.05f).body(0.10f, 0.20f, 0f),
                        hitTick, totalTicks); }
            case 0, 2 ->   // right palm strike
                    { return strike(R,
                        R.rArm(-1.0f, 0.20f, 0.20f).body(0.05f, 0.15f, 0f),
                        R.rArm(-1.62f, -0.05f, 0f).body(0.10f, -0.25f, 0f),
                        R.rArm(-1.50f, 0f, 0.05f).body(0.10f, -0.20f, 0f),
                        hitTick, totalTicks); }
            default -> {// two-handed palm push
                BodyPose windUp = R.rArm(-0.7f, 0.60f, 0.10f)
                        .lArm(-0.7f, -0.60f, -0.10f).body(0f, 0.30f, 0f);
                BodyPose push = R.rArm(-1.60f, -0.30f, 0f)
                        .lArm(-1.60f, 0.30f, 0f).body(0.20f, 0f, 0f)
                        .root(6f, 0, 0, -0.05f);
                // Built inline rather than through strike. The wind-up sits at hitTick - 1 with no
                // lower clamp, and the follow comes at hitTick + 3 instead of 2.5. With hitTick 6
                // the keys fall at 0, 5, 6, 9 and 6 + totalTicks.
                return new Anim()
                        .fadeIn(0f)
                        .key(0f, R)
                        .key(hitTick - 1f, windUp, Anim.Ease.OUT)
                        .key(hitTick, push, Anim.Ease.SNAP)
                        .key(hitTick + 3f, push.root(3f, 0, 0, -0.02f), Anim.Ease.BACK)
                        .key(hitTick + totalTicks, R, Anim.Ease.SMOOTH);
            }
        }
    }

    /**
     * Shadow timeline, no castStyle: indices 0 to 2 pick a strike, and anything else gives the
     * spinning kick.
     */
    public static Anim shadow(int abilityIndex, int hitTick, int totalTicks) {
        BodyPose R = SHADOW;

        switch (abilityIndex) {
            case 0 ->   // high right swing down across the body
                    { return strike(R,
                        R.rArm(-2.2f, 0.5f, 0.60f).body(0.05f, 0.30f, 0f),
                        R.rArm(-1.0f, -1.0f, 0.20f).body(0.20f, -0.40f, 0f),
                        R.rArm(-0.8f, -1.2f, 0.30f).body(0.20f, -0.45f, 0f),
                        hitTick, totalTicks); }
            case 1 ->   // left backhand swing
                    { return strike(R,
                        R.lArm(-1.0f, 0.9f, -0.20f).body(0.10f, 0.30f, 0f),
                        R.lArm(-1.5f, -0.8f, -0.7f).body(0.15f, -0.30f, 0f),
                        R.lArm(-1.4f, -1.0f, -0.8f).body(0.15f, -0.35f, 0f),
                        hitTick, totalTicks); }
            case 2 ->   // front kick with the right leg
                    { return strike(R,
                        R.rLeg(-0.8f, 0f, 0.05f).lLeg(0.1f, 0f, 0f).body(-0.05f, 0f, 0f),
                        R.rLeg(-1.6f, 0f, 0.05f).lLeg(0.15f, 0f, 0f).body(-0.20f, 0f, 0f)
                                .root(-6f, 0, 0, 0.05f),
                        R.rLeg(-1.45f, 0f, 0.05f).lLeg(0.15f, 0f, 0f).body(-0.15f, 0f, 0f)
                                .root(-4f, 0, 0, 0.03f),
                        hitTick, totalTicks); }
            default -> { // spinning kick; the full turn snaps back to facing forward
                BodyPose windUp = R.body(0.30f, 0f, 0f).rLeg(-0.6f, 0f, 0.12f)
                        .lLeg(0.5f, 0f, -0.12f).root(12f, 0f, 40f, -0.2f);
                BodyPose spin = R.rArm(-0.3f, 0f, 1.3f).lArm(-0.3f, 0f, -1.3f)
                        .body(0.10f, 0f, 0f).rLeg(-1.65f, 0f, 0.70f)
                        .lLeg(0.2f, 0f, -0.1f).root(-6f, -22f, 300f, 0.05f);
                // spinOut keeps the spin's arms and body but changes the root and right leg. The
                // root's third value goes 40 at wind-up, 300 at the spin and 360 here.
                BodyPose spinOut = spin.root(-4f, -18f, 360f, 0f).rLeg(-1.3f, 0f, 0.6f);
                // Keys fall at 0, hitTick - 1 (unclamped), hitTick, hitTick + 2.5, hitTick + 2.51
                // and hitTick + totalTicks. The key 0.01 ticks after spinOut is built from it with
                // only the root's third value changed from 360 to 0. With a gap that short the
                // change is effectively instant, and the closing SMOOTH blend to R starts from 0
                // instead of 360.
                return new Anim()
                        .fadeIn(0f)
                        .key(0f, R)
                        .key(hitTick - 1f, windUp, Anim.Ease.OUT)
                        .key(hitTick, spin, Anim.Ease.SNAP)
                        .key(hitTick + 2.5f, spinOut, Anim.Ease.BACK)
                        .key(hitTick + 2.51f, spinOut.root(-4f, -18f, 0f, 0f),
                                Anim.Ease.HOLD)
                        .key(hitTick + totalTicks, R, Anim.Ease.SMOOTH);
            }
        }
    }

    /**
     * Thunder timeline, no castStyle: indices 0 to 2 pick a push or a raised arm, and anything
     * else gives the lunging palm.
     */
    public static Anim thunder(int abilityIndex, int hitTick, int totalTicks) {
        BodyPose R = THUNDER;

        switch (abilityIndex) {
            // The wind-ups for indices 0 and 1 change only one arm, so body changes first appear
            // at the impact key.
            case 0 ->   // right-hand push forward
                    { return strike(R,
                        R.rArm(-0.9f, 0.4f, 0.20f),
                        R.rArm(-1.7f, -0.10f, 0.05f).body(0.20f, -0.35f, 0f),
                        R.rArm(-1.6f, -0.05f, 0.05f).body(0.20f, -0.30f, 0f),
                        hitTick, totalTicks); }
            case 1 ->   // left-hand push forward
                    { return strike(R,
                        R.lArm(-0.9f, -0.4f, -0.20f),
                        R.lArm(-1.7f, 0.10f, -0.05f).body(0.20f, 0.35f, 0f),
                        R.lArm(-1.6f, 0.05f, -0.05f).body(0.20f, 0.30f, 0f),
                        hitTick, totalTicks); }
            case 2 ->   // right arm thrown up high
                    { return strike(R,
                        R.rArm(-0.5f, 0.20f, 0.30f).body(0.15f, 0.10f, 0f),
                        R.rArm(-2.2f, -0.20f, 0.10f).body(0.05f, -0.30f, 0f),
                        R.rArm(-2.35f, -0.25f, 0.10f).body(0f, -0.30f, 0f),
                        hitTick, totalTicks); }
            default -> // lunging forward palm
                    { return strike(R,
                        R.rArm(-0.7f, 0.50f, 0.30f).body(0f, 0.35f, 0f),
                        R.rArm(-1.65f, -0.15f, 0f).lArm(0.50f, 0f, -0.30f)
                                .body(0.30f, -0.40f, 0f).root(10f, 0, 0, -0.10f),
                        R.rArm(-1.55f, -0.20f, 0.05f).lArm(0.50f, 0f, -0.30f)
                                .body(0.28f, -0.40f, 0f).root(8f, 0, 0, -0.08f),
                        hitTick, totalTicks); }
        }
    }

    /**
     * Second group of rest poses. Declaring them after the earlier methods is harmless because the
     * methods read them only when called, after static initialisation has finished.
     */
    private static final BodyPose MIRAGE = BodyPose.arms(
            -1.20f, -0.45f, 0f, -1.20f, 0.45f, 0f);
    private static final BodyPose CELESTIAL = BodyPose.arms(
            -0.45f, 0.15f, 0.05f, -1.25f, 0.60f, 0f);
    private static final BodyPose COSMIC = BodyPose.arms(
            -0.75f, -0.10f, 0.10f, -0.55f, 0.75f, -0.05f);
    private static final BodyPose ABYSS = BodyPose.arms(
            -0.50f, 0.20f, 0.35f, -0.50f, -0.20f, -0.35f);
    private static final BodyPose CIPHER = BodyPose.arms(
            -0.85f, -0.30f, 0.15f, -1.05f, 0.50f, -0.10f);

    /** Dash: wind up, hold until the hit, snap into the dash pose, settle back to rest. */
    private static Anim dash(BodyPose rest, BodyPose windUp, BodyPose sprint,
                             float hitTick, float totalTicks) {
        // The wind-up comes at a fixed tick 1, then the hold call at hitTick - 0.5, then the
        // sprint pose is keyed at both hitTick and hitTick + 2.5. Because both ends are the same
        // pose, the sprint pose stays put for those 2.5 ticks before easing to rest. Example with
        // hitTick 8 and totalTicks 10: 0, 1, 7.5, 8, 10.5, 18. Times rise only when hitTick is
        // above 1.5.
        return new Anim()
                .fadeIn(0f)
                .key(0f, rest)
                .key(1f, windUp, Anim.Ease.OUT)
                .hold(hitTick - 0.5f)
                .key(hitTick, sprint, Anim.Ease.SNAP)
                .key(hitTick + 2.5f, sprint, Anim.Ease.BACK)
                .key(hitTick + totalTicks, rest, Anim.Ease.SMOOTH);
    }

    /**
     * Mirage timeline: castStyle 3 dashes, otherwise indices 0 to 2 pick a strike, and any other
     * index gives the two-handed push.
     */
    public static Anim mirage(int abilityIndex, int castStyle, int hitTick, int totalTicks) {
        BodyPose R = MIRAGE;
        // push is built before the castStyle test because the dash branch (with a changed root)
        // and the default case both reuse it.
        BodyPose push = R.rArm(-1.6f, -0.3f, 0f).lArm(-1.6f, 0.3f, 0f)
                .body(0.25f, 0f, 0f).root(8f, 0f, 0f, -0.08f);

        if (castStyle == 3) {
            // Lean into a launch, then dash with both palms pushed out.
            return dash(R,
                    R.body(0.40f, 0f, 0f).rArm(0.80f, 0f, 0.30f).lArm(0.80f, 0f, -0.30f)
                            .root(24f, 0f, 0f, -0.12f),
                    push.root(6f, 0f, 180f, -0.08f),
                    hitTick, totalTicks);
        }

        switch (abilityIndex) {
            case 0 ->   // quick right palm strike
                    { return strike(R,
                        R.rArm(-0.9f, 0.4f, 0.10f).body(0.10f, 0.20f, 0f),
                        R.rArm(-1.62f, -0.15f, 0f).body(0.25f, -0.40f, 0f),
                        R.rArm(-1.50f, -0.20f, 0.05f).body(0.22f, -0.40f, 0f),
                        hitTick, totalTicks); }
            case 1 ->   // left front kick
                    { return strike(R,
                        R.lLeg(-0.4f, 0f, -0.1f).rLeg(0.2f, 0f, 0f),
                        R.lLeg(-1.3f, 0f, -0.15f).rLeg(0.2f, 0f, 0f).body(-0.10f, 0f, 0f),
                        R.lLeg(-1.15f, 0f, -0.12f).rLeg(0.2f, 0f, 0f).body(-0.08f, 0f, 0f),
                        hitTick, totalTicks); }
            case 2 ->   // turning arc swing
                    { return strike(R,
                        R.rArm(-1.6f, 0.9f, 0.40f).body(0.10f, 0.50f, 0f)
                                .root(0, 0, 30f, 0f),
                        R.rArm(-1.6f, -0.9f, 0.30f).body(0.15f, -0.50f, 0f)
                                .root(0, 0, -30f, 0f),
                        R.rArm(-1.5f, -1.1f, 0.35f).body(0.15f, -0.55f, 0f)
                                .root(0, 0, -38f, 0f),
                        hitTick, totalTicks); }
            // The default keys push itself as the impact and push with a changed root as the
            // follow, so only the root moves between those two keys.
            default ->  // two-handed push
                    { return strike(R,
                        R.rArm(-0.7f, 0.6f, 0.10f).lArm(-0.7f, -0.6f, -0.10f)
                                .body(0f, 0f, 0f),
                        push,
                        push.root(6f, 0, 0, -0.06f),
                        hitTick, totalTicks); }
        }
    }

    /** Mirage clone: a quick front strike that settles 6 ticks after the hit. */
    public static Anim mirageCloneStrike(int hitTick) {
        // Uses the same strike helper as the abilities, with totalTicks fixed rather than passed
        // in. The wind-up still lands at max(hitTick - 1, hitTick * 0.5): with hitTick 4 that
        // gives 3, with rest at 10.
        BodyPose R = MIRAGE;
        return strike(R,
                R.rArm(-0.8f, 0.5f, 0.15f).body(0.1f, 0.3f, 0f),
                R.rArm(-1.62f, -0.10f, 0f).lArm(-0.6f, 0.4f, -0.1f)
                        .body(0.25f, -0.4f, 0f).root(6f, 0, 0, -0.05f),
                R.rArm(-1.50f, -0.15f, 0.05f).lArm(-0.6f, 0.4f, -0.1f)
                        .body(0.22f, -0.4f, 0f),
                hitTick, 6f);
    }

    /**
     * The wind-up key sits 1.5 ticks before the hit with no clamp. The root's third value runs 40
     * at wind-up, 60 at the kick and 66 after.
     */
    public static Anim mirageSideKick(int hitTick) {
        BodyPose R = MIRAGE;
        BodyPose windUp = R.rArm(-0.5f, 0f, 0.60f).lArm(-0.6f, 0f, -0.60f)
                .body(0f, 0.30f, 0f).rLeg(-1.2f, 0f, 0.30f).lLeg(0.15f, 0f, -0.05f)
                .root(-2f, -10f, 40f, 0f);
        BodyPose kick = R.rArm(-0.4f, 0f, 1.2f).lArm(-0.6f, 0f, -1.0f)
                .body(0f, 0.40f, 0f).rLeg(-1.55f, 0f, 0.95f).lLeg(0.2f, 0f, -0.1f)
                .root(-4f, -28f, 60f, 0f);
        // Unlike the other factories, this one adds no rest key after the follow at hitTick + 3,
        // so the timeline ends on the kicked pose.
        return new Anim()
                .fadeIn(0f)
                .key(0f, R)
                .key(hitTick - 1.5f, windUp, Anim.Ease.OUT)
                .key(hitTick, kick, Anim.Ease.SNAP)
                .key(hitTick + 3f, kick.root(-4f, -24f, 66f, 0f), Anim.Ease.BACK);
    }

    /**
     * Celestial timeline: castStyle 4 replaces the per-ability choice with a charge, indices 0 to
     * 2 pick a strike, and anything else gives the lunging strike.
     */
    public static Anim celestial(int abilityIndex, int castStyle, int hitTick, int totalTicks) {
        BodyPose R = CELESTIAL;

        if (castStyle == 4) {
            // Raise the arm, hold, then charge forward leaning in.
            BodyPose windUp = R.rArm(-2.9f, 0.10f, 0.10f).body(-0.1f, 0f, 0f);
            BodyPose dash = R.rArm(-0.35f, 0f, 0.05f).lArm(0.4f, 0f, -0.4f)
                    .body(0.45f, 0f, 0f).rLeg(-0.6f, 0f, 0.1f).lLeg(0.5f, 0f, -0.1f)
                    .root(18f, 0f, 0f, -0.2f);
            // Timing matches the blade's castStyle 1 branch: wind-up at tick 1, hold call at
            // hitTick - 0.5, dash at hitTick, eased-back dash at hitTick + 3, then rest at hitTick
            // + totalTicks.
            return new Anim()
                    .fadeIn(0f)
                    .key(0f, R)
                    .key(1f, windUp, Anim.Ease.OUT)
                    .hold(hitTick - 0.5f)
                    .key(hitTick, dash, Anim.Ease.SNAP)
                    .key(hitTick + 3f, dash.root(12f, 0f, 0f, -0.14f), Anim.Ease.BACK)
                    .key(hitTick + totalTicks, R, Anim.Ease.SMOOTH);
        }

        switch (abilityIndex) {
            case 0 ->   // right palm shove
                    { return strike(R,
                        R.rArm(-0.8f, 0.3f, 0.10f).body(0.05f, 0.30f, 0f),
                        R.rArm(-1.6f, 0f, 0f).lArm(-0.3f, 0.9f, -0.3f)
                                .body(0.20f, -0.25f, 0f).root(6f, 0, 0, -0.05f),
                        R.rArm(-1.55f, -0.05f, 0.05f).lArm(-0.3f, 0.9f, -0.3f)
                                .body(0.18f, -0.25f, 0f),
                        hitTick, totalTicks); }
            case 1 ->   // low backswing, then a rising overhead swing
                    { return strike(R,
                        R.rArm(-0.3f, -0.9f, 0.60f).body(0.10f, -0.35f, 0f),
                        R.rArm(-2.5f, 0.70f, 0.30f).body(-0.05f, 0.35f, 0f),
                        R.rArm(-2.7f, 0.85f, 0.35f).body(-0.05f, 0.45f, 0f),
                        hitTick, totalTicks); }
            case 2 ->   // wide cross-body swing
                    { return strike(R,
                        R.rArm(-1.4f, 1.0f, 0.30f).body(0.10f, 0.50f, 0f),
                        R.rArm(-1.5f, -1.2f, 0.25f).body(0.15f, -0.55f, 0f),
                        R.rArm(-1.4f, -1.4f, 0.30f).body(0.15f, -0.60f, 0f),
                        hitTick, totalTicks); }
            default -> { // left arm raised, then a lunging right strike
                BodyPose windUp = R.rArm(-0.6f, 0.4f, 0.15f).lArm(-2.7f, 0.2f, -0.3f)
                        .body(-0.05f, 0.35f, 0f).root(-4f, 0f, 15f, 0f);
                BodyPose smash = R.rArm(-1.62f, 0f, 0f).lArm(0.6f, 0f, -0.5f)
                        .body(0.30f, -0.20f, 0f).rLeg(-0.8f, 0f, 0.1f).lLeg(0.7f, 0f, -0.1f)
                        .root(12f, 0f, -10f, -0.25f);
                // The wind-up sits at the unclamped hitTick - 1, as in ki's push. The root's third
                // value swings from 15 at wind-up to -10 at the smash and -8 after.
                return new Anim()
                        .fadeIn(0f)
                        .key(0f, R)
                        .key(hitTick - 1f, windUp, Anim.Ease.OUT)
                        .key(hitTick, smash, Anim.Ease.SNAP)
                        .key(hitTick + 3f, smash.root(10f, 0f, -8f, -0.2f), Anim.Ease.BACK)
                        .key(hitTick + totalTicks, R, Anim.Ease.SMOOTH);
            }
        }
    }

    /**
     * Cosmic timeline: castStyle 5 is one overhead strike. Otherwise index 3 is the two-handed
     * fling, and every other index (0, 1, 2, negatives, above 3) uses the straight built below,
     * with 1 and 2 adjusting it.
     */
    public static Anim cosmic(int abilityIndex, int castStyle, int hitTick, int totalTicks) {
        BodyPose R = COSMIC;

        if (castStyle == 5) {
            // Arm raised overhead, then brought down with a forward lean.
            return strike(R,
                    R.rArm(-2.8f, 0f, 0.10f).body(-0.10f, 0f, 0f),
                    R.rArm(-0.9f, 0f, 0f).body(0.35f, 0f, 0f).root(10f, 0f, 0f, 0f),
                    R.rArm(-0.8f, 0f, 0f).body(0.30f, 0f, 0f).root(8f, 0f, 0f, 0f),
                    hitTick, totalTicks);
        }

        // An if is used instead of a switch because indices 0, 1 and 2 share the pose-building
        // code that follows.
        if (abilityIndex == 3) {
            // Both arms ready in a crouch; push out at the hit, then recoil back
            BodyPose windUp = R.rArm(-1.0f, -0.55f, 0.25f).lArm(-1.0f, 0.55f, -0.25f)
                    .body(-0.05f, 0f, 0f).rLeg(-0.35f, 0f, 0.08f).lLeg(0.35f, 0f, -0.08f)
                    .root(-4f, 0f, 0f, -0.12f);
            BodyPose fling = R.rArm(-1.62f, -0.25f, 0f).lArm(-1.62f, 0.25f, 0f)
                    .body(0.25f, 0f, 0f).rLeg(-0.6f, 0f, 0.05f).lLeg(0.5f, 0f, -0.05f)
                    .root(10f, 0f, 0f, -0.08f).forward(0.20f);
            // Keys fall at 0, hitTick - 0.6 (unclamped), hitTick, hitTick + 3 and hitTick +
            // totalTicks. The recoil key raises both arms further and flips forward from 0.20 to
            // -0.35.
            return new Anim()
                    .fadeIn(0f)
                    .key(0f, R)
                    .key(hitTick - 0.6f, windUp, Anim.Ease.OUT)
                    .key(hitTick, fling, Anim.Ease.SNAP)
                    .key(hitTick + 3f, fling.rArm(-1.85f, -0.25f, 0f)
                            .lArm(-1.85f, 0.25f, 0f).root(-8f, 0f, 0f, 0.05f)
                            .forward(-0.35f), Anim.Ease.BACK)
                    .key(hitTick + totalTicks, R, Anim.Ease.SMOOTH);
        }

        // Right forward straight; index 2 turns further into it, index 1 mirrors it
        BodyPose windUp = R.rArm(-0.9f, 0.65f, 0.30f).lArm(-0.9f, 0.30f, -0.20f)
                .body(0f, 0.35f, 0f).rLeg(0.25f, 0f, 0.05f).lLeg(-0.2f, 0f, -0.05f)
                .root(-2f, 0f, 15f, 0f);
        // recovery is chained from this unmodified impact, so the index 2 block restates
        // recovery's root itself rather than picking up impact's new root.
        BodyPose impact = R.rArm(-1.62f, -0.10f, 0f).lArm(-0.3f, 0.4f, -0.4f)
                .body(0.15f, -0.30f, 0f).rLeg(-0.45f, 0f, 0.05f).lLeg(0.35f, 0f, -0.05f)
                .root(6f, 0f, -12f, -0.05f).forward(0.10f);
        BodyPose recovery = impact.rArm(-1.9f, -0.10f, 0f).root(-6f, 0f, -8f, 0.04f)
                .forward(-0.12f);
        // Index 2 changes only root and forward values, so its arms and legs match index 0's.
        if (abilityIndex == 2) {
            windUp = windUp.root(-2f, 0f, 20f, -0.08f);
            impact = impact.root(8f, 0f, -16f, -0.1f).forward(0.20f);
            recovery = recovery.root(-7f, 0f, -10f, 0f);
        }
        // Index 1 and 2 are exclusive, so these blocks never both apply. R itself is not mirrored,
        // which means the mirrored straight still starts and ends on the COSMIC stance.
        if (abilityIndex == 1) {
            windUp = windUp.mirrored();
            impact = impact.mirrored();
            recovery = recovery.mirrored();
        }
        // Key times are the same as strike's: wind-up at max(hitTick - 1, hitTick * 0.5), impact
        // at hitTick, recovery at hitTick + 2.5, rest at hitTick + totalTicks.
        return new Anim()
                .fadeIn(0f)
                .key(0f, R)
                .key(Math.max(hitTick - 1f, hitTick * 0.5f), windUp, Anim.Ease.OUT)
                .key(hitTick, impact, Anim.Ease.SNAP)
                .key(hitTick + 2.5f, recovery, Anim.Ease.BACK)
                .key(hitTick + totalTicks, R, Anim.Ease.SMOOTH);
    }

    /**
     * Abyss timeline: castStyle 6 dashes, indices 0 and 1 are slashes with opposite signs, 2 is
     * the arms-up crouch, and anything else gives the thrust and sweep.
     */
    public static Anim abyss(int abilityIndex, int castStyle, int hitTick, int totalTicks) {
        BodyPose R = ABYSS;

        if (castStyle == 6) {
            // The dash helper keys this crouched wind-up at tick 1 and holds the lunging sprint
            // pose from hitTick to hitTick + 2.5.
            return dash(R,
                    R.body(0.50f, 0f, 0f).rArm(0.60f, 0f, 0.40f).lArm(0.60f, 0f, -0.40f)
                            .root(28f, 0f, 0f, -0.25f),
                    R.rArm(-1.3f, -0.60f, 0.20f).lArm(-1.3f, 0.60f, -0.20f)
                            .body(0.45f, 0f, 0f).rLeg(-0.9f, 0f, 0.1f).lLeg(0.8f, 0f, -0.1f)
                            .root(20f, 0f, 0f, -0.30f),
                    hitTick, totalTicks);
        }

        switch (abilityIndex) {
            case 0 ->   // cross-body left slash
                    { return strike(R,
                        R.lArm(-2.3f, -0.6f, -0.40f).body(0.05f, -0.30f, 0f),
                        R.lArm(-1.0f, 0.8f, -0.20f).body(0.20f, 0.40f, 0f),
                        R.lArm(-0.8f, 1.0f, -0.25f).body(0.20f, 0.45f, 0f),
                        hitTick, totalTicks); }
            case 1 ->   // cross-body right slash
                    { return strike(R,
                        R.rArm(-2.3f, 0.6f, 0.40f).body(0.05f, 0.30f, 0f),
                        R.rArm(-1.0f, -0.8f, 0.20f).body(0.20f, -0.40f, 0f),
                        R.rArm(-0.8f, -1.0f, 0.25f).body(0.20f, -0.45f, 0f),
                        hitTick, totalTicks); }
            case 2 ->   // crouch, then both arms thrown up
                    { return strike(R,
                        R.rArm(-0.3f, 0f, 0.30f).lArm(-0.3f, 0f, -0.30f)
                                .body(0.35f, 0f, 0f).root(10f, 0f, 0f, -0.20f),
                        R.rArm(-2.8f, -0.20f, 0.20f).lArm(-2.8f, 0.20f, -0.20f)
                                .body(-0.20f, 0f, 0f).root(-8f, 0f, 0f, 0.10f),
                        R.rArm(-2.9f, -0.20f, 0.25f).lArm(-2.9f, 0.20f, -0.25f)
                                .body(-0.20f, 0f, 0f).root(-6f, 0f, 0f, 0.06f),
                        hitTick, totalTicks); }
            default -> { // two-handed thrust, then a turning sweep
                BodyPose windUp = R.rArm(-1.6f, -0.20f, 0.10f).lArm(-1.6f, 0.20f, -0.10f)
                        .body(0.30f, 0f, 0f).root(10f, 0f, 0f, -0.10f);
                BodyPose slam = R.rArm(-0.9f, 1.20f, 0.60f).lArm(-0.9f, 0.80f, -0.30f)
                        .body(0.10f, 0.70f, 0f).root(0f, 0f, 60f, -0.05f);
                // The impact key is the wind-up with only the right arm changed, so body and root
                // keep their wind-up values through the hit. The move to slam at hitTick + 3 uses
                // OUT where most timelines use BACK, and the root's third value jumps from 0 to 60
                // there.
                return new Anim()
                        .fadeIn(0f)
                        .key(0f, R)
                        .key(hitTick - 1f, windUp, Anim.Ease.OUT)
                        .key(hitTick, windUp.rArm(-1.7f, -0.10f, 0.05f), Anim.Ease.SNAP)
                        .key(hitTick + 3f, slam, Anim.Ease.OUT)
                        .key(hitTick + totalTicks, R, Anim.Ease.SMOOTH);
            }
        }
    }

    /**
     * Cipher timeline: castStyle 7 dashes, indices 0 to 2 pick a swing, and anything else gives
     * the lunging strike.
     */
    public static Anim cipher(int abilityIndex, int castStyle, int hitTick, int totalTicks) {
        BodyPose R = CIPHER;

        if (castStyle == 7) {
            // Lean back low, then dash with the right arm swept out
            BodyPose windUp = R.rArm(-1.2f, -0.60f, 0.30f).lArm(0.4f, 0f, -0.6f)
                    .body(-0.3f, 0f, 0f).rLeg(-1.4f, 0f, 0.1f).lLeg(-0.3f, 0f, -0.1f)
                    .root(-20f, 0f, 0f, -0.55f);
            // The sprint pose is the low wind-up with only the right arm changed, so legs, body
            // and root keep their wind-up values through the whole dash.
            return dash(R, windUp,
                    windUp.rArm(-1.0f, 0.90f, 0.40f),
                    hitTick, totalTicks);
        }

        switch (abilityIndex) {
            case 0 ->   // right swing across the body
                    { return strike(R,
                        R.rArm(-1.6f, 0.60f, 0.40f),
                        R.rArm(-1.10f, -0.90f, 0.20f).body(0.15f, -0.35f, 0f),
                        R.rArm(-1.0f, -1.0f, 0.25f).body(0.15f, -0.40f, 0f),
                        hitTick, totalTicks); }
            case 1 ->   // backhand swing the other way
                    { return strike(R,
                        R.rArm(-1.1f, -0.90f, 0.30f).body(0.10f, -0.30f, 0f),
                        R.rArm(-1.6f, 0.70f, 0.35f).body(0.15f, 0.35f, 0f),
                        R.rArm(-1.65f, 0.80f, 0.40f).body(0.15f, 0.40f, 0f),
                        hitTick, totalTicks); }
            case 2 ->   // high swing down across the body
                    { return strike(R,
                        R.rArm(-2.2f, 0.40f, 0.30f).body(0f, 0.20f, 0f),
                        R.rArm(-0.9f, -0.70f, 0.10f).body(0.25f, -0.30f, 0f),
                        R.rArm(-0.80f, -0.80f, 0.15f).body(0.25f, -0.35f, 0f),
                        hitTick, totalTicks); }
            default ->  // lunging forward strike
                    { return strike(R,
                        R.rArm(-0.6f, 0.30f, 0.20f).body(0f, 0.35f, 0f),
                        R.rArm(-1.65f, -0.10f, 0f).lArm(0.5f, 0f, -0.3f)
                                .body(0.30f, -0.35f, 0f).root(10f, 0f, 0f, -0.10f),
                        R.rArm(-1.6f, -0.10f, 0.05f).lArm(0.5f, 0f, -0.3f)
                                .body(0.28f, -0.35f, 0f).root(8f, 0f, 0f, -0.08f),
                        hitTick, totalTicks); }
        }
    }

    /**
     * LANCER is the base for THRUST, DRAWN and THROWN, and through those for THROWN_AFTER and
     * DRAWN_FULL. Static fields initialise in textual order, so each derived constant must be
     * declared after the one it chains from.
     */
    private static final BodyPose LANCER = BodyPose.arms(
            -0.60f, 0.20f, 0.05f, -0.95f, 0.55f, -0.05f);
    /**
     * Shared thrust pose: it is the impact of lancer index 0, the base of index 2's first thrust,
     * and the base of the recall and release keys in lancerRecall.
     */
    private static final BodyPose THRUST = LANCER.rArm(-0.26f, 0.58f, 0.05f)
            .lArm(-1.05f, 0.30f, -0.1f).body(0.30f, -0.35f, 0f)
            .rLeg(-0.85f, 0f, 0.05f).lLeg(0.55f, 0f, 0f)
            .root(12f, 0f, -12f, -0.15f).forward(0.55f);
    private static final BodyPose RIFT = BodyPose.arms(
            -0.95f, -0.15f, 0.10f, -0.40f, 0.30f, -0.20f);

    /**
     * Lancer timeline, no castStyle. Indices 0 and 1 go through flow, while index 2 and every
     * other index build their keys inline with flow's max(hitTick - 1.2, 0.4) wind-up time.
     */
    public static Anim lancer(int abilityIndex, int hitTick, int totalTicks) {
        BodyPose R = LANCER;
        BodyPose thrust = THRUST;
        switch (abilityIndex) {
            case 0 -> {  // twist back, then a forward thrust
                // The wind-up passed here uses the same chain as twist in lancerRecall, so the
                // thrust and the recall share one wound-back pose.
                return flow(R,
                        R.rArm(0.20f, -0.46f, 0.10f).lArm(-0.90f, 0.60f, -0.10f)
                                .body(0f, 0.50f, 0f).rLeg(0.30f, 0f, 0.05f).lLeg(-0.20f, 0f, 0f)
                                .root(-3f, 0f, 22f, 0f).forward(-0.15f),
                        thrust, thrust.root(10f, 0f, -10f, -0.13f).forward(0.50f),
                        hitTick, totalTicks);
            }
            case 1 -> {  // turning sweep across the body
                BodyPose sweep = R.rArm(-0.14f, 0.54f, 0.10f).lArm(-0.90f, -0.60f, -0.10f)
                        .body(0.15f, -0.60f, 0f).rLeg(-0.50f, 0f, 0.15f).lLeg(0.45f, 0f, -0.10f)
                        .root(4f, 6f, -50f, -0.10f);
                // The root's third value goes from 50 at the wind-up to -50 at the sweep and -62
                // after, the widest change among the lancer moves, and the body's second value
                // flips sign with it.
                return flow(R,
                        R.rArm(-0.04f, 0.18f, 0.10f).lArm(-0.90f, 0.80f, -0.20f)
                                .body(0.10f, 0.60f, 0f).rLeg(0.20f, 0f, 0.10f).lLeg(-0.30f, 0f, -0.10f)
                                .root(0f, -4f, 50f, -0.05f),
                        sweep,
                        sweep.rArm(-0.20f, 0.24f, 0.10f).body(0.15f, -0.70f, 0f)
                                .root(4f, 5f, -62f, -0.10f),
                        hitTick, totalTicks);
            }
            case 2 -> {  // double thrust: thrust, pull back, thrust again
                // first, pulled and second are chained, so pulled keeps first's legs and left arm,
                // and second differs from first only in forward (0.45 becomes 0.55).
                BodyPose first = thrust.rArm(-0.24f, 0.50f, 0.05f).body(0.25f, -0.30f, 0f)
                        .root(10f, 0f, -10f, -0.12f).forward(0.45f);
                BodyPose pulled = first.rArm(-0.10f, 0.18f, 0.05f).body(0.15f, -0.10f, 0f)
                        .root(6f, 0f, 0f, -0.10f).forward(0.05f);
                BodyPose second = first.forward(0.55f);
                // Example with hitTick 4 and totalTicks 10: keys at 0, max(2.8, 0.4) = 2.8, 4
                // (first), 5 (pulled), 6 (second), 9 (settled), 14 (rest). The settled key at
                // hitTick + 5 is before the rest key only while totalTicks is above 5.
                return new Anim().fadeIn(0f)
                        .key(0f, R)
                        .key(Math.max(hitTick - 1.2f, 0.4f),
                                R.rArm(0.12f, -0.26f, 0.10f).body(0.05f, 0.30f, 0f)
                                        .root(-2f, 0f, 12f, 0f).forward(-0.10f), Anim.Ease.SMOOTH)
                        .key(hitTick, first, Anim.Ease.OUT)
                        .key(hitTick + 1f, pulled, Anim.Ease.SMOOTH)
                        .key(hitTick + 2, second, Anim.Ease.OUT)
                        .key(hitTick + 2 + 3f, second.root(10f, 0f, -10f, -0.12f).forward(0.48f),
                                Anim.Ease.SMOOTH)
                        .key(hitTick + totalTicks, R, Anim.Ease.SMOOTH);
            }
            default -> { // crouch, then a rising forward lunge
                BodyPose windUp = R.rArm(-0.04f, -0.32f, 0.10f).lArm(-0.80f, 0.50f, -0.10f)
                        .body(0.40f, 0.20f, 0f).rLeg(-0.9f, 0f, 0.10f).lLeg(0.70f, 0f, -0.05f)
                        .root(14f, 0f, 12f, -0.40f);
                BodyPose lunge = R.rArm(-0.58f, 0.32f, 0.05f).lArm(-1.30f, 0.30f, -0.10f)
                        .body(-0.22f, -0.20f, 0f).rLeg(0.25f, 0f, 0.05f).lLeg(-0.4f, 0f, -0.05f)
                        .root(-12f, 0f, -6f, 0.35f).forward(0.30f);
                // Same clamp and OUT impact as flow, but the follow is built here from the lunge
                // with a new right arm, root and forward.
                return new Anim().fadeIn(0f)
                        .key(0f, R)
                        .key(Math.max(hitTick - 1.2f, 0.4f), windUp, Anim.Ease.SMOOTH)
                        .key(hitTick, lunge, Anim.Ease.OUT)
                        .key(hitTick + 3f, lunge.rArm(-0.80f, 0.34f, 0.05f)
                                .root(-9f, 0f, -6f, 0.12f).forward(0.25f), Anim.Ease.SMOOTH)
                        .key(hitTick + totalTicks, R, Anim.Ease.SMOOTH);
            }
        }
    }

    /**
     * Softer counterpart to strike: SMOOTH into the wind-up, OUT rather than SNAP into the impact,
     * and SMOOTH rather than BACK into the follow at hitTick + 3. The wind-up lands at max(hitTick
     * - 1.2, 0.4): hitTick 5 gives 3.8, hitTick 1 gives 0.4, and the terms meet at 1.6.
     */
    private static Anim flow(BodyPose rest, BodyPose windUp, BodyPose strike,
                             BodyPose follow, float hitTick, float totalTicks) {
        return new Anim().fadeIn(0f)
                .key(0f, rest)
                .key(Math.max(hitTick - 1.2f, 0.4f), windUp, Anim.Ease.SMOOTH)
                .key(hitTick, strike, Anim.Ease.OUT)
                .key(hitTick + 3f, follow, Anim.Ease.SMOOTH)
                .key(hitTick + totalTicks, rest, Anim.Ease.SMOOTH);
    }

    /**
     * Intermediate charge pose keyed at tick 5 of lancerCharge; DRAWN_FULL is chained from it.
     */
    private static final BodyPose DRAWN = LANCER.rArm(0.30f, 0f, 3.14f)
            .lArm(-1.45f, 0.15f, -0.10f).body(-0.05f, 0.45f, 0f)
            .rLeg(0.35f, 0f, 0.05f).lLeg(-0.35f, 0f, -0.05f)
            .root(-4f, 0f, 25f, 0f);

    /** Deepening hold toward full draw over 20 ticks. */
    public static Anim lancerCharge() {
        // deeper uses the same calls and values as DRAWN_FULL, so the charge finishes on the same
        // pose that lancerThrow and lancerRecall key at tick 0.
        BodyPose deeper = DRAWN.rArm(0.38f, 0f, 3.14f).body(-0.10f, 0.55f, 0f)
                .root(-6f, 0f, 30f, 0f);
        // Keys exist only at 0, 5 and 20; there is no return to rest and nothing after tick 20.
        return new Anim().fadeIn(0f)
                .key(0f, LANCER)
                .key(5f, DRAWN, Anim.Ease.SMOOTH)
                .key(20f, deeper, Anim.Ease.SMOOTH);
    }

    /** Ticks from the catch back to the rest pose. */
    public static final float CATCH_SETTLE = 9f;

    /** Release pose of the throw, and the settle after it. */
    private static final BodyPose THROWN = LANCER.rArm(-1.20f, -0.50f, 0.10f)
            .lArm(0.40f, 0f, -0.40f).body(0.35f, -0.50f, 0f)
            .rLeg(-0.70f, 0f, 0.05f).lLeg(0.50f, 0f, -0.05f)
            .root(14f, 0f, -20f, -0.10f).forward(0.30f);
    /**
     * Settled throw pose. It is keyed at tick 4 in lancerThrow and, when the recall comes late
     * enough, in lancerRecall, and it is the base of their later settle keys.
     */
    private static final BodyPose THROWN_AFTER = THROWN.root(10f, 0f, -15f, -0.06f)
            .forward(0.25f);

    /** Ticks from the recall catch back to the rest pose. */
    public static final float WRENCH_SETTLE = 9f;

    /**
     * The throw itself is fixed at ticks 0, 1.2 and 4. windUp and catchAt only decide when the
     * settle and re-raise keys land and where the catch keys go.
     */
    public static Anim lancerThrow(float windUp, float catchAt) {
        BodyPose rest = LANCER;
        BodyPose thrown = THROWN;
        BodyPose afterThrow = THROWN_AFTER;
        // empty hand raised, ready to catch the returning weapon
        BodyPose ready = rest.rArm(0.15f, 0f, 2.90f).lArm(-0.60f, 0.30f, -0.20f)
                .body(-0.08f, 0.15f, 0f).root(-3f, 0f, 6f, 0.02f);
        // span is the time from windUp to the catch. The settle and re-raise points below are 12%
        // and 50% of it, measured from windUp.
        float span = catchAt - windUp;
        // when the throw has settled, and when the arm comes up for the catch
        float settleTick = Math.max(4.5f, windUp + span * 0.12f);
        // settleTick is never below 4.5, which keeps it after the fixed key at 4, and rewindup is
        // at least 2 ticks after settleTick. Example with windUp 2 and catchAt 30: span 28,
        // settleTick = max(4.5, 5.36) = 5.36, rewindup = max(7.36, 16) = 16.
        float rewindup = Math.max(settleTick + 2f, windUp + span * 0.5f);
        Anim anim = new Anim().fadeIn(0f)
                .key(0f, DRAWN_FULL)
                .key(1.2f, thrown, Anim.Ease.OUT)
                .key(4f, afterThrow, Anim.Ease.SMOOTH);
        // long flights drop back to rest and wait there
        if (settleTick > 4f + 12f) {
            // Reached only when settleTick is above 16, so the rest key at 12 is before it and the
            // pose sits at rest until settleTick. Example with windUp 2 and catchAt 150: span 148,
            // settleTick 19.76, rewindup 76.
            anim.key(12f, rest, Anim.Ease.SMOOTH)
                    .key(settleTick, rest, Anim.Ease.SMOOTH);
        } else {
            // short flights hold a settled throw pose
            anim.key(settleTick, afterThrow.root(6f, 0, -8f, -0.03f).forward(0.10f),
                    Anim.Ease.SMOOTH);
        }
        // The hand rises to ready at rewindup, changes its right arm slightly at catchAt, dips
        // with OUT 1.5 ticks later, and reaches rest CATCH_SETTLE ticks after the catch. With
        // catchAt 30 the last key is at 39.
        return anim
                // raise the hand, catch, absorb the catch, settle into the stance
                .key(rewindup, ready, Anim.Ease.SMOOTH)
                .key(catchAt, ready.rArm(0.20f, 0f, 2.95f), Anim.Ease.SMOOTH)
                .key(catchAt + 1.5f, ready.rArm(0.25f, 0f, 2.60f)
                        .root(-1f, 0f, 4f, -0.06f), Anim.Ease.OUT)
                .key(catchAt + CATCH_SETTLE, rest, Anim.Ease.SMOOTH);
    }

    /** Throw, then pull back: lunge into a thrust at {@code recall}, settle into it by
     *  {@code release}, twist back and return to rest. */
    public static Anim lancerRecall(float recall, float release) {
        BodyPose rest = LANCER;
        BodyPose twist = rest.rArm(0.20f, -0.46f, 0.10f).lArm(-0.90f, 0.60f, -0.10f)
                .body(0f, 0.50f, 0f).rLeg(0.30f, 0f, 0.05f).lLeg(-0.20f, 0f, 0f)
                .root(-3f, 0f, 22f, 0f).forward(-0.15f);
        // THROWN_AFTER is used directly here; a root- and forward-adjusted variant of it leads
        // into the recall lunge.
        BodyPose seated = THROWN_AFTER;
        Anim anim = new Anim().fadeIn(0f)
                .key(0f, DRAWN_FULL)
                .key(1.2f, THROWN, Anim.Ease.OUT);
        // settle after the throw only if the pull-back starts later
        if (recall - 0.3f > 4f) {
            // The tick-4 settle is added only when the next key, at recall - 0.3, comes after 4.
            // Recall 10 keys it and then 9.7; recall 3 skips it and goes straight to 2.7.
            anim.key(4f, seated, Anim.Ease.SMOOTH);
        }
        // The max keeps this key after the 1.2 throw key even for very early recalls: recall 1
        // gives 1.5. The lunge at recall is THRUST with a changed root and forward 0.62, and
        // release returns to plain THRUST. After that come twist at release + 2 and rest
        // WRENCH_SETTLE ticks after release. Example with recall 10 and release 14: 9.7, 10, 14,
        // 16, 23.
        return anim.key(Math.max(recall - 0.3f, 1.5f),
                        seated.root(8f, 0f, -12f, -0.05f).forward(0.20f), Anim.Ease.SMOOTH)
                .key(recall, THRUST.root(14f, 0f, -12f, -0.18f).forward(0.62f), Anim.Ease.OUT)
                .key(release, THRUST, Anim.Ease.SMOOTH)
                .key(release + 2f, twist, Anim.Ease.OUT)
                .key(release + WRENCH_SETTLE, rest, Anim.Ease.SMOOTH);
    }

    /** Full draw: the charge terminal pose. */
    private static final BodyPose DRAWN_FULL = DRAWN.rArm(0.38f, 0f, 3.14f)
            .body(-0.10f, 0.55f, 0f).root(-6f, 0f, 30f, 0f);

    /**
     * butterfly is read only in the default case (index 3, negatives and anything above 2): false
     * gives a plain thrust, and true gives the launch, spin and descending slash.
     */
    public static Anim rift(int abilityIndex, boolean butterfly, int hitTick, int totalTicks) {
        BodyPose R = RIFT;

        switch (abilityIndex) {
            case 0 -> {  // high backswing, then a cross-body slash
                // slash is the impact and, with a new right arm, body and root, also the follow.
                // The root's third value goes 20 at wind-up, -18 at impact and -22 after.
                BodyPose slash = R.rArm(-0.75f, -1.25f, 0.35f).lArm(0.50f, 0.30f, -0.50f)
                        .body(0.30f, -0.55f, 0f).rLeg(-0.75f, 0f, 0.10f).lLeg(0.45f, 0f, -0.05f)
                        .root(14f, 0f, -18f, -0.15f);
                return strike(R,
                        R.rArm(-2.70f, 0.80f, 0.50f).lArm(-0.90f, -0.40f, -0.30f)
                                .body(-0.05f, 0.55f, 0f).rLeg(-0.35f, 0f, 0.05f).lLeg(0.30f, 0f, -0.05f)
                                .root(-4f, 0f, 20f, 0.02f),
                        slash,
                        slash.rArm(-0.55f, -1.40f, 0.45f).body(0.32f, -0.62f, 0f)
                                .root(12f, 0f, -22f, -0.14f),
                        hitTick, totalTicks);
            }
            case 1 -> {  // high backswing the other way, then a slash back across
                // The root's third values carry the opposite signs of index 0's, running -20, 22
                // and 26 across wind-up, impact and follow.
                BodyPose slash = R.rArm(-0.70f, 1.00f, 0.60f).lArm(0.30f, -0.30f, -0.50f)
                        .body(0.30f, 0.55f, 0f).rLeg(-0.50f, 0f, 0.10f).lLeg(0.40f, 0f, -0.05f)
                        .root(12f, 0f, 22f, -0.12f);
                return strike(R,
                        R.rArm(-2.50f, -0.90f, -0.20f).lArm(-0.50f, 0.30f, -0.20f)
                                .body(0f, -0.50f, 0f).root(-4f, 0f, -20f, 0.05f),
                        slash,
                        slash.rArm(-0.50f, 1.15f, 0.70f).body(0.32f, 0.62f, 0f)
                                .root(10f, 0f, 26f, -0.10f),
                        hitTick, totalTicks);
            }
            case 2 -> {  // forward thrust, then draw back
                BodyPose thrust = R.rArm(-1.62f, -0.25f, -0.10f).lArm(-0.90f, 0.50f, -0.40f)
                        .body(0.30f, -0.35f, 0f).rLeg(-0.70f, 0f, 0.05f).lLeg(0.50f, 0f, 0f)
                        .root(12f, 0f, -12f, -0.12f).forward(0.15f);
                // Built inline to add a draw-back pose built from R at hitTick + 3.5, between the
                // slightly adjusted thrust at hitTick + 2 and the final rest. The wind-up at
                // hitTick - 1 is unclamped.
                return new Anim().fadeIn(0f)
                        .key(0f, R)
                        .key(hitTick - 1f,
                                R.rArm(-1.10f, 0.70f, 0.35f).lArm(-1.45f, -0.20f, -0.10f)
                                        .body(0f, 0.45f, 0f).root(-2f, 0f, 15f, 0f), Anim.Ease.OUT)
                        .key(hitTick, thrust, Anim.Ease.SNAP)
                        .key(hitTick + 2f, thrust.rArm(-1.65f, -0.22f, -0.10f), Anim.Ease.SMOOTH)
                        .key(hitTick + 3.5f, R.rArm(-1.20f, 0.30f, 0.20f).body(0.10f, 0.10f, 0f),
                                Anim.Ease.OUT)
                        .key(hitTick + totalTicks, R, Anim.Ease.SMOOTH);
            }
            default -> {
                BodyPose slash = R.rArm(-1.20f, -1.10f, 0.25f).lArm(0.40f, 0.30f, -0.50f)
                        .body(0.30f, -0.50f, 0f).rLeg(-0.60f, 0f, 0.10f).lLeg(0.40f, 0f, -0.05f)
                        .root(10f, 0f, -15f, 0.05f);
                // slash is built before this test, but only the butterfly path uses it.
                if (!butterfly) {
                    // plain forward thrust
                    return strike(R,
                            R.rArm(-0.90f, 0.40f, 0.15f),
                            R.rArm(-1.62f, -0.05f, 0f).body(0.25f, -0.30f, 0f),
                            R.rArm(-1.55f, -0.10f, 0.05f).body(0.22f, -0.30f, 0f),
                            hitTick, totalTicks);
                }
                // arms up, crouch, launch and spin in the air, then slash on the way down
                int launchTick = 5;
                // launchTick is fixed at 5, so the keys before the descent sit at the same times
                // for every hitTick; only the stretch up to the hit grows with it.
                BodyPose reach = R.rArm(-3.0f, 0.10f, 0.10f).lArm(-2.85f, -0.10f, -0.10f)
                        .body(-0.15f, 0f, 0f).root(-4f, 0f, 0f, 0.05f);
                BodyPose crouch = R.rArm(-0.55f, 0f, 0.10f).lArm(-0.50f, 0f, -0.10f)
                        .body(0.55f, 0f, 0f).rLeg(-1.20f, 0f, 0.10f).lLeg(0.90f, 0f, -0.05f)
                        .root(18f, 0f, 0f, -0.45f);
                // The root's fourth value goes from -0.45 at the crouch to -2.6 here, then -2.2
                // and -2.0 through the spin, and back to 0.15 at descend.
                BodyPose launch = R.rArm(-2.70f, 0.20f, 0.30f).lArm(-2.60f, -0.20f, -0.30f)
                        .body(0f, 0f, 0f).rLeg(0f, 0f, 0.05f).lLeg(0f, 0f, -0.05f)
                        .root(0f, 0f, 0f, -2.6f);
                BodyPose spin = R.rArm(-0.70f, 1.20f, 0.55f).lArm(-0.60f, -0.40f, -0.30f)
                        .body(0.20f, 0.50f, 0f).rLeg(-0.50f, 0f, 0.10f).lLeg(0.30f, 0f, -0.10f)
                        .root(6f, 0f, 330f, -2.2f);
                // descend keeps the spin's legs, body and left arm but changes the right arm and
                // the root. Its root third value of 110 lies between the spin's 300 and the
                // slash's -15.
                BodyPose descend = spin.rArm(-1.60f, 1.10f, 0.50f).root(-6f, 0f, 110f, 0.15f);
                // Keys fall at 0, 0.8, 1.6, 4.8, 5 (HOLD), 6 (LINEAR), hitTick - 0.5, hitTick,
                // hitTick + 2.5 and hitTick + totalTicks. They stay in rising order only while
                // hitTick is above 6.5; with hitTick 10 and totalTicks 8 the descend key is at 9.5
                // and rest at 18.
                return new Anim().fadeIn(0f)
                        .key(0f, R)
                        .key(0.8f, reach, Anim.Ease.OUT)
                        .key(1.6f, crouch, Anim.Ease.SNAP)
                        .key(launchTick - 0.2f, launch, Anim.Ease.IN)
                        .key(launchTick, spin, Anim.Ease.HOLD)
                        .key(launchTick + 1f, spin.root(6f, 0f, 300f, -2.0f), Anim.Ease.LINEAR)
                        .key(hitTick - 0.5f, descend, Anim.Ease.OUT)
                        .key(hitTick, slash, Anim.Ease.SNAP)
                        .key(hitTick + 2.5f, slash.rArm(-0.95f, -1.25f, 0.30f)
                                .root(8f, 0f, -24f, 0f), Anim.Ease.BACK)
                        .key(hitTick + totalTicks, R, Anim.Ease.SMOOTH);
            }
        }
    }
}
