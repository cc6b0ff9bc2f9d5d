/*
 * Builds the keyframed animations for the moves as static factory methods. Most public methods
 * return an Anim that is assembled by chaining fadeIn, key with a time, a BodyPose and an Ease,
 * hold, and usually end. Poses are local values, and most start from the shared pose P with
 * setters for head, body, arms, legs and root. A derived pose is made by calling further setters
 * on an earlier pose. Many timings are local ints, but several methods read hit, blink, pulse,
 * pass or launch times from the server move classes, so keys fall on the times those classes
 * define. Three helpers let more than one factory share a pose.
 */
package dev.beldazo.ultimatebattle.client.anim;

import dev.beldazo.ultimatebattle.client.anim.Anim.Ease;
import dev.beldazo.ultimatebattle.server.BladeMoves;
import dev.beldazo.ultimatebattle.server.CelestialMoves;
import dev.beldazo.ultimatebattle.server.CipherMoves;
import dev.beldazo.ultimatebattle.server.CosmicMoves;
import dev.beldazo.ultimatebattle.server.KiMoves;
import dev.beldazo.ultimatebattle.server.MartialMoves;
import dev.beldazo.ultimatebattle.server.ShadowMoves;
import dev.beldazo.ultimatebattle.server.ThunderMoves;

/**
 * The move library: keyframed animations, all authored as poses layered on the
 * {@link BodyPose#NEUTRAL} resting pose.
 */
public final class Anims {
    /**
     * Private and empty, so the class has no instances and is reached only through its static
     * members.
     */
    private Anims() {}

    /**
     * Short alias for the resting pose. Nearly every pose below begins as P followed by setter
     * calls, so a part that is never set keeps its value from P.
     */
    private static final BodyPose P = BodyPose.NEUTRAL;

    /**
     * A single draw-and-cut: crouch, snap into the lunge, hold, recoil and settle. It ends on a
     * light rest pose and never keys P again.
     */
    public static Anim iaiFlash() {
        // Tick marks for the cut. The lunge is keyed at 2, held until cast - 1 = 9, recovered at
        // 11 and rested at 19, with 28 passed to end.
        int windup = 2, cast = 10, land = 28;
        BodyPose crouch = P.body(0.30f, 0.50f, 0).rArm(-0.65f, 0.95f, 0.05f).lArm(-0.45f, 0.50f, -0.1f)
                .rLeg(-0.55f, 0, 0.12f).lLeg(0.55f, 0, -0.12f).root(10, 0, 15, -0.12f);
        BodyPose lunge  = P.body(0.45f, -0.55f, 0).rArm(-1.50f, -1.20f, 0.45f).lArm(0.60f, 0.20f, -0.35f)
                .rLeg(-0.95f, 0, 0.18f).lLeg(0.95f, 0, -0.15f).root(22, -6, -20, -0.28f);
        BodyPose recover= P.body(0.20f, -0.70f, 0).rArm(-1.05f, -1.55f, 0.95f).lArm(0.30f, 0.00f, -0.30f)
                .rLeg(-0.60f, 0, 0.15f).lLeg(0.60f, 0, -0.15f).root(8, 0, -25, -0.15f);
        BodyPose rest   = P.body(0.05f, -0.20f, 0).rArm(-0.40f, -0.40f, 0.30f).root(0, 0, -8, 0);
        // Keys fall at 0, 2, 11 and 19 in rising order. The hold to 9 sits between the SNAP at 2
        // and the BACK key at 11, so the lunge stays fixed for most of the cast.
        return new Anim().fadeIn(1).key(0, crouch).key(windup, lunge, Ease.SNAP).hold(cast - 1)
                .key(cast + 1, recover, Ease.BACK).key(cast + 9, rest, Ease.SMOOTH).end(land, 9);
    }

    /**
     * A short overhead slash whose release is a one-step swap from the coil to the released pose.
     */
    public static Anim crescentWave() {
        int split = 5;
        BodyPose coil   = P.body(0.10f, 0.85f, 0).rArm(-2.60f, 0.80f, 0.50f).lArm(-1.30f, -0.50f, -0.20f)
                .rLeg(0.45f, 0, 0.10f).lLeg(-0.45f, 0, -0.10f).root(-5, 4, 22, -0.08f);
        BodyPose released = P.body(0.35f, -0.80f, 0).rArm(-1.25f, -1.35f, 0.25f).lArm(0.50f, 0.10f, -0.40f)
                .rLeg(-0.70f, 0, 0.15f).lLeg(0.70f, 0, -0.12f).root(16, -5, -28, -0.20f);
        // Built from released, so only body, right arm and root move further, and the legs and
        // left arm stay as released set them.
        BodyPose rest     = released.body(0.30f, -1.05f, 0).rArm(-0.90f, -1.60f, 0.60f).root(12, -3, -38, -0.15f);
        // Coil is keyed at split - 1 = 4 with a small tremble and released at split = 5, so the
        // swap takes one unit. The rest pose follows at 9 and P at 18, and end is called at 24.
        return new Anim().key(0, P).key(split - 1, coil.tremble(0.02f), Ease.OUT).key(split, released, Ease.SNAP)
                .key(split + 4, rest, Ease.BACK).key(split + 13, P, Ease.SMOOTH).end(24, 8);
    }

    /**
     * A long blade flurry: ready stance, lunge, one SNAP per blink time from BladeMoves, then a
     * shift, a halt and a closing flourish.
     */
    public static Anim thousandCuts() {
        int cast = 28, release = 78, end = 96;
        BodyPose ready = P.head(-0.15f, 0, 0).body(0.40f, 0.60f, 0).rArm(-0.70f, 1.00f, 0.10f).lArm(-0.45f, 0.55f, -0.15f)
                .rLeg(-0.85f, 0, 0.12f).lLeg(0.80f, 0, -0.18f).root(14, 0, 25, -0.32f);
        BodyPose lungeA = P.head(0, 0, 0).body(0.30f, -0.70f, 0).rArm(-1.60f, -1.30f, 0.50f).lArm(0.55f, 0.00f, -0.40f)
                .rLeg(-1.10f, 0, 0.30f).lLeg(1.00f, 0, -0.25f).root(20, -8, -25, -0.38f);
        BodyPose lungeB = P.body(0.35f, -0.85f, 0).rArm(-1.45f, -1.40f, 0.60f).lArm(0.40f, 0.20f, -0.50f)
                .rLeg(-0.95f, 0, 0.30f).lLeg(0.90f, 0, -0.25f).root(18, -10, -30, -0.36f);
        BodyPose guard1 = P.head(-0.30f, 0, 0).body(-0.15f, 0.40f, 0).rArm(-2.90f, 0.30f, 0.35f).lArm(-0.30f, -0.20f, -0.60f)
                .rLeg(-0.40f, 0, 0.15f).lLeg(0.75f, 0, -0.15f).root(-8, 9, 20, 0.10f);
        BodyPose shift  = P.head(0.10f, 0, 0).body(0.35f, -0.30f, 0).rArm(-1.50f, -0.25f, 0.30f).lArm(0.50f, 0, -0.35f)
                .rLeg(-1.00f, 0, 0.25f).lLeg(0.95f, 0, -0.20f).root(16, -4, -10, -0.34f);
        BodyPose halt   = P.head(0.10f, 0, 0).body(0.15f, 0.20f, 0).rArm(-0.95f, 0.60f, 0.20f).lArm(-0.55f, 0.50f, -0.12f)
                .rLeg(-0.50f, 0, 0.10f).lLeg(0.50f, 0, -0.10f).root(8, 0, 5, -0.15f);
        BodyPose flourish = P.head(0.35f, 0, 0).body(0.05f, 0.15f, 0).rArm(-0.55f, 0.90f, 0.05f)
                .lArm(-0.60f, 0.50f, -0.10f).rLeg(-0.15f, 0, 0.05f).lLeg(0.15f, 0, -0.05f);
        // Fades in over 4, reaches ready at 6 and trembles at cast - 2 = 26. The first lunge then
        // snaps in at cast = 28.
        var a = new Anim().fadeIn(4).key(0, P)
                .key(6, ready, Ease.OUT).key(cast - 2, ready.tremble(0.035f), Ease.SMOOTH).key(cast, lungeA, Ease.SNAP);
        // The blink times come from the server move class, so each pose swap in the loop falls on
        // the tick the server uses for that blink.
        int[] st = BladeMoves.ThousandCuts.BLINKS;
        // Even indices snap to lungeB and odd ones to guard1, so index 0 lunges, index 1 guards,
        // index 2 lunges and so on.
        for (int i = 0; i < st.length; i++) {
            // Holding to 0.01 before each blink keeps the previous pose still, so the change to
            // the next pose happens inside that last 0.01 instead of blending across the whole
            // gap.
            a.hold(st[i] - 0.01f).key(st[i], (i % 2 == 0) ? lungeB : guard1, Ease.SNAP);
        }
        // The same hold-then-SNAP pattern places shift at 78. The chain then holds to 88, blends
        // to halt at 94, snaps to flourish at 96 and holds the flourish until 130.
        a.hold(release - 0.01f).key(release, shift, Ease.SNAP)
                .hold(end - 8).key(end - 2, halt, Ease.SMOOTH).key(end, flourish, Ease.SNAP)
                .hold(130);
        // Closes at 145. No key returns to P after the flourish.
        return a.end(145, 13);
    }

    /**
     * A punch chain that alternates sides on each entry of the server HITS array, then runs a
     * finisher of sweep, elbow, lift, flip and slam.
     */
    public static Anim rushCombo() {
        // Hit times are read from MartialMoves so each jab and recoil pair lands on a server hit
        // tick.
        int[] hits = MartialMoves.RushCombo.HITS;
        int finisher = 31, brace = 39, launch = 42, slam = 47;
        BodyPose ready = P.body(0.25f, 0, 0).rArm(-0.95f, 0.35f, 0.10f).lArm(-0.95f, -0.35f, -0.10f)
                .rLeg(-0.50f, 0, 0.10f).lLeg(0.50f, 0, -0.10f).root(10, 0, 0, -0.14f);
        var a = new Anim().fadeIn(1).key(0, ready);
        for (int i = 0; i < hits.length; i++) {
            // s is +1 for even hits and -1 for odd ones. It flips the sign of the body yaw and the
            // root's third value, so consecutive punches turn opposite ways.
            float s = (i % 2 == 0) ? 1 : -1;
            // For s = 1 the jab body is (0.25, 0.25) and the root third value is 6. For s = -1
            // these become (0.25, -0.25) and -6, and recoil flips from -0.45 and -12 in the same
            // way.
            BodyPose jab = ready.body(0.25f, 0.25f * s, 0).root(10, 0, 6 * s, -0.14f);
            BodyPose recoil = ready.body(0.30f, -0.45f * s, 0).root(14, 0, -12 * s, -0.17f);
            // Even hits set the right arm and odd hits the left. Each left-arm value is the
            // right-arm value with its second and third numbers negated, for example (-0.75, 0.50,
            // 0.15) becomes (-0.75, -0.50, -0.15).
            if (s > 0) { jab = jab.rArm(-0.75f, 0.50f, 0.15f); recoil = recoil.rArm(-1.70f, -0.10f, 0.05f).lArm(-0.55f, -0.50f, -0.10f); }
            else       { jab = jab.lArm(-0.75f, -0.50f, -0.15f); recoil = recoil.lArm(-1.70f, 0.10f, -0.05f).rArm(-0.55f, 0.50f, 0.10f); }
            // The jab is keyed 1.5 before the hit with SMOOTH and the recoil exactly on the hit
            // with SNAP, so the arm extends fully on the hit tick.
            a.key(hits[i] - 1.5f, jab, Ease.SMOOTH).key(hits[i], recoil, Ease.SNAP);
        }
        BodyPose draw   = P.body(0.55f, 0.30f, 0).rArm(0.50f, 0.00f, 0.35f).lArm(-1.00f, -0.40f, -0.10f)
                .rLeg(-0.80f, 0, 0.10f).lLeg(0.70f, 0, -0.10f).root(18, 0, 15, -0.38f);
        BodyPose sweep  = P.head(-0.40f, 0, 0).body(-0.25f, -0.30f, 0).rArm(-3.00f, -0.10f, 0.15f).lArm(-0.20f, 0, -0.50f)
                .rLeg(-0.25f, 0, 0.08f).lLeg(0.55f, 0, -0.08f).root(-12, 0, -10, 0.25f);
        BodyPose elbow  = P.head(-0.50f, 0, 0).body(-0.10f, 0, 0).rArm(-2.90f, 0, 0.20f).lArm(0.40f, 0, -0.30f)
                .rLeg(-1.20f, 0, 0.10f).lLeg(0.30f, 0, -0.10f).root(-10, 0, 0, 0);
        BodyPose hold2  = P.head(-0.40f, 0, 0).body(-0.30f, 0, 0).rArm(-3.00f, -0.35f, 0).lArm(-3.00f, 0.35f, 0)
                .rLeg(-0.90f, 0, 0.15f).lLeg(-0.60f, 0, -0.15f).root(-25, 0, 0, 0).tremble(0.03f);
        BodyPose flip   = P.head(0.40f, 0, 0).body(0.50f, 0, 0).rArm(-0.60f, -0.25f, 0).lArm(-0.60f, 0.25f, 0)
                .rLeg(-1.00f, 0, 0.20f).lLeg(0.60f, 0, -0.20f).root(45, 0, 0, 0);
        BodyPose slamPose = P.head(0.35f, 0, 0).body(0.65f, 0, 0).rArm(-0.45f, 0, 0.15f).lArm(0.55f, 0, -0.70f)
                .rLeg(-1.10f, 0, 0.22f).lLeg(0.95f, 0, -0.30f).root(25, 0, 0, -0.48f);
        // Finisher timeline: draw at 28, sweep at 31, elbow at 35 and again at 39 with LINEAR so
        // the elbow stays put for four units. hold2 follows at 41.5, flip at 43, a hold to 46.5,
        // slamPose at 47, a hold to 55, P at 62, and end at 64.
        return a.key(finisher - 3, draw, Ease.OUT).key(finisher, sweep, Ease.SNAP)
                .key(finisher + 4, elbow, Ease.SMOOTH).key(brace, elbow, Ease.LINEAR)
                .key(launch - 0.5f, hold2, Ease.OUT).key(launch + 1, flip, Ease.SNAP)
                .hold(slam - 0.5f).key(slam, slamPose, Ease.SNAP).hold(slam + 8)
                .key(slam + 15, P, Ease.SMOOTH).end(64, 7);
    }

