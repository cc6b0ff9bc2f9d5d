/*
 * Client-side visuals for three mirage moves, each an Fx subclass built from an FxPayload. Each
 * constructor fixes the world positions it needs, using the MirageMoves helpers and the inherited
 * origin, forward, aim, extra and aux. The per-frame methods then derive everything else from the
 * elapsed tick count. onTick fires one-shot shakes on exact ticks, clones emits ghost bodies with
 * fading afterimages, passes packs points and timings into a "mirage" shader pass, and screen
 * layers impacts and overlays. The static helpers trail, ease and chest are shared by all three
 * moves.
 */
package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.client.anim.Anim;
import dev.beldazo.ultimatebattle.client.anim.Anims;
import dev.beldazo.ultimatebattle.client.anim.BodyPose;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;
import dev.beldazo.ultimatebattle.client.cine.Terrain;
import dev.beldazo.ultimatebattle.client.clone.Clone;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.server.MirageMoves;
import dev.beldazo.ultimatebattle.server.Move;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class MirageFx {
    /**
     * Colour of the landing flash in InfiniteMirage, its only use.
     */
    private static final int JADE = 0x5CF2C8;
    /**
     * Peak clone opacity; each clones method ramps up to this value from zero.
     */
    private static final float SOLID = 0.72f;

    private MirageFx() {
    }

    /**
     * Maps a fractional tick to a feet position, so trail can sample the same motion at earlier
     * times.
     */
    private interface Path {
        Vec3 at(float t);
    }

    /**
     * Always adds the body at t. Two afterimages at t-0.8 and t-1.6 are added only if the clone
     * moved more than half a block in the last 0.8 ticks, so a still clone draws once. With solid
     * 0.72 the afterimages get about 0.23 and 0.10.
     */
    private static void trail(List<Clone> out, int caster, Path path, float t, float yaw,
                               BodyPose pose, float solid) {
        Vec3 head = path.at(t);
        out.add(new Clone(caster, head, yaw, pose, solid));
        Vec3 before = path.at(t - 0.8f);
        // Squared distance, so 0.25 means 0.5 blocks.
        if (before.distanceToSqr(head) > 0.25) {
            out.add(new Clone(caster, before, yaw, pose, solid * 0.32f));
            out.add(new Clone(caster, path.at(t - 1.6f), yaw, pose, solid * 0.14f));
        }
    }

    /**
     * Smoothstep 3t²-2t³ with input clamped to 0..1. For example, ease(0.25) = 0.15625 and
     * ease(0.5) = 0.5.
     */
    private static float ease(float f) {
        float t = Mth.clamp(f, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Fixed chest height of 1.1 above the feet, whatever the entity's size.
     */
    private static Vec3 chest(Vec3 feet) {
        return feet.add(0, 1.1, 0);
    }

    // ===================================================================
    // Mirror Split — two clones split off to either side of the caster,
    // then dash to their end points for the strike.
    // ===================================================================

    public static final class MirrorSplit extends Fx {
        /**
         * Timeline in ticks: spread out over 0-5, hold over 5-8, dash over 8-11, strike at 11,
         * shatter at 19, when the clones disappear.
         */
        private static final int SPLIT = 5;
        private static final int DASH = 8;
        private static final int STRIKE = 11;
        private static final int SHATTER = 19;

        /**
         * Set when aux.x exceeds 0.5. It changes the end points, the focus, and the yaw held after
         * the strike.
         */
        private final boolean locked;
        /**
         * Index 0 is the side -1 clone and index 1 is the side +1 clone.
         */
        private final Vec3[] starts = new Vec3[2];
        private final Vec3[] ends = new Vec3[2];
        private final Vec3 focus;
        private final Anim cloneAnim = Anims.mirrorSplitClone();

        public MirrorSplit(FxPayload payload) {
            super(payload);
            anim = Anims.mirrorSplit();
            this.locked = aux.x > 0.5;
            for (int i = 0; i < 2; i++) {
                int side = i == 0 ? -1 : 1;
                starts[i] = MirageMoves.MirrorSplit.cloneStart(origin, forward, side);
                ends[i] = MirageMoves.MirrorSplit.cloneEnd(origin, extra, forward, side, locked, aux.y);
            }
            // When locked, focus sits at 60% of the target's bounding-box height above extra, or
            // 1.1 above it if target() returns null. Otherwise it sits 1.1 above aim.
            Entity t = target();
            this.focus = locked ? extra.add(0, t != null ? t.getBbHeight() * 0.6 : 1.1, 0)
                    : aim.add(0, 1.1, 0);
        }

        /**
         * Eased spread from origin, then a hold, then a linear dash. For example, age 9.5 gives
         * (9.5-8)/3 = 0.5, halfway from start to end.
         */
        private Vec3 feet(int i, float age) {
            if (age < SPLIT) {
                return origin.lerp(starts[i], CameraPose.easeOut(age / SPLIT));
            }
            if (age < DASH) {
                return starts[i];
            }
            if (age < STRIKE) {
                return starts[i].lerp(ends[i], (age - DASH) / (float) (STRIKE - DASH));
            }
            return ends[i];
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            // Equality checks make each shake fire on one tick only.
            if (tick == STRIKE) {
                FxManager.shake(focus, 0.4f, 24);
            }
            if (tick == SHATTER) {
                FxManager.shake(focus, 0.2f, 24);
            }
        }

        @Override
        public boolean pins() {
            // True while age is below 15, four ticks past the strike.
            return age < STRIKE + 4;
        }

        @Override
        public void clones(float partial, List<Clone> out) {
            float t = age + partial;
            if (t >= SHATTER) {
                return;
            }
            // Fades in over the first 3 ticks; at t = 1.5 opacity is 0.72 × 0.5 = 0.36.
            float solid = SOLID * Mth.clamp(t / 3f, 0f, 1f);
            for (int i = 0; i < 2; i++) {
                final int k = i;
                float yaw;
                // Before the dash the clones keep the caster's yaw. During the dash, and
                // afterwards when unlocked, they face along the dash. A locked clone turns to face
                // extra after the strike.
                if (t < DASH) {
                    yaw = data.yaw();
                } else if (t < STRIKE || !locked) {
                    yaw = Move.yawOf(ends[k].subtract(starts[k]));
                } else {
                    yaw = Move.yawOf(extra.subtract(ends[k]));
                }
                BodyPose pose = cloneAnim.sample(t);
                // The side -1 clone uses the mirrored pose so the pair is symmetric.
                if (pose != null && k == 0) {
                    pose = pose.mirrored();
                }
                // k is captured per clone, so the trail samples that clone's own path.
                trail(out, data.caster(), s -> feet(k, s), t, yaw, pose, solid);
            }
        }

        @Override
        public void passes(Frame frame, List<Pass> queue) {
            float t = ticks(frame);
            // The pass keeps running 20 ticks past the shatter, for the shader's aftermath.
            if (t > SHATTER + 20) {
                return;
            }
            // Slots 0-1 hold the starts with their side sign, 2-3 the ends, then 4 origin, 5 aim
            // and 6 focus.
            float[] pts = pts(24);
            for (int i = 0; i < 2; i++) {
                put(pts, i, rel(frame, starts[i]), i == 0 ? -1f : 1f);
                put(pts, 2 + i, rel(frame, ends[i]), 0f);
            }
            put(pts, 4, rel(frame, origin), 0f);
            put(pts, 5, rel(frame, aim), 0f);
            put(pts, 6, rel(frame, focus), 0f);
            queue.add(new Pass("mirage", u -> {
                // The first P0 component is 1 here, 2 in PhantomLegion and 3 in InfiniteMirage. It
                // is the only pass value that tells the three moves apart.
                u.f4("P0", 1f, t, SPLIT, DASH);
                u.f4("P1", STRIKE, SHATTER, locked ? 1f : 0f, seedF * 10);
                u.vec4s("Pts", pts);
            }));
        }

        @Override
        public void screen(Frame frame, ScreenFx fx) {
            float t = ticks(frame);
            // Impacts mark the spread, the strike and the shatter.
            snapImpact(fx, t, SPLIT, origin.add(0, 1, 0), 0.4f);
            epicImpact(fx, t, STRIKE, focus, 0.8f);
            snapImpact(fx, t, SHATTER, focus, 0.45f);
        }
    }

    // ===================================================================
    // Phantom Legion — six clones rise around the caster and leap in turn
    // to kick the foe.
    // ===================================================================

    public static final class PhantomLegion extends Fx {
        /**
         * SUMMON and BURST bound the move, and the clones vanish at BURST. FLIGHT is the leap
         * length and RISE the tick when the clones start rising.
         */
        private static final int SUMMON = 6;
        private static final int BURST = 36;
        private static final int FLIGHT = 4;
        private static final int CLONES = 6;
        private static final int RISE = 3;

        private final Vec3[] homes = new Vec3[CLONES];
        /**
         * Each kick target is frozen at its kick tick; while it is null, kickPoint keeps tracking
         * the foe live.
         */
        private final Vec3[] kicks = new Vec3[CLONES];
        /**
         * Leap and kick ticks are shifted by RISE because clones samples these animations at
         * t-RISE.
         */
        private final Anim[] anims = new Anim[CLONES];

        public PhantomLegion(FxPayload payload) {
            super(payload);
            anim = Anims.phantomLegion();
            for (int i = 0; i < CLONES; i++) {
                homes[i] = MirageMoves.PhantomLegion.home(origin, forward, i);
                anims[i] = Anims.legionClone(
                        MirageMoves.PhantomLegion.leap(i) - RISE,
                        MirageMoves.PhantomLegion.kick(i) - RISE);
            }
        }

        /**
         * Foes are shared round-robin; with two ids, clones 0, 2 and 4 take the first foe. Returns
         * null when there are no ids, no level, or the entity is missing or removed.
         */
        private Entity foe(int i) {
            int[] ids = data.ids();
            if (ids.length == 0) {
                return null;
            }
            ClientLevel level = Minecraft.getInstance().level;
            Entity e = level == null ? null : level.getEntity(ids[i % ids.length]);
            return e == null || e.isRemoved() ? null : e;
        }

        /**
         * Order matters: a frozen point wins, then the live foe position at the given partial
         * tick, then a wander point when no foe exists.
         */
        private Vec3 kickPoint(int i, float frac) {
            if (kicks[i] != null) {
                return kicks[i];
            }
            Entity e = foe(i);
            if (e == null) {
                return MirageMoves.PhantomLegion.wander(origin, forward, i);
            }
            return MirageMoves.PhantomLegion.kickPoint(homes[i], e.getPosition(frac), e.getBbWidth());
        }

        /**
         * The rise branch is tested first, so it takes precedence over the leap for ticks before
         * RISE+5.
         */
        private Vec3 feet(int i, float t, Vec3 target) {
            int leap = MirageMoves.PhantomLegion.leap(i);
            if (t < RISE + 5) {
                // Rise up out of the ground to the home spot.
                return homes[i].add(0, -1.9 * (1f - CameraPose.easeOut((t - RISE) / 5f)), 0);
            }
            if (t < leap) {
                return homes[i];
            }
            if (t < leap + FLIGHT) {
                float f = ease((t - leap) / FLIGHT);
                // An eased lerp plus a sine arc. At f = 0.5 the clone is halfway along and 1.4
                // blocks up.
                return homes[i].lerp(target, f).add(0, Math.sin(f * Math.PI) * 1.4, 0);
            }
            return target;
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            for (int i = 0; i < CLONES; i++) {
                if (tick == MirageMoves.PhantomLegion.kick(i)) {
                    // Uses partial 0 for a fixed point. From this tick on, kickPoint returns the
                    // cached value and the clone stops following the foe.
                    kicks[i] = kickPoint(i, 0f);
                    FxManager.shake(kicks[i], 0.15f, 24);
                }
            }
            if (tick == BURST) {
                FxManager.shake(origin, 0.5f, 32);
            }
        }

        @Override
        public void clones(float partial, List<Clone> out) {
            float t = age + partial;
            // Clones exist only from tick 3 up to BURST.
            if (t < RISE || t >= BURST) {
                return;
            }
            // Fades in over 3 ticks, counted from RISE.
            float solid = SOLID * Mth.clamp((t - RISE) / 3f, 0f, 1f);
            for (int i = 0; i < CLONES; i++) {
                final int k = i;
                // Computed once per clone per frame, so all three trail samples lerp toward the
                // same point.
                Vec3 target = kickPoint(i, partial);
                // Faces from home toward the target for the whole move, rising included.
                float yaw = Move.yawOf(target.subtract(homes[i]));
                trail(out, data.caster(), s -> feet(k, s, target), t, yaw, anims[i].sample(t - RISE), solid);
            }
        }

        @Override
        public void passes(Frame frame, List<Pass> queue) {
            float t = ticks(frame);
            if (t > BURST + 20) {
                return;
            }
            // Slots 0-5 hold homes with their leap tick. Slots 6-11 hold kick chests with the kick
            // tick, or -1 before the leap.
            float[] pts = pts(24);
            for (int i = 0; i < CLONES; i++) {
                put(pts, i, rel(frame, homes[i]), MirageMoves.PhantomLegion.leap(i));
                int kick = MirageMoves.PhantomLegion.kick(i);
                put(pts, CLONES + i, rel(frame, chest(kickPoint(i, frame.partial()))),
                        t >= MirageMoves.PhantomLegion.leap(i) ? kick : -1f);
            }
            queue.add(new Pass("mirage", u -> {
                u.f4("P0", 2f, t, SUMMON, BURST);
                u.f4("P1", 2.2f, seedF * 10, 0f, 0f);
                u.pos("Target", origin);
                u.vec4s("Pts", pts);
            }));
        }

        @Override
        public void screen(Frame frame, ScreenFx fx) {
            float t = ticks(frame);
            Vec3 mark = origin.add(0, 1, 0);
            snapImpact(fx, t, SUMMON, mark, 0.45f);
            // Only clone 0's kick gets a screen impact.
            snapImpact(fx, t, MirageMoves.PhantomLegion.kick(0),
                    chest(kickPoint(0, frame.partial())), 0.35f);
            epicImpact(fx, t, BURST, mark, 0.75f);
            // Vignette weighted by window over ticks 0-4 and BURST to BURST+8.
            fx.vignette(0x2A22, 0.25f * window(t, 0, 4, BURST, BURST + 8));
        }
    }

    // ===================================================================
    // Infinite Mirage — a ring of twelve clones strikes the foe in turn,
    // then the clones merge above it for the drop.
    // ===================================================================

    public static final class InfiniteMirage extends Fx {
        /**
         * STEP, PALM and RISE_END time the opening shots. Clone i appears at RING_START+i. From
         * ABOVE the clones fly to above and are gone after MERGE_END. DROP and LAND end the move.
         */
        private static final int STEP = 6;
        private static final int PALM = 9;
        private static final int RISE_END = 20;
        private static final int RING_START = 20;
        private static final int CLONES = 12;
        /**
         * Shared with the server-side table. Code below reads STRIKES[CLONES], so it needs at
         * least 13 entries.
         */
        private static final int[] STRIKES = MirageMoves.InfiniteMirage.STRIKES;
        private static final int ABOVE = 101;
        private static final int MERGE_END = 106;
        private static final int DROP = 109;
        private static final int LAND = 114;

        private final Vec3 front;
        private final double height;
        private final double width;
        private final Vec3 center;
        private final Vec3 above;
        private final Vec3[] homes = new Vec3[CLONES];
        private final Anim punch = Anims.ringStrike(false);
        private final Anim kick = Anims.ringStrike(true);
        private final BodyPose guard = Anims.ringGuard();

        public InfiniteMirage(FxPayload payload) {
            super(payload);
            anim = Anims.infiniteMirage();
            this.front = extra;
            // Non-positive aux values fall back to a height of 1.8 and a width of 0.6.
            this.height = aux.x > 0 ? aux.x : 1.8;
            this.width = aux.y > 0 ? aux.y : 0.6;
            this.center = MirageMoves.InfiniteMirage.center(aim, height);
            this.above = MirageMoves.InfiniteMirage.above(aim, forward);
            for (int i = 0; i < CLONES; i++) {
                homes[i] = MirageMoves.InfiniteMirage.ringFeet(center, forward, i);
            }
        }

        /**
         * Target feet at tick t, raised by 60% of height; with the default 1.8 that is 1.08.
         */
        private Vec3 targetChest(float t) {
            return MirageMoves.InfiniteMirage.targetFeet(aim, forward, t).add(0, height * 0.6, 0);
        }

        // Where a clone stands for a strike: out along its spoke from the
        // foe's chest at the strike tick, scaled by the foe's width.
        private Vec3 strikeFeet(int i, int strike) {
            Vec3 spoke = MirageMoves.InfiniteMirage.spoke(forward, i);
            // With width 0.6 the spoke offset is 0.7 + 0.3 = 1.0 block. The feet then drop 1.25
            // below the chest.
            return targetChest(STRIKES[strike]).add(spoke.scale(0.7 + width * 0.5)).add(0, -1.25, 0);
        }

        /**
         * Returns the first strike index in table order that claims clone i at this age, or -1.
         */
        private int strikeOf(int i, float age) {
            for (int s = 0; s < STRIKES.length; s++) {
                // A clone is busy from 3 ticks before its strike to 6 after.
                if (MirageMoves.InfiniteMirage.striker(s) == i
                        && age >= STRIKES[s] - 3 && age < STRIKES[s] + 6) {
                    return s;
                }
            }
            return -1;
        }

        private Vec3 cloneFeet(int i, float t) {
            Vec3 home = homes[i];
            if (t >= ABOVE) {
                // Staggered 0.3 ticks per clone and eased over 3 ticks. Clone 11 starts at 104.3,
                // after clone 0 has arrived.
                float f = ease((t - ABOVE - i * 0.3f) / 3f);
                return home.lerp(above, f);
            }
            int s = strikeOf(i, t);
            if (s < 0) {
                // Idle bob of ±0.12 blocks, with a phase offset per clone.
                return home.add(0, 0.12 * Math.sin(t * 0.2 + i), 0);
            }
            int strike = STRIKES[s];
            // The approach takes the gap to the previous strike, clamped to 1-2 ticks; the first
            // strike gets 2. Strikes 1 tick apart leave 1 tick to close in.
            float approach = s > 0 ? Mth.clamp(STRIKES[s] - STRIKES[s - 1], 1, 2) : 2f;
            Vec3 side = strikeFeet(i, s);
            // Waits at home, lerps to the strike spot, holds one tick, then eases home over 4
            // ticks.
            if (t < strike - approach) {
                return home;
            }
            if (t < strike) {
                return home.lerp(side, (t - (strike - approach)) / approach);
            }
            if (t < strike + 1) {
                return side;
            }
            return side.lerp(home, ease((t - strike - 1f) / 4f));
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            if (tick == PALM) {
                // Shakes at the target's chest as placed at that tick, so the source follows the
                // foe's scripted path.
                FxManager.shake(targetChest(tick), 0.6f, 40);
            }
            for (int s : STRIKES) {
                if (tick == s) {
                    FxManager.shake(targetChest(tick), 0.12f, 40);
                }
            }
            if (tick == DROP) {
                FxManager.shake(targetChest(tick), 0.5f, 40);
            }
            if (tick == LAND) {
                FxManager.shake(aim, 1f, 60);
            }
        }

        @Override
        public void clones(float partial, List<Clone> out) {
            float t = age + partial;
            // Drawn from RING_START until tick 107.
            if (t < RING_START || t >= MERGE_END + 1) {
                return;
            }
            for (int i = 0; i < CLONES; i++) {
                // Clone i appears i ticks after the ring starts and fades in over 2 ticks.
                float start = RING_START + i;
                if (t < start) {
                    continue;
                }
                float solid = SOLID * Mth.clamp((t - start) / 2f, 0f, 1f);
                if (t >= ABOVE) {
                    // Fades to 10% on the same staggered curve cloneFeet uses, so fading and
                    // flight stay in step.
                    solid *= 1f - ease((t - ABOVE - i * 0.3f) / 3f) * 0.9f;
                }
                int s = strikeOf(i, t);
                BodyPose pose = guard;
                if (s >= 0 && t < ABOVE) {
                    // Even strikes punch and odd strikes kick. Sampling starts 3 ticks early, so
                    // animation time 0 lines up with the start of the busy window.
                    Anim p = s % 2 == 0 ? punch : kick;
                    pose = p.sample(t - STRIKES[s] + 3f);
                }
                final int k = i;
                float yaw = Move.yawOf(center.subtract(homes[i]));
                if (t >= ABOVE) {
                    yaw = Move.yawOf(above.subtract(homes[i]));
                }
                trail(out, data.caster(), tick -> cloneFeet(k, tick), t, yaw, pose, solid);
            }
        }

        @Override
        public void passes(Frame frame, List<Pass> queue) {
            float t = ticks(frame);
            if (t > LAND + 60) {
                return;
            }
            float[] pts = pts(24);
            for (int i = 0; i < CLONES; i++) {
                // Slots 0-11 hold ring chests with each clone's appear tick.
                put(pts, i, rel(frame, chest(homes[i])), RING_START + i);
            }
            int strikes = CLONES;
            // Scans newest first, filling slots 12-17 with at most six strikes. Each must have
            // started by t+0.5 and be under 10 ticks old.
            for (int s = STRIKES.length - 1; s >= 0 && strikes < CLONES + 6; s--) {
                if (STRIKES[s] <= t + 0.5f && t - STRIKES[s] < 10) {
                    put(pts, strikes++, rel(frame, chest(homes[MirageMoves.InfiniteMirage.striker(s)])), STRIKES[s]);
                }
            }
            // Slot 18 marks the landing at aim and slot 19 the palm hit.
            put(pts, CLONES + 6, rel(frame, aim), LAND);
            put(pts, CLONES + 7, rel(frame, targetChest(PALM)), PALM);
            Vec3 target = targetChest(t);
            queue.add(new Pass("mirage", u -> {
                u.f4("P0", 3f, t, seedF * 30, 0f);
                u.f4("P1", RING_START, ABOVE, MERGE_END, DROP);
                u.f4("P2", LAND, 3.4f, 0f, 0f);
                u.pos("Origin", center);
                u.pos("Target", target);
                u.pos("Caster", chest(above));
                u.dir("Facing", forward);
                u.vec4s("Pts", pts);
            }));
        }

        @Override
        public void screen(Frame frame, ScreenFx fx) {
            float t = ticks(frame);
            Vec3 target = targetChest(t);
            // Tunnel vision while the ring is up.
            float converge = window(t, RING_START, RING_START + 6, ABOVE, ABOVE + 4);
            fx.vignette(0x241E, 0.4f * converge);
            // max keeps any stronger desaturation already set.
            fx.desaturate = Math.max(fx.desaturate, 0.3f * converge);
            snapImpact(fx, t, STEP, front.add(0, 1, 0), 0.5f);
            epicImpact(fx, t, PALM, targetChest(PALM), 0.75f);
            // Impacts on every fourth strike only: 0, 4 and 8.
            for (int s = 0; s < CLONES; s += 4) {
                snapImpact(fx, t, STRIKES[s], targetChest(STRIKES[s]), 0.45f);
            }
            // Speed lines run from the last ring strike up to the merge.
            fx.speedLines(window(t, STRIKES[CLONES], STRIKES[CLONES] + 2, ABOVE - 2, ABOVE) * 0.7f, uv(target));
            snapImpact(fx, t, MERGE_END, chest(above), 0.6f);
            epicImpact(fx, t, DROP, targetChest(DROP), 0.8f);
            fx.speedLines(window(t, DROP, DROP + 1, LAND, LAND + 1), uv(aim));
            epicImpact(fx, t, LAND, aim, 1f);
            // Jade flash pulsing around LAND+3.
            fx.flash(JADE, 0.35f * pulse(t, LAND + 3, 0.2f));
        }

        @Override
        public int cutsceneLength() {
            // Matches the final camera shot, which spans LAND+10 to LAND+36.
            return LAND + 36;
        }

        @Override
        public CameraPose camera(float t) {
            Vec3 forward = this.forward;
            Vec3 right = this.right;
            // Only the fractional part of t is passed.
            Vec3 casterFeet = casterFeet(t - (float) Math.floor(t));
            Vec3 targetChest = targetChest(t);
            // The first cut is keyed by tick; each later branch applies only once the earlier ones
            // have passed.
            if (t < STEP) {
                float k = CameraPose.smooth(CameraPose.span(t, 0, STEP));
                Vec3 eye = Terrain.above(origin.add(forward.scale(3.2 - 0.8 * k)).add(right.scale(-0.9))
                        .add(0, 0.6, 0), 0.3);
                return new CameraPose(eye, origin.add(0, 1.3, 0), 46, 4);
            }
            // Side view of the gap between front and aim, until tick 12.
            if (t < RISE_END - 8) {
                Vec3 mid = front.lerp(aim, 0.5).add(0, 1.1, 0);
                Vec3 eye = Terrain.above(mid.add(right.scale(-5.0)).subtract(forward.scale(0.6))
                        .add(0, 0.2, 0), 0.3);
                return new CameraPose(eye, mid, 54, -4);
            }
            if (t < RISE_END) {
                Vec3 eye = Terrain.above(aim.add(right.scale(3.0)).subtract(forward.scale(2.0))
                        .add(0, 0.5, 0), 0.3);
                return new CameraPose(eye, targetChest, 68, 0);
            }
            if (t < STRIKES[0]) {
                // Pull back and swing round the ring as it forms.
                float k = CameraPose.smooth(CameraPose.span(t, RISE_END, STRIKES[0]));
                // Radius grows from 7 to 10, angle moves from -30 to 20 and height from 2.5 to
                // 4.5.
                Vec3 eye = center.add(CameraPose.orbit(forward.scale(-(7.0 + 3.0 * k)), Vec3.ZERO, -30 + 50 * k))
                        .add(0, 2.5 + 2.0 * k, 0);
                return new CameraPose(eye, center, 62, 0);
            }
            if (t < STRIKES[CLONES]) {
                // Follow each strike from behind its striker's spoke.
                int s = 0;
                // Finds the latest ring strike already started by t.
                while (s + 1 < CLONES && t >= STRIKES[s + 1]) {
                    s++;
                }
                Vec3 spoke = MirageMoves.InfiniteMirage.spoke(forward, MirageMoves.InfiniteMirage.striker(s));
                float k = CameraPose.span(t, STRIKES[s], STRIKES[s] + 5f);
                // The spoke turned 90° in the horizontal plane.
                Vec3 side = new Vec3(-spoke.z, 0, spoke.x);
                // Even strikes are seen from one side, high, with +6 roll; odd strikes from the
                // other, low, with -6 roll.
                Vec3 eye = targetChest.add(spoke.scale(7.6 + 0.8 * k)).add(side.scale(s % 2 == 0 ? 2.4 : -2.4))
                        .add(0, s % 2 == 0 ? 2.2 : -1.2, 0);
                return new CameraPose(eye, targetChest, 56, s % 2 == 0 ? 6 : -6);
            }
            if (t < ABOVE) {
                // Accelerating orbit around the ring.
                float k = CameraPose.span(t, STRIKES[CLONES], ABOVE);
                // Squaring k makes the orbit start slow and accelerate to 630°. The eye also drops
                // from 1.8 to 0.2 while the roll wobbles.
                Vec3 eye = center.add(CameraPose.orbit(forward.scale(-10.5), Vec3.ZERO, 90 + 540 * k * k))
                        .add(0, 1.8 - 1.6 * k, 0);
                return new CameraPose(eye, targetChest, 60 + 10 * k, 10 * (float) Math.sin(k * 9));
            }
            if (t < DROP) {
                // Look up at the clones merging above the foe.
                Vec3 eye = targetChest.add(right.scale(5.0)).add(0, -1, 0).subtract(forward.scale(1.5));
                return new CameraPose(eye, above.add(0, 1, 0), 58, 0);
            }
            if (t < LAND) {
                // Side shot following the foe down during the drop.
                Vec3 eye = targetChest.add(right.scale(6.0)).add(0, 1.0, 0);
                return new CameraPose(Terrain.above(eye, 0.5), targetChest.add(0, -1, 0), 70, 6);
            }
            if (t < LAND + 10) {
                Vec3 eye = Terrain.above(aim.subtract(forward.scale(9.0)).add(right.scale(-5.0)).add(0, 1.2, 0), 0.6);
                return new CameraPose(eye, aim.add(0, 1, 0), 58, 0);
            }
            // Final pull-back that widens and rises over the last 26 ticks, ending between the
            // caster and aim.
            float k = CameraPose.smooth(CameraPose.span(t, LAND + 10f, LAND + 36f));
            Vec3 eye = aim.subtract(forward.scale(9.0 + 6.0 * k)).add(right.scale(-5.0 - 3.0 * k))
                    .add(0, 1.2 + 6.0 * k, 0);
            return new CameraPose(Terrain.above(eye, 0.8), casterFeet.add(0, 1, 0).lerp(aim, 0.5), 60, 0);
        }
    }
}
