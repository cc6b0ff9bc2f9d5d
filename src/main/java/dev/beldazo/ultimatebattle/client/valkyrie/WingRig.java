package dev.beldazo.ultimatebattle.client.valkyrie;

import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.client.BattleClient;
import dev.beldazo.ultimatebattle.client.fx.FxManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

/**
 * Per-entity wing simulation: blends the locomotion pose with ability cues, drives the flap cycle
 * and the hover, and springs each wing's joints toward the resulting target.
 */
public final class WingRig {

    // Per-joint spring frequency and damping ratio.
    private static final float[] OMEGA = {22f, 21f, 23f, 17f, 14f, 15f, 12f, 26f, 14f};
    private static final float[] ZETA  = {0.8f, 0.8f, 0.72f, 0.62f, 0.52f, 0.6f, 0.85f, 0.42f, 0.55f};
    private static final float STEP = 1 / 240f; // fixed integrator timestep, whatever the fps

    public static final float HOVER = 0.42f;
    private static final float BOB = 0.055f;

    private static final Map<Integer, State> STATES = new HashMap<>();

    private WingRig() {}

    private static final class State {
        final float[][] pose = {WingPoses.FOLD.clone(), WingPoses.FOLD.clone()};
        final float[][] speed = {new float[WingPoses.SIZE], new float[WingPoses.SIZE]};
        long last, seen;
        float time, phase, appear, boost;
        float vy, hs, ground = 1, air, glide, hover, hoverWant = 1, flapNow, flutter;
    }

    /**
     * A wing beat: the flap phase jumps near the end of its cycle and the flap boost is raised.
     */
    public static void beat(int id, float strength) {
        var s = STATES.get(id);
        if (s != null) {
            s.boost = Math.max(s.boost, strength);
            // cycle(0.92) ≈ 0.04, so the wing sits near the bottom and the next rise starts after
            // 8% of a cycle.
            s.phase = 0.92f;
        }
    }

    public static WingFrame frame(LivingEntity e, float partial) {
        int id = e.getId();
        // && binds tighter than ||, so the state is dropped when the style isn't VALKYRIE, or when
        // the entity has been dead for more than 10 ticks. If it comes back, it starts folded
        // again.
        if (BattleClient.style(id) != Style.VALKYRIE || !e.isAlive() && e.deathTime > 10) {
            STATES.remove(id);
            return null;
        }
        var s = STATES.computeIfAbsent(id, i -> new State());

        long now = System.nanoTime();
        s.seen = now;
        // The first frame after a state is created gets dt 0, so it doesn't simulate. Gaps over
        // 0.1 s are clamped so that a stall can't produce one huge step.
        float dt = s.last == 0 ? 0 : Mth.clamp((now - s.last) / 1_000_000_000f, 0f, 0.1f);
        s.last = now;
        if (Minecraft.getInstance().isPaused()) dt = 0; // paused: no integrator step
        if (dt > 0) simulate(e, s, dt, partial);

        float a = s.appear;
        // overshooting pop-in scale while the wings appear
        float zoom = 0.3f + 0.7f * (1 + 2.2f * (float) Math.pow(a - 1, 3) + 1.2f * (float) Math.pow(a - 1, 2));
        // Copies, so the caller can't alter the simulated pose.
        float[] left = s.pose[0].clone(), right = s.pose[1].clone();
        return new WingFrame(left, right, s.flutter, s.time, Math.min(zoom, 1.06f));
    }

    /** Smooth hover intensity for the body's hover-sway layer (null when the entity isn't tracked). */
    public static Float hover(LivingEntity e) {
        var s = STATES.get(e.getId());
        return s == null ? null : s.hover;
    }

    public static void tick() {
        long now = System.nanoTime();
        // Drops entities that frame() hasn't seen for 3 seconds.
        STATES.values().removeIf(s -> now - s.seen > 3_000_000_000L);
    }

    public static void clear() {
        STATES.clear();
    }

    // ---- internals -------------------------------------------------------------------------