    /**
     * A ground stomp: crouch, raise both arms, hold, then slam down and return to P.
     */
    public static Anim quakeStomp() {
        int raise = 9, plunge = 12;
        BodyPose crouch = P.body(0.35f, 0, 0).rArm(-0.40f, 0, 0.50f).lArm(-0.40f, 0, -0.50f)
                .rLeg(-0.50f, 0, 0.10f).lLeg(0.40f, 0, -0.10f).root(10, 0, 0, -0.22f);
        BodyPose rise   = P.head(0.20f, 0, 0).body(-0.10f, 0, 0).rArm(-2.80f, 0.10f, 0.45f).lArm(-2.80f, -0.10f, -0.45f)
                .rLeg(-1.45f, 0, 0.10f).lLeg(0.25f, 0, -0.05f).root(-6, 0, 0, 0);
        BodyPose slam   = P.head(0.30f, 0, 0).body(0.60f, 0, 0).rArm(-0.35f, 0, 1.05f).lArm(-0.35f, 0, -1.05f)
                .rLeg(-0.20f, 0, 0.40f).lLeg(0.35f, 0, -0.40f).root(18, 0, 0, -0.38f);
        // Keys fall at 0, 2 and 4, then a hold to raise = 9. The slam snaps in at plunge = 12, is
        // held to 20 and blends to P at 28, and plunge + 22 = 34 is passed to end.
        return new Anim().fadeIn(1).key(0, P).key(2, crouch, Ease.OUT).key(4, rise, Ease.OUT)
                .hold(raise).key(plunge, slam, Ease.SNAP).hold(plunge + 8)
                .key(plunge + 16, P, Ease.SMOOTH).end(plunge + 22, 8);
    }

    /**
     * A charged overhead dive. smashPitch becomes the first root value of the smash pose, so the
     * caller picks the pitch used at the moment of the dive.
     */
    public static Anim meteorFist(float smashPitch) {
        // Key times for the phases: trembling brace until 16, coil held to 38, flip from 40 to 48,
        // loft and dive at 54, landing at 68. P comes at 118 and end is called at 130.
        int huff = 16, release = 40, settle = 48, drop = 54, impact = 68;
        BodyPose brace  = P.head(-0.20f, 0, 0).body(0.50f, 0, 0).rArm(0.75f, 0, 0.35f).lArm(0.75f, 0, -0.35f)
                .rLeg(-0.75f, 0, 0.15f).lLeg(0.70f, 0, -0.15f).root(18, 0, 0, -0.40f);
        BodyPose coil   = P.head(-0.30f, 0, 0).rArm(-3.10f, 0, 0.08f).lArm(0.35f, 0, -0.15f)
                .rLeg(0.15f, 0, 0.03f).lLeg(0.30f, 0, -0.03f).root(-4, 0, 0, 0);
        BodyPose exhale = P.head(0.40f, 0, 0).body(0.50f, 0, 0).rArm(-1.20f, 0, 0.30f).lArm(-1.20f, 0, -0.30f)
                .rLeg(-1.90f, 0, 0.10f).lLeg(-1.90f, 0, -0.10f);
        BodyPose loft   = P.head(0.20f, 0, 0).body(0.30f, 0, 0).rArm(0.95f, 0.20f, 0.25f).lArm(-1.60f, -0.30f, -0.10f)
                .rLeg(-1.30f, 0, 0.10f).lLeg(-1.00f, 0, -0.10f).root(80, 0, 0, 0);
        BodyPose smash  = P.head(-0.50f, 0, 0).rArm(-3.10f, 0, 0.05f).lArm(0.45f, 0, -0.20f)
                .rLeg(0.10f, 0, 0.05f).lLeg(0.25f, 0, -0.05f).root(smashPitch, 0, 0, 0);
        BodyPose flat   = P.head(0.35f, 0, 0).body(0.65f, 0, 0).rArm(-0.50f, 0, 0.15f).lArm(0.55f, 0, -0.70f)
                .rLeg(-1.10f, 0, 0.22f).lLeg(0.95f, 0, -0.30f).root(25, 0, 0, -0.48f);
        // The flip is keyed from root -20 at 40 to root 340 at 48, which is exactly 360 apart. At
        // 48.01 exhale is keyed again at -20 with HOLD, so the first root value returns to its
        // pre-flip number and the later loft key does not blend back through the whole turn.
        return new Anim().fadeIn(3).key(0, P).key(5, brace, Ease.OUT)
                .key(huff - 1, brace.tremble(0.045f), Ease.SMOOTH).key(huff, coil, Ease.SNAP)
                .hold(release - 2).key(release, exhale.root(-20, 0, 0, 0), Ease.OUT)
                .key(settle, exhale.root(340, 0, 0, 0), Ease.SMOOTH).key(settle + 0.01f, exhale.root(-20, 0, 0, 0), Ease.HOLD)
                .key(drop - 2, loft.tremble(0.03f), Ease.SMOOTH).key(drop, smash, Ease.SNAP)
                .hold(impact - 0.5f).key(impact, flat, Ease.SNAP).hold(impact + 30)
                .key(impact + 50, P, Ease.SMOOTH).end(impact + 62, 12);
    }

    /**
     * The count is read from KiMoves.KiBarrage.COUNT, and launch times are taken from
     * KiMoves.KiBarrage.launch for each index.
     */
    public static Anim kiBarrage() {
        // The launch count and each launch time come from KiMoves. The closing keys read the time
        // at index COUNT - 1, so this relies on COUNT being at least one.
        int launches = KiMoves.KiBarrage.COUNT;
        BodyPose stance = P.body(0.15f, 0, 0).rArm(-1.00f, 0.30f, 0.10f).lArm(-1.00f, -0.30f, -0.10f)
                .rLeg(-0.45f, 0, 0.20f).lLeg(0.45f, 0, -0.20f).root(6, 0, 0, -0.16f);
        var a = new Anim().key(0, P).key(3, stance, Ease.OUT);
        for (int i = 0; i < launches; i++) {
            // Launch times are fetched per index rather than stored, so the loop follows whatever
            // spacing launch(i) computes on the server side.
            int t = KiMoves.KiBarrage.launch(i);
            // Alternates sides as in rushCombo: even launches push with the right arm and odd ones
            // with the left, with the body yaw and root third value sign-flipped.
            float s = (i % 2 == 0) ? 1 : -1;
            BodyPose lift = stance.body(0.15f, 0.20f * s, 0);
            BodyPose push = stance.body(0.20f, -0.35f * s, 0).root(9, 0, -10 * s, -0.17f);
            if (s > 0) { lift = lift.rArm(-0.80f, 0.45f, 0.10f); push = push.rArm(-1.62f, -0.08f, 0).lArm(-0.70f, -0.45f, -0.10f); }
            else       { lift = lift.lArm(-0.80f, -0.45f, -0.10f); push = push.lArm(-1.62f, 0.08f, 0).rArm(-0.70f, 0.45f, 0.10f); }
            // The lift is keyed 1.2 before each launch with SMOOTH and the push exactly on it with
            // SNAP.
            a.key(t - 1.2f, lift, Ease.SMOOTH).key(t, push, Ease.SNAP);
        }
        // The final launch time anchors the return: P at last + 8 and end at last + 12.
        int last = KiMoves.KiBarrage.launch(launches - 1);
        return a.key(last + 8, P, Ease.SMOOTH).end(last + 12, 6);
    }

    /**
     * A charge-and-release burst: crouch, tremble, snap to spread arms, settle back a little,
     * return to P.
     */
    public static Anim auraBurst() {
        int expand = 12;
        BodyPose crouch = P.head(0.45f, 0, 0).body(0.45f, 0, 0).rArm(-1.30f, 0.75f, 0).lArm(-1.30f, -0.75f, 0)
                .rLeg(-0.35f, 0, 0.12f).lLeg(0.35f, 0, -0.12f).root(12, 0, 0, -0.28f);
        BodyPose spread = P.head(-0.55f, 0, 0).body(-0.35f, 0, 0).rArm(-0.50f, 0, 1.75f).lArm(-0.50f, 0, -1.75f)
                .rLeg(-0.20f, 0, 0.40f).lLeg(0.20f, 0, -0.40f).root(-10, 0, 0, 0.12f);
        // The crouch is keyed at 4 and trembles at 11, and spread snaps in at 12. At 17 the same
        // spread is keyed with a smaller root and BACK, then P at 28, with end at 34.
        return new Anim().key(0, P).key(4, crouch, Ease.OUT).key(expand - 1, crouch.tremble(0.05f), Ease.SMOOTH)
                .key(expand, spread, Ease.SNAP).key(expand + 5, spread.root(-6, 0, 0, 0.05f), Ease.BACK)
                .key(expand + 16, P, Ease.SMOOTH).end(expand + 22, 8);
    }

    /**
     * A spinning leap into a long charge, a single fire key, a flinch and a return to P.
     */
    public static Anim spiritCannon() {
        int leap = 8, release = 62, settle = 82, end = 115;
        BodyPose leapC  = P.head(0.30f, 0, 0).body(0.40f, 0, 0).rArm(-1.00f, 0, 0.40f).lArm(-1.00f, 0, -0.40f)
                .rLeg(-1.80f, 0, 0.10f).lLeg(-1.80f, 0, -0.10f);
        BodyPose chargeC= P.body(0.15f, 0.55f, 0).rArm(0.50f, 0.15f, 0.30f).lArm(-0.50f, -0.95f, -0.20f)
                .rLeg(0.60f, 0, 0.15f).lLeg(-0.60f, 0, -0.12f).root(8, 0, 35, -0.22f);
        // Copies chargeC's pose with a new head and root and a stronger tremble of 0.05, used as
        // the last frame before firing.
        BodyPose peak   = chargeC.head(0.15f, 0, 0).root(12, 0, 38, -0.28f).tremble(0.05f);
        BodyPose fire   = P.head(-0.05f, 0, 0).body(0.20f, 0, 0).rArm(-1.57f, -0.15f, 0).lArm(-1.57f, 0.15f, 0)
                .rLeg(0.75f, 0, 0.20f).lLeg(-0.50f, 0, -0.15f).root(10, 0, 0, -0.26f).tremble(0.03f);
        // Built on fire, so the arms stay level while body, legs and root push further and the
        // tremble rises to 0.06.
        BodyPose flinch = fire.body(0.35f, 0, 0).rLeg(0.95f, 0, 0.25f).lLeg(-0.70f, 0, -0.20f)
                .root(18, 0, 0, -0.34f).tremble(0.06f);
        // The leap blends root from 0 to -360 between 0 and 8, one full turn by that value, then
        // leapC is keyed at 8.01 with HOLD. Charge follows at 14, trembles at 40, peaks at 61,
        // fires at 62, holds to 80, flinches at 82 and holds to 115. P comes at 125 and end at
        // 133.
        return new Anim().fadeIn(1).key(0, leapC.root(0, 0, 0, 0))
                .key(leap, leapC.root(-360, 0, 0, 0), Ease.SMOOTH).key(leap + 0.01f, leapC, Ease.HOLD)
                .key(leap + 6, chargeC, Ease.OUT).key(40, chargeC.tremble(0.02f), Ease.SMOOTH)
                .key(release - 1, peak, Ease.IN).key(release, fire, Ease.SNAP)
                .hold(settle - 2).key(settle, flinch, Ease.SNAP).hold(end)
                .key(end + 10, P, Ease.SMOOTH).end(end + 18, 8);
    }

