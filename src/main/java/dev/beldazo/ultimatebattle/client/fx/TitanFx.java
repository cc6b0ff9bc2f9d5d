/*
 * Builds the client-side visuals, sounds, screen effects, target head tilts and cutscene camera
 * for Titan's moves: a basic chain, a spin ending in a slam, a travelling fissure, and a scripted
 * sequence of six blows and a slam. Each effect class counts ticks from its start and compares
 * that age against fixed tick constants. onTick fires one-off shakes, sounds and entity placement.
 * passes and screen rebuild the frame's render passes and post effects from the age with partial
 * ticks. The static helpers turn arc angles, windows and points into "reaper" passes, and one
 * lazily created cleaver stack is shared by every effect.
 */
package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.client.anim.Tilt;
import dev.beldazo.ultimatebattle.client.anim.TitanAnims;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;
import dev.beldazo.ultimatebattle.client.cine.Terrain;
import dev.beldazo.ultimatebattle.client.reaper.ScytheLayer;
import dev.beldazo.ultimatebattle.client.sword.Blade;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.server.BasicMoves;
import dev.beldazo.ultimatebattle.server.Move;
import dev.beldazo.ultimatebattle.server.TitanMoves;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Client effects for Titan's moves: the basic chain, Iron Cyclone, Earthsplitter and the
 * Siege Breaker cutscene, all drawn around the cleaver's wide weapon trail.
 */
public final class TitanFx {
    /**
     * World vertical, used as the facing of every crater and as the axis that swath and upright
     * tilt their frames toward.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Cached by cleaver() so that every effect hands out the same stack instance.
     */
    private static ItemStack cleaver;

    private TitanFx() {
    }

    /** The shared cleaver stack, created on first use. */
    static ItemStack cleaver() {
        if (cleaver == null) {
            cleaver = new ItemStack(UltimateBattle.TITAN_CLEAVER);
        }
        return cleaver;
    }

    /**
     * Forwards to the CameraPose easing so the effect code below can call it unqualified.
     */
    private static float smooth(float t) {
        return CameraPose.smooth(t);
    }

    private static float span(float t, float from, float to) {
        return CameraPose.span(t, from, to);
    }

    /**
     * Packs a ground crater into a "reaper" pass facing straight up: age and radius fill P1's last
     * two slots and rim fills P2's first, with a 24-entry point table from Fx.pts.
     */
    static Pass crater(Vec3 center, float age, float radius, float rim, float seed) {
        float[] pts = Fx.pts(24);

        return new Pass("reaper", u -> {
            u.f4("P0", 4f, 1f, seed, 0f);
            u.f4("P1", 0f, 0f, age, radius);
            u.f4("P2", rim, 0f, 0f, 0f);
            u.f4("P3", 0f, 0f, 0f, 0f);
            u.pos("Origin", center);
            u.dir("Facing", UP);
            u.vec4s("Pts", pts);
        });
    }

    /** One fissure's pass: a crack running out from `start` along `dir`. */
    static Pass fissure(Vec3 start, Vec3 dir, float age, float length, float width, float burn, float seed) {
        // Same uniform layout as crater, but the facing is `dir`, P1 carries the length and P2
        // carries burn and then width.
        float[] pts = Fx.pts(24);

        return new Pass("reaper", u -> {
            u.f4("P0", 5f, 1f, seed, 0f);
            u.f4("P1", 0f, 0f, age, length);
            u.f4("P2", burn, width, 0f, 0f);
            u.f4("P3", 0f, 0f, 0f, 0f);
            u.pos("Origin", start);
            u.dir("Facing", dir);
            u.vec4s("Pts", pts);
        });
    }

    /**
     * One swath of the cleaver's weapon trail, covering the part of the arc `a0`..`a1` selected
     * by the `trail` window; skipped while that window is too short.
     */
    static void swath(ReaperFx.Swaths swaths, Vec3 origin, double waist,
                                      Vec3 right, Vec3 forward, double reach, double a0, double a1,
                                      float[] trail, float size, float bloom, double pitch, double roll) {
        // trail is a [start, end] fraction of the arc; a window narrower than 0.01 adds nothing,
        // so callers may call swath every frame.
        if (trail[1] - trail[0] < 0.01f) {
            return;
        }

        // With both angles zero the given axes are used unchanged.
        if (pitch != 0 || roll != 0) {
            // roll the forward axis down by `roll`, then tilt the right axis toward UP by `pitch`,
            // kept perpendicular to the new forward.
            forward = forward.scale(Math.cos(roll)).subtract(UP.scale(Math.sin(roll))).normalize();
            // Example: pitch 1.05 keeps about 0.50 of the right axis and adds about 0.87 of UP
            // before the forward component is removed.
            Vec3 fallen = right.scale(Math.cos(pitch)).add(UP.scale(Math.sin(pitch)));
            right = fallen.subtract(forward.scale(fallen.dot(forward))).normalize();
        }

        // The arc's centre is lifted by `waist` and pushed 0.15 forward. The trail fractions
        // interpolate a0..a1: with a0 1.9, a1 -1.7 and trail [0.25, 0.5], the angles are 1.0 and
        // 0.1. Size reaches full at a window of 1/3 and the smoothed fade reaches 1 at 1/4; a 0.1
        // window gives 0.3 of size and smooth(0.4).
        swaths.add(origin.add(0, waist, 0).add(forward.scale(0.15)), right, forward,
                reach, a0 + (a1 - a0) * trail[0], a0 + (a1 - a0) * trail[1],
                size * Math.min(1f, (trail[1] - trail[0]) * 3f), smooth(Math.min(1f, (trail[1] - trail[0]) * 4f)), bloom);
    }