    private static void simulate(LivingEntity e, State s, float dt, float partial) {
        s.time += dt;
        s.appear = Math.min(1, s.appear + dt * 2.2f);

        // Position change since the previous tick, so the speed thresholds below are in blocks per
        // tick.
        var v = new Vec3(e.getX() - e.xo, e.getY() - e.yo, e.getZ() - e.zo);
        // Exponential smoothing factor that doesn't depend on frame rate, e.g. about 0.14 at dt =
        // 1/60.
        float k = 1 - (float) Math.exp(-dt * 9);
        s.vy += ((float) v.y - s.vy) * k;
        s.hs += ((float) Math.sqrt(v.x * v.x + v.z * v.z) - s.hs) * k;
        boolean ground = e.onGround();
        s.ground += ((ground ? 1f : 0f) - s.ground) * (1 - (float) Math.exp(-dt * 7));
        s.air = ground ? 0 : s.air + dt;

        // ability gliding, or a slow airborne descent, counts as a glide
        boolean gliding = ValkyrieClient.gliding(e)
                || !ground && s.air > 0.35f && s.vy < -0.02f && s.vy > -0.32f;
        s.glide += ((gliding ? 1f : 0f) - s.glide) * (1 - (float) Math.exp(-dt * 6));
        s.boost = Math.max(0, s.boost - dt * 1.6f);

        // 0 when standing, 1 at 0.22 blocks per tick horizontally or faster.
        float pace = Mth.clamp(s.hs / 0.22f, 0f, 1f);
        float spr = e.isSprinting() ? 1 : 0;

        // ---- base shape: locomotion geometry for the ground, airborne graph for the air --------
        float[] swept = WingPoses.lerp(WingPoses.REST, WingPoses.SWEPT,
                Mth.clamp(pace * 0.45f + spr * 0.5f, 0f, 1f));
        float groundFlap = Mth.lerp(pace, 0.55f, 0.32f) - spr * 0.08f;
        float groundHz   = Mth.lerp(pace, 0.8f, 1.25f) + spr * 0.35f;

        // Stays 0 until vy drops below -0.32, and reaches 1 at -0.72, where the glide band ends.
        float fallRate = Mth.clamp((-s.vy - 0.32f) / 0.4f, 0f, 1f);
        float risePow  = Mth.clamp(s.vy / 0.15f, 0f, 1f);
        float airFlap, airHz;
        float[] airPose = WingPoses.lerp(WingPoses.lerp(WingPoses.REST, WingPoses.UP, fallRate * 0.6f),
                WingPoses.SPREAD, s.glide);
        airFlap = Mth.lerp(s.glide, Mth.lerp(risePow, 0.75f, 1f) * (1 - fallRate * 0.7f), 0.08f);
        airHz   = Mth.lerp(s.glide, Mth.lerp(risePow, 1.8f, 2.4f), 0.6f);
        float[] basePose = WingPoses.lerp(airPose, swept, s.ground);
        float baseFlap = Mth.lerp(s.ground, airFlap, groundFlap);
        float baseHz   = Mth.lerp(s.ground, airHz, groundHz);
        float baseFlut = Mth.lerp(s.ground, 0.25f + 0.5f * s.glide + 0.6f * fallRate, 0.05f + 0.1f * spr);

        // crouch tucks the wings in; in water, riding, fall flying, swimming or sleeping they fold
        if (e.isCrouching()) {
            basePose = WingPoses.lerp(basePose, WingPoses.FOLD, 0.55f);
            baseFlap *= 0.4f;
        }
        if (e.isInWater() || e.isPassenger() || e.isFallFlying() || e.getPose() == Pose.SWIMMING
                || e.isSleeping()) {
            // fall flying holds the wings swept rather than folded
            basePose = e.isFallFlying() ? WingPoses.SWEPT : WingPoses.FOLD;
            baseFlap = 0;
        }

        // ---- the hover: never shown in water, riding or sleeping; reduced while crouching -------
        // fall flying doesn't suppress it
        float target = 1f;
        float snap = 1f;
        if (e.isInWater() || e.isPassenger() || e.isSleeping()) target = 0;
        else if (e.isCrouching()) target = 0.45f;

        // ---- ability cues, weight-blended over the locomotion pose -------------------------------
        WingCue cue = FxManager.wings(e.getId(), partial);
        float[] leftTarget = basePose, rightTarget = basePose;
        if (cue != null) {
            float w = Mth.clamp(cue.weight(), 0f, 1f);
            leftTarget = WingPoses.lerp(basePose, cue.left(), w);
            rightTarget = WingPoses.lerp(basePose, cue.right(), w);
            baseFlap = Mth.lerp(w, baseFlap, cue.flap());
            baseHz = Mth.lerp(w, baseHz, cue.hz());
            // Scales every joint's spring frequency, so a cue with snap above 1 reaches its pose
            // faster.
            snap = Mth.lerp(w, 1f, cue.snap());
            baseFlut = Mth.lerp(w, baseFlut, 0.15f + 0.25f * Math.min(1f, cue.flap()));
        }
        float hov = target * FxManager.hover(e.getId(), partial);

        // ---- appearing sequence: wings unfold from the folded pose --------------------------------
        if (s.appear < 1f) {
            float u = s.appear * s.appear * (3 - 2 * s.appear);
            leftTarget = WingPoses.lerp(WingPoses.FOLD, leftTarget, u);
            rightTarget = WingPoses.lerp(WingPoses.FOLD, rightTarget, u);
            baseFlap *= u;
        }

        // ---- flap phase: base amplitude vs boosted beat -------------------------------------------
        float flap = Math.max(baseFlap, s.boost * 1.35f);
        // Cycles per second; at boost 1 or more the rate is 3.2.
        float rate = Mth.lerp(Math.min(1f, s.boost), baseHz, 3.2f);
        s.phase = (s.phase + dt * rate) % 1f;
        float c = cycle(s.phase);
        s.flapNow = c;

        // flutter eases toward its target
        s.flutter += (baseFlut - s.flutter) * k;

        // hover: intensity fades smoothly in and out, with a bob that follows the flap phase
        s.hoverWant += (hov - s.hoverWant) * (1 - (float) Math.exp(-dt * 10));
        float bobAmp = BOB * Math.min(1f, flap / 0.5f);
        // Around 0.42, the bob adds up to ±0.055 once flap reaches 0.5. The whole value is scaled
        // by hoverWant.
        s.hover = s.hoverWant * (HOVER + bobAmp * (float) Math.sin((s.phase - 0.18f) * Mth.TWO_PI));

        // ---- per-wing targets: joint-space blends toward the endpoints, beat on top --------------
        float[][] targets = {beatOn(leftTarget, flap, c), beatOn(rightTarget, flap, c)};

        // At least one substep. For example, dt = 0.1 gives 24 substeps of 1/240 s.
        int substeps = Math.max(1, Math.round(dt / STEP));
        float h = dt / substeps;
        for (int w = 0; w < 2; w++) {
            float[] p = s.pose[w], vel = s.speed[w], tg = targets[w];
            for (int n = 0; n < substeps; n++) {
                for (int j = 0; j < WingPoses.SIZE; j++) {
                    float t = tg[j];
                    if (j == WingPoses.FLEX) t += Mth.clamp(vel[WingPoses.LIFT] * 0.05f, -24f, 24f); // FLEX trails LIFT's velocity
                    float om = OMEGA[j] * snap;
                    // Damped spring. ZETA below 1 lets the joint overshoot. Velocity is updated
                    // before position (semi-implicit Euler), which keeps stiff joints stable.
                    float acc = om * om * (t - p[j]) - 2 * ZETA[j] * om * vel[j];
                    vel[j] += acc * h;
                    p[j] += vel[j] * h;
                }
                // Clamps the position only; any velocity pushing past the limit remains.
                p[WingPoses.FAN] = Mth.clamp(p[WingPoses.FAN], -0.05f, 1.08f); // keep FAN within its range
            }
        }
    }

    /** Asymmetric flap phase: rises from 0 to 1 over the first 40%, eases back to 0 over the rest. */
    public static float cycle(float p) {
        return p < 0.4f
                ? 0.5f - 0.5f * Mth.cos(Mth.PI * p / 0.4f)     // rise: 0 at p = 0, 1 at p = 0.4
                : 0.5f + 0.5f * Mth.cos(Mth.PI * (p - 0.4f) / 0.6f); // fall: back to 0 at p = 1
    }

    private static float[] beatOn(float[] p, float flap, float c) {
        // With no flap, the input array itself is returned, not a copy.
        if (flap <= 0.001f) return p;
        var r = new float[WingPoses.SIZE];
        for (int i = 0; i < WingPoses.SIZE; i++) {
            float up = WingPoses.UP[i] - WingPoses.REST[i];
            float dn = WingPoses.DOWN[i] - WingPoses.REST[i];
            // Offsets are taken relative to REST: c = 0 adds the full UP offset, c = 1 the full
            // DOWN offset.
            r[i] = p[i] + flap * (up * (1 - c) + dn * c);
        }
        return r;
    }
}