    /**
     * A fast spinning strike: warp pose, draw, a spin keyed at strike and a smeared
     * follow-through, then back to P.
     */
    public static Anim shadowStep() {
        int dip = 4, strike = 8;
        BodyPose warp  = P.head(0.30f, 0, 0).body(0.50f, 0, 0).rArm(0.60f, 0, 0.30f).lArm(0.60f, 0, -0.30f)
                .rLeg(-0.60f, 0, 0.10f).lLeg(0.50f, 0, -0.10f).root(15, 0, 0, -0.35f);
        BodyPose draw  = P.body(0.35f, 0, 0).rArm(-0.80f, 0.30f, 0.20f).lArm(-0.80f, -0.30f, -0.20f)
                .rLeg(-0.70f, 0, 0.15f).lLeg(0.60f, 0, -0.15f).root(12, 0, 0, -0.30f);
        BodyPose spin  = P.body(0.10f, 0, 0).rArm(-0.30f, 0, 1.30f).lArm(-0.30f, 0, -1.30f)
                .rLeg(-1.65f, 0, 0.70f).lLeg(0.20f, 0, -0.10f).root(-6, -22, 300, 0.05f);
        // Derived from spin. Only root and the right leg change, so the rest of the pose carries
        // over.
        BodyPose smear = spin.root(-4, -18, 360, 0).rLeg(-1.30f, 0, 0.60f);
        // Warp is held to 3.99 and draw snaps in at 4, turning to a root third value of 40 by 7.
        // Spin snaps in at 8 with 300, and smear reaches 360 at 11. At 11.01 the same pose is
        // keyed with 0 and HOLD, which is exactly 360 less, so the turn resets before the blend to
        // P at 21.
        return new Anim().fadeIn(1).key(0, warp).hold(dip - 0.01f)
                .key(dip, draw, Ease.SNAP).key(strike - 1, draw.root(12, 0, 40, -0.30f), Ease.IN)
                .key(strike, spin, Ease.SNAP).key(strike + 3, smear, Ease.BACK)
                .key(strike + 3.01f, smear.root(-4, -18, 0, 0), Ease.HOLD).key(strike + 13, P, Ease.SMOOTH)
                .end(28, 8);
    }

    /**
     * A two-hand grab: gather, hold the loose pose for most of the cast, then wrench and crunch at
     * grab = 48.
     */
    public static Anim shadowBind() {
        int cast = 6, grab = 48;
        BodyPose gather = P.head(0.40f, 0, 0).body(0.60f, 0, 0).rArm(-0.35f, 0, 0.25f).lArm(0.40f, 0, -0.30f)
                .rLeg(-0.90f, 0, 0.15f).lLeg(0.60f, 0, -0.20f).root(20, 0, 0, -0.40f);
        BodyPose loose = P.head(-0.30f, 0, 0).body(-0.20f, 0, 0).rArm(-2.60f, 0.30f, 0.50f).lArm(-2.60f, -0.30f, -0.50f)
                .rLeg(-0.30f, 0, 0.35f).lLeg(0.30f, 0, -0.35f).root(-6, 0, 0, 0).tremble(0.03f);
        BodyPose wrench= P.head(0.10f, 0, 0).body(0.20f, 0, 0).rArm(-1.35f, 0.80f, 0.10f).lArm(-1.35f, -0.80f, -0.10f)
                .rLeg(-0.30f, 0, 0.35f).lLeg(0.30f, 0, -0.35f).root(6, 0, 0, -0.10f).tremble(0.05f);
        BodyPose crunch= P.head(0.30f, 0, 0).body(0.45f, 0, 0).rArm(-0.40f, 0.20f, 0.60f).lArm(-0.40f, -0.20f, -0.60f)
                .rLeg(-0.50f, 0, 0.35f).lLeg(0.50f, 0, -0.35f).root(14, 0, 0, -0.30f);
        // loose is keyed at 6 and again at 40, so the pose stays the same across that span. wrench
        // comes in at 47 with IN and crunch at 48 with SNAP, followed by a hold to 53. P at 60
        // shares its time with the end call.
        return new Anim().key(0, P).key(4, gather, Ease.OUT).key(cast, loose, Ease.SNAP)
                .key(grab - 8, loose, Ease.SMOOTH).key(grab - 1, wrench, Ease.IN)
                .key(grab, crunch, Ease.SNAP).hold(grab + 5).key(grab + 12, P, Ease.SMOOTH)
                .end(60, 6);
    }

    /**
     * A long aerial combo: leap, downward lance, one landing strike per server strike tick, then a
     * spinning kick, an axe stomp and a flat slam.
     */
    public static Anim eclipseBarrage() {
        int leap = 10, jump = 13, kick = 58, stomp = 62, slam = 67;
        // Strike ticks come from ShadowMoves so each alternating strike pose lands on a server
        // tick.
        int[] ticks = ShadowMoves.EclipseBarrage.STRIKES;
        BodyPose leapC  = P.head(0.35f, 0, 0).body(0.30f, 0, 0).rArm(0.40f, 0, 0.30f).lArm(0.40f, 0, -0.30f)
                .rLeg(-0.40f, 0, 0.15f).lLeg(0.40f, 0, -0.15f).root(8, 0, 0, -0.20f).tremble(0.02f);
        BodyPose launch = P.body(0.40f, 0, 0).rArm(-0.90f, 0.30f, 0.20f).lArm(0.50f, 0, -0.30f)
                .rLeg(-0.20f, 0, 0.10f).lLeg(0.80f, 0, -0.10f).root(14, 0, 0, -0.35f);
        BodyPose lance = P.head(-0.40f, 0, 0).body(-0.30f, 0, 0).rArm(0.60f, 0, 0.60f).lArm(-0.80f, 0, -0.60f)
                .rLeg(-2.90f, 0, 0.15f).lLeg(0.30f, 0, -0.05f).root(-20, 0, 0, 0.30f);
        BodyPose pierce= P.head(-0.50f, 0, 0).rArm(-3.00f, 0, 0.15f).lArm(0.40f, 0, -0.30f)
                .rLeg(0.20f, 0, 0.05f).lLeg(0.40f, 0, -0.05f).root(-8, 0, 0, 0);
        BodyPose land  = P.body(0.30f, -0.50f, 0).rArm(-1.70f, -0.10f, 0.05f).lArm(-0.50f, -0.50f, -0.10f)
                .rLeg(-0.80f, 0, 0.15f).lLeg(0.70f, 0, -0.15f).root(12, 0, -15, 0);
        BodyPose bodySt= P.body(0.00f, 0.40f, 0).rArm(-0.40f, 0, 1.20f).lArm(-0.60f, 0, -1.00f)
                .rLeg(-1.50f, 0, 0.95f).lLeg(0.20f, 0, -0.10f).root(-4, -30, 25, 0);
        // After the leap at 10 the lance snaps in at 13 and pierce blends in by 18. The pierce is
        // then held until just before the first strike tick.
        Anim a = new Anim().fadeIn(3).key(0, P).key(5, leapC, Ease.OUT).hold(leap - 0.01f)
                .key(leap, launch, Ease.SNAP).key(jump, lance, Ease.SNAP).key(jump + 5, pierce, Ease.SMOOTH)
                .hold(ticks[0] - 0.01f);
        // Even strikes snap to land and odd strikes to bodySt.
        for (int i = 0; i < ticks.length; i++) {
            // Each strike pose is held 3 past its tick, so a strike at tick t stays still until t
            // + 3 before the next key.
            a.key(ticks[i], (i % 2 == 0) ? land : bodySt, Ease.SNAP).hold(ticks[i] + 3);
        }
        BodyPose kickC = P.head(0.40f, 0, 0).body(0.50f, 0, 0).rArm(-1.20f, 0, 0.30f).lArm(-1.20f, 0, -0.30f)
                .rLeg(-1.90f, 0, 0.10f).lLeg(-1.90f, 0, -0.10f);
        BodyPose axe   = P.head(0.40f, 0, 0).body(-0.20f, 0, 0).rArm(-0.50f, 0, 0.90f).lArm(-0.50f, 0, -0.90f)
                .rLeg(-2.95f, 0, 0.10f).lLeg(0.30f, 0, -0.05f).root(-12, 0, 0, 0);
        // Built from axe with the right leg lowered and body and root pushed forward, so arms and
        // head stay as axe set them.
        BodyPose axeDown = axe.rLeg(-0.30f, 0, 0.10f).body(0.50f, 0, 0).root(30, 0, 0, 0);
        BodyPose flat  = P.head(0.35f, 0, 0).body(0.65f, 0, 0).rArm(-0.45f, 0, 0.15f).lArm(0.55f, 0, -0.70f)
                .rLeg(-1.10f, 0, 0.22f).lLeg(0.95f, 0, -0.30f).root(25, 0, 0, -0.48f);
        // The kick root goes from -10 at 58 to 330 at 60.5, a swing of 340, and axe replaces it at
        // 60.51 with HOLD. axeDown snaps in at 62 and flat at 67, which is held to 92, then P at
        // 109 and end at 122.
        return a.hold(kick - 0.01f).key(kick, kickC.root(-10, 0, 0, 0), Ease.SNAP)
                .key(stomp - 1.5f, kickC.root(330, 0, 0, 0), Ease.SMOOTH).key(stomp - 1.49f, axe, Ease.HOLD)
                .key(stomp, axeDown, Ease.SNAP).hold(slam - 0.5f)
                .key(slam, flat, Ease.SNAP).hold(slam + 25)
                .key(slam + 42, P, Ease.SMOOTH).end(122, 10);
    }

    /**
     * A triple dash: a trembling rest, a lean-and-bolt pair on each server pass tick, then a
     * pause, a snap and a clear pose before P.
     */
    public static Anim lightningStep() {
        int flash = 18;
        BodyPose rest  = P.head(0.15f, 0, 0).body(0.45f, 0, 0).rArm(0.70f, 0, 0.35f).lArm(0.70f, 0, -0.35f)
                .rLeg(-0.75f, 0, 0.12f).lLeg(0.55f, 0, -0.12f).root(14, 0, 0, -0.32f).tremble(0.03f);
        BodyPose lean  = P.head(-0.20f, 0, 0).body(0.75f, 0, 0).rArm(1.10f, 0, 0.25f).lArm(1.10f, 0, -0.25f)
                .rLeg(-1.10f, 0, 0.10f).lLeg(0.90f, 0, -0.10f).root(28, 0, 0, -0.22f);
        BodyPose bolt  = P.head(0.10f, 0, 0).body(0.35f, 0.30f, 0).rArm(-1.45f, -0.35f, 0.10f).lArm(0.55f, 0, -0.60f)
                .rLeg(-0.90f, 0, 0.35f).lLeg(0.75f, 0, -0.30f).root(10, -8, 0, -0.42f);
        BodyPose beyond = P.body(0.10f, 0, 0).rArm(-0.50f, 0, 0.20f).lArm(-0.30f, 0, -0.20f)
                .rLeg(-0.30f, 0, 0.12f).lLeg(0.30f, 0, -0.12f).root(0, 0, 0, -0.05f);
        // Built from beyond with the right arm raised high, the head tilted and a light 0.015
        // tremble.
        BodyPose snap_ = beyond.rArm(-2.75f, -0.10f, 0.25f).head(-0.15f, 0, 0).tremble(0.015f);
        BodyPose clear = P.head(0.15f, 0, 0).body(0.20f, 0, 0).rArm(-0.70f, -0.60f, 0.10f)
                .lArm(0.30f, 0, -0.20f).rLeg(-0.35f, 0, 0.12f).lLeg(0.35f, 0, -0.12f).root(5, 0, 0, -0.12f);
        // The tremble grows from 0.03 in rest to 0.05 by half a unit before the first pass, read
        // straight from PASSES[0].
        var a = new Anim().fadeIn(1).key(0, rest).key(ThunderMoves.LightningStep.PASSES[0] - 0.5f, rest.tremble(0.05f), Ease.IN);
        // The pass ticks come from ThunderMoves.
        int[] ticks = ThunderMoves.LightningStep.PASSES;
        // Each pass snaps to lean on its tick and eases to bolt 2 later.
        for (int i = 0; i < ticks.length; i++) a.key(ticks[i], lean, Ease.SNAP).key(ticks[i] + 2.0f, bolt, Ease.OUT);
        // ticks[2] is read directly, so this needs at least three passes. beyond is keyed at
        // ticks[2] + 4, snap_ at 16, clear at 18 with a hold to 24, P at 32, and end at 34.
        return a.key(ticks[2] + 4, beyond, Ease.SMOOTH).key(flash - 2, snap_, Ease.OUT)
                .key(flash, clear, Ease.SNAP).hold(flash + 6)
                .key(flash + 14, P, Ease.SMOOTH).end(flash + 16, 6);
    }