    /** The `side` axis turned `lean` radians away from straight UP, renormalized. */
    static Vec3 upright(Vec3 side, double lean) {
        // A lean of 0 returns UP exactly; a lean of 0.15 adds about 0.15 of `side` before
        // renormalizing, so a positive lean tips toward `side`.
        return UP.scale(Math.cos(lean)).add(side.scale(Math.sin(lean))).normalize();
    }

    private static void play(Fx fx, SoundEvent sound, Vec3 at, float volume, float pitch) {
        // The caster's own effect (mine) plays at full gain; anyone else's fades by the camera's
        // distance to `at`.
        double dist = fx.mine ? 0 : FxManager.camera().distanceTo(at);
        // Gain is 1 up to 32 blocks and falls linearly to 0 at 128: at 80 blocks it is 1 - 48/96 =
        // 0.5.
        float volumeGain = (float) Mth.clamp(1 - (dist - 32) / 96, 0, 1);

        // Nearly silent sounds are not played at all.
        if (volumeGain > 0.01f) {
            // forUI sounds are not positional, so the distance falloff above is the only
            // attenuation; the product is capped at volume 1.
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(sound, pitch, Math.min(1, volume * volumeGain)));
        }
    }

    /**
     * Registry-held sounds are unwrapped and routed through the same falloff.
     */
    private static void play(Fx fx, Holder<SoundEvent> sound, Vec3 at, float volume, float pitch) {
        play(fx, sound.value(), at, volume, pitch);
    }

    /** A decaying zoom toward `at` with aberration and shake, for 7 ticks after `hitAt`. */
    static void punch(ScreenFx screen, float age, float hitAt, Vec3 at, float strength) {
        // t is ticks since the hit; nothing is applied before the hit or more than 7 ticks after
        // it.
        float t = age - hitAt;

        if (t < 0 || t > 7) {
            return;
        }

        float[] aim = Fx.uv(at);
        // Exponential decay: k equals strength at t 0, about 0.58 of it at t 1, and about 0.02 of
        // it at t 7.
        float k = (float) Math.exp(-t * 0.55f) * strength;
        screen.zoom(0.4f * k, aim);
        // max keeps the strongest of several overlapping punches instead of letting a later,
        // weaker one overwrite it.
        screen.aberration = Math.max(screen.aberration, 0.6f * k);
        screen.shake = Math.max(screen.shake, 0.45f * k);
    }

    /** Titan's basic attack chain. */
    public static final class Basic extends BasicFx.Basic {
        /**
         * Both are captured at the hit tick and stay null before it, which is why draw, passes and
         * screen check for null.
         */
        private Vec3 cutAt;
        private Vec3 crashAt;

        public Basic(FxPayload payload) {
            // The first two arguments are the hit tick and that tick plus 20. The flag is true
            // when extra lies more than 0.1 block from origin or the payload is the crash variant.
            super(payload, hit(payload), hit(payload) + 20, payload.extra().distanceToSqr(payload.origin()) > 0.01 || crashing(payload));
            // Runs after super because it reads step, variant, hitAt and settle as the superclass
            // set them.
            anim = TitanAnims.basic(step, variant, hitAt, settle);
        }

        /** Variant 9 is the falling crash. */
        private static boolean crashing(FxPayload payload) {
            // aux.y is rounded, so a value near 9 such as 8.9 also selects the crash.
            return Math.round(payload.aux().y) == 9L;
        }

        private static int hit(FxPayload payload) {
            if (crashing(payload)) {
                // The crash's hit tick comes from the drop height, origin.y minus extra.y.
                return BasicMoves.TitanBasic.dropTicks(payload.origin().y - payload.extra().y);
            }

            // Other chain links index HIT by aux.x, rounded and clamped to 0..3, so out-of-range
            // values reuse the first or last entry.
            return BasicMoves.TitanBasic.HIT[Mth.clamp((int) Math.round(payload.aux().x), 0, 3)];
        }

        private boolean crash() {
            // The last link (step 3) also counts as a crash, so crash() covers both it and variant
            // 9, while passes uses variant 9 only to choose the falling arc.
            return step == 3 || variant == 9;
        }

        @Override
        int mode() {
            return 15;
        }

        @Override
        protected float blendIn() {
            return 3;
        }

        @Override
        protected float hitstop() {
            // Crashes freeze the hit longer, 4 ticks against 2.2.
            return crash() ? 4 : 2.2f;
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            if (tick == hitAt) {
                // Both points are frozen at the hit so the impact effects stay put even while the
                // caster keeps moving.
                cutAt = contact(1, 4.5);
                // the crash lands just ahead of the caster's feet
                crashAt = casterFeet(1).add(forward.scale(1.6));
                // Crashes shake from the crash point at 0.55, ordinary cuts from the contact point
                // at 0.22.
                FxManager.shake(crash() ? crashAt : cutAt, crash() ? 0.55f : 0.22f, 30);
            }
        }

        @Override
        float draw(Frame frame, BasicFx.Shape ghost, float age) {
            if (crash() && age >= hitAt && crashAt != null) {
                float t = span(age, hitAt, hitAt + 9);
                // Ease-out growth over 9 ticks: at t 0.5 the radius is 0.5 + 4.2 × 0.75 = 3.65,
                // while the alpha 1 - t fades linearly.
                float grow = 0.5f + (4.2f - 0) * (1 - (1 - t) * (1 - t));
                ghost.ring(crashAt.add(0, 0.08, 0), UP, grow, 0.035f, 1 - t);
            }
            return 1;
        }

        @Override
        public void passes(Frame frame, List<Pass> out) {
            super.passes(frame, out);
            float age = ticks(frame);
            Vec3 center = casterFeet(frame.partial());
            Vec3 fwd = forward;
            Vec3 side = right;
            // Every arc drawn this frame joins one Swaths batch that becomes a single pass.
            ReaperFx.Swaths swaths = new ReaperFx.Swaths(frame, seedF * 10, true);

            // Variant 9 ignores the step and always uses the falling arc.
            if (variant == 9) {
                // the falling cleave, ending in the crater below
                swath(swaths, center, 1.6, upright(side, 0.15), fwd, 2.6, 2.6, -0.7,
                        trail(age, hitAt - 1.5f, 1.7f, 8), 1.25f, 1.4f, 0, 0);
            } else {
                // Each link sweeps its own arc. Steps 0 and 1 run in opposite directions (1.9 to
                // -1.7, then -2.3 to 2.2) and also pitch and roll their axes; step 3 and above
                // fall to the default overhead arc.
                switch (step) {
                    case 0 -> swath(swaths, center, 1.35, side, fwd, 2.8, 1.9, -1.7,
                            trail(age, hitAt - 1.4f, 1.8f, 8), 1.2f, 1.1f, 1.05, 0.15);
                    case 1 -> swath(swaths, center, 1.3, side, fwd, 2.9, -2.3, 2.2,
                            trail(age, hitAt - 1.4f, 1.8f, 8), 1.15f, 1.1f, -0.3, 0.28);
                    case 2 -> swath(swaths, center, 1.2, upright(side, -0.3), fwd, 2.6, -1.5, 1.9,
                            trail(age, hitAt - 1.3f, 1.7f, 8), 1.15f, 1.15f, 0, 0);
                    default -> swath(swaths, center, 1.6, upright(side, 0.12), fwd, 2.8, 2.7, -0.75,
                            trail(age, hitAt - 1.2f, 1.5f, 8), 1.3f, 1.45f, 0, 0);
                }
            }
            // The batch stays empty when every swath's trail window was too short.
            if (!swaths.empty()) {
                out.add(swaths.pass());
            }

            if (crash() && crashAt != null && age >= hitAt) {
                // The crater's age counts from the hit, and its radius is 3.2 with rim 70.
                out.add(crater(crashAt.add(0, 0.02, 0), age - hitAt, 3.2f, 70, seedF * 13));
            }
        }

        @Override
        public boolean finished() {
            // Crashes outlive the base effect until 72 ticks after the hit so the crater can play
            // out.
            return super.finished() && (!crash() || age > hitAt + 72);
        }

        @Override
        public void screen(Frame frame, ScreenFx screen) {
            super.screen(frame, screen);
            float age = ticks(frame);
            float t = pulse(age, hitAt, 0.6f);
            screen.shake = Math.max(screen.shake, (crash() ? 0.3f : 0.12f) * t);

            // Before the hit tick cutAt is still null, so the punch aims one block above the
            // caster's feet.
            Vec3 at = cutAt != null ? cutAt : casterFeet(frame.partial()).add(0, 1, 0);
            punch(screen, age, hitAt, at, crash() ? 0.55f : 0.25f);
        }

        /** A brief head tilt on the struck target after each hit. */
        @Override
        public Tilt tilt(int entityId, float partial) {
            // Only the struck target is tilted.
            if (entityId != data.target()) {
                return null;
            }

            // Shadows the field with a partial-tick age.
            float age = this.age + partial;

            if (age < hitAt || age > hitAt + 12) {
                return null;
            }

            // Exponential decay times a fade that reaches zero over hitAt+7..hitAt+12, so the tilt
            // ends exactly when the window closes. At 4 ticks after the hit, k = exp(-1.4) ≈ 0.25.
            float k = (float) Math.exp(-(age - hitAt) * 0.35f) * (1 - span(age, hitAt + 7, hitAt + 12));
            float sign = step == 1 ? 1 : -1; // the second link throws the head the other way
            // Step 2 is tested first and pitches to -30. Crashes pitch +26, the opposite way to
            // the -20 of other links.
            float pitch = step == 2 ? -30 : crash() ? 26 : -20;
            return new Tilt(pitch * k, 18 * sign * k, 0.4f);
        }
    }

    /** Iron Cyclone: a spinning whirl ending in an overhead slam ahead of the caster. */
    public static final class IronCyclone extends Fx {
        /**
         * Tick marks: the whirl draws after WINDUP, stops by STOP plus 2, and the slam lands at
         * SLAM.
         */
        private static final int WINDUP = 5;
        private static final int STOP = 31;
        private static final int SLAM = 36;

        private final Vec3 slam;

        public IronCyclone(FxPayload payload) {
            super(payload);
            // The slam point is fixed at construction, 1.8 blocks ahead of the origin.
            slam = origin.add(forward.scale(1.8));
            anim = TitanAnims.ironCyclone();
        }

        @Override
        public ItemStack heldItem(float partial) {
            return cleaver();
        }

        @Override
        public boolean pins() {
            return age < SLAM + 6;
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            // Light shakes every 4 ticks from tick 7 through 27, which makes six pulses (7, 11,
            // 15, 19, 23, 27).
            if (tick >= WINDUP + 2 && tick < STOP && (tick - WINDUP - 2) % 4 == 0) {
                FxManager.shake(origin, 0.1f, 20);
            }

            if (tick == SLAM) {
                FxManager.shake(slam, 0.6f, 40);
            }
        }

        @Override
        public void passes(Frame frame, List<Pass> out) {
            float age = ticks(frame);
            ReaperFx.Swaths swaths = new ReaperFx.Swaths(frame, seedF * 10, true);

            // The whirl: two trailing arcs half a turn apart, following the spin and growing
            // longer as it speeds up.
            if (age > WINDUP && age < STOP + 2) {
                // Converts the move's completed turns at this age into radians of spin.
                double theta = 6.2831854820251465 * TitanMoves.IronCyclone.turns(age);
                // hold fades both whirl arcs to nothing over STOP..STOP+2.
                float hold = 1 - span(age, STOP, STOP + 2);
                // progress is never below 0.15: at age 18 it is 13/26 = 0.5.
                float progress = Mth.clamp((age - WINDUP) / (STOP - WINDUP), 0.15f, 1);
                Vec3 side = Move.rightOf(forward);
                // A full [0, 1] window, so swath draws each whirl arc at full size.
                float[] phase = {0, 1};
                // The arc length grows from 1.4 to 3.0 radians; at progress 0.5 it is 2.2.
                double gap = 1.4 + 1.6 * progress;
                swath(swaths, origin, 1.3, side, forward, 2.9, theta - gap, theta, phase, 1.1f * hold, 1.0f + 0.3f * progress, 0.14, 0);
                // The second arc trails half a turn behind, is shorter (0.8 of the gap) and is
                // drawn at 0.8 size with a fixed bloom.
                swath(swaths, origin, 1.3, side, forward, 2.9, theta - Math.PI - gap * 0.8, theta - Math.PI, phase, 0.8f * hold, 0.9f, 0.14, 0);
            }

            // the closing overhead slam's trail
            Vec3 side = Move.rightOf(forward);
            // Added every frame; the trail window decides when it appears, since swath skips
            // windows shorter than 0.01.
            swath(swaths, origin, 1.6, upright(side, 0.12), forward, 2.8, 2.7, -0.75,
                    BasicFx.Basic.trail(age, SLAM - 1.2f, 1.5f, 8), 1.3f, 1.45f, 0, 0);

            if (!swaths.empty()) {
                out.add(swaths.pass());
            }

            if (age >= SLAM) {
                // The slam crater is wider than Basic's (4.2, rim 80) and its age counts from
                // SLAM.
                out.add(crater(slam.add(0, 0.02, 0), age - SLAM, 4.2f, 80, seedF * 9));
            }
        }

        @Override
        public void screen(Frame frame, ScreenFx screen) {
            float age = ticks(frame);
            screen.speedLines(window(age, 9, 15, 29, 31) * 0.3f, uv(origin.add(0, 1, 0)));
            punch(screen, age, SLAM, slam.add(0, 0.5, 0), 0.7f);
        }

        @Override
        public boolean finished() {
            // The lifetime is fixed at 118 ticks, well past the crater's start at tick 36.
            return age > 118;
        }
    }

    /** Earthsplitter: one swing, then a fissure running out to a burst at its end. */
    public static final class Earthsplitter extends Fx {
        private static final int RIP = 10;
        private static final int BURST = 21;

        private final TitanMoves.Earthsplitter.Plan plan;

        public Earthsplitter(FxPayload payload) {
            super(payload);
            // Uses payload.extra as the direction when it has usable length, otherwise the
            // caster's forward.
            Vec3 fwd = payload.extra().lengthSqr() > 1e-4 ? payload.extra().normalize() : forward;
            // The plan built from origin and direction supplies the fissure's start, head, reach,
            // end and direction used below.
            plan = new TitanMoves.Earthsplitter.Plan(origin, fwd);
            anim = TitanAnims.earthsplitter();
        }

        @Override
        public ItemStack heldItem(float partial) {
            return cleaver();
        }

        @Override
        public boolean pins() {
            return age < BURST + 4;
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            if (tick == RIP) {
                FxManager.shake(origin, 0.4f, 30);
            }

            // a faint tremor following the fissure's head
            if (tick > RIP && tick <= BURST) {
                // The tremor moves with the fissure's head each tick from RIP+1 through BURST.
                FxManager.shake(plan.head(tick), 0.14f, 20);
            }

            if (tick == BURST) {
                FxManager.shake(plan.end(), 0.45f, 36);
            }
        }

        @Override
        public void passes(Frame frame, List<Pass> out) {
            float age = ticks(frame);
            Vec3 dir = plan.dir();
            Vec3 side = Move.rightOf(dir);

            // the swing's trail
            ReaperFx.Swaths swaths = new ReaperFx.Swaths(frame, seedF * 10, true);
            // The swing's window starts at tick 9, one tick before the rip.
            swath(swaths, origin, 1.1, upright(side, -0.2), dir, 2.7, -1.6, 2.0,
                    BasicFx.Basic.trail(age, 9f, 1.6f, 9), 1.25f, 1.3f, 0, 0);

            if (!swaths.empty()) {
                out.add(swaths.pass());
            }

            // the fissure, grown to the plan's current reach
            if (age >= RIP) {
                // The length comes from the plan at this age, while the fissure's own age counts
                // from RIP.
                float reach = (float) plan.reach(age);
                out.add(fissure(plan.start().add(0, 0.02, 0), dir, age - RIP, reach, 12, 100, seedF * 7));
            }

            if (age >= BURST) {
                // The end burst uses radius 2.6 and rim 80, aged from BURST.
                out.add(crater(plan.end().add(0, 0.02, 0), age - BURST, 2.6f, 80, seedF * 5));
            }
        }

        @Override
        public void screen(Frame frame, ScreenFx screen) {
            float age = ticks(frame);
            // Two separate punches: the rip at the fissure's start and the burst at its end.
            punch(screen, age, RIP, plan.start().add(0, 1, 0), 0.5f);
            punch(screen, age, BURST, plan.end().add(0, 0.5, 0), 0.45f);
        }

        @Override
        public boolean finished() {
            return age > 112;
        }
    }

    /**
     * Siege Breaker cutscene: a dash into six blows on the carried target, then the slam, with the
     * cleaver left planted in the ground until it is pulled back out.
     */
    public static final class SiegeBreaker extends Fx {
        /**
         * Tick marks: the dash starts at DASH, the slam lands at SLAM, the cleaver is pulled free
         * at PULL, and the cutscene length is END.
         */
        private static final int DASH = 2;
        private static final int SLAM = 78;
        private static final int PULL = 112;
        private static final int END = 132;

        private final TitanMoves.SiegeBreaker.Plan plan;
        /**
         * Taken from the target's bounding box at construction, or 1.8 when there is no target;
         * chest() aims at 60% of it.
         */
        private final float height;

        public SiegeBreaker(FxPayload payload) {
            super(payload);
            plan = new TitanMoves.SiegeBreaker.Plan(origin, aim, forward, payload.aux().x);
            anim = TitanAnims.siegeBreaker();
            Entity victim = target();
            height = victim != null ? victim.getBbHeight() : 1.8f;
        }

        private static int blow(int index) {
            return TitanMoves.SiegeBreaker.Plan.blow(index);
        }

        private Vec3 chest(float t) {
            return plan.target(t).add(0, height * 0.6, 0);
        }

        @Override
        public ItemStack heldItem(float partial) {
            float t = age + partial;
            // The hand is empty over exactly the ticks in which blades draws the planted cleaver,
            // so the cleaver never shows in both places or in neither.
            return t >= SLAM && t < PULL ? ItemStack.EMPTY : cleaver();
        }

        /** While planted, the cleaver stands in the ground at the slam, quivering briefly. */
        @Override
        public void blades(float partial, List<Blade> out) {
            float t = age + partial;

            if (t < SLAM || t >= PULL) {
                return;
            }

            Vec3 dir = plan.dir();
            Vec3 side = Move.rightOf(dir);
            // Points straight down tipped toward -side, 45 degrees between the two, then
            // normalized.
            Vec3 down = new Vec3(0, -1, 0).subtract(side).normalize();
            // Quivers up to 0.04 blocks sideways at sin(9t), fading to zero by tick 84 and staying
            // still after it.
            float wobble = t < 84 ? 0.04f * (float) Math.sin(t * 9f) * (1 - span(t, SLAM, 84)) : 0;
            Vec3 at = plan.planted().add(0, 0.18, 0).add(side.scale(wobble));
            out.add(new Blade(at, down, dir, ScytheLayer.CLEAVER.scale(), false, cleaver()));
        }

        @Override
        public boolean pins() {
            return inIntro() || age < PULL;
        }

        @Override
        public boolean finished() {
            return age > 172;
        }

        @Override
        public int cutsceneLength() {
            return END;
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            // Sounds are checked first, on every tick.
            sounds(tick);

            // Only on the caster's own client, and until the slam, ValkyrieFx.face gets the plan's
            // heading two ticks ahead.
            if (mine && tick < SLAM) {
                ValkyrieFx.face(plan.heading(tick + 2));
            }

            Entity caster = caster();

            if (caster != null && tick + 1 >= DASH && tick < SLAM) {
                // The caster follows the plan from the dash to the slam; the look-ahead point is
                // capped at SLAM so it never runs past the landing.
                ValkyrieFx.place(caster, plan.caster(tick + 1), plan.caster(Math.min(tick + 2, SLAM)));
            }

            Entity victim = target();

            if (victim != null && tick + 1 >= blow(0) && tick < PULL) {
                // The victim is placed from the first blow until PULL; after the slam the
                // look-ahead stays at the SLAM position.
                ValkyrieFx.place(victim, plan.target(tick + 1), plan.target(Math.min(tick + 2, SLAM)));
            }

            for (int n = 0; n < 6; n++) {
                if (tick == blow(n)) {
                    // Each blow shakes harder, from 0.2 on the first to 0.5 on the sixth.
                    FxManager.shake(chest(tick), 0.2f + 0.06f * n, 50);
                }
            }

            if (tick == SLAM) {
                FxManager.shake(plan.slam(), 1, 100);
            }

            if (tick == PULL) {
                FxManager.shake(plan.slam(), 0.3f, 60);
            }
        }

        @Override
        public void passes(Frame frame, List<Pass> out) {
            float age = ticks(frame);

            // Nothing is drawn after tick 170, just before finished() turns true past 172.
            if (age > 170) {
                return;
            }

            ReaperFx.Swaths swaths = new ReaperFx.Swaths(frame, seedF * 10, true);
            Vec3 dir = plan.dir();
            Vec3 side = Move.rightOf(dir);

            // each blow's swing, drawn from where the caster stood when it landed
            for (int n = 0; n < 6; n++) {
                int blow = blow(n);

                // Each swing is considered from 2 ticks before its blow to 9 after.
                if (age < blow - 2f || age > blow + 9f) {
                    continue;
                }

                // Anchored where the caster stood at the blow, not where it is now.
                Vec3 at = plan.caster(blow);
                float size = 1.1f + 0.08f * n;
                float[] trail = BasicFx.Basic.trail(age, blow - 1.3f, 1.7f, 8);

                // Blows 0 to 3 reuse the basic chain's arcs (steps 0, 1, 3 and 2), blow 4 is a
                // short, smaller cut, and the last has a longer, later trail window.
                switch (n) {
                    case 0 -> swath(swaths, at, 1.35, side, dir, 2.8, 1.9, -1.7, trail, size, 1.1f, 1.05, 0.15);
                    case 1 -> swath(swaths, at, 1.3, side, dir, 2.9, -2.3, 2.2, trail, size, 1.15f, -0.3, 0.28);
                    case 2 -> swath(swaths, at, 1.6, upright(side, 0.12), dir, 2.8, 2.7, -0.75, trail, size,
                            1.3f, 0, 0);
                    case 3 -> swath(swaths, at, 1.2, upright(side, -0.3), dir, 2.6, -1.5, 1.9, trail, size,
                            1.25f, 0, 0);
                    case 4 -> swath(swaths, at, 1.0, upright(side, 0.2), dir, 2.0, -1.2, 1.4, trail,
                            size * 0.8f, 1.3f, 0, 0);
                    default -> swath(swaths, at, 1.2, upright(side, 0.0), dir, 3.2, 1.2, -1.4,
                            BasicFx.Basic.trail(age, blow - 0.5f, 6, 10), size * 1.2f, 1.6f, 0, 0);
                }
            }

            if (!swaths.empty()) {
                out.add(swaths.pass());
            }

            // The third blow leaves its own crater where it struck.
            int third = blow(2);

            if (age >= third) {
                out.add(crater(plan.struck(2).add(0, 0.02, 0), age - third, 2.4f, 60, seedF * 3));
            }

            // the slam: a wide crater with four cracks running out diagonally
            if (age >= SLAM) {
                out.add(crater(plan.slam().add(0, 0.02, 0), age - SLAM, 7, 90, seedF * 17));

                // Each crack is added only while the list holds at most 12 passes.
                for (int n = 0; n < 4 && out.size() <= 12; n++) {
                    // Cracks at 45, 135, 225 and 315 degrees from the move's direction, all offset
                    // by 11 × seedF degrees.
                    Vec3 crack = ValkyrieFx.turnFlat(dir, Math.toRadians(45.0 + 90.0 * n + 11.0 * seedF));
                    // Cracks grow 1.4 blocks per tick, reaching the 8-block cap about 5.7 ticks
                    // after the slam.
                    float length = (float) Math.min(8.0, (age - SLAM) * 1.4);
                    out.add(fissure(plan.slam().add(0, 0.02, 0), crack, age - SLAM, length, 8, 90,
                            seedF * 5 + n));
                }
            }
        }

        @Override
        public void screen(Frame frame, ScreenFx screen) {
            float age = ticks(frame);
            // The vignette eases in over ticks 0..6 and out over 110..120, peaking at 0.42.
            screen.vignette(0x1A0A03,
                    0.42f * (smooth(span(age, 0, 6)) * (1 - smooth(span(age, 110, 120)))));

            for (int n = 0; n < 6; n++) {
                // The third and fifth blows, which also get the ground-smash and anvil sounds, use
                // snapImpact instead of punch.
                if (n != 2 && n != 4) {
                    punch(screen, age, blow(n), chest(blow(n)), 0.3f + 0.06f * n);
                } else {
                    snapImpact(screen, age, blow(n), chest(blow(n)), 0.3f + 0.05f * n);
                }
            }

            screen.speedLines(window(age, blow(5) - 6f, blow(5) - 2f, SLAM, 79), uv(chest(age)));
            epicImpact(screen, age, SLAM, plan.slam().add(0, 1, 0), 1.2f);
            // A short flash pulse centred on tick 81, scaled to 0.3.
            screen.flash(0x5A2200, pulse(age, 81, 0.2f) * 0.3f);
        }

        /** The target is knocked about blow by blow, then laid flat under the slam until the pull. */
        @Override
        public Tilt tilt(int entityId, float partial) {
            if (entityId != data.target()) {
                return null;
            }

            float t = age + partial;

            // No tilt before the first blow or after tick 126.
            if (t < blow(0) || t > 126) {
                return null;
            }

            if (t >= SLAM) {
                float release = span(t, PULL, 126);
                // After the slam the target lies at 90 degrees of lean until PULL, then eases
                // upright by 126 while the last argument fades from 0.15 to 0.
                return new Tilt(0, 90 * (1 - smooth(release)), 0, 0.15f * (1 - release));
            }

            float pitch = 0;
            float lean = 0;
            // Per-blow target angles, indexed by blow number.
            float[] leans = {-50, 55, 0, 0, 0, 90};
            float[] pitches = {-15, -15, 40, -60, -140, 0};

            // each blow eases the pose toward its own angles
            for (int n = 0; n < 6; n++) {
                // Blending runs in blow order, so once a blow's 4-tick ease is complete its angles
                // replace those of every earlier blow.
                float k = smooth(span(t, blow(n), blow(n) + 4));
                lean += (leans[n] - lean) * k;
                pitch += (pitches[n] - pitch) * k;
            }

            return new Tilt(pitch, lean, 0.5f);
        }

        private void sounds(int tick) {
            // Dash and blow sounds sound from the caster's planned position this tick; slam sounds
            // sound from the slam point.
            Vec3 at = plan.caster(tick);
            Vec3 slam = plan.slam();

            if (tick == 0) {
                TitanFx.play(this, SoundEvents.ANVIL_LAND, at, 0.8f, 0.5f);
                TitanFx.play(this, SoundEvents.FIRECHARGE_USE, at, 0.8f, 0.5f);
            }

            if (tick == 2) {
                TitanFx.play(this, SoundEvents.RAVAGER_ROAR, at, 0.5f, 0.8f);
            }

            for (int n = 0; n < 6; n++) {
                if (tick == blow(n)) {
                    // Each later blow lowers the pitch, the sweep going from 0.55 down to 0.45.
                    TitanFx.play(this, SoundEvents.PLAYER_ATTACK_SWEEP, at, 1, 0.55f - 0.02f * n);
                    TitanFx.play(this, SoundEvents.PLAYER_ATTACK_KNOCKBACK, at, 1, 0.65f - 0.03f * n);
                    TitanFx.play(this, SoundEvents.IRON_GOLEM_ATTACK, at, 0.8f, 0.7f - 0.04f * n);

                    if (n == 2) {
                        TitanFx.play(this, SoundEvents.MACE_SMASH_GROUND_HEAVY, at, 1, 0.8f);
                    }

                    if (n == 4) {
                        TitanFx.play(this, SoundEvents.ANVIL_LAND, at, 1, 0.7f);
                    }
                }
            }

            if (tick == 66) {
                TitanFx.play(this, SoundEvents.BREEZE_WIND_CHARGE_BURST, at, 0.8f, 0.6f);
            }

            if (tick == SLAM) {
                TitanFx.play(this, SoundEvents.GENERIC_EXPLODE, slam, 1, 0.5f);
                TitanFx.play(this, SoundEvents.MACE_SMASH_GROUND_HEAVY, slam, 1, 0.5f);
                TitanFx.play(this, SoundEvents.ANVIL_LAND, slam, 1, 0.4f);
                TitanFx.play(this, SoundEvents.WITHER_BREAK_BLOCK, slam, 0.8f, 0.5f);
            }

            if (tick == 84) {
                TitanFx.play(this, SoundEvents.GENERIC_EXPLODE, slam, 0.6f, 0.45f);
            }

            if (tick == PULL) {
                TitanFx.play(this, SoundEvents.ANVIL_PLACE, slam, 1, 0.6f);
                TitanFx.play(this, SoundEvents.ARMOR_EQUIP_NETHERITE, at, 1, 0.7f);
            }
        }

        @Override
        public CameraPose camera(float t) {
            // Picks one shot by time: the dash, the first two blows, the third blow, the middle
            // blows, over the shoulder into the slam, the slam wide shot, the landed caster, and
            // the closing pull.
            Vec3 dir = plan.dir();
            Vec3 side = Move.rightOf(dir);
            Vec3 caster = plan.caster(t);
            Vec3 victimStart = plan.targetStart();

            // the dash, from behind the caster
            if (t < blow(0)) {
                Vec3 eye = caster.subtract(dir.scale(3.2)).add(side.scale(1.2)).add(0, 1.2, 0);
                return new CameraPose(Terrain.above(eye, 0.3), victimStart.add(0, 1.2, 0), 68, 0);
            }

            if (t < blow(2)) {
                Vec3 focus = victimStart.add(dir.scale(0.6));
                // The eye sits 7.5 blocks to the left of the focus, 0.2 behind it and 1.6 up, so
                // both early blows are seen side-on.
                Vec3 eye = focus.add(side.scale(-1.0)).add(dir.scale(-0.2)).add(side.scale(-6.5)).add(0, 1.6, 0);
                return new CameraPose(Terrain.above(eye, 0.3), focus.lerp(chest(t), 0.5).add(0, 0.3, 0), 66,
                        0);
            }

            if (t < blow(3)) {
                Vec3 struck = plan.struck(2);
                // After the third blow the camera cuts to the opposite side, 5.5 blocks right of
                // the struck point.
                Vec3 eye = struck.add(side.scale(5.5)).subtract(dir.scale(0.4)).add(0, 0.5, 0);
                return new CameraPose(Terrain.above(eye, 0.25), struck.add(0, 0.7, 0).subtract(dir.scale(0.8)),
                        64, -4);
            }

            if (t < blow(5) - 6) {
                Vec3 eye = plan.struck(2).add(side.scale(4.5)).subtract(dir.scale(3.0)).add(0, 0.6, 0);
                return new CameraPose(Terrain.above(eye, 0.3), chest(t).lerp(caster.add(0, 1, 0), 0.35), 70, 0);
            }

            Vec3 slam = plan.slam();

            // over the caster's shoulder, widening into the slam
            if (t < 79) {
                float k = span(t, blow(5) - 6f, 79);
                // The eye drops from 3.2 to 2.2 blocks above the caster while the field of view
                // widens quadratically from 60 to 80; at k 0.5 it is 65.
                Vec3 eye = caster.add(0, 2.2 + 1.0 * (1 - k), 0).subtract(dir.scale(1.6)).add(side.scale(1.0));
                return new CameraPose(eye, chest(t).add(0, -0.5, 0), 60 + 20 * k * k, 0);
            }

            if (t < 94) {
                // A wide slam shot that eases in from 9 to 7.5 blocks ahead of the slam point.
                Vec3 eye = slam.add(dir.scale(9.0 - 1.5 * smooth(span(t, 79, 94))))
                        .add(side.scale(4.5)).add(0, 1.8, 0);
                return new CameraPose(Terrain.above(eye, 0.5), slam.add(0, 0.8, 0), 72, 0);
            }

            if (t < 110) {
                float k = smooth(span(t, 94, 110));
                // SLAM is where the caster lands.
                Vec3 landed = plan.caster(SLAM);
                Vec3 eye = slam.add(dir.scale(3.6 - 0.6 * k)).add(side.scale(1.6 - 0.8 * k))
                        .add(0, 0.5, 0);
                return new CameraPose(Terrain.above(eye, 0.3), landed.add(0, 1.45, 0), 58 - 4 * k, 0);
            }

            // The closing shot pulls back from 3 to 4 blocks behind the landed caster and rises
            // 0.4 while staying aimed at the slam.
            float k = smooth(span(t, 110, END));
            Vec3 eye = plan.caster(SLAM).subtract(dir.scale(3.0 + 1.0 * k)).add(side.scale(1.5))
                    .add(0, 1.9 + 0.4 * k, 0);
            return new CameraPose(Terrain.above(eye, 0.3), slam.add(0, 1, 0), 66, 0);
        }
    }
}