    /**
     * A field cast timed to three server pulses: focus, split, zap on the first pulse, a jolt on
     * the second, and a settle into a low stance on the third.
     */
    public static Anim stormField() {
        int focus = 6;
        int[] pulses = ThunderMoves.StormField.PULSES;
        BodyPose focusC = P.head(-0.10f, 0, 0).body(-0.10f, 0, 0).rArm(-0.40f, 0, 1.40f).lArm(-0.40f, 0, -1.40f)
                .rLeg(-1.70f, 0, 0.05f).lLeg(0.10f, 0, -0.05f).root(-4, 0, 0, 0.12f).tremble(0.02f);
        BodyPose split = P.head(0.30f, 0, 0).body(0.45f, 0, 0).rArm(0.40f, 0, 0.90f).lArm(0.40f, 0, -0.90f)
                .rLeg(-0.45f, 0, 0.30f).lLeg(0.45f, 0, -0.30f).root(10, 0, 0, -0.35f);
        BodyPose zap   = P.head(-0.45f, 0, 0).body(-0.20f, 0, 0).rArm(-2.70f, 0, 0.60f).lArm(-2.70f, 0, -0.60f)
                .rLeg(-0.20f, 0, 0.30f).lLeg(0.20f, 0, -0.30f).root(-6, 0, 0, 0).tremble(0.035f);
        // Built from zap with both arms raised nearly straight up and a new root.
        BodyPose settle= zap.rArm(-3.05f, 0, 0.20f).lArm(-3.05f, 0, -0.20f).root(-10, 0, 0, 0.08f);
        BodyPose hold2 = P.head(0.25f, 0, 0).body(0.50f, 0, 0).rArm(-0.90f, 0, 0.35f).lArm(-0.90f, 0, -0.35f)
                .rLeg(-0.70f, 0, 0.30f).lLeg(0.60f, 0, -0.30f).root(16, 0, 0, -0.38f);
        // pulses[0], [1] and [2] are read by index, so at least three pulses are needed. Zap is
        // keyed on pulse 0 and again 1 before pulse 1, which holds it, and snaps to a shifted root
        // on pulse 1. It blends to settle 2 before pulse 2 and snaps to hold2 on it, holds 6, and
        // reaches P 16 after pulse 2.
        return new Anim().fadeIn(1).key(0, P).key(focus - 1, focusC, Ease.OUT)
                .key(focus, split, Ease.SNAP).key(pulses[0], zap, Ease.SNAP).key(pulses[1] - 1, zap, Ease.SMOOTH)
                .key(pulses[1], zap.root(-8, 4, 0, 0), Ease.SNAP).key(pulses[2] - 2, settle, Ease.OUT)
                .key(pulses[2], hold2, Ease.SNAP).hold(pulses[2] + 6).key(pulses[2] + 16, P, Ease.SMOOTH)
                .end(50, 6);
    }

    /**
     * A long sky attack: rising, hovering poses, one right-arm strike per server volley, a taunt,
     * a second jump and a slam that ends on a rest pose rather than P.
     */
    public static Anim raijinDescent() {
        int split = 20, loose = 32, flip = 44, taunt = 78, throwAt = 86;
        int[] volleys = ThunderMoves.RaijinDescent.STRIKES;
        int tauntEnd = 116, finale = 132;
        BodyPose crouch = P.head(0.35f, 0, 0).body(0.30f, 0, 0).rArm(-1.30f, -0.80f, 0).lArm(-1.30f, 0.80f, 0)
                .rLeg(-0.35f, 0, 0.20f).lLeg(0.35f, 0, -0.20f).root(8, 0, 0, -0.22f).tremble(0.03f);
        BodyPose rising = P.head(-0.50f, 0, 0).body(-0.30f, 0, 0).rArm(-0.60f, 0, 1.90f).lArm(-0.60f, 0, -1.90f)
                .rLeg(-0.15f, 0, 0.30f).lLeg(0.15f, 0, -0.30f).root(-10, 0, 0, 0);
        BodyPose split_= P.head(0.10f, 0, 0).rArm(-0.25f, 0, 0.75f).lArm(-0.25f, 0, -0.75f)
                .rLeg(0.15f, 0, 0.08f).lLeg(0.45f, 0, -0.08f).root(0, 0, 0, 0);
        // Built from split_ with the right arm raised, the head tipped back and a small 0.02
        // tremble.
        BodyPose anchor= split_.rArm(-3.00f, 0, 0.30f).head(-0.50f, 0, 0).tremble(0.02f);
        BodyPose lean  = P.head(0.25f, 0, 0).body(0.10f, 0, 0).rArm(-0.75f, 0, 0.05f).lArm(-0.15f, 0, -0.50f)
                .rLeg(0.10f, 0, 0.08f).lLeg(0.40f, 0, -0.08f).root(10, 0, 0, 0);
        // Built from lean with only the right arm changed and a 0.05 tremble, so each volley is a
        // short arm flick from lean.
        BodyPose strike= lean.rArm(-1.00f, 0, 0.15f).tremble(0.05f);
        BodyPose turu  = P.head(-0.30f, 0, 0).body(-0.30f, 0, 0).rArm(-3.00f, -0.40f, 0).lArm(-3.00f, 0.40f, 0)
                .rLeg(0.20f, 0, 0.08f).lLeg(0.50f, 0, -0.08f).root(-12, 0, 0, 0);
        BodyPose flourC= P.head(0.40f, 0, 0).body(0.55f, 0, 0).rArm(-0.55f, -0.30f, 0).lArm(-0.55f, 0.30f, 0)
                .rLeg(-0.40f, 0, 0.08f).lLeg(0.30f, 0, -0.08f).root(22, 0, 0, 0);
        BodyPose jump2 = P.head(0.20f, 0, 0).body(0.15f, 0, 0).rArm(0.30f, 0, 0.50f).lArm(0.30f, 0, -0.50f)
                .rLeg(-0.20f, 0, 0.06f).lLeg(0.25f, 0, -0.06f).root(6, 0, 0, 0);
        BodyPose slam  = P.head(0.35f, 0, 0).body(0.50f, 0, 0).rArm(-0.30f, 0, 0.25f).lArm(0.50f, 0, -0.50f)
                .rLeg(-1.40f, 0, 0.20f).lLeg(0.70f, 0, -0.25f).root(18, 0, 0, -0.55f);
        BodyPose rest  = P.head(0.05f, 0, 0).rArm(0.05f, 0, 0.12f).lArm(0.05f, 0, -0.12f).root(0, 0, 0, 0);
        // Crouch runs to 19 and rising snaps in at 20. split_ is keyed at 32 and 41, which holds
        // it, and anchor is keyed at 44 and 74, which holds that too. The taunt rises at 78,
        // rising is held to 84, and lean snaps in at 86.
        var a = new Anim().fadeIn(3).key(0, P).key(8, crouch, Ease.OUT)
                .key(split - 1, crouch.tremble(0.06f), Ease.SMOOTH).key(split, rising, Ease.SNAP)
                .key(loose, split_, Ease.SMOOTH).key(flip - 3, split_, Ease.SMOOTH)
                .key(flip, anchor, Ease.SNAP).key(taunt - 4, anchor, Ease.SMOOTH)
                .key(taunt, rising.tremble(0.02f), Ease.SNAP).key(throwAt - 2, rising, Ease.SMOOTH)
                .key(throwAt, lean, Ease.SNAP);
        // For each volley tick t the strike snaps in at t and eases back to lean by t + 1.5.
        for (int t : volleys) a.key(t, strike, Ease.SNAP).key(t + 1.5f, lean, Ease.OUT);
        // After the volleys turu comes at 112 and flourC at 116 with a hold to 122, then jump2 at
        // 126 held to 131. The slam snaps at 132 and holds to 146, rest comes at 158, and end at
        // 176.
        return a
                .key(tauntEnd - 4, turu, Ease.OUT).key(tauntEnd, flourC, Ease.SNAP)
                .hold(tauntEnd + 6).key(tauntEnd + 10, jump2, Ease.SMOOTH).hold(finale - 1)
                .key(finale, slam, Ease.SNAP).hold(finale + 14)
                .key(finale + 26, rest, Ease.SMOOTH).end(176, 8);
    }

    /**
     * The arms-out split pose shared by mirrorSplit at tick 5 and as the first key of
     * mirrorSplitClone, so the clone starts in the pose the caster holds at that moment.
     */
    private static BodyPose splitPose() {
        return P.head(0.10f, 0, 0).body(0.25f, 0, 0).rArm(-0.25f, 0, 1.35f).lArm(-0.25f, 0, -1.35f)
                .rLeg(-0.35f, 0, 0.30f).lLeg(0.30f, 0, -0.30f).root(8, 0, 0, -0.20f);
    }

    /**
     * The caster's side of a split attack: snap into splitPose, dash, cut and follow through, then
     * return to P.
     */
    public static Anim mirrorSplit() {
        int split = 5, dash = 8, strike = 11, recover = 19;
        BodyPose draw   = P.body(0.35f, 0, 0).rArm(-0.90f, 0.30f, 0.20f).lArm(-0.90f, -0.30f, -0.20f)
                .rLeg(-0.60f, 0, 0.12f).lLeg(0.55f, 0, -0.12f).root(12, 0, 0, -0.28f);
        BodyPose lunge  = P.head(-0.20f, 0, 0).body(0.50f, 0, 0).rArm(1.00f, 0, 0.35f).lArm(1.00f, 0, -0.35f)
                .rLeg(-0.90f, 0, 0.10f).lLeg(0.80f, 0, -0.10f).root(28, 0, 0, -0.15f);
        BodyPose cut    = P.body(0.30f, -0.50f, 0).rArm(-1.60f, -0.15f, 0).lArm(0.45f, 0.10f, -0.30f)
                .rLeg(-1.00f, 0, 0.15f).lLeg(0.90f, 0, -0.15f).root(14, 0, -18, -0.32f);
        BodyPose follow = cut.rArm(-1.45f, -0.30f, 0.15f).root(10, 0, -24, -0.30f);
        // splitPose snaps in at 5, draw comes at 7, lunge at 9 with a hold to 10.5, the cut at 11
        // and the follow at 14. The chain holds to 19, blends to P at 27, and ends at 30.
        return new Anim().fadeIn(1).key(0, P).key(split, splitPose(), Ease.SNAP)
                .key(dash - 1, draw, Ease.SMOOTH).key(dash + 1, lunge, Ease.SNAP).hold(strike - 0.5f)
                .key(strike, cut, Ease.SNAP).key(strike + 3, follow, Ease.BACK).hold(recover)
                .key(recover + 8, P, Ease.SMOOTH).end(30, 6);
    }

    /**
     * The clone's side of mirrorSplit. dash and strike have the same values, 8 and 11, so its
     * draw, lunge and strike keys fall on the same times as the caster's, but it kicks instead of
     * cutting.
     */
    public static Anim mirrorSplitClone() {
        int dash = 8, strike = 11;
        BodyPose draw   = P.body(0.35f, 0, 0).rArm(-0.90f, 0.30f, 0.20f).lArm(-0.90f, -0.30f, -0.20f)
                .rLeg(-0.60f, 0, 0.12f).lLeg(0.55f, 0, -0.12f).root(12, 0, 0, -0.28f);
        BodyPose lunge  = P.head(-0.20f, 0, 0).body(0.50f, 0, 0).rArm(1.00f, 0, 0.35f).lArm(1.00f, 0, -0.35f)
                .rLeg(-0.90f, 0, 0.10f).lLeg(0.80f, 0, -0.10f).root(28, 0, 0, -0.15f);
        BodyPose kick   = P.body(0.00f, 0.40f, 0).rArm(-0.40f, 0, 1.20f).lArm(-0.60f, 0, -1.00f)
                .rLeg(-1.55f, 0, 0.95f).lLeg(0.20f, 0, -0.10f).root(-4, -28, 30, 0);
        // fadeIn(0) and a first key of splitPose let the clone appear already split. The chain
        // stops after the kick follow at 14 with no end call.
        return new Anim().fadeIn(0).key(0, splitPose()).key(dash - 1, draw, Ease.SMOOTH)
                .key(dash + 1, lunge, Ease.SNAP).hold(strike - 0.5f).key(strike, kick, Ease.SNAP)
                .key(strike + 3, kick.root(-4, -24, 40, 0), Ease.BACK);
    }

    /**
     * A summoning command: gather, spread at summon, point, then a sharp command gesture at strike
     * and a return to P.
     */
    public static Anim phantomLegion() {
        int summon = 6, strike = 36;
        BodyPose gather = P.head(0.15f, 0, 0).body(0.10f, 0, 0).rArm(-1.35f, -0.55f, 0).lArm(-1.35f, 0.55f, 0)
                .rLeg(-0.20f, 0, 0.20f).lLeg(0.20f, 0, -0.20f).root(4, 0, 0, -0.12f);
        BodyPose spread = P.head(-0.25f, 0, 0).body(-0.15f, 0, 0).rArm(-0.60f, 0, 1.40f).lArm(-0.60f, 0, -1.40f)
                .rLeg(-0.25f, 0, 0.35f).lLeg(0.25f, 0, -0.35f).root(-6, 0, 0, -0.05f);
        BodyPose point  = P.body(0.20f, -0.30f, 0).rArm(-1.55f, -0.20f, 0).lArm(0.30f, 0, -0.40f)
                .rLeg(-0.60f, 0, 0.15f).lLeg(0.50f, 0, -0.15f).root(8, 0, -12, -0.15f);
        // Built from point with the right arm swept further, more body yaw and a larger root turn
        // of -26.
        BodyPose command = point.rArm(-1.75f, -0.60f, 0.30f).body(0.15f, -0.55f, 0).root(10, 0, -26, -0.18f);
        // Gather trembles at 5, spread snaps at 6, and point is keyed at 12 and again with a
        // tremble at 34. command snaps in at 36 and is held to 41, P comes at 48, and end at 50.
        return new Anim().fadeIn(1).key(0, P).key(summon - 1, gather.tremble(0.03f), Ease.OUT)
                .key(summon, spread, Ease.SNAP).key(summon + 6, point, Ease.SMOOTH)
                .key(strike - 2, point.tremble(0.03f), Ease.SMOOTH).key(strike, command, Ease.SNAP).hold(strike + 5)
                .key(strike + 12, P, Ease.SMOOTH).end(50, 6);
    }

    /**
     * A summoned clone whose lunge and kick times are passed in. Keys are placed at 0, 6, lungeAt
     * - 1.5, lungeAt + 1, kickAt - 0.5, kickAt and kickAt + 3, and that is rising order only when
     * lungeAt is above 7.5 and kickAt above lungeAt + 1.5. With lungeAt 20 and kickAt 30 the keys
     * are 0, 6, 18.5, 21, 29.5, 30 and 33.
     */
    public static Anim legionClone(int lungeAt, int kickAt) {
        BodyPose rise   = P.head(0.30f, 0, 0).body(0.45f, 0, 0).rArm(0.40f, 0, 0.30f).lArm(0.40f, 0, -0.30f)
                .rLeg(-0.80f, 0, 0.12f).lLeg(0.70f, 0, -0.12f).root(18, 0, 0, -0.40f);
        BodyPose guard  = P.body(0.30f, 0, 0).rArm(-0.90f, 0.35f, 0.15f).lArm(-1.05f, -0.35f, -0.15f)
                .rLeg(-0.50f, 0, 0.10f).lLeg(0.50f, 0, -0.10f).root(10, 0, 0, -0.15f);
        // Built from guard with a deeper body lean, wider legs and a lower root.
        BodyPose crouch = guard.body(0.50f, 0, 0).rLeg(-1.00f, 0, 0.12f).lLeg(0.80f, 0, -0.12f)
                .root(20, 0, 0, -0.45f);
        BodyPose leap   = P.head(0.20f, 0, 0).body(0.30f, 0, 0).rArm(0.60f, 0, 0.40f).lArm(0.60f, 0, -0.40f)
                .rLeg(-1.70f, 0, 0.10f).lLeg(-1.20f, 0, -0.10f).root(-10, 0, 0, 0);
        BodyPose kick   = P.head(0.10f, 0, 0).body(-0.25f, 0, 0).rArm(0.90f, 0, 0.60f).lArm(0.90f, 0, -0.60f)
                .rLeg(-1.65f, 0, 0.10f).lLeg(0.50f, 0, -0.10f).root(-22, 0, 0, 0);
        // Leap is keyed at lungeAt + 1 and again at kickAt - 0.5, so the clone stays in the leap
        // pose between the two times. There is no end call.
        return new Anim().fadeIn(0).key(0, rise).key(6, guard, Ease.OUT)
                .key(lungeAt - 1.5f, crouch, Ease.SMOOTH).key(lungeAt + 1.0f, leap, Ease.SNAP)
                .key(kickAt - 0.5f, leap, Ease.SMOOTH).key(kickAt, kick, Ease.SNAP)
                .key(kickAt + 3, kick.rLeg(-1.40f, 0, 0.15f).root(-14, 0, 0, 0), Ease.BACK);
    }

    /**
     * A long multi-phase finisher: uppercut and knee, a channel of almost 80 units, a leap with a
     * flip into an axe kick, and a flat slam.
     */
    public static Anim infiniteMirage() {
        int windup = 6, uppercut = 9, channel = 20, leap = 101, flip = 106, kick = 109, slam = 114;
        BodyPose gather = P.head(0.30f, 0, 0).body(0.20f, 0, 0).rArm(-1.30f, -0.55f, 0).lArm(-1.30f, 0.55f, 0)
                .rLeg(-0.30f, 0, 0.15f).lLeg(0.30f, 0, -0.15f).root(6, 0, 0, -0.15f).tremble(0.02f);
        BodyPose draw   = P.body(0.45f, 0, 0).rArm(0.50f, 0, 0.30f).lArm(-0.90f, -0.30f, -0.20f)
                .rLeg(-0.90f, 0, 0.12f).lLeg(0.80f, 0, -0.12f).root(16, 0, 15, -0.40f);
        BodyPose upper  = P.head(-0.40f, 0, 0).body(-0.25f, -0.30f, 0).rArm(-2.90f, -0.10f, 0.10f).lArm(0.30f, 0, -0.50f)
                .rLeg(-0.30f, 0, 0.08f).lLeg(0.60f, 0, -0.08f).root(-12, 0, -10, 0.20f);
        BodyPose knee   = P.head(-0.40f, 0, 0).rArm(-2.80f, 0, 0.20f).lArm(0.50f, 0, -0.40f)
                .rLeg(-1.30f, 0, 0.10f).lLeg(0.20f, 0, -0.10f).root(-8, 0, 0, 0);
        BodyPose focus  = P.head(0, 0, 0).body(0.05f, 0, 0).rArm(-1.40f, -0.60f, 0).lArm(-1.40f, 0.60f, 0)
                .rLeg(-0.60f, 0, 0.10f).lLeg(0.35f, 0, -0.10f).root(0, 0, 0, 0);
        BodyPose burst  = P.head(-0.30f, 0, 0).body(-0.20f, 0, 0).rArm(-0.50f, 0, 1.50f).lArm(-0.50f, 0, -1.50f)
                .rLeg(-0.30f, 0, 0.30f).lLeg(0.30f, 0, -0.30f).root(-8, 0, 0, 0).tremble(0.03f);
        BodyPose tuck   = P.head(0.40f, 0, 0).body(0.50f, 0, 0).rArm(-1.20f, 0, 0.30f).lArm(-1.20f, 0, -0.30f)
                .rLeg(-1.90f, 0, 0.10f).lLeg(-1.90f, 0, -0.10f);
        BodyPose axe    = P.head(0.45f, 0, 0).body(0.30f, 0, 0).rArm(-0.60f, 0, 0.90f).lArm(-0.60f, 0, -0.90f)
                .rLeg(0.15f, 0, 0.08f).lLeg(-1.30f, 0, -0.10f).root(12, 0, 0, 0);
        BodyPose flat   = P.head(0.35f, 0, 0).body(0.65f, 0, 0).rArm(-0.45f, 0, 0.15f).lArm(0.55f, 0, -0.70f)
                .rLeg(-1.10f, 0, 0.22f).lLeg(0.95f, 0, -0.30f).root(25, 0, 0, -0.48f);
        // Timeline: gather at 5, draw at 6, upper at 9, knee at 13 held to 18, focus at 22
        // trembling by 93, burst at 99, and the tucked leap at 101. Burst is keyed at 106, tuck
        // swings its root to 330 by 108, and axe replaces it at 108.01 with HOLD. A lowered axe
        // snaps in at 110, flat at 114 is held to 134, P comes at 148, and end at 155.
        return new Anim().fadeIn(3).key(0, P).key(windup - 1, gather, Ease.OUT).key(windup, draw, Ease.SNAP)
                .key(uppercut, upper, Ease.SNAP).key(uppercut + 4, knee, Ease.SMOOTH).hold(channel - 2)
                .key(channel + 2, focus, Ease.SMOOTH).key(leap - 8, focus.tremble(0.03f), Ease.SMOOTH)
                .key(leap - 2, burst, Ease.OUT).key(leap, tuck.root(-10, 0, 0, 0), Ease.SNAP)
                .key(flip, burst.root(-6, 0, 0, 0).tremble(0.05f), Ease.SMOOTH)
                .key(kick - 1, tuck.root(330, 0, 0, 0), Ease.SMOOTH)
                .key(kick - 0.99f, axe, Ease.HOLD)
                .key(kick + 1, axe.lLeg(-0.20f, 0, -0.10f).root(20, 0, 0, 0), Ease.SNAP)
                .hold(slam - 0.5f).key(slam, flat, Ease.SNAP).hold(slam + 20).key(slam + 34, P, Ease.SMOOTH)
                .end(155, 8);
    }

    /**
     * Guard stance returned as a plain pose, reused as the first and last key of ringStrike.
     */
    public static BodyPose ringGuard() {
        return P.body(0.20f, 0, 0).rArm(-0.95f, 0.35f, 0.15f).lArm(-1.10f, -0.35f, -0.15f)
                .rLeg(-0.45f, 0, 0.10f).lLeg(0.30f, 0, -0.10f).root(6, 0, 0, 0);
    }

    /**
     * A short strike that starts and ends on ringGuard. withMirror picks between two lift poses,
     * and the chain stops at 9 with no end call.
     */
    public static Anim ringStrike(boolean withMirror) {
        BodyPose raise  = ringGuard();
        BodyPose thrust = P.head(-0.10f, 0, 0).body(0.50f, 0, 0).rArm(0.90f, 0, 0.35f).lArm(0.90f, 0, -0.35f)
                .rLeg(0.30f, 0, 0.10f).lLeg(0.50f, 0, -0.10f).root(35, 0, 0, 0);
        // The true branch carries the same values as the kick pose in mirrorSplitClone. The false
        // branch is a turned side strike whose values match land in eclipseBarrage except for a
        // root first value of 14 instead of 12.
        BodyPose lift   = withMirror
                ? P.body(0.00f, 0.40f, 0).rArm(-0.40f, 0, 1.20f).lArm(-0.60f, 0, -1.00f)
                   .rLeg(-1.55f, 0, 0.95f).lLeg(0.20f, 0, -0.10f).root(-4, -28, 30, 0)
                : P.body(0.30f, -0.50f, 0).rArm(-1.70f, -0.10f, 0.05f).lArm(-0.50f, -0.50f, -0.10f)
                   .rLeg(-0.80f, 0, 0.15f).lLeg(0.70f, 0, -0.15f).root(14, 0, -15, 0);
        // Raise is keyed at 0, thrust at 1.5, lift snaps at 3 and is keyed again at 5 with BACK,
        // and raise returns at 9.
        return new Anim().fadeIn(0).key(0, raise).key(1.5f, thrust, Ease.OUT)
                .key(3, lift, Ease.SNAP).key(5, lift, Ease.BACK)
                .key(9, raise, Ease.SMOOTH);
    }

    /**
     * A sword cast and recall: wind up, shout at 5, guide the blade with the left arm, then recall
     * at 30 and return to P.
     */
    public static Anim flyingSword() {
        int shout = 5, release = 30;
        BodyPose windup = P.body(0.05f, 0.45f, 0).rArm(-0.50f, 0.70f, 0.30f).lArm(-1.35f, 0.50f, 0)
                .rLeg(0.40f, 0, 0.10f).lLeg(-0.40f, 0, -0.10f).root(0, 0, 15, -0.08f);
        BodyPose cast   = P.body(0.20f, -0.45f, 0).rArm(-1.60f, -0.25f, 0.05f).lArm(0.30f, 0, -0.30f)
                .rLeg(-0.60f, 0, 0.12f).lLeg(0.55f, 0, -0.12f).root(8, 0, -15, -0.12f);
        BodyPose guide  = P.body(0.05f, 0.35f, 0).rArm(-0.20f, 0.10f, 0.35f).lArm(-1.60f, 0.15f, 0)
                .rLeg(0.35f, 0, 0.10f).lLeg(-0.35f, 0, -0.10f).root(0, 0, 18, -0.10f);
        BodyPose recall = P.body(0.10f, -0.10f, 0).rArm(-1.35f, 0.20f, 0.10f).lArm(-0.70f, 0.40f, 0)
                .rLeg(-0.30f, 0, 0.10f).lLeg(0.30f, 0, -0.10f).root(4, 0, 0, -0.06f);
        // Windup comes at 4 and cast at 5, then guide at 9. At 27 a version of guide with a
        // different left arm is keyed. recall snaps at 30, P comes at 37, and end at 40.
        return new Anim().fadeIn(1).key(0, P).key(shout - 1, windup, Ease.OUT)
                .key(shout, cast, Ease.SNAP).key(shout + 4, guide, Ease.SMOOTH)
                .key(release - 3, guide.lArm(-1.45f, 0.30f, 0), Ease.SMOOTH).key(release, recall, Ease.SNAP)
                .key(release + 7, P, Ease.SMOOTH).end(40, 4);
    }

    /**
     * A throw timed to the first CelestialMoves launch, followed by a sweep and a brace.
     */
    public static Anim trigramArray() {
        int leap = 6, brace = 44;
        // Only index 0 of the server launch times is used. The sweep snaps in on it, and the
        // trembling throw pose is keyed 1 before.
        int launch = CelestialMoves.TrigramArray.launch(0);
        BodyPose leap_ = P.head(0.10f, 0, 0).rArm(-2.20f, -0.45f, 0).lArm(-1.35f, 0.55f, 0)
                .rLeg(-0.20f, 0, 0.15f).lLeg(0.20f, 0, -0.15f).root(0, 0, 0, -0.10f).tremble(0.02f);
        BodyPose raise  = P.head(0.30f, 0, 0).body(0.35f, 0, 0).rArm(-0.90f, 0, 0.25f).lArm(-1.30f, 0.50f, 0)
                .rLeg(-0.70f, 0, 0.15f).lLeg(0.60f, 0, -0.15f).root(12, 0, 0, -0.25f);
        BodyPose throw_ = P.head(-0.30f, 0, 0).body(-0.05f, 0, 0).rArm(-0.30f, 0, 0.40f).lArm(-2.90f, 0.10f, -0.20f)
                .rLeg(-0.15f, 0, 0.20f).lLeg(0.15f, 0, -0.20f).root(-3, 0, 0, 0);
        BodyPose sweep  = P.head(0.00f, 0, 0).body(0.10f, 0, 0).rArm(-1.40f, 0, 1.10f).lArm(-1.40f, 0, -1.10f)
                .rLeg(-0.30f, 0, 0.30f).lLeg(0.30f, 0, -0.30f).root(-4, 0, 0, -0.05f);
        BodyPose brace2 = P.head(0.10f, 0, 0).body(0.30f, -0.40f, 0).rArm(-0.60f, -0.60f, 0.10f).lArm(-1.30f, 0.50f, 0)
                .rLeg(-0.60f, 0, 0.15f).lLeg(0.50f, 0, -0.15f).root(10, 0, -15, -0.15f);
        // leap_ comes at 5, raise at 6 and throw_ at 12. The throw trembles at launch - 1 and the
        // sweep snaps in at launch. The sweep trembles at 42, brace2 snaps at 44 and is held to
        // 48, P comes at 54, and end at 56.
        return new Anim().fadeIn(2).key(0, P).key(leap - 1, leap_, Ease.OUT)
                .key(leap, raise, Ease.SNAP).key(leap + 6, throw_, Ease.SMOOTH)
                .key(launch - 1, throw_.tremble(0.03f), Ease.SMOOTH)
                .key(launch, sweep, Ease.SNAP).key(brace - 2, sweep.tremble(0.02f), Ease.SMOOTH)
                .key(brace, brace2, Ease.SNAP).hold(brace + 4)
                .key(brace + 10, P, Ease.SMOOTH).end(56, 4);
    }

    /**
     * A long celestial sequence of stamp, spin, bolt, nexus hold and sweep. It ends on sweepC
     * rather than P.
     */
    public static Anim celestialAttack() {
        int stamp = 10, spin = 52, bolt = 66, sweep = 120, nexus = 146, end = 190;
        BodyPose stampC = P.head(-0.45f, 0, 0).body(-0.10f, 0, 0).rArm(-3.00f, 0, 0.12f).lArm(-1.30f, 0.55f, 0)
                .rLeg(-0.15f, 0, 0.20f).lLeg(0.15f, 0, -0.20f).root(-4, 0, 0, 0);
        BodyPose spinA  = P.head(0, 0, 0).body(0.05f, -0.20f, 0).rArm(-1.57f, -0.10f, 0).lArm(-0.40f, 0.30f, -0.30f)
                .rLeg(-0.40f, 0, 0.12f).lLeg(0.35f, 0, -0.12f).root(2, 0, -10, -0.05f);
        // Built from spinA with the right arm, body, both legs and root changed, used as the
        // deeper spin stance snapped in at 64.
        BodyPose spinC  = spinA.rArm(-1.65f, -0.15f, 0).body(0.20f, -0.30f, 0).rLeg(-0.70f, 0, 0.15f).lLeg(0.60f, 0, -0.15f).root(8, 0, -14, -0.12f);
        BodyPose boltC  = P.head(-0.50f, 0, 0).body(-0.15f, 0, 0).rArm(-3.05f, 0, 0.20f).lArm(-2.90f, 0.10f, -0.25f)
                .rLeg(-0.20f, 0, 0.25f).lLeg(0.20f, 0, -0.25f).root(-6, 0, 0, 0);
        BodyPose holdC  = P.head(0.20f, 0, 0).body(0.55f, -0.20f, 0).rArm(-0.55f, -0.35f, 0.10f).lArm(0.40f, 0, -0.50f)
                .rLeg(-0.90f, 0, 0.15f).lLeg(0.80f, 0, -0.15f).root(22, 0, -10, -0.35f);
        BodyPose sweepC = P.head(0.10f, 0, 0).body(0.05f, 0.10f, 0).rArm(0.15f, 0, 0.35f).lArm(0.10f, 0, -0.15f)
                .root(0, 0, 5, 0);
        // stampC at 10 trembles by 48, spinA comes at 55 and is held to 63, and spinC snaps at 64
        // and is held to 119. boltC snaps at 122 and trembles by 145, holdC snaps at 146 and is
        // held to 164, sweepC comes at 172, and end at 190.
        return new Anim().fadeIn(3).key(0, P).key(stamp, stampC, Ease.OUT)
                .key(spin - 4, stampC.tremble(0.015f), Ease.SMOOTH).key(spin + 3, spinA, Ease.SMOOTH)
                .hold(bolt - 3).key(bolt - 2, spinC, Ease.SNAP)
                .hold(sweep - 1).key(sweep + 2, boltC, Ease.SNAP)
                .key(nexus - 1, boltC.tremble(0.04f), Ease.SMOOTH).key(nexus, holdC, Ease.SNAP)
                .hold(nexus + 18).key(nexus + 26, sweepC, Ease.SMOOTH).end(end, 10);
    }

    /**
     * A single thrust: coil, snap forward at launch = 7, recoil, hold, return to P.
     */
    public static Anim cometLance() {
        int launch = 7;
        BodyPose coil = P.body(0, 0.60f, 0).rArm(-2.50f, 0.45f, 0.30f).lArm(-1.30f, -0.50f, 0)
                .rLeg(0.45f, 0, 0.10f).lLeg(-0.45f, 0, -0.10f).root(-4, 0, 22, -0.08f).tremble(0.02f);
        // forward(0.25) is set only on this pose among the keys here, and recoil is built from it.
        BodyPose thrust = P.body(0.30f, -0.40f, 0).rArm(-1.62f, -0.12f, 0).lArm(-1.45f, 0.55f, 0)
                .rLeg(-0.85f, 0, 0.15f).lLeg(0.80f, 0, -0.12f).root(12, 0, -16, -0.22f).forward(0.25f);
        // Built from thrust, so body, right arm and root change while forward and the other parts
        // stay as thrust set them.
        BodyPose recoil = thrust.body(0.20f, -0.30f, 0).rArm(-1.50f, -0.05f, 0.05f).root(8, 0, -10, -0.15f);
        // Coil comes at 6, thrust at 7 and recoil at 12 with BACK. The chain holds to 21, reaches
        // P at 29, and ends at 34.
        return new Anim().fadeIn(1).key(0, P).key(launch - 1, coil, Ease.OUT)
                .key(launch, thrust, Ease.SNAP).key(launch + 5, recoil, Ease.BACK)
                .hold(launch + 14).key(launch + 22, P, Ease.SMOOTH).end(34, 4);
    }

    /**
     * A lift-and-crush cast: raise the arms, hoist, hold a grip while trembling harder, cinch at
     * crush, then snap open at burst.
     */
    public static Anim gravityWell() {
        int cast = 6, lift = 12, crush = 44, burst = 48, end = 62;
        BodyPose ready = P.head(-0.30f, 0, 0).body(-0.15f, 0, 0).rArm(-3.00f, -0.20f, 0.15f).lArm(-2.90f, 0.30f, -0.15f)
                .rLeg(-0.20f, 0, 0.20f).lLeg(0.20f, 0, -0.20f).root(-5, 0, 0, 0.05f).tremble(0.02f);
        BodyPose hoist  = P.head(0.35f, 0, 0).body(0.55f, 0, 0).rArm(-0.75f, -0.10f, 0.20f).lArm(-0.80f, 0.35f, -0.10f)
                .rLeg(-0.90f, 0, 0.20f).lLeg(0.80f, 0, -0.20f).root(20, 0, 0, -0.40f);
        BodyPose hold2  = P.head(0.10f, 0, 0).body(0.25f, 0, 0).rArm(-1.45f, -0.15f, 0.10f).lArm(-1.60f, 0.40f, -0.10f)
                .rLeg(-0.60f, 0, 0.25f).lLeg(0.55f, 0, -0.25f).root(8, 0, 0, -0.25f);
        // Built from hold2 with both arms pulled in, the body leaned further and a lower root.
        BodyPose cinch  = hold2.rArm(-1.05f, 0.25f, 0.25f).lArm(-1.10f, 0.10f, -0.25f).body(0.40f, 0, 0).root(14, 0, 0, -0.32f);
        BodyPose snap1  = P.head(-0.25f, 0, 0).body(-0.10f, 0, 0).rArm(-1.25f, 0, 1.25f).lArm(-1.25f, 0, -1.25f)
                .rLeg(-0.35f, 0, 0.35f).lLeg(0.35f, 0, -0.35f).root(-6, 0, 0, -0.05f);
        // ready comes at 5, hoist at 6 and hold2 at 14, trembling with 0.04 at 43. cinch snaps at
        // 45 with 0.07 and is held to 47.5, snap1 comes at 48 and is held to 53, P at 60, and end
        // at 62.
        return new Anim().fadeIn(2).key(0, P).key(cast - 1, ready, Ease.OUT)
                .key(cast, hoist, Ease.SNAP).key(lift + 2, hold2, Ease.SMOOTH)
                .key(crush - 1, hold2.tremble(0.04f), Ease.SMOOTH).key(crush + 1, cinch.tremble(0.07f), Ease.SNAP)
                .hold(burst - 0.5f).key(burst, snap1, Ease.SNAP).hold(burst + 5)
                .key(burst + 12, P, Ease.SMOOTH).end(end, 4);
    }

    /**
     * A long pull move: orbit and push, aiming poses, a loom, a spent pose during each server pass
     * with a recoil between passes, then a spinning flick and a final yank.
     */
    public static Anim eventHorizon() {
        int cast = 6, lift = 9, throwA = 18, mouth = 30, loomAt = 46;
        // Pass start times and the shared pass length come from CosmicMoves.
        int[] passes = CosmicMoves.EventHorizon.PASSES;
        int passLength = CosmicMoves.EventHorizon.PASS_LEN;
        int release = 130, spin = 138, yankAt = 146, end = 159;
        BodyPose orbit  = P.body(0.45f, 0, 0).rArm(0.70f, 0, 0.20f).lArm(0.80f, 0, -0.20f)
                .rLeg(-0.70f, 0, 0.10f).lLeg(0.60f, 0, -0.10f).root(22, 0, 0, -0.10f);
        BodyPose push   = P.head(-0.40f, 0, 0).body(-0.30f, 0, 0).rArm(0.60f, 0, 0.60f).lArm(-0.90f, 0, -0.60f)
                .rLeg(-2.90f, 0, 0.15f).lLeg(0.30f, 0, -0.05f).root(-22, 0, 0, 0.35f);
        BodyPose aim1   = P.head(-1.10f, 0, 0).rArm(-3.00f, 0, 0.10f).lArm(-3.00f, 0, -0.10f)
                .rLeg(0.10f, 0, 0.05f).lLeg(0.15f, 0, -0.05f).root(75, 0, 0, 0);
        BodyPose reel   = P.head(-0.20f, 0, 0).body(-0.10f, 0, 0).rArm(-0.60f, 0, 0.90f).lArm(-0.50f, 0, -0.90f)
                .rLeg(-0.30f, 0, 0.25f).lLeg(0.20f, 0, -0.25f).root(-8, 6, 0, 0);
        BodyPose loom   = P.head(-0.30f, 0, 0).body(0.30f, 0, 0).rArm(-1.50f, 0, 0.20f).lArm(-2.20f, 0.20f, -0.10f)
                .rLeg(-0.40f, 0, 0.10f).lLeg(0.50f, 0, -0.10f).root(40, 0, 0, 0);
        BodyPose spent  = P.head(0.30f, 0, 0).body(0.60f, 0, 0).rArm(-0.60f, -0.20f, 0.30f).lArm(-1.00f, 0.30f, -0.10f)
                .rLeg(-1.20f, 0, 0.20f).lLeg(0.40f, 0, -0.15f).root(38, -8, 0, -0.10f).tremble(0.05f);
        // Built from spent. tremble(0.0f) sets the shake to zero in place of spent's 0.05, so the
        // recoil between passes is still.
        BodyPose recoil = spent.body(0.20f, 0, 0).rArm(-1.90f, 0, 0.30f).lArm(-2.20f, 0.20f, -0.20f).root(10, 0, 0, 0.1f).tremble(0.0f);
        // orbit comes at 4 and push at 6, held to 9. aim1 comes at 12 and is held to 18, reel at
        // 20 is held to 30, and aim1 is keyed again at 36 and held to 44. loom snaps at 46, and
        // spent is keyed on the first pass start.
        var a = new Anim().fadeIn(2).key(0, P).key(cast - 2, orbit, Ease.OUT)
                .key(cast, push, Ease.SNAP).hold(lift).key(lift + 3, aim1, Ease.SMOOTH)
                .hold(throwA).key(throwA + 2, reel, Ease.SMOOTH).hold(mouth)
                .key(mouth + 6, aim1, Ease.SMOOTH).hold(loomAt - 2).key(loomAt, loom, Ease.SNAP)
                .key(passes[0], spent, Ease.SMOOTH);
        // For a pass starting at p with length L, the spent pose is held to p + L - 1. If another
        // pass follows, recoil is keyed at p + L + 3 and spent snaps back in at the next pass
        // start.
        for (int i = 0; i < passes.length; i++) {
            // The hold runs for every pass, including the last.
            a.hold(passes[i] + passLength - 1);
            // The last pass gets no recoil here, and the chain below keys recoil at release + 2 =
            // 132 instead.
            if (i < passes.length - 1) a.key(passes[i] + passLength + 3, recoil, Ease.SMOOTH).key(passes[i + 1], spent, Ease.SNAP);
        }
        BodyPose reelFar= P.head(0.40f, 0, 0).body(0.50f, 0, 0).rArm(-1.20f, 0, 0.30f).lArm(-1.20f, 0, -0.30f)
                .rLeg(-1.90f, 0, 0.10f).lLeg(-1.90f, 0, -0.10f);
        BodyPose flick  = P.body(0.00f, 0.40f, 0).rArm(-0.40f, 0, 1.20f).lArm(-0.60f, 0, -1.00f)
                .rLeg(-1.55f, 0, 1.00f).lLeg(0.20f, 0, -0.10f).root(-4, -30, 25, 0);
        BodyPose yank   = P.head(0.60f, 0, 0).body(0.20f, 0, 0).rArm(-0.40f, 0, 1.50f).lArm(-0.40f, 0, -1.50f)
                .rLeg(0.00f, 0, 0.04f).lLeg(0, 0, -0.04f).root(12, 0, 0, 0);
        // recoil comes at 132 and reelFar at 134, turning its root third value to 340 by 137.5.
        // flick snaps at 138 and is held to 141, aim1 comes at 144, and the yank is keyed at 146
        // with HOLD after a hold to 145.99. The chain holds to 159, and end is called at 162.
        return a.key(release + 2, recoil, Ease.SMOOTH).key(release + 4, reelFar, Ease.SMOOTH)
                .key(spin - 0.5f, reelFar.root(0, 0, 340, 0), Ease.SMOOTH).key(spin, flick, Ease.SNAP)
                .hold(spin + 3).key(spin + 6, aim1, Ease.SMOOTH).hold(yankAt - 0.01f)
                .key(yankAt, yank, Ease.HOLD).hold(end).end(end + 3.0f, 3);
    }

    /**
     * The crouched stance shared by markDash, where it is the first key, and orbitalLock, where it
     * is keyed twice before the first stab and again after the leap. It is rebuilt on each call.
     */
    private static BodyPose cipherCrouch() {
        return P.body(0.35f, 0.30f, 0).rArm(-0.50f, 0.60f, 0.20f).lArm(-1.00f, -0.40f, -0.10f)
                .rLeg(-0.60f, 0, 0.12f).lLeg(0.60f, 0, -0.12f).root(14, 0, 18, -0.20f);
    }

    /**
     * A dash that starts in cipherCrouch, springs, glides and lands. It ends on land rather than
     * P.
     */
    public static Anim markDash() {
        int rise = 3, spring = 7, glide = 12;
        BodyPose launch  = P.body(0.55f, 0.20f, 0).rArm(0.75f, 0.30f, 0.35f).lArm(-1.30f, -0.30f, -0.20f)
                .rLeg(-1.05f, 0, 0.15f).lLeg(0.95f, 0, -0.10f).root(30, 0, 10, -0.32f);
        BodyPose spring_ = P.body(0.35f, -0.70f, 0).rArm(-1.40f, -1.30f, 0.40f).lArm(0.50f, 0.20f, -0.40f)
                .rLeg(-0.90f, 0, 0.20f).lLeg(0.90f, 0, -0.15f).root(18, -6, -30, -0.28f);
        // Built from spring_ with the right arm swept back and the root turned further to -38.
        BodyPose glide_ = spring_.rArm(-0.90f, -1.60f, 0.80f).root(10, 0, -38, -0.15f);
        BodyPose land   = P.body(0.10f, 0.25f, 0).rArm(-0.55f, -0.40f, 0.30f).lArm(-1.55f, 0.25f, 0)
                .rLeg(-0.30f, 0, 0.10f).lLeg(0.30f, 0, -0.10f).root(4, 0, 10, -0.05f);
        // launch snaps in at 3 and is held to 6. spring_ comes at 7, glide_ at 10 with BACK and
        // land at 11, which is held to 15, and end is called at 21.
        return new Anim().fadeIn(1).key(0, cipherCrouch()).key(rise, launch, Ease.SNAP)
                .hold(spring - 1).key(spring, spring_, Ease.SNAP).key(spring + 3, glide_, Ease.BACK)
                .key(glide - 1, land, Ease.SMOOTH).hold(glide + 3)
                .end(glide + 9, 6);
    }

    /**
     * An arm-only gesture: raise, point at 2, hold to the fire tick, then lower back to raise.
     */
    public static Anim swarmProtocol() {
        int point = 2, fire = 8;
        // These two poses come from BodyPose.arms with six values rather than from P.
        BodyPose raise = BodyPose.arms(-0.85f, -0.30f, 0.15f, -1.05f, 0.50f, -0.10f);
        BodyPose point_ = BodyPose.arms(-2.95f, 0, 0.15f, -0.45f, 0, -0.25f);
        // raise is keyed at 0, point_ snaps in at 2 and is held to 8, and raise returns at 14,
        // with end at 17.
        return new Anim().fadeIn(2).key(0, raise).key(point, point_, Ease.SNAP)
                .hold(fire).key(fire + 6, raise, Ease.SMOOTH).end(fire + 9, 4);
    }

    /**
     * A chain of stabs timed from CipherMoves: assess, crouch, then one fuse-and-lance pair per
     * stab. The stabs alternate sides, and a leap and a slam end on a wall pose before P.
     */
    public static Anim orbitalLock() {
        int windup = 14, firstKill = CipherMoves.OrbitalLock.CHAIN, burstGap = CipherMoves.OrbitalLock.STEP,
                cull = CipherMoves.OrbitalLock.STABS, leap = 94, slam = 96, end = 146;
        BodyPose assess = P.head(-0.55f, 0, 0).body(-0.10f, 0, 0).rArm(-3.00f, 0, 0.10f).lArm(-0.30f, 0, -0.35f)
                .rLeg(-0.20f, 0, 0.08f).lLeg(0.20f, 0, -0.08f);
        BodyPose fuse   = P.body(0.55f, 0.20f, 0).rArm(0.75f, 0.30f, 0.35f).lArm(-1.30f, -0.30f, -0.20f)
                .rLeg(-1.05f, 0, 0.15f).lLeg(0.95f, 0, -0.10f).root(30, 0, 10, -0.32f);
        BodyPose lance  = P.body(0.45f, -0.30f, 0).rArm(-1.60f, -0.20f, 0).lArm(0.60f, 0, -0.40f)
                .rLeg(-1.00f, 0, 0.20f).lLeg(0.90f, 0, -0.15f).root(22, 0, -12, -0.30f);
        BodyPose lanceC = lance.rArm(-1.20f, -0.50f, 0.30f).root(14, 0, -18, -0.22f);
        BodyPose wall   = P.head(-0.60f, 0, 0).body(-0.05f, 0, 0).rArm(-3.05f, 0.05f, 0.05f).lArm(-0.20f, 0, -0.25f)
                .rLeg(-0.15f, 0, 0.10f).lLeg(0.15f, 0, -0.10f);
        // assess snaps at 4 and is held to 16. cipherCrouch is keyed at 22 and again with a
        // tremble 2 before the first stab.
        var a = new Anim().fadeIn(3).key(0, P).key(4, assess, Ease.SNAP).hold(windup + 2)
                .key(windup + 8, cipherCrouch(), Ease.SMOOTH).key(firstKill - 2, cipherCrouch().tremble(0.02f), Ease.SMOOTH);
        // STABS sets how many fuse-and-lance pairs are keyed.
        for (int i = 0; i < cull; i++) {
            // Stab times step evenly from CHAIN by STEP, so stab 2 starts at CHAIN + 2 × STEP.
            int t = firstKill + burstGap * i;
            // Fuse snaps in at t + 0.5 and is held to t + 2.5, lance snaps at t + 3 and lanceC
            // comes at t + 5 with BACK. Odd stabs use the mirrored pose and then reset its right
            // arm to the even-side values with the second and third numbers negated, so (-1.60,
            // -0.20, 0) becomes (-1.60, 0.20, 0).
            a.key(t + 0.5f, fuse, Ease.SNAP).hold(t + 2.5f)
             .key(t + 3, (i % 2 == 0) ? lance : lance.mirrored().rArm(-1.60f, 0.20f, 0), Ease.SNAP)
             .key(t + 5, (i % 2 == 0) ? lanceC : lanceC.mirrored().rArm(-1.20f, 0.50f, -0.30f), Ease.BACK);
        }
        // fuse is keyed at 93, cipherCrouch snaps at 95 and wall at 97, which is held to 152. P
        // comes at 160 and end at 170.
        return a.key(leap - 1, fuse, Ease.SMOOTH).key(leap + 1, cipherCrouch(), Ease.SNAP)
                .key(slam + 1, wall, Ease.SNAP)
                .hold(end + 6).key(end + 14, P, Ease.SMOOTH).end(170, 8);
    }

    /**
     * A forward lunge: guard, snap into the lunge, hold, withdraw, return to P.
     */
    public static Anim piercingLunge() {
        int ready = 6, jab = 10;
        BodyPose guardC = P.body(0.20f, 0.75f, 0).rArm(-0.35f, 0.90f, 0.25f).lArm(-1.45f, 0.35f, 0)
                .rLeg(0.50f, 0, 0.12f).lLeg(-0.55f, 0, -0.10f).root(6, 0, 25, -0.22f).tremble(0.02f);
        BodyPose lungeC = P.head(0.10f, 0, 0).body(0.40f, -0.25f, 0).rArm(-1.62f, -0.15f, 0).lArm(-1.50f, 0.45f, 0)
                .rLeg(-1.05f, 0, 0.15f).lLeg(1.00f, 0, -0.12f).root(22, 0, -12, -0.30f).forward(0.35f);
        // Built from lungeC with the body, arms and root changed and forward lowered from 0.35 to
        // 0.15.
        BodyPose withdraw=lungeC.body(0.30f, -0.35f, 0).rArm(-1.50f, -0.30f, 0.10f).lArm(-0.60f, 0.40f, -0.20f)
                .root(14, 0, -18, -0.24f).forward(0.15f);
        // guardC comes at 5 and the lunge at 6, held to 10. withdraw comes at 13 with BACK and is
        // held to 18, P at 26, and end at 30.
        return new Anim().fadeIn(1).key(0, P).key(ready - 1, guardC, Ease.OUT)
                .key(ready, lungeC, Ease.SNAP).hold(jab).key(jab + 3, withdraw, Ease.BACK)
                .hold(jab + 8).key(jab + 16, P, Ease.SMOOTH).end(30, 4);
    }

    /**
     * A spinning kick whose root third value winds down through linear keys after the spin,
     * followed by a finishing cut.
     */
    public static Anim crescentSweep() {
        int spin = 8, geri = 13;
        BodyPose spin1 = P.head(0.15f, 0, 0).body(0.35f, 0.90f, 0).rArm(-0.90f, 1.25f, 0.55f).lArm(-0.90f, 0.20f, -0.25f)
                .rLeg(0.45f, 0, 0.30f).lLeg(-0.50f, 0, -0.30f).root(10, 0, 40, -0.32f).tremble(0.02f);
        BodyPose geri1 = P.head(0.10f, 0, 0).body(0.30f, -0.20f, 0).rArm(-1.45f, -0.90f, 0.35f).lArm(-0.80f, 0.60f, -0.60f)
                .rLeg(-0.45f, 0, 0.35f).lLeg(0.45f, 0, -0.35f);
        BodyPose biccha = P.head(0.15f, 0, 0).body(0.45f, -0.60f, 0).rArm(-1.30f, -1.20f, 0.55f).lArm(0.40f, 0.30f, -0.50f)
                .rLeg(-0.80f, 0, 0.35f).lLeg(0.75f, 0, -0.30f).root(16, -6, -20, -0.34f);
        // At 7.95 spin1 is keyed with tremble 0 to stop the shake, and at 8 the kick pose starts
        // at 400 with HOLD. LINEAR keys then bring the root third value to 300 at 9.5, 160 at 11
        // and 20 at 13, rates of about 67, 93 and 70 per unit. biccha comes at 15 and is held to
        // 23, P at 33, and end at 40.
        return new Anim().fadeIn(2).key(0, P).key(spin - 1, spin1, Ease.OUT).key(spin - 0.05f, spin1.tremble(0.0f), Ease.SMOOTH)
                .key(spin, geri1.root(14, 0, 400, -0.30f), Ease.HOLD)
                .key(spin + 1.5f, geri1.root(16, 0, 300, -0.30f), Ease.LINEAR)
                .key(spin + 3, geri1.root(16, 0, 160, -0.30f), Ease.LINEAR)
                .key(geri, geri1.root(16, -4, 20, -0.32f), Ease.LINEAR).key(geri + 2, biccha, Ease.BACK)
                .hold(geri + 10).key(geri + 20, P, Ease.SMOOTH).end(40, 4);
    }

    /**
     * A long spear sequence: guard, coil and throw, preen, draw, a long aim with a tremble, loose,
     * flourish, a mid stance, and a closing pose rather than P.
     */
    public static Anim gungnir() {
        int guard = 6, coil = 10, throwA = 44, preen = 48, draw = 84, aim = 154, loose = 166, fade = 200, end = 222;
        BodyPose guardC = P.head(0.05f, 0, 0).body(0.10f, -0.35f, 0).rArm(-0.35f, 0.20f, 0.30f).lArm(-1.60f, 0.35f, 0)
                .rLeg(-0.35f, 0, 0.15f).lLeg(0.35f, 0, -0.12f).root(4, 0, -10, -0.08f);
        BodyPose coilC = P.head(-0.20f, 0, 0).body(0.55f, 0, 0).rArm(0.45f, 0.10f, 0.35f).lArm(0.50f, 0, -0.35f)
                .rLeg(-1.10f, 0, 0.20f).lLeg(-0.90f, 0, -0.20f).root(18, 0, 0, -0.45f);
        BodyPose throwC = P.head(-0.45f, 0, 0).body(-0.10f, 0, 0).rArm(-0.20f, 0, 0.35f).lArm(-0.15f, 0, -0.40f)
                .rLeg(0.15f, 0, 0.05f).lLeg(0.30f, 0, -0.05f).root(-12, 0, 0, 0);
        BodyPose preenC = P.head(0.15f, 0, 0).body(0.05f, 0, 0).rArm(-0.45f, 0.15f, 0.35f).lArm(-0.20f, 0, -0.45f)
                .rLeg(-0.25f, 0, 0.08f).lLeg(0.15f, 0, -0.08f).root(4, 0, 0, 0);
        BodyPose drawC  = P.head(-0.55f, 0, 0).body(-0.12f, 0, 0).rArm(-3.08f, 0, 0.08f).lArm(-0.35f, 0, -0.75f)
                .rLeg(-0.20f, 0, 0.08f).lLeg(0.20f, 0, -0.08f).root(-6, 0, 0, 0);
        BodyPose sweep  = P.head(0.55f, 0, 0).body(0.30f, -0.25f, 0).rArm(-1.05f, -0.15f, 0).lArm(0.35f, 0.20f, -0.60f)
                .rLeg(-0.45f, 0, 0.08f).lLeg(0.35f, 0, -0.08f).root(24, 0, -10, 0);
        BodyPose flourC = P.head(0.20f, 0, 0).body(0, 0, 0).rArm(-0.50f, 0, 0.60f).lArm(-0.30f, 0, -0.70f)
                .rLeg(-0.10f, 0, 0.05f).lLeg(0.10f, 0, -0.05f).root(6, 0, 0, 0);
        BodyPose midC   = P.head(0.25f, 0, 0).body(0.50f, 0, 0).rArm(-0.60f, 0.20f, 0.50f).lArm(0.20f, 0, -0.60f)
                .rLeg(-1.15f, 0, 0.22f).lLeg(0.50f, 0, -0.20f).root(14, 0, 0, -0.48f);
        BodyPose poseC  = P.head(-0.05f, 0, 0).body(0, 0.15f, 0).rArm(-0.15f, 0, 0.25f).lArm(0.05f, 0, -0.12f)
                .root(0, 0, 0, 0);
        // guardC snaps at 6 and the hold to coil - 4 = 6 lands on the same time. The coil trembles
        // at 9 and the throw comes at 11, preen at 44 and draw at 48, trembling at 82. sweep snaps
        // at 84, trembles at 153 and shifts at 156, then is held to 166. flourC comes at 174 and
        // is held to 198, midC snaps at 200 and is held to 204, poseC comes at 214, and end at
        // 222.
        return new Anim().fadeIn(3).key(0, P).key(guard, guardC, Ease.SNAP).hold(coil - 4)
                .key(coil - 1, coilC.tremble(0.02f), Ease.OUT).key(coil + 1, throwC, Ease.SNAP)
                .key(throwA, preenC, Ease.SMOOTH).key(preen, drawC, Ease.OUT)
                .key(draw - 2, drawC.tremble(0.03f), Ease.SMOOTH).key(draw, sweep, Ease.SNAP)
                .key(aim - 1, sweep.tremble(0.025f), Ease.SMOOTH)
                .key(aim + 2, sweep.rArm(-0.85f, -0.15f, 0).root(18, 0, -10, 0), Ease.BACK)
                .hold(loose).key(loose + 8, flourC, Ease.SMOOTH).hold(fade - 2)
                .key(fade, midC, Ease.SNAP).hold(fade + 4).key(fade + 14, poseC, Ease.SMOOTH)
                .end(end, 8);
    }

    /**
     * A gate pass: plant, dive at 7, pass at 9, a cutting kick at 11, then back to P.
     */
    public static Anim blinkGate() {
        int planting = 6, exit = 8, swing = 11, end = 26;
        BodyPose plant  = P.head(0.10f, 0, 0).body(0.10f, -0.20f, 0).rArm(-1.50f, -0.20f, 0).lArm(-0.40f, 0.30f, -0.30f)
                .rLeg(-0.30f, 0, 0.10f).lLeg(0.30f, 0, -0.10f).root(4, 0, -8, -0.08f);
        BodyPose dive   = P.head(-0.40f, 0, 0).body(0.10f, 0, 0).rArm(-2.90f, 0, 0.15f).lArm(-2.90f, 0, -0.15f)
                .rLeg(0.20f, 0, 0.05f).lLeg(0.35f, 0, -0.05f).root(55, 0, 0, 0.2f);
        BodyPose pass   = P.head(0.20f, 0, 0).body(0.45f, 0, 0).rArm(-0.70f, 0.20f, 0.30f).lArm(-0.90f, -0.20f, -0.30f)
                .rLeg(-1.20f, 0, 0.15f).lLeg(-0.40f, 0, -0.15f).root(12, 0, 0, -0.35f);
        BodyPose cut    = P.head(-0.10f, 0, 0).body(-0.30f, 0, 0).rArm(0.50f, 0, 0.60f).lArm(-0.60f, 0, -0.70f)
                .rLeg(-1.60f, 0, 0.05f).lLeg(0.25f, 0, -0.10f).root(-12, 0, 0, 0.10f);
        // plant comes at 4, dive snaps at 7 and is held to 8, pass snaps at 9 and cut at 11. A
        // version with a lower right leg comes at 15 with BACK, P at 22, and end at 26.
        return new Anim().fadeIn(1).key(0, P).key(planting - 2, plant, Ease.OUT).key(planting + 1, dive, Ease.SNAP)
                .hold(exit).key(exit + 1, pass, Ease.SNAP).key(swing, cut, Ease.SNAP)
                .key(swing + 4, cut.rLeg(-1.30f, 0, 0.05f), Ease.BACK)
                .key(swing + 11, P, Ease.SMOOTH).end(end, 4);
    }

    /**
     * A short split-and-swipe: lean into split_, snap to swipe, settle on grad, return to P.
     */
    public static Anim riftRicochet() {
        int split = 6;
        BodyPose split_ = P.head(0.15f, 0, 0).body(-0.20f, 0.15f, 0).rArm(0.60f, 0, 0.50f).lArm(-0.90f, 0, -0.60f)
                .rLeg(-1.50f, 0, 0.10f).lLeg(0.10f, 0, -0.10f).root(-6, 0, 0, 0.05f);
        BodyPose swipe  = P.head(0.25f, 0, 0).body(-0.35f, -0.10f, 0).rArm(0.90f, 0, 0.70f).lArm(-0.50f, 0, -0.90f)
                .rLeg(-1.75f, 0, 0.05f).lLeg(0.20f, 0, -0.10f).root(-14, 0, 0, 0.08f);
        BodyPose grad   = P.head(-0.10f, 0, 0).body(0.10f, 0, 0).rArm(-0.90f, 0, 0.20f).lArm(-0.30f, 0, -0.30f)
                .rLeg(-0.20f, 0, 0.10f).lLeg(0.20f, 0, -0.10f).root(4, 0, 0, -0.05f);
        // split_ comes at 4 and swipe snaps at 6, held to 8. grad comes at 11, P at 18, and end at
        // 20.
        return new Anim().fadeIn(1).key(0, P).key(split - 2, split_, Ease.OUT)
                .key(split, swipe, Ease.SNAP).hold(split + 2)
                .key(split + 5, grad, Ease.SMOOTH).key(split + 12, P, Ease.SMOOTH).end(20, 4);
    }

    /**
     * A three-phase attack: projection and inverted hover, two mirrored kicks at strikeA and
     * strikeB, then a flip back, a dive and a slam before P.
     */
    public static Anim threeRealms() {
        int project = 4, coil = 10, flip = 14, hover = 16, strikeA = 88, kick = 94, returnA = 102,
                strikeB = 142, flipBack = 150, dive = 156, slam = 168;
        BodyPose reach  = P.head(0.10f, 0, 0).body(-0.10f, 0, 0).rArm(-2.20f, 0, 0.30f).lArm(-0.60f, 0, -0.50f)
                .rLeg(-1.40f, 0, 0.05f).lLeg(0.05f, 0, -0.05f).root(-4, 0, 0, 0.15f);
        BodyPose brace  = P.head(0.40f, 0, 0).body(0.40f, 0, 0).rArm(-0.40f, 0, 0.60f).lArm(-0.40f, 0, -0.60f)
                .rLeg(-0.60f, 0, 0.25f).lLeg(0.40f, 0, -0.25f).root(12, 0, 0, -0.32f);
        BodyPose coilC  = P.head(-0.20f, 0, 0).body(0.55f, 0, 0).rArm(0.45f, 0.10f, 0.35f).lArm(0.50f, 0, -0.35f)
                .rLeg(-1.10f, 0, 0.20f).lLeg(-0.90f, 0, -0.20f).root(18, 0, 0, -0.45f);
        BodyPose jab    = P.head(-0.50f, 0, 0).body(0, 0, 0).rArm(-3.00f, 0, 0.12f).lArm(-3.00f, 0, -0.12f)
                .rLeg(0.10f, 0, 0.04f).lLeg(0.15f, 0, -0.04f).root(75, 0, 0, 0);
        BodyPose spread = P.head(-0.50f, 0, 0).body(0, 0, 0).rArm(-0.30f, 0, 1.30f).lArm(-0.30f, 0, -1.30f)
                .rLeg(0.35f, 0, 0.20f).lLeg(0.35f, 0, -0.20f).root(70, 0, 0, 0);
        BodyPose windup = P.head(0.20f, 0, 0).body(0.25f, 0, 0).rArm(-0.90f, 0.20f, 0.30f).lArm(-1.10f, -0.20f, -0.30f)
                .rLeg(-1.00f, 0, 0.10f).lLeg(-0.30f, 0, -0.10f).root(10, 0, 0, 0);
        BodyPose kickC  = P.head(0, 0, 0).body(-0.35f, 0, 0).rArm(0.60f, 0, 0.70f).lArm(-0.50f, 0, -0.80f)
                .rLeg(-1.65f, 0, 0.05f).lLeg(0.40f, 0, -0.10f).root(-14, 8, 0, 0);
        BodyPose settle = P.head(0.10f, 0, 0).body(0.05f, 0, 0).rArm(-0.70f, 0.10f, 0.40f).lArm(-0.30f, 0, -0.50f)
                .rLeg(-0.30f, 0, 0.08f).lLeg(0.10f, 0, -0.08f).root(4, 0, 0, 0);
        BodyPose inverted = P.head(-0.60f, 0, 0).rArm(-3.00f, 0, 0.15f).lArm(-3.00f, 0, -0.15f)
                .rLeg(0, 0, 0.05f).lLeg(0, 0, -0.05f).root(165, 0, 0, 0);
        BodyPose tuck   = P.head(0.40f, 0, 0).body(0.30f, 0, 0).rArm(-2.40f, 0, 0.50f).lArm(-2.40f, 0, -0.50f)
                .rLeg(-1.40f, 0, 0.10f).lLeg(-1.40f, 0, -0.10f).root(10, 0, 0, 0);
        BodyPose reachUp = P.head(0.50f, 0, 0).body(-0.15f, 0, 0).rArm(-2.70f, 0, 0.60f).lArm(-2.70f, 0, -0.60f)
                .rLeg(0.05f, 0, 0.08f).lLeg(0.05f, 0, -0.08f).root(0, 0, 0, 0);
        BodyPose land   = P.head(0.25f, 0, 0).body(0.50f, 0, 0).rArm(-0.60f, 0.20f, 0.50f).lArm(0.20f, 0, -0.60f)
                .rLeg(-1.15f, 0, 0.22f).lLeg(0.50f, 0, -0.20f).root(14, 0, 0, -0.48f);
        // Phase one runs reach at 3, brace at 4, coilC at 10, jab at 12, inverted at 14, spread at
        // 20 and settle at 36, held to 84. The first kick keys windup at 88 and kickC at 94, and
        // the second keys the mirrored windup at 141 and the mirrored kickC at 142, each returning
        // to jab 6 later. The flip back is keyed at 152, tuck at 155, reachUp at 156, tuck with a
        // zero root at 166 and land at 168, then P at 186 and end at 190.
        return new Anim().fadeIn(2).key(0, P).key(project - 1, reach, Ease.OUT).key(project, brace, Ease.SNAP)
                .hold(coil - 3).key(coil, coilC, Ease.SMOOTH).key(coil + 2, jab, Ease.SNAP)
                .key(flip, inverted, Ease.SMOOTH).hold(hover).key(hover + 4, spread, Ease.SMOOTH).hold(hover + 14)
                .key(hover + 20, settle, Ease.SMOOTH).hold(strikeA - 4).key(strikeA, windup, Ease.SMOOTH)
                .key(kick, kickC, Ease.SNAP).hold(kick + 3).key(kick + 6, jab, Ease.SMOOTH).hold(returnA + 2)
                .key(returnA + 8, settle, Ease.SMOOTH).hold(strikeB - 6).key(strikeB - 1, windup.mirrored(), Ease.SMOOTH)
                .key(strikeB, kickC.mirrored(), Ease.SNAP).hold(strikeB + 3).key(strikeB + 6, jab, Ease.SMOOTH)
                .hold(flipBack).key(flipBack + 2, inverted, Ease.SMOOTH).hold(dive - 3).key(dive - 1, tuck, Ease.SNAP)
                .key(dive, reachUp, Ease.SNAP).hold(dive + 4)
                .key(slam - 2, tuck.root(0, 0, 0, 0), Ease.SMOOTH).key(slam, land, Ease.SNAP)
                .hold(slam + 6).key(slam + 18, P, Ease.SMOOTH).end(190, 8);
    }
}
