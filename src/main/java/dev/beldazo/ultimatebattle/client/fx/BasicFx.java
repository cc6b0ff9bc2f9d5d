/*
 * Builds the client-side visuals for the basic attack chains of every fighting style, one effect
 * object per attack, chosen by create from the skill and filled from an FxPayload. Each subclass
 * of Basic reads its hit tick, lifetime and lunge flag from the payload and style tables. On each
 * tick, onTick samples the level to decide contacts, marks, hits and stops. On each frame, draw
 * writes strokes, one ring, one orb and a few gates or warps into a fresh Shape, which packs them
 * into a single "basic" shader Pass. Some styles also add passes, screen shake and zoom, target
 * tilts, clones or flying blades. The only shared state is the lazily cached spear and shard item
 * stacks.
 */
package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.Combo;
import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.PortCommon;
import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.client.FightClient;
import dev.beldazo.ultimatebattle.client.anim.Anim;
import dev.beldazo.ultimatebattle.client.anim.BasicAnims;
import dev.beldazo.ultimatebattle.client.anim.BodyPose;
import dev.beldazo.ultimatebattle.client.anim.Tilt;
import dev.beldazo.ultimatebattle.client.beast.Claws;
import dev.beldazo.ultimatebattle.client.clone.Clone;
import dev.beldazo.ultimatebattle.client.drone.DroneAim;
import dev.beldazo.ultimatebattle.client.drone.DroneClient;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.server.BasicMoves;
import dev.beldazo.ultimatebattle.server.Move;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwingAnimationType;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Effects of the basic attack chains of every style.
 */
public final class BasicFx {
    /**
     * World up. It is the default ring normal and the reference for cross products. Wherever a
     * direction is parallel to it, the cross product vanishes, and the code falls back to another
     * axis.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Pass modes, one per style, passed to the "basic" shader pass.
     */
    private static final int BLADE = 1;
    private static final int MARTIAL = 2;
    private static final int KI = 3;
    private static final int SHADOW = 4;
    private static final int THUNDER = 5;
    private static final int MIRAGE = 6;
    private static final int CELESTIAL = 7;
    private static final int COSMIC = 8;
    private static final int ABYSS = 9;
    private static final int CIPHER = 10;
    private static final int LANCER = 11;
    private static final int RIFT = 12;

    /**
     * Ticks the pose stays frozen at the hit. Basic applies it only when last() is true, and some
     * styles scale it or make it depend on whether the strike connected.
     */
    private static final float HITSTOP = 2.0F;

    /**
     * Created on first use by spear() and reused by every effect afterwards.
     */
    private static ItemStack spear;
    /**
     * Created on first use by shard() and shared the same way as spear.
     */
    private static ItemStack shard;

    /**
     * Never instantiated; the class only groups the effect types and static helpers.
     */
    private BasicFx() {}

    /**
     * Strokes, one ring, one orb and up to three gates or warps, packed for a single pass.
     */
    static final class Shape {
        /**
         * Total point slots. Strokes fill them from the front, and gate or warp pairs fill them
         * from the back, so both kinds compete for the same 24 slots.
         */
        private static final int MAX = 24;

        /**
         * Four floats per point. The fourth is the weight that pen() inspects, and a weight of
         * zero marks a stroke break.
         */
        private final float[] pts = Fx.pts(MAX);
        private final Frame frame;
        /**
         * Number of stroke points written from the front, including separators.
         */
        private int n;

        /**
         * Only one ring exists per shape; each ring() or shear() call overwrites the last. A zero
         * ringAlpha counts as no ring in empty().
         */
        private Vec3 ringAt = Vec3.ZERO;
        private Vec3 ringNormal = UP;
        private float ringRadius;
        private float ringWidth;
        private float ringAlpha;

        /**
         * Orb state, also single-valued. An orbRadius of zero counts as no orb.
         */
        private Vec3 orbAt = Vec3.ZERO;
        private float orbRadius;
        private float orbAlpha;
        /**
         * Number of gate or warp pairs stored at the end of pts, at most three.
         */
        private int tail;

        /**
         * The frame is kept so that every stored point can be made frame-relative through Fx.rel
         * as it is written.
         */
        Shape(Frame frame) {
            this.frame = frame;
        }

        /**
         * True when pass() would draw nothing: no stroke points, no visible ring, no orb and no
         * gates or warps. Basic.passes uses it to skip the pass.
         */
        boolean empty() {
            return n == 0 && ringAlpha <= 0 && orbRadius <= 0 && tail == 0;
        }

        /**
         * Points left for strokes; gates and warps take two each from the end of the array.
         */
        int room() {
            // Example: with 10 stroke points and 2 gates, 24 - 10 - 4 leaves 10 slots for strokes.
            return MAX - n - tail * 2;
        }

        /**
         * Starts a new stroke: a zero-weight point separates it from the previous one.
         */
        Shape pen() {
            // Adds a separator only when the previous point has a nonzero weight. A first stroke
            // gets no separator, and calling pen twice in a row adds only one. This check uses n <
            // MAX, not room().
            if (n > 0 && n < MAX && pts[(n - 1) * 4 + 3] != 0f) Fx.put(pts, n++, Vec3.ZERO, 0f);
            return this;
        }

        /**
         * Drops the point silently when no room is left. A zero alpha is bumped to 1e-4 so that a
         * real point is never read as a separator.
         */
        Shape point(Vec3 at, float alpha) {
            if (room() > 0)
                Fx.put(pts, n++, Fx.rel(frame, at), alpha == 0f ? 1.0e-4f : alpha);
            return this;
        }

        Shape line(Vec3 from, Vec3 to, float atFrom, float atTo) {
            // Needs three slots: a possible separator plus the two ends.
            if (room() >= 3) pen().point(from, atFrom).point(to, atTo);
            return this;
        }

        /**
         * Pointed at both ends, with negative weights.
         */
        Shape tear(Vec3 from, Vec3 to, float alpha) {
            // Four slots cover a separator and three points. The near-zero end weights make both
            // ends pointed, and the negative sign marks the stroke as dark.
            if (room() >= 4)
                pen().point(from, -1e-4f).point(from.lerp(to, 0.5), -alpha).point(to, -1e-4f);
            return this;
        }

        /**
         * Pointed at both ends, the bright counterpart of tear.
         */
        Shape sliver(Vec3 from, Vec3 to, float alpha) {
            if (room() >= 4)
                pen().point(from, 1e-4f).point(from.lerp(to, 0.5), alpha).point(to, 1e-4f);
            return this;
        }

        /**
         * The part head..tail of an arc from start to end, thin at both ends.
         */
        Shape arc(Vec3 anchor, Vec3 axis, Vec3 tangent, double radius, double start, double end,
            float head, float tail, float alpha, int segments) {
            // The loop writes segs + 1 points after a possible separator, so segs is capped at
            // room() - 2. Example: with room 10 and 12 segments requested, segs becomes 8, giving
            // nine points plus one separator.
            final int segs = Math.min(segments, room() - 2);
            // Skips arcs whose visible span is under 1% or that cannot hold two segments.
            if (tail - head < 0.01F || segs < 2) return this;
            pen();
            // u runs from the head parameter to the tail parameter of the angle range. Example:
            // start 1.95, end -1.95, head 0, tail 1 and u 0.5 give angle 0, which puts the point
            // at anchor + tangent * radius, straight ahead. The weight sqrt(sin(pi * u^2.4)) is
            // zero at both ends and peaks near u = 0.75, toward the end reached at u = 1.
            for (int i = 0; i <= segs; i++) {
                final float u = (float) i / segs;
                final double a = start + (end - start) * (head + (tail - head) * u);
                point(anchor.add(axis.scale(Math.sin(a) * radius)).add(tangent.scale(Math.cos(a) * radius)),
                    alpha * (float) Math.sqrt(Math.max(0, Math.sin(Math.PI * Math.pow(u, 2.4))))
                );
            }
            return this;
        }

        /**
         * Like arc, but drawn as a tear.
         */
        Shape rent(Vec3 anchor, Vec3 axis, Vec3 tangent, double radius, double start, double end,
            float head, float tail, float alpha, int segments) {
            final int segs = Math.min(segments, room() - 2);
            // Besides the checks that arc makes, a tear with alpha at or below 0.002 is skipped.
            if (tail - head < 0.01F || segs < 2 || alpha <= 0.002F) return this;
            pen();
            for (int i = 0; i <= segs; i++) {
                final float u = (float) i / segs;
                final double a = start + (end - start) * (head + (tail - head) * u);
                // The taper is symmetric, with a 0.7 exponent that widens the middle. The weight
                // is negated and kept at least 0.001 in magnitude, so no point reads as a break.
                final float taper = (float) Math.pow(Math.sin(Math.PI * u), 0.7);
                point(anchor.add(axis.scale(Math.sin(a) * radius)).add(tangent.scale(Math.cos(a) * radius)),
                    -Math.max(alpha * taper, 0.001F));
            }
            return this;
        }

        /**
         * Jagged line, widest in the middle and fading toward the end.
         */
        Shape bolt(Vec3 from, Vec3 to, int segments, double width, float alpha, RandomSource rng) {
            // Needs the interior segments plus start, end and a separator.
            if (room() < segments + 3) return this;
            final Vec3 axis = to.subtract(from);
            // side is horizontal and perpendicular to the bolt, falling back to the x axis for a
            // vertical bolt. ride completes a frame so the jitter spreads in both directions
            // across the line.
            final Vec3 sideSeed = axis.cross(UP);
            final Vec3 side = sideSeed.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : sideSeed.normalize();
            final Vec3 ride = axis.cross(side).normalize();
            pen().point(from, alpha);
            // u uses segments + 1 as its divisor, so the interior points never reach either end.
            // Example: 6 segments give u from 1/7 to 6/7. The sine envelope makes the jitter
            // widest mid-bolt, and the weight falls to 40% of alpha as u nears 1.
            for (int i = 1; i <= segments; i++) {
                final float u = (float) i / (segments + 1);
                final double env = Math.sin(Math.PI * u) * width;
                point(from.add(axis.scale(u))
                        .add(side.scale(rng.nextGaussian() * env))
                        .add(ride.scale(rng.nextGaussian() * env)),
                    alpha * (1.0F - 0.6F * u));
            }
            // A near-zero weight at the target makes the bolt end in a point.
            return point(to, 1e-4f);
        }

        /**
         * Replaces any earlier ring on this shape; a second ring needs its own Shape and Pass.
         */
        Shape ring(Vec3 at, Vec3 normal, float radius, float width, float alpha) {
            this.ringAt = at;
            this.ringNormal = normal;
            this.ringRadius = radius;
            this.ringWidth = width;
            this.ringAlpha = alpha;
            return this;
        }

        /**
         * Opening at a point facing along axis; at most three gates and warps together.
         */
        Shape gate(Vec3 seamAt, Vec3 axis, float alpha, float seed) {
            // Slots are taken from the end: the first gate uses 22–23, the second 20–21, the third
            // 18–19. The second slot stores the normalized facing axis with the seed as its
            // weight. Gates at or below 0.02 alpha are dropped.
            if (tail < 3 && room() >= 2 && alpha > 0.02F) {
                final int slot = MAX - 2 - tail * 2;
                Fx.put(pts, slot, Fx.rel(frame, seamAt), alpha);
                Fx.put(pts, slot + 1, axis.normalize(), seed);
                tail++;
            }
            return this;
        }

        /**
         * Space distortion of the given radius and strength; shares the slots of gate.
         */
        Shape warp(Vec3 at, Vec3 to, float radius, float strength) {
            // Shares the tail slots and the count with gate. The first slot holds the
            // frame-relative centre with the radius, and the second holds the frame-relative
            // target with the strength. Either sign of strength is accepted, and the Cosmic effect
            // passes negative values.
            if (tail < 3 && room() >= 2 && radius > 0.01F && Math.abs(strength) > 0.001F) {
                final int slot = MAX - 2 - tail * 2;
                Fx.put(pts, slot, Fx.rel(frame, at), radius);
                Fx.put(pts, slot + 1, Fx.rel(frame, to), strength);
                tail++;
            }
            return this;
        }

        /**
         * A ring of zero width.
         */
        Shape shear(Vec3 at, Vec3 normal, float radius, float strength) {
            // The strength goes into the ring's alpha, so a non-positive strength leaves empty()
            // true.
            return ring(at, normal, radius, 0.0F, strength);
        }

        Shape orb(Vec3 at, float radius, float alpha) {
            this.orbAt = at;
            this.orbRadius = radius;
            this.orbAlpha = alpha;
            return this;
        }

        /**
         * Copies the ring, orb and counts into locals so the lambda sees their values at this
         * call. The points array is captured by reference. Uniform layout: P0 holds the mode, pass
         * alpha, seed and gate/warp count; P1 holds the stroke count, ring width, orb radius and
         * orb alpha; P2 holds the relative ring centre and radius; P3 holds the ring normal and
         * ring alpha. The orb centre goes through u.pos rather than Fx.rel.
         */
        Pass pass(int mode, float alpha, float seed) {
            final float[] pts = this.pts;
            final int count = this.n;
            final Vec3 ca = Fx.rel(frame, ringAt);
            final Vec3 normal = ringNormal;
            final float rr = ringRadius;
            final float rw = ringWidth;
            final float rA = ringAlpha;
            final Vec3 or = orbAt;
            final float oo = orbRadius;
            final float oA = orbAlpha;
            final int gates = tail;
            return new Pass("basic", u -> {
                u.f4("P0", mode, alpha, seed, gates);
                u.f4("P1", count, rw, oo, oA);
                u.f4("P2", (float) ca.x, (float) ca.y, (float) ca.z, rr);
                u.f4("P3", (float) normal.x, (float) normal.y, (float) normal.z, rA);
                u.pos("Target", or);
                u.vec4s("Pts", pts);
            });
        }
    }

    /**
     * Progress from 0 to 1 over the given ticks.
     */
    private static float span(final float age, final float from, final float over) {
        // Example: age 5, from 3, over 4 gives 0.5. The 0.001 floor on over turns a zero duration
        // into a near-instant step instead of a division by zero.
        return Mth.clamp((age - from) / Math.max(over, 0.001F), 0, 1);
    }

    private static float easeOut(final float u) {
        // Quadratic ease-out: 0.5 maps to 0.75 and 1 maps to 1.
        return 1 - (1 - u) * (1 - u);
    }

    private static int step(final FxPayload p) {
        // The chain step is carried in the x of the payload's aux vector, rounded to the nearest
        // integer.
        return (int) Math.round(p.aux().x);
    }

    private static int variant(final FxPayload p) {
        // The variant is carried in the aux y and rounded the same way. Zero is the plain chain
        // step; other values select special moves.
        return (int) Math.round(p.aux().y);
    }

    /**
     * Whether the caster moved during the attack.
     */
    private static boolean lunges(final FxPayload p) {
        // Counts as a lunge when the payload's extra point lies more than 0.1 blocks from the
        // origin (squared distance above 0.01).
        return p.extra().distanceToSqr(p.origin()) > 0.01;
    }

    /**
     * Shared base for one attack. The constructor reads step and variant, computes settle, and may
     * capture the previous pose. Subclasses assign anim, and their draw() fills the Shape that
     * passes() turns into a pass. blendIn() runs inside this constructor, before subclass fields
     * are set, so every override must return a value that does not depend on them.
     */
    abstract static class Basic extends Fx {
        protected final int step;
        protected final int variant;
        /**
         * Tick at which the strike lands. Ranged styles use it as the fire tick.
         */
        protected final int hitAt;
        /**
         * Recovery ticks of the step from Combo, plus 3. The pose is dropped after hitAt + settle
         * + hitstop.
         */
        protected final int settle;
        protected final boolean lunge;
        /**
         * Lifetime in ticks, used by the default finished().
         */
        private final int life;
        /**
         * The caster's last pose, captured only when blendIn() is positive; otherwise null, and
         * blended() returns poses unchanged.
         */
        private final BodyPose from;

        Basic(final FxPayload p, final int hitAt, final int life, final boolean lunge) {
            super(p);
            step = BasicFx.step(p);
            variant = BasicFx.variant(p);
            this.hitAt = hitAt;
            this.life = life;
            this.lunge = lunge;
            settle = Combo.recovery(skill.style, step, variant) + 3;
            from = blendIn() > 0 ? FxManager.lastPose(p.caster()) : null;
        }

        /**
         * Ticks over which the pose blends in from the previous one; 0 means no blend.
         */
        protected float blendIn() {
            return 0;
        }

        /**
         * Blends from the captured pose with smoothstep u * u * (3 - 2u). Example: blendIn 2 at
         * age 1 gives u = 0.5 and weight 0.5. Past blendIn, the new pose is used as is.
         */
        protected BodyPose blended(final BodyPose pose, final float age) {
            final float in = blendIn();
            if (pose == null || from == null || age >= in) return pose;
            final float u = Mth.clamp(age / in, 0, 1);
            return from.blend(pose, u * u * (3 - 2 * u));
        }

        protected boolean last() {
            // The finisher (step 3) and any special variant count as last, which gives them a
            // hitstop and screen shake.
            return step == 3 || variant != 0;
        }

        abstract int mode();

        abstract float draw(Frame frame, Shape shape, float age);

        void release() {}

        @Override
        public boolean pins() {
            // While lunging, the effect pins the caster until the hit.
            return lunge && age < hitAt;
        }

        @Override
        public boolean finished() {
            // Effects that override this ignore life and end by their own rules.
            return age > life;
        }

        protected float hitstop() {
            return last() ? HITSTOP : 0;
        }

        @Override
        public BodyPose pose(final float partial) {
            float t = age + partial;
            final float hold = hitstop();
            // Returns null once the time passes the hit plus settle and the frozen hold, which
            // hands the body back to normal animation.
            if (anim == null || t > hitAt + settle + hold) return null;
            // The pose freezes at the hit for the hitstop.
            if (t > hitAt) t = Math.max(hitAt, t - hold);
            // Hitstop example: hitAt 6 and hold 2. At t 7 the sample stays at 6; at t 9 it reaches
            // 7. After the hit the pose weight eases from 1 to 0.85 over settle - 2.5 ticks,
            // beginning 2.5 ticks after the hit. The blend-in uses the unfrozen age.
            final BodyPose pose = anim.sample(t);
            if (pose == null) return null;
            return blended(pose.withWeight(1 - 0.15F * span(t, hitAt + 2.5F, settle - 2.5F)), age + partial);
        }

        @Override
        public void passes(final Frame frame, final List<Pass> out) {
            // A fresh Shape every frame, so nothing carries over between frames. The pass is
            // skipped when draw returns an alpha of 0.001 or less, or leaves the shape empty.
            final Shape shape = new Shape(frame);
            final float alpha = draw(frame, shape, ticks(frame));
            if (alpha > 0.001F && !shape.empty()) out.add(shape.pass(mode(), alpha, seedF * 100));
        }

        @Override
        public void screen(final Frame frame, final ScreenFx fx) {
            // Only last strikes shake the screen. Using max with the existing value keeps the
            // strongest request instead of summing overlapping effects.
            if (!last()) return;
            final float pop = pulse(ticks(frame), hitAt, 0.6F);
            fx.shake = Math.max(fx.shake, 0.12F * pop);
            fx.aberration = Math.max(fx.aberration, 0.3F * pop);
        }

        /**
         * The local player's own effect, seen through their own eyes.
         */
        protected boolean firstPerson() {
            // Requires this caster's own effect viewed from the local player's perspective, in a
            // first-person camera type with the main camera not detached.
            final Minecraft mc = Minecraft.getInstance();
            return mine && FxManager.localView() && mc.options.getCameraType().isFirstPerson()
                && !mc.gameRenderer.mainCamera().isDetached();
        }

        protected void arc(final Shape shape, final Vec3 feet, final double lift, final Vec3 axis, final double radius,
            final double start, final double end, final float[] trail, final float alpha, final int segments) {
            // Sweeps around the caster's facing; arcToward lets the caller pick another tangent.
            arcToward(shape, feet, lift, axis, forward, radius, start, end, trail, alpha, segments);
        }

        protected void arcToward(final Shape shape, final Vec3 feet, final double lift, final Vec3 axis,
            final Vec3 tangent, final double radius, final double start, final double end, final float[] trail,
            final float alpha, final int segments) {
            sweep(shape, feet, lift, axis, tangent, radius, start, end, trail, alpha, segments, false);
        }

        /**
         * Arc around the body, pulled in front of the camera in first person.
         */
        protected void sweep(final Shape shape, final Vec3 feet, final double lift, Vec3 axis, final Vec3 tangent,
            final double radius, final double start, final double end, final float[] trail, final float alpha,
            final int segments, final boolean rent) {
            // In first person the arc's centre is raised to at least 1.1 above the feet and pushed
            // 0.95 ahead instead of 0.15. The angle range shrinks to 60%, the radius to 85% and
            // the alpha to 70%, so the trail stays in view without covering the screen.
            final boolean view = firstPerson();
            final Vec3 center = feet.add(0, view ? Math.max(lift, 1.0) + 0.1 : lift, 0)
                .add(tangent.scale(view ? 0.95 : 0.15));
            // A near-vertical axis (|y| above 0.9) seen head-on would collapse to a line. It is
            // swapped for one tipped toward the right, whose length stays about 1 when right is
            // horizontal.
            final double squeeze = view ? 0.6 : 1.0;
            // In first person a near-vertical arc is tipped toward the right.
            if (view && Math.abs(axis.y) > 0.9) axis = UP.scale(0.94).add(right.scale(0.34));
            // The rent flag picks the dark tear variant; both paths apply the same first-person
            // scaling.
            if (rent) {
                shape.rent(center, axis, tangent, radius * (view ? 0.85 : 1.0), start * squeeze, end * squeeze,
                    trail[0], trail[1], alpha * (view ? 0.7F : 1.0F), segments);
            } else {
                shape.arc(center, axis, tangent, radius * (view ? 0.85 : 1.0), start * squeeze, end * squeeze,
                    trail[0], trail[1], alpha * (view ? 0.7F : 1.0F), segments);
            }
        }

        protected Vec3 chest(final float partial) {
            // Chest height is a fixed 1.25 above the interpolated feet.
            return casterFeet(partial).add(0, 1.25, 0);
        }

        /**
         * Where the strike meets the target, or a point in front of the caster when out of reach.
         */
        protected Vec3 contact(final float partial, final double reach) {
            // Aims at 60% of the target's height. The target counts as in reach when the
            // horizontal gap to its near side is at most reach + 1. Example: reach 3.6 and a
            // target 0.6 wide standing 4 blocks away give 4 - 0.3 = 3.7, which is within 4.6. The
            // point is then pulled back 45% of the width toward the caster.
            final Entity other = target();
            final Vec3 feet = casterFeet(partial);
            if (other != null) {
                final Vec3 mid = other.getPosition(partial).add(0, other.getBbHeight() * 0.6, 0);
                final Vec3 flat = new Vec3(mid.x - feet.x, 0, mid.z - feet.z);
                if (flat.length() - other.getBbWidth() * 0.5 <= reach + 1.0) {
                    // When the target stands almost exactly on the caster horizontally, there is
                    // no direction to pull back along, so the mid point is used directly.
                    return flat.lengthSqr() < 1.0e-4 ? mid
                        : mid.subtract(flat.normalize().scale(other.getBbWidth() * 0.45));
                }
            }
            // With no target in reach, the point sits at chest height straight ahead, never
            // further than 2.2 blocks.
            return feet.add(0, 1.25, 0).add(forward.scale(Math.min(reach, 2.2)));
        }

        /**
         * Tail and head of a swing trail: {tail, head}.
         */
        protected static float[] trail(final float age, final float from, final float over, final float fade) {
            // The head sweeps from 0 to 1 over the span; the tail starts halfway through and
            // catches up over fade. Example: from 4, over 1.6, fade 5 at age 5.6 gives head 1 and
            // tail (5.6 - 4.8) / 5 = 0.16. The array order {tail, head} matches the head and tail
            // parameters that arc expects.
            final float head = span(age, from, over);
            final float tail = span(age, from + over * 0.5F, fade);
            return new float[]{tail, head};
        }

        /**
         * Here age is a 0..1 progress, not ticks. Rays are spaced evenly around the normal and
         * rotated by the effect seed. Each ray is bright inside and fades to a point outside; its
         * inner end moves out 40% of the width while the outer end moves 60%, so rays lengthen as
         * they fade.
         */
        protected void rays(final Shape shape, final Vec3 at, final Vec3 normal, final int count, final float age,
            final double inner, final double outer, final float alpha) {
            final Vec3 across = normal.cross(UP);
            // For a vertical normal the cross with UP vanishes, so the caster's right is used as
            // the in-plane axis.
            final Vec3 side = across.lengthSqr() < 1.0e-6 ? right : across.normalize();
            final Vec3 lift = normal.cross(side).normalize();
            for (int i = 0; i < count; i++) {
                final double a = i * Mth.TWO_PI / count + seedF * 6.0;
                final Vec3 dir = side.scale(Math.cos(a)).add(lift.scale(Math.sin(a)));
                shape.line(at.add(dir.scale(inner + (outer - inner) * 0.4 * age)),
                    at.add(dir.scale(outer + (outer - inner) * 0.6 * age)), alpha * (1 - age), 1e-4f);
            }
        }
    }

    public static final class Blade extends Basic {
        /**
         * Set once at the hit tick. Before that, hangingCut and the dive visuals draw nothing.
         */
        private Vec3 cutAt;

        public Blade(final FxPayload p) {
            // The effect lives 16 ticks past the hit; a lunge is taken from the payload.
            super(p, hit(p), hit(p) + 16, lunges(p));
            anim = BasicAnims.blade(step, variant, hitAt, settle);
        }

        /**
         * A dive hits when the fall ends.
         */
        private static int hit(final FxPayload p) {
            // For the dive (variant 1), the hit tick comes from the fall height, origin y minus
            // landing y, so a higher jump lands later.
            return variant(p) == 1
                ? BasicMoves.BladeBasic.diveTicks(p.origin().y - p.extra().y)
                : BasicMoves.BladeBasic.HIT[step(p)];
        }

        @Override
        int mode() {
            return BLADE;
        }

        @Override
        protected void onTick(final Minecraft mc, final ClientLevel level, final int tick) {
            // Records the cut point once. A dive cuts at the landing feet; other steps cut where
            // contact finds the target within 3.6.
            if (tick == hitAt) cutAt = variant == 1 ? casterFeet(1) : contact(1, 3.6);
        }

        @Override
        float draw(final Frame frame, final Shape shape, final float age) {
            final Vec3 feet = casterFeet(frame.partial());
            final Vec3 out = forward, side = right;

            // The dive draws a descending arc, then after landing a bright sliver and a floor ring
            // that spreads from 0.3 to 2.0 while fading.
            if (variant == 1) {
                final float[] trail = trail(age, hitAt - 1.5F, 1.8F, 5);
                arc(shape, feet, 1.3, UP, 1.85, 2.4, -1.1, trail, 0.06F, 10);
                if (cutAt != null && age >= hitAt) {
                    final float fade = span(age, hitAt, 8);
                    final Vec3 at = cutAt.add(0, 0.05, 0);
                    shape.sliver(at.add(out.scale(0.2)), at.add(out.scale(2.8)), 0.04F * (1 - fade));
                    final float grow = span(age, hitAt, 6);
                    shape.ring(at.add(out.scale(1.0)), UP, 0.3F + 1.7F * easeOut(grow), 0.022F, 1 - grow);
                }
                return 1.0F;
            }

            // Steps 0 and 1 are opposite diagonal sweeps, tilted 0.6 and 0.3 radians from the side
            // axis toward up. Step 2 is a thrust, and the finisher adds a hanging cut.
            switch (step) {
                case 0 -> {
                    final float[] trail = trail(age, hitAt - 1.2F, 1.6F, 5);
                    arc(shape, feet, 1.3, side.scale(Math.cos(0.6)).add(UP.scale(Math.sin(0.6))), 1.75, 1.95, -1.95, trail, 0.05F, 12);
                }
                case 1 -> {
                    final float[] trail = trail(age, hitAt - 1.2F, 1.6F, 5);
                    arc(shape, feet, 1.3, side.scale(Math.cos(0.3)).add(UP.scale(Math.sin(0.3))), 1.75, -1.95, 1.95, trail, 0.05F, 12);
                }
                case 2 -> {
                    // A straight thrust.
                    final float u = easeOut(span(age, hitAt - 1.0F, 1.2F));
                    final float fade = span(age, hitAt + 1.5F, 4.5F);
                    if (u > 0 && fade < 1) {
                        final Vec3 tip = feet.add(0, 1.35, 0).add(out.scale(0.35));
                        final Vec3 reach = tip.add(out.scale(0.05 + 3.4 * u));
                        // Three points make a spindle that is brightest 80% of the way toward the
                        // tip.
                        shape.pen().point(tip, 1e-4f).point(tip.lerp(reach, 0.8), 0.03F * (1 - fade)).point(reach, 1e-4f);
                        if (u >= 1) {
                            // A small cross at the fully extended point.
                            final float s = 0.28F * (1 - span(age, hitAt, 4));
                            // The cross arms start 0.28 long and shrink to nothing over the 4
                            // ticks after the hit.
                            shape.sliver(reach.subtract(side.scale(s)), reach.add(side.scale(s)), 0.012F);
                            shape.sliver(reach.subtract(UP.scale(s)), reach.add(UP.scale(s)), 0.012F);
                        }
                    }
                }
                default -> {
                    final float[] trail = trail(age, hitAt - 1.5F, 1.8F, 5);
                    arc(shape, feet, 1.3, UP, 1.85, 2.4, -1.1, trail, 0.06F, 9);
                    hangingCut(shape, age, side);
                }
            }
            return 1.0F;
        }

        /**
         * A cut that hangs at the contact point, then breaks into pieces.
         */
        private void hangingCut(final Shape shape, final float age, final Vec3 side) {
            // The cut opens fully within 0.8 ticks, hangs until 7 ticks after the hit, then splits
            // into four pieces over 6 ticks.
            if (cutAt == null || age < hitAt) return;
            // The cut line is mostly upright, leaning slightly to the side and forward.
            final Vec3 line = UP.add(side.scale(0.3)).add(forward.scale(0.1)).normalize();
            final float open = easeOut(span(age, hitAt, 0.8F));
            final float vanish = span(age, hitAt + 7, 6);
            if (vanish <= 0.0F) {
                final Vec3 from = cutAt.subtract(line.scale(1.25 * open)), to = cutAt.add(line.scale(1.25 * open));
                shape.pen().point(from, 1e-4f)
                    .point(from.lerp(to, 0.25), 0.026F)
                    .point(from.lerp(to, 0.5), 0.035F)
                    .point(from.lerp(to, 0.75), 0.026F)
                    .point(to, 1e-4f);
            } else if (vanish < 1) {
                // The piece centres sit at -0.9375, -0.3125, 0.3125 and 0.9375 along the 2.5-block
                // line. They spread apart by up to 25% and shrink as vanish grows.
                for (int i = 0; i < 4; i++) {
                    final double x = -1.25 + 2.5 * (i + 0.5) / 4;
                    final double halfLength = 0.25 * 1.25 * (1 - vanish) * 0.85;
                    // A sine-based hash of the piece index and the effect seed gives a repeatable
                    // value in [0, 1). Centred and scaled, it drifts each piece sideways by at
                    // most 0.125 times vanish.
                    final double pop = (Mth.frac(Math.sin((i + 1) * 12.9898 + seedF * 78.233) * 43758.5453) - 0.5) * 0.25 * vanish;
                    final Vec3 at = cutAt.add(line.scale(x * (1 + 0.25 * vanish))).add(side.scale(pop));
                    shape.sliver(at.subtract(line.scale(halfLength)), at.add(line.scale(halfLength)), 0.03F * (1 - vanish));
                }
            }
        }
    }

    public static final class Martial extends Basic {
        public Martial(final FxPayload p) {
            // The effect lives 12 ticks past the hit.
            super(p, hit(p), hit(p) + 12, lunges(p));
            anim = BasicAnims.martial(step, variant, hitAt, settle);
        }

        private static int hit(final FxPayload p) {
            // The variant 2 dash always hits at tick 4; otherwise the step table decides.
            return variant(p) == 2 ? 4 : BasicMoves.MartialBasic.HIT[step(p)];
        }

        @Override
        int mode() {
            return MARTIAL;
        }

        @Override
        float draw(final Frame frame, final Shape shape, final float age) {
            final float pt = frame.partial();
            final Vec3 feet = casterFeet(pt);
            final Vec3 out = forward, side = right;
            final Vec3 target = contact(pt, 3.2);
            // The finisher's flash lasts 6 ticks; other hits last 5.
            final float hitFlash = span(age, hitAt, last() ? 6 : 5);

            // Variant 2 draws four trailing speed lines behind the body at alternating sides, then
            // a ring at the target.
            if (variant == 2) {
                if (span(age, hitAt, 3) < 1) {
                    for (int i = 0; i < 4; i++) {
                        final Vec3 off = UP.scale(0.5 + 0.3 * i).add(side.scale(i % 2 == 0 ? 0.35 : -0.35));
                        shape.line(feet.add(off).subtract(out.scale(1.7)), feet.add(off).subtract(out.scale(0.3)),
                            1e-4f, 0.014F * (1 - span(age, hitAt, 3)));
                    }
                }
                if (age >= hitAt && hitFlash < 1) {
                    shape.ring(target.subtract(out.scale(0.1)), out, 0.2F + 0.8F * easeOut(hitFlash), 0.025F, 1 - hitFlash);
                }
                return 1.0F;
            }
            switch (step) {
                case 0, 1 -> {
                    // Short speed lines into the contact point.
                    final float since = age - (hitAt - 1);
                    if (since >= 0 && since <= 3.5F) {
                        final float speed = Math.min(since / 1.5F, 1);
                        final float gone = 0.012F * (1 - span(since, 1.5F, 2));
                        for (int i = 0; i < 3; i++) {
                            final Vec3 off = side.scale((i - 1) * 0.13).add(UP.scale(i == 1 ? 0.08 : -0.04));
                            shape.line(target.add(off).subtract(out.scale(1.1 - 0.5 * speed)),
                                target.add(off.scale(0.4)).subtract(out.scale(0.3)), 1e-4f, gone);
                        }
                    }
                }
                // Step 2 is a short low arc around the side axis.
                case 2 -> arc(shape, feet, 1.3, side, 0.95, -1.6, -0.1, trail(age, hitAt - 1.2F, 1.5F, 4), 0.025F, 8);
                default -> {
                    final float[] trail = trail(age, hitAt - 2, 2.4F, 5);
                    arc(shape, feet, 1.0, side.scale(Math.cos(0.15)).add(UP.scale(Math.sin(0.15))), 1.45, 2.6, -0.7, trail, 0.045F, 7);
                    if (age >= hitAt && hitFlash < 1) rays(shape, target, out, 5, hitFlash, 0.3, 0.55, 0.02F);
                }
            }
            // The finisher flashes harder.
            if (age >= hitAt && hitFlash < 1) {
                // The final ring grows to 0.15 + 1.2 for the finisher and 0.15 + 0.6 otherwise,
                // while its alpha falls to zero.
                final float burst = step == 3 ? 1.2F : 0.6F;
                shape.ring(target.subtract(out.scale(0.15)), out, 0.15F + burst * easeOut(hitFlash),
                    step == 3 ? 0.03F : 0.02F, 1 - hitFlash);
            }
            return 1.0F;
        }
    }

    /**
     * A flying ki shot that stops at the first body or block it meets.
     */
    public static final class Ki extends Basic {
        /**
         * Tick the shot leaves the muzzle, equal to hitAt.
         */
        private final int fire;
        private final double speed, radius;
        private final boolean heavy;
        private final Vec3 muzzle, dir;
        private final double reach;

        /**
         * Distance along the path where the shot stopped, or -1 while it is still flying.
         */
        private double stopDist = -1;
        /**
         * True when the shot ended on a body, or on anything before the 21.5-block mark. Only then
         * is a contact ring drawn.
         */
        private boolean struck;

        public Ki(final FxPayload p) {
            // The life of 80 is not used, because finished is overridden. The shot never lunges.
            super(p, BasicMoves.KiBasic.FIRE[step(p)], 80, false);
            fire = hitAt;
            speed = BasicMoves.KiBasic.SPEED[step];
            radius = BasicMoves.KiBasic.RADIUS[step];
            heavy = step == 3;
            muzzle = aim;
            // The payload's extra is the flight direction; when it is near zero the caster's
            // facing is used.
            dir = extra.lengthSqr() > 1.0e-6 ? extra.normalize() : forward;

            // Clip once against blocks; bodies are checked every tick.
            final double maxDistance = Math.min(22, speed * BasicMoves.KiBasic.flightTicks(step));
            // Block geometry is clipped once at construction, capping reach at the block hit or at
            // the smaller of 22 blocks and the step's full flight distance. Moving bodies are
            // checked every tick in onTick.
            double clip = maxDistance;
            final ClientLevel level = Minecraft.getInstance().level;
            if (level != null) {
                final Entity self = caster();
                final BlockHitResult block = level.clip(new ClipContext(
                    muzzle, muzzle.add(dir.scale(maxDistance)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self));
                if (block.getType() == HitResult.Type.BLOCK)
                    clip = block.getLocation().distanceTo(muzzle);
            }
            reach = clip;

            anim = BasicAnims.ki(step, fire, settle);
        }

        @Override
        int mode() {
            return KI;
        }

        @Override
        public boolean finished() {
            // Ends 10 ticks after the impact, or 10 ticks after a full flight that never stopped.
            final float end = stopDist >= 0
                ? impactTime() + 10F
                : fire + BasicMoves.KiBasic.flightTicks(step) + 10F;
            return age > end;
        }

        private float impactTime() {
            // Example: fire 5, stopDist 6 and speed 1.5 give an impact at tick 9.
            return fire + (float) (stopDist / speed);
        }

        private Vec3 at(final double distance) {
            return muzzle.add(dir.scale(distance));
        }

        @Override
        protected void onTick(final Minecraft mc, final ClientLevel level, final int tick) {
            // Once stopped, or before firing, no checks run.
            if (stopDist >= 0 || tick < fire) return;
            // Covers the stretch flown during this tick, capped at the block reach. Example: speed
            // 1.5 at fire + 2 gives 3 to 4.5.
            final double a = speed * (tick - fire), b = Math.min(speed * (tick + 1 - fire), reach);
            final Vec3 from = at(a), to = at(b);
            final Entity self = caster();
            double best = Double.MAX_VALUE;
            for (final LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(radius + 1), x -> x != self && x.isAlive() && !x.isSpectator())) {
                final Vec3 mid = e.position().add(0, e.getBbHeight() * 0.5, 0);
                // A body counts when its centre is within the shot radius, half its width and a
                // quarter of its height from the segment. Its stop distance is its centre
                // projected on the path, clamped into this tick's stretch, and the nearest body
                // wins.
                if (Move.segmentDistance(mid, from, to) <= radius + e.getBbWidth() * 0.5 + e.getBbHeight() * 0.25)
                    best = Math.min(best, Mth.clamp(mid.subtract(muzzle).dot(dir), a, b));
            }
            if (best < Double.MAX_VALUE) {
                stopDist = best;
                struck = true;
            } else if (b >= reach) {
                stopDist = reach;
                struck = reach < 21.5;
            }
        }

        @Override
        float draw(final Frame frame, final Shape shape, final float age) {
            // The heavy finisher's orb is about twice the size of the light shots.
            final float orbR = heavy ? 0.28F : 0.13F;

            // Before firing, the heavy shot's orb grows from 15% to full size over the wind-up,
            // and shrinks to 45% in first person.
            if (age < fire) {
                // The heavy shot gathers at the muzzle, smaller in first person.
                if (heavy) shape.orb(muzzle, orbR * Mth.clamp(age / fire, 0.15F, 1) * (firstPerson() ? 0.45F : 1), 1.0F);
                return 1.0F;
            }

            final double travelled = speed * (age - fire);
            final double tip = stopDist >= 0 ? Math.min(travelled, stopDist) : Math.min(travelled, reach);
            // The streak trails 2.6 blocks behind the tip for the heavy shot and 1.8 otherwise. It
            // shortens at the stop because the tip is clamped while the tail keeps moving.
            final double tailFrom = Math.max(0, travelled - (heavy ? 2.6 : 1.8));
            if (tailFrom < tip)
                shape.pen().point(at(tailFrom), 1e-4f).point(at(tip), orbR * 0.6F);

            // -1 means still in flight; otherwise it is the ticks since impact.
            final float since = stopDist >= 0 ? age - impactTime() : -1;
            if (since < 0) {
                shape.orb(at(tip), orbR, 1.0F);
                final float grow = span(age, fire, 3);
                // A short ring at the muzzle during the first 3 ticks of flight; hidden in first
                // person, where it would sit at the eye.
                if (grow < 1 && !firstPerson())
                    shape.ring(muzzle, dir, (heavy ? 0.15F : 0.08F) + (heavy ? 0.55F : 0.3F) * easeOut(grow), 0.015F, 1 - grow);
                return 1.0F;
            }

            // Flash, then a ring at the point of contact.
            final float flash = span(since, 0, 3);
            // The orb swells 60% while it fades over 3 ticks after the stop.
            if (flash < 1) shape.orb(at(tip), orbR * (1 + 0.6F * flash), 1 - flash);
            final float grow = span(since, 0, heavy ? 7 : 5);
            if (struck && grow < 1)
                shape.ring(at(tip), dir, 0.1F + (heavy ? 1.3F : 0.6F) * easeOut(grow), heavy ? 0.03F : 0.02F, 1 - grow);
            return 1.0F;
        }
    }

    public static final class Shadow extends Basic {
        /**
         * Ticks the mark stays before it closes by itself.
         */
        private static final int MARK_LIFE = 24;
        /**
         * Ticks the mark takes to close after release.
         */
        private static final float CLOSE = 5;

        /**
         * Body the mark follows, when one was within reach at the hit.
         */
        private Entity markOn;
        private Vec3 markOffset, markAt, markDir;
        /**
         * Age at which closing began, or -1 while the mark is open.
         */
        private float closeAt = -1;

        public Shadow(final FxPayload p) {
            // The finisher only lives 10 ticks past its hit. Earlier steps live long enough for
            // the mark to stay MARK_LIFE ticks and then close.
            super(p, BasicMoves.ShadowBasic.HIT[step(p)], step(p) == 3
                ? BasicMoves.ShadowBasic.HIT[3] + 10
                : BasicMoves.ShadowBasic.HIT[step(p)] + MARK_LIFE + 8, lunges(p));
            anim = BasicAnims.shadow(step, hitAt, settle);
        }

        @Override
        int mode() {
            return SHADOW;
        }

        @Override
        public boolean finished() {
            // A closed mark ends the effect two ticks after its closing finishes, even before life
            // runs out.
            return super.finished() || (closeAt >= 0 && age > closeAt + CLOSE + 2);
        }

        @Override
        void release() {
            // The first call starts closing; later calls and calls with no mark do nothing. onTick
            // calls it MARK_LIFE ticks after the hit.
            if (markAt != null && closeAt < 0) closeAt = age;
        }

        @Override
        protected void onTick(final Minecraft mc, final ClientLevel level, final int tick) {
            if (tick == hitAt) {
                if (step == 3) {
                    // The finisher closes the marks left by the earlier steps.
                    FxManager.release(casterId(), skill, this);
                    // The finisher leaves no mark of its own.
                    return;
                }
                final Entity other = target();
                final Vec3 at = contact(1, 3.0);
                final Entity self = caster();
                // A target within 4.4 is marked, and the mark keeps its offset from the body so it
                // follows it. With no caster, the distance is measured to the target itself, which
                // is 0.
                if (other != null && other.distanceTo(self == null ? other : self) <= 4.4) {
                    markOn = other;
                    markOffset = at.subtract(other.position());
                }
                markAt = at;
                // Per-step slit angle, 0.75, -0.6 or 1.35 radians from the caster's right toward
                // up, plus a seed-based offset of up to ±0.2.
                final double a = new double[]{0.75, -0.6, 1.35}[step] + (seedF - 0.5) * 0.4;
                markDir = right.scale(Math.cos(a)).add(UP.scale(Math.sin(a)));
            }
            // An earlier step's mark closes by itself MARK_LIFE ticks after the hit if nothing
            // released it first.
            if (step < 3 && tick == hitAt + MARK_LIFE) release();
        }

        @Override
        float draw(final Frame frame, final Shape shape, final float age) {
            final float pt = frame.partial();
            final Vec3 feet = casterFeet(pt);
            final Vec3 out = forward, side = right;

            // Steps 0 to 2 are short arcs of radius 1.1–1.2. The finisher is a wider sweep with
            // four rays at the contact point.
            switch (step) {
                case 0 -> {
                    final float[] trail = trail(age, hitAt - 1.2F, 1.5F, 3.5F);
                    arc(shape, feet, 1.3, side.scale(Math.cos(0.5)).add(UP.scale(Math.sin(0.5))), 1.2, 1.4, -0.9, trail, 0.03F, 8);
                }
                case 1 -> {
                    final float[] trail = trail(age, hitAt - 1.2F, 1.5F, 3.5F);
                    arc(shape, feet, 1.25, side.scale(Math.cos(-0.4)).add(UP.scale(Math.sin(-0.4))), 1.2, -1.4, 0.9, trail, 0.03F, 8);
                }
                case 2 -> {
                    final float[] trail = trail(age, hitAt - 1.2F, 1.5F, 3.5F);
                    arc(shape, feet, 0.9, UP, 1.1, -2.0, -0.2, trail, 0.03F, 8);
                }
                default -> {
                    arc(shape, feet, 0.95, side, 1.4, 2.8, -2.8, trail(age, hitAt - 1.5F, 2, 4), 0.045F, 10);
                    final float flash = span(age, hitAt, 5);
                    if (age >= hitAt && flash < 1) rays(shape, contact(pt, 3.0), out, 4, flash, 0.25, 0.6, 0.035F);
                }
            }

            // The mark: an eye-shaped slit that follows the marked body.
            if (markAt == null || step == 3) return 1.0F;
            // If the marked body died or there was none, the mark stays at the fixed contact
            // point.
            final Entity target = markOn != null && markOn.isAlive() ? markOn : null;
            final Vec3 at = target != null ? target.getPosition(pt).add(markOffset) : markAt;
            final Vec3 cut = markDir;

            // Stays 0 until closing starts, then reaches 1 after CLOSE ticks.
            final float fade = closeAt < 0 ? 0 : span(age, closeAt, CLOSE);
            if (fade >= 1) return 1.0F;
            // Lid thickness breathes by about ±11% with the age and thins with (1 - fade)^1.5
            // while closing.
            final float lid = (0.055F + 0.006F * (float) Math.sin(age * 0.8F)) * (float) Math.pow(1 - fade, 1.5);
            // The slit opens to a half-length of 0.48 over 2 ticks after the hit.
            final double open = 0.48 * easeOut(span(age, hitAt, 2));
            shape.pen()
                .point(at.subtract(cut.scale(open)), 1e-4f)
                .point(at.subtract(cut.scale(open * 0.5)), lid * 0.75F)
                .point(at, lid)
                .point(at.add(cut.scale(open * 0.5)), lid * 0.75F)
                .point(at.add(cut.scale(open)), 1e-4f);

            // While closing, a dark line stretches across the slit, and two bright slivers move
            // away on either side of it and shrink.
            if (fade > 0) {
                final double pull = 0.5 + 0.55 * fade;
                shape.line(at.subtract(cut.scale(pull)), at.add(cut.scale(pull)), -0.018F * (1 - fade), -1e-4f);
                final Vec3 across = cut.cross(out);
                // When the slit runs along the facing, their cross product vanishes, so the
                // slivers spread vertically instead.
                final Vec3 spread = across.lengthSqr() < 1.0e-6 ? UP : across.normalize();
                for (int sign = -1; sign <= 1; sign += 2) {
                    final Vec3 eye = at.add(spread.scale(sign * (0.1 + 0.35 * fade)));
                    shape.sliver(eye.subtract(cut.scale(0.25 * (1 - fade))), eye.add(cut.scale(0.25 * (1 - fade))), 0.025F * (1 - fade));
                }
            }
            return 1.0F;
        }
    }

    public static final class Thunder extends Basic {
        /**
         * Stored charges from aux z; only the finisher uses them, to size its ring and sparks.
         */
        private final int charges;
        /**
         * Body that got charged by an earlier step; an arc crawls over it until release.
         */
        private Entity charged;
        /**
         * Age at release, or -1 before it.
         */
        private float releasedAt = -1;

        public Thunder(final FxPayload p) {
            // The hit tick depends on the step and on whether the caster lunged. The finisher
            // lives 10 ticks past it, other steps 22.
            super(p, BasicMoves.ThunderBasic.hitTick(step(p), lunges(p)),
                BasicMoves.ThunderBasic.hitTick(step(p), lunges(p)) + (step(p) == 3 ? 10 : 22), lunges(p));
            charges = (int) Math.round(aux.z);
            anim = BasicAnims.thunder(step, hitAt, settle);
        }

        @Override
        int mode() {
            return THUNDER;
        }

        @Override
        void release() {
            // Only the first release counts.
            if (releasedAt < 0) releasedAt = age;
        }

        @Override
        public boolean finished() {
            // A released effect ends one tick later.
            return super.finished() || (releasedAt >= 0 && age > releasedAt + 1);
        }

        @Override
        protected void onTick(final Minecraft mc, final ClientLevel level, final int tick) {
            if (tick != hitAt) return;
            // The finisher releases the charges laid by earlier steps and does not charge anyone
            // itself.
            if (step == 3) {
                FxManager.release(casterId(), skill, this);
                return;
            }
            // Only a body in reach at the hit is charged.
            final Entity other = target();
            // Only a target within 4.6 of a present caster is charged.
            final Entity self = caster();
            if (other != null && self != null && other.distanceTo(self) <= 4.6) charged = other;
        }

        @Override
        float draw(final Frame frame, final Shape shape, final float age) {
            final float pt = frame.partial();
            final Vec3 at = contact(pt, 3.2);
            // The generator is re-seeded from the effect seed and the whole tick, so a bolt keeps
            // its shape for all frames in a tick and changes at each new tick.
            final RandomSource rng = RandomSource.create(seed + (long) Math.floor(age) * 7919L);

            if (step == 3) {
                // A bolt from the hand to the contact point, then a ring sized by the charges.
                final float burst = span(age, hitAt, 6);
                if (age >= hitAt - 0.5F && age < hitAt + 3) {
                    final Vec3 hand = casterFeet(pt).add(0, 1.35, 0).add(forward.scale(0.45)).add(right.scale(0.32));
                    shape.bolt(hand, at, 6, 0.12, 0.028F * (1 - span(age, hitAt + 1, 2)), rng);
                }
                if (age >= hitAt && burst < 1) {
                    shape.ring(at, UP, 0.3F + (0.9F + 0.25F * charges) * easeOut(burst), 0.022F, 1 - burst);
                    sparks(shape, at, 3, burst, 0.5 + 0.15 * charges, rng);
                }
                return 1.0F;
            }

            // Earlier steps burst four sparks at the contact for 2.5 ticks after the hit.
            final float sparkT = span(age, hitAt, 2.5F);
            if (age >= hitAt && sparkT < 1) sparks(shape, at, 4, sparkT, 0.38, rng);

            // The charged arc shows only while the body is alive, after the hit and before
            // release.
            if (charged != null && charged.isAlive() && age > hitAt && releasedAt < 0) {
                // A fresh seed about every two-thirds of a tick, with a 70% chance of drawing,
                // makes the arc flicker on and off.
                final RandomSource flicker = RandomSource.create(seed * 31L + (long) Math.floor(age * 1.5F));
                if (flicker.nextFloat() > 0.3F) {
                    // A flickering arc crawling around the charged body.
                    final RandomSource arcRng = RandomSource.create(seed + (long) Math.floor(age / 2) * 104729L);
                    // Arc shapes change every two ticks. Points are scattered on a cylinder
                    // slightly wider than the body, between 0.1 and 0.95 of its height. The first
                    // and last points are near zero so the arc tapers.
                    final Vec3 body = charged.getPosition(pt);
                    final double radius = charged.getBbWidth() * 0.55 + 0.05, height = charged.getBbHeight();
                    shape.pen();
                    for (int i = 0; i < 6 && shape.room() > 1; i++) {
                        final double a = arcRng.nextDouble() * Mth.TWO_PI;
                        shape.point(body.add(Math.cos(a) * radius, 0.10 + arcRng.nextDouble() * height * 0.85, Math.sin(a) * radius),
                            i == 0 || i == 5 ? 1e-4f : 0.009F);
                    }
                }
            }
            return 1.0F;
        }

        /**
         * Short forked strokes bursting out of a point.
         */
        private void sparks(final Shape shape, final Vec3 at, final int count, final float age, final double reach, final RandomSource rng) {
            // Each spark is a three-point stroke: a start that creeps out as age grows, a jittered
            // bend at 45% and a faint end at full reach. The directions are flattened vertically
            // by 0.7.
            for (int i = 0; i < count; i++) {
                final Vec3 dir = new Vec3(rng.nextGaussian(), rng.nextGaussian() * 0.7, rng.nextGaussian()).normalize();
                final Vec3 branch = at.add(dir.scale(reach * 0.45)).add(rng.nextGaussian() * 0.06, rng.nextGaussian() * 0.06, rng.nextGaussian() * 0.06);
                if (shape.room() >= 4) shape.pen().point(at.add(dir.scale(reach * 0.1 * age)), 0.012F * (1 - age))
                    .point(branch, 0.01F * (1 - age))
                    .point(at.add(dir.scale(reach)), 1e-4f);
            }
        }
    }

    /**
     * Clones strike beside, behind or after the caster, then shatter.
     */
    public static final class Mirage extends Basic {
        /**
         * Clone opacity.
         */
        private static final float SOLID = 0.72F;

        /**
         * Ticks the echo lags behind the caster.
         */
        private static final int ECHO = 3;

        /**
         * The finisher's side kick for plain variant 0; the other clones strike with a generic
         * motion.
         */
        private final Anim cloneAnim;
        /**
         * Target position recorded on every tick up to the hit, so flanking clones stay where the
         * target stood when the blow landed.
         */
        private Vec3 flankTarget;
        /**
         * Whether the target was alive and in reach at the hit; hitstop, blows and tilts depend on
         * it.
         */
        private boolean connected;

        public Mirage(final FxPayload p) {
            super(p, BasicMoves.MirageBasic.hitTick(step(p), variant(p)),
                BasicMoves.MirageBasic.hitTick(step(p), variant(p)) + 16, lunges(p));
            anim = BasicAnims.mirage(step, variant, hitAt, settle);
            cloneAnim = step == 3 && variant == 0
                ? BasicAnims.mirageSideKick(hitAt) : BasicAnims.mirageCloneStrike(hitAt);
        }

        @Override
        int mode() {
            return MIRAGE;
        }

        private boolean feint() {
            return variant == 3;
        }

        /**
         * The first two steps are repeated by a delayed echo.
         */
        private boolean echo() {
            // Steps 0 and 1 without a feint get a delayed echo clone.
            return !feint() && step < 2;
        }

        private float shatterAt() {
            // Example: hitAt 6 shatters at 12 with an echo and at 9 without one.
            return echo() ? hitAt + ECHO + 3.0F : hitAt + 3.0F;
        }

        @Override
        protected float hitstop() {
            // No freeze on a whiff; the echo steps freeze half as long.
            return connected ? (echo() ? HITSTOP * 0.5F : HITSTOP) : 0;
        }

        @Override
        protected void onTick(final Minecraft mc, final ClientLevel level, final int tick) {
            final Entity other = target();
            // Updates stop after the hit, freezing the flank point.
            if (tick <= hitAt) flankTarget = other != null ? other.position() : null;
            if (tick != hitAt) return;
            final Entity self = caster();
            connected = other != null && self != null && other.isAlive()
                && other.distanceTo(self) <= 3.2 + (feint() ? 2.6 : 1.4);
            if (connected) FxManager.shake(other.position(), echo() ? 0.08F : 0.16F, 16);
        }

        /**
         * Clone positions: the start point for a feint, beside the caster for an echo,
         * otherwise around the target.
         */
        private Vec3[] echoes(final float partial) {
            // A feint leaves one clone at the starting point. An echo stands 1.4 ahead, to the
            // right for step 0 and to the left for step 1. Step 2 places one clone past the target
            // along the caster's facing, and the rest flank the target on both sides.
            if (feint()) return new Vec3[]{origin};
            if (echo()) {
                final double side = step == 0 ? 1 : -1;
                return new Vec3[]{casterFeet(partial).add(right.scale(side)).add(forward.scale(1.4))};
            }
            final Vec3 point = flankTarget != null ? flankTarget : origin.add(forward.scale(2.4));
            final Entity other = target();
            // Without a target, a half-width of 0.3 is assumed.
            final double half = other != null ? other.getBbWidth() * 0.5 : 0.3;
            if (step == 2) return new Vec3[]{point.add(forward.scale(half + 0.75))};
            return new Vec3[]{point.add(right.scale(half + 0.9)), point.subtract(right.scale(half + 0.9))};
        }

        /**
         * Animation time that holds at the hit for the hitstop.
         */
        private float frozen(final float age, final float anticipation) {
            // Example: anticipation 6 and hold 2 give age 7 sampled at 6 and age 9 at 7.
            final float hold = hitstop();
            return age <= anticipation ? age : Math.max(anticipation, age - hold);
        }

        @Override
        public void clones(final float partial, final List<Clone> out) {
            final float age = this.age + partial;
            // No clones once they shatter.
            if (age >= shatterAt()) return;

            // Feint clones appear at once, echoes a tick before the hit, others three ticks
            // before. They fade in over 2 ticks to SOLID, and echoes drop to 60% in first person.
            final float begin = feint() ? 0 : echo() ? hitAt - 1 : hitAt - 3F;
            if (age < begin) return;
            final float arrive = SOLID
                * Mth.clamp((age - begin) / 2F, 0, 1)
                * (echo() && firstPerson() ? 0.6F : 1);
            final Vec3[] twins = echoes(partial);
            final Vec3 aim = flankTarget != null ? flankTarget : origin.add(forward.scale(2.4));

            for (int i = 0; i < twins.length; i++) {
                // Flanking clones face the target; echoes and feints keep the caster's facing.
                final float yaw = echo() || feint() ? data.yaw() : Move.yawOf(aim.subtract(twins[i]));

                // An echo replays the caster's own animation ECHO ticks late, mirrored on step 1
                // to match its left-side position.
                BodyPose cpose;
                if (echo()) {
                    cpose = anim.sample(frozen(age - ECHO, hitAt));
                    if (cpose != null && step == 1) cpose = cpose.mirrored();
                } else {
                    cpose = cloneAnim.sample(frozen(age, hitAt));
                    if (cpose != null && step == 3 && !feint() && i == 1)
                        cpose = cpose.mirrored();      // the second clone uses the other leg
                }
                // Each clone carries the caster's identity, so it renders as the caster's double.
                out.add(new Clone(data.caster(), twins[i], yaw, cpose, arrive));
            }

            // Feint: afterimages along the path.
            if (feint() && age < hitAt) {
                // The feint leaves two fainter afterimages at 35% and 70% along the path, only
                // before the hit.
                final Vec3 now = casterFeet(partial);
                out.add(new Clone(data.caster(), origin.lerp(now, 0.35), data.yaw(), null, SOLID * 0.3F));
                out.add(new Clone(data.caster(), origin.lerp(now, 0.7), data.yaw(), null, SOLID * 0.15F));
            }
        }

        /**
         * One landed hit: where it lands, the push direction, its strength and the tick it lands.
         */
        private record Blow(Vec3 at, Vec3 from, float power, float born) {}

        /**
         * The hits landed on the target, only if the strike connected.
         */
        private List<Blow> blows(final float partial) {
            // Rebuilt on every call from the target's current position, so blows follow a moving
            // target. Without a connection the list is empty.
            final List<Blow> out = new ArrayList<>();
            final Entity other = target();
            if (!connected || other == null) return out;
            final Vec3 mid = other.getPosition(partial).add(0, other.getBbHeight() * 0.6, 0);
            final double reach = other.getBbWidth() * 0.45;
            final Vec3 push = forward;
            if (feint()) {
                // The feint hits from the front and the back at once, the front blow stronger.
                out.add(new Blow(mid.add(push.scale(reach)), push.scale(-1), 1.4F, hitAt));
                out.add(new Blow(mid.subtract(push.scale(reach)), push, 1.0F, hitAt));
                return out;
            }
            // The caster's blow strengthens with the step: 0.8, 1.2 for step 2 and 1.6 for the
            // finisher.
            out.add(new Blow(mid.subtract(push.scale(reach)), push, step == 3 ? 1.6F : step == 2 ? 1.2F : 0.8F, hitAt));
            if (echo()) {
                // The echo lands a weaker second blow ECHO ticks later, slightly higher.
                out.add(new Blow(mid.subtract(push.scale(reach)).add(0, 0.15, 0), push, 0.6F, hitAt + ECHO));
            } else if (step == 2) {
                out.add(new Blow(mid.add(push.scale(reach)), push.scale(-1), 1.1F, hitAt));
            } else {
                // Twin clones hit from both flanks.
                out.add(new Blow(mid.add(right.scale(reach)).subtract(0, 0.25, 0), right.scale(-1), 1.1F, hitAt));
                // A rightward push from the left flank; the line above pushes leftward from the
                // right.
                out.add(new Blow(mid.subtract(right.scale(reach)).subtract(0, 0.25, 0), right, 1.1F, hitAt));
            }
            return out;
        }

        /**
         * One hit: a cross, rays and a ring at the hit point.
         */
        private void impact(final Frame frame, final List<Pass> out, final Blow blow, final float now) {
            // Each blow lasts 6 ticks.
            final float u = (now - blow.born) / 6F;
            if (u < 0 || u >= 1) return;
            final Shape shape = new Shape(frame);
            // lateral and vertical span the plane facing the push, with the caster's right as the
            // fallback for a vertical push.
            final Vec3 facing = blow.from.normalize();
            final Vec3 across = facing.cross(UP);
            final Vec3 lateral = across.lengthSqr() < 1.0e-6 ? right : across.normalize();
            final Vec3 vertical = facing.cross(lateral).normalize();
            final float power = blow.power;
            // During the first 35% an X of two slivers shrinks away.
            if (u < 0.35F) {
                final float slash = 0.45F * power * (1 - u / 0.35F);
                shape.sliver(blow.at.subtract(lateral.add(vertical).scale(slash * 0.7)),
                    blow.at.add(lateral.add(vertical).scale(slash * 0.7)), 0.03F * power);
                shape.sliver(blow.at.subtract(lateral.subtract(vertical).scale(slash * 0.7)),
                    blow.at.add(lateral.subtract(vertical).scale(slash * 0.7)), 0.03F * power);
            }
            // The seed mixes the blow time and the hit point's x, so the ray angles differ per
            // blow and shift as the target moves.
            final RandomSource rng = RandomSource.create(seed + (long) (blow.born * 31) + (long) (blow.at.x * 7));
            final float grow = easeOut(Math.min(1, u * 1.6F));
            // Five rays rotated with random jitter and tilted forward along the push. They fly
            // outward up to 0.75 * power and shorten as they fade.
            for (int i = 0; i < 5; i++) {
                final double angle = i * Mth.TWO_PI / 5.0 + rng.nextFloat() * 0.8;
                final Vec3 dir = lateral.scale(Math.cos(angle)).add(vertical.scale(Math.sin(angle)))
                    .add(facing.scale(0.35 + rng.nextFloat() * 0.3)).normalize();
                final Vec3 start = blow.at.add(dir.scale(0.12 + 0.75 * power * grow));
                shape.line(start, start.add(dir.scale(0.28 * power * (1 - u))), 0.026F * power * (1 - u), 1.0e-4f);
            }
            final float core = Math.min(1, u * 1.4F);
            // A ring facing the push grows to 0.12 + 0.85 * power; a 0.008 floor keeps its width
            // above zero while it fades.
            shape.ring(blow.at.add(facing.scale(0.05)), facing, 0.12F + 0.85F * power * easeOut(core), 0.03F * (1 - core) + 0.008F, 1 - core);
            // A pass of its own, since a shape holds only one ring.
            out.add(shape.pass(MIRAGE, 1F, seedF * 100));
        }

        @Override
        public void passes(final Frame frame, final List<Pass> out) {
            // The base pass comes first, then one pass per blow.
            super.passes(frame, out);
            final float now = ticks(frame);
            for (final Blow blow : blows(frame.partial())) impact(frame, out, blow, now);
        }

        @Override
        public void screen(final Frame frame, final ScreenFx fx) {
            final float now = ticks(frame);
            // Each blow pops on its own; zoom is applied per blow, while shake and aberration keep
            // only the strongest value.
            for (final Blow blow : blows(frame.partial())) {
                final float pop = pulse(now, blow.born, 0.55F);
                if (pop <= 0) continue;
                final float[] uv = uv(blow.at);
                fx.zoom(0.14F * blow.power * pop, uv);
                fx.shake = Math.max(fx.shake, 0.09F * blow.power * pop);
                fx.aberration = Math.max(fx.aberration, 0.18F * blow.power * pop);
            }
        }

        @Override
        public Tilt tilt(final int entityId, final float partial) {
            // Only the recorded target tilts, and only when the strike connected and the target is
            // a living entity.
            if (!connected || entityId != data.target() || !(target() instanceof LivingEntity struck)) return null;
            float pitch = 0, yaw = 0;
            final float now = age + partial;
            final Vec3 forward = Move.forwardOf(Mth.rotLerp(partial, struck.yBodyRotO, struck.yBodyRot));
            final Vec3 side = Move.rightOf(forward);
            for (final Blow blow : blows(partial)) {
                final float t = now - blow.born;
                if (t < 0 || t > 9) continue;
                // Damped oscillation. Example: at t = 0 the factor is 1; at t = 3 it is about 0.26
                // * -0.51, or -0.13, so the body tips back past rest. The finisher kicks 16,
                // others 11, scaled by power.
                final float kick = (step == 3 ? 16F : 11F) * blow.power
                    * (float) (Math.exp(-t * 0.45) * Math.cos(t * 0.7));
                final Vec3 from = blow.from.normalize();
                // The push is split along the target's own body axes: backward gives pitch,
                // sideways gives yaw.
                pitch += kick * (float) from.dot(forward.scale(-1));
                yaw += kick * (float) from.dot(side);
            }
            // Step 2 replaces the summed pitch with a fixed -18 oscillation and keeps yaw.
            if (step == 2 && !feint()) {
                final float t = now - hitAt;
                if (t >= 0 && t <= 9) pitch = -18F * (float) (Math.exp(-t * 0.45) * Math.cos(t * 0.7));
            }
            // Returns null when both angles are below 0.05 degrees, so negligible tilts cost
            // nothing.
            return Math.abs(pitch) < 0.05f && Math.abs(yaw) < 0.05f ? null : new Tilt(pitch, yaw, 0.15F);
        }

        @Override
        float draw(final Frame frame, final Shape shape, final float age) {
            final float shatter = shatterAt();
            // Shards fly for 5 ticks from the moment the clones vanish.
            final float shard = span(age, shatter, 5);
            if (age >= shatter && shard < 1) {
                // Each clone shatters into shards.
                final RandomSource rng = RandomSource.create(seed);
                // Seeded only by the effect seed, so the shard directions stay the same in every
                // frame and only their distance and length change.
                for (final Vec3 eye : echoes(frame.partial())) {
                    final Vec3 chest = eye.add(0, 1.1, 0);
                    for (int i = 0; i < 4; i++) {
                        final Vec3 dir = new Vec3(rng.nextGaussian(), rng.nextGaussian() * 0.8, rng.nextGaussian()).normalize();
                        final Vec3 start = chest.add(dir.scale(0.2 + 0.9 * easeOut(shard)));
                        shape.line(start, start.add(dir.scale(0.22 * (1 - shard))), 0.022F * (1 - shard), 1.0e-4f);
                    }
                }
            }
            return 1.0F;
        }
    }

    public static final class Celestial extends Basic {
        public Celestial(final FxPayload p) {
            // The effect lives 16 ticks past the hit.
            super(p, hit(p), hit(p) + 16, lunges(p));
            anim = BasicAnims.celestial(step, variant, hitAt, settle);
        }

        /**
         * A plunge hits when the fall ends.
         */
        private static int hit(final FxPayload p) {
            // The plunge (variant 4) reuses the blade dive timing from the fall height; otherwise
            // the style's step table decides.
            return variant(p) == 4
                ? BasicMoves.BladeBasic.diveTicks(p.origin().y - p.extra().y) : BasicMoves.CelestialBasic.HIT[step(p)];
        }

        @Override
        int mode() {
            return CELESTIAL;
        }

        @Override
        public void blades(final float partial, final List<dev.beldazo.ultimatebattle.client.sword.Blade> out) {
            // The finisher's three flying swords.
            if (step != 3 || variant != 0) return;
            // Swords rise during the first 2 ticks and vanish 2 ticks after the hit. Around the
            // hit they slide 4.9 forward and 0.5 down.
            final float age = this.age + partial;
            if (age > hitAt + 2) return;
            final float up = easeOut(span(age, 0, 2));
            final float descend = easeOut(span(age, hitAt - 1, 1.2F));
            final Vec3 feet = casterFeet(partial);
            for (int i = -1; i <= 1; i++) {
                // Three swords in a row 0.75 apart, the middle one 0.2 higher than the side ones.
                final Vec3 eye = feet.add(0, 1.85 + (i == 0 ? 0.3 : 0.1), 0).subtract(forward.scale(0.35))
                    .add(right.scale(0.75 * i))
                    .add(forward.scale(4.9 * descend)).add(0, -0.5 * descend, 0);
                out.add(new dev.beldazo.ultimatebattle.client.sword.Blade(eye, forward, right, 1.1F * up, false));
            }
        }

        @Override
        float draw(final Frame frame, final Shape shape, final float age) {
            final Vec3 feet = casterFeet(frame.partial());
            final Vec3 out = forward, side = right;

            if (variant == 4) {
                final float fall = span(age, hitAt + 1, 5);
                // A streak from the jump start to the current body, gone 6 ticks after the hit.
                if (age < hitAt + 6) shape.sliver(origin.add(0, 1.4, 0), feet.add(0, 0.6, 0).add(out.scale(0.6)), 0.035F * (1 - fall));
                if (age >= hitAt) {
                    final float shock = span(age, hitAt, 6);
                    // The landing ring and rays sit at the payload's extra point, the landing
                    // spot, nudged forward.
                    final Vec3 ground = extra.add(0, 0.05, 0).add(out.scale(0.6));
                    shape.ring(ground, UP, 0.3F + 1.5F * easeOut(shock), 0.022F, 1 - shock);
                    if (shock < 1) rays(shape, ground.add(0, 0.05, 0), UP, 4, shock, 0.3, 0.9, 0.025F);
                }
                return 1.0F;
            }

            switch (step) {
                case 0 -> {
                    // Step 0 is a thrust reaching 3.6 blocks.
                    final float lift = easeOut(span(age, hitAt - 1, 1.2F));
                    final float fade = span(age, hitAt + 1.5F, 4.5F);
                    if (lift > 0 && fade < 1) {
                        final Vec3 tip = feet.add(0, 1.35, 0).add(out.scale(0.4));
                        final Vec3 reach = tip.add(out.scale(0.05 + 3.6 * lift));
                        shape.pen().point(tip, 1e-4f).point(tip.lerp(reach, 0.75), 0.03F * (1 - fade)).point(reach, 1e-4f);
                    }
                }
                case 1 -> {
                    final float[] trail = trail(age, hitAt - 1.2F, 1.6F, 5);
                    arc(shape, feet, 1.25, side.scale(Math.cos(0.9)).add(UP.scale(Math.sin(0.9))), 1.8, -1.8, 1.8, trail, 0.045F, 12);
                }
                case 2 -> arc(shape, feet, 1.15, side, 1.9, 1.9, -1.9, trail(age, hitAt - 1.2F, 1.6F, 5), 0.045F, 12);
                default -> {
                    // Trails behind the three flying swords.
                    final float plunge = easeOut(span(age, hitAt - 1, 1.2F));
                    final float descend = span(age, hitAt + 0.5F, 4.0F);
                    // The trails follow the same positions as the swords in blades and are hidden
                    // in first person.
                    if (plunge > 0 && descend < 1 && !firstPerson()) {
                        for (int i = -1; i <= 1; i++) {
                            final Vec3 eye = feet.add(0, 1.85 + (i == 0 ? 0.3 : 0.1), 0).subtract(out.scale(0.35)).add(side.scale(0.75 * i));
                            final Vec3 tip = eye.add(out.scale(4.9 * plunge)).add(0, -0.5 * plunge, 0);
                            final double len = Math.min(1.4, tip.distanceTo(eye));
                            shape.line(tip.subtract(out.scale(len)), tip, 1e-4f, 0.02F * (1 - descend));
                        }
                    }
                }
            }
            return 1.0F;
        }
    }

    /**
     * A star shot along a path; heavy shots can hold on the struck body before bursting.
     */
    public static final class Cosmic extends Basic {
        /**
         * Fire tick, equal to hitAt.
         */
        private final int fire;
        private final double speed, radius;
        private final boolean heavy;
        private final Vec3 muzzle, dir;

        /**
         * Path distance where the star stopped, or -1 while it is flying.
         */
        private double stopDist = -1;
        /**
         * Id of the body the shot stopped in, or -1.
         */
        private int struckId = -1;

        /**
         * The fire tick depends on both step and variant.
         */
        public Cosmic(final FxPayload p) {
            super(p, BasicMoves.CosmicBasic.fire(step(p), variant(p)), 80, false);
            fire = hitAt;
            speed = BasicMoves.CosmicBasic.speed(step, variant);
            radius = BasicMoves.CosmicBasic.radius(step, variant);
            // The finisher and variant 5 are heavy, with a bigger orb, a hold on struck bodies and
            // stronger feedback.
            heavy = step == 3 || variant == 5;
            muzzle = aim;
            dir = extra.lengthSqr() > 1e-6 ? extra.normalize() : forward;
            anim = BasicAnims.cosmic(step, variant, fire, settle);
        }

        @Override
        int mode() {
            return COSMIC;
        }

        private Vec3 at(final double distance) {
            // Positions come from the shared path function, keyed by distance travelled, so client
            // and move logic use the same curve.
            return BasicMoves.CosmicBasic.path(muzzle, dir, step, variant, distance);
        }

        private float impactTime() {
            return fire + (float) (stopDist / speed);
        }

        @Override
        public boolean finished() {
            // A stopped star lasts through its burst delay plus 10 ticks.
            final float end = stopDist >= 0
                ? impactTime() + burstAfter() + 10F
                : fire + BasicMoves.CosmicBasic.flightTicks(step, variant) + 10F;
            return age > end;
        }

        @Override
        protected void onTick(final Minecraft mc, final ClientLevel level, final int tick) {
            // No checks before firing or after the star stopped.
            if (stopDist >= 0 || tick < fire) return;
            // Travel is capped at 20 blocks.
            final double a = speed * (tick - fire), b = Math.min(speed * (tick + 1 - fire), 20.0);
            final Vec3 from = at(a), to = at(b);
            final Entity self = caster();
            // Unlike Ki, blocks are clipped each tick along this tick's stretch, since the path
            // need not be straight.
            final BlockHitResult block = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self));
            // The block stop is turned into a path distance by adding the straight-line distance
            // from the stretch start, which assumes the stretch is nearly straight.
            final double blockAt = block.getType() == HitResult.Type.BLOCK
                ? a + block.getLocation().distanceTo(from) : Double.MAX_VALUE;
            double bodyAt = Double.MAX_VALUE;
            int bodyId = -1;
            for (final LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(radius + 1), x -> x != self && x.isAlive() && !x.isSpectator())) {
                final Vec3 mid = e.position().add(0, e.getBbHeight() * 0.5, 0);
                // The body test uses the same tolerance as Ki.
                if (Move.segmentDistance(mid, from, to) <= radius + e.getBbWidth() * 0.5 + e.getBbHeight() * 0.25) {
                    // Stop at the body's near face, never before this segment.
                    final double contact = Math.max(a, a + Mth.clamp(mid.subtract(from).dot(to.subtract(from).normalize()), 0, b - a) - e.getBbWidth() * 0.5 - 0.1);
                    // The stop lands on the near face: the centre projected onto the stretch,
                    // minus half the width and 0.1, but never behind this stretch's start.
                    // Example: a 4, projection 0.8, width 0.6 gives 4.4.
                    if (contact < bodyAt) {
                        bodyAt = contact;
                        bodyId = e.getId();
                    }
                }
            }
            // A body counts as struck only when it is no further than the block hit.
            if (bodyId >= 0 && bodyAt <= blockAt) struckId = bodyId;
            // The nearer of body and block wins. With neither, the star stops when it reaches the
            // cap.
            if (bodyAt < Double.MAX_VALUE || blockAt < Double.MAX_VALUE)
                stopDist = Math.min(bodyAt, blockAt);
            else if (b >= 20.0) stopDist = b;
        }

        /**
         * Heavy shots hold when they struck a body, and always for variant 5.
         */
        private boolean held() {
            // Only heavy stars hold. Variant 5 holds even when it hit only a block or nothing.
            return heavy && (struckId >= 0 || variant == 5);
        }

        private float burstAfter() {
            // Ticks from impact to the burst.
            return held() ? 4F : 1F;
        }

        /**
         * Where the star is: a held star follows the struck body.
         */
        private Vec3 impactAt(final float partial) {
            // A held star rides the struck body at 55% of its height, pulled back along the
            // horizontal travel by half the width plus 0.05. Without a body, the stop point on the
            // path is used.
            if (held() && struckId >= 0 && Minecraft.getInstance().level != null) {
                final Entity struck = Minecraft.getInstance().level.getEntity(struckId);
                if (struck != null) {
                    final Vec3 motion = new Vec3(dir.x, 0, dir.z);
                    final Vec3 travel = motion.lengthSqr() < 1.0e-6 ? Vec3.ZERO : motion.normalize();
                    return struck.getPosition(partial)
                        .add(0, struck.getBbHeight() * 0.55, 0)
                        .subtract(travel.scale(struck.getBbWidth() * 0.5 + 0.05));
                }
            }
            return at(stopDist);
        }

        private boolean bends() {
            // Warps, rings, screen feedback and tilts follow only a body hit or variant 5.
            return struckId >= 0 || variant == 5;
        }

        @Override
        float draw(final Frame frame, final Shape shape, final float age) {
            final float orbR = heavy ? 0.2F : 0.085F;
            // A short warp at the muzzle on release.
            final float snap = window(age, fire - 1, fire, fire + 0.5F, fire + 2);
            // A brief negative warp at the muzzle shapes the release. Its envelope comes from
            // window over the four times given around the fire tick.
            if (snap > 0.01F) shape.warp(muzzle, muzzle, heavy ? 0.8F : 0.45F, -0.9F * snap);

            if (age < fire) {
                // Before firing, a heavy star gathers at the muzzle as in Ki.
                if (heavy) shape.orb(muzzle, orbR * Mth.clamp(age / fire, 0.15F, 1) * (firstPerson() ? 0.45F : 1), 1.0F);
                return 1.0F;
            }
            final double travelled = speed * (age - fire);
            // In flight the star follows the path, clamped at the stop.
            final Vec3 star = at(stopDist >= 0 ? Math.min(travelled, stopDist) : travelled);
            final float since = stopDist >= 0 ? age - impactTime() : -1;
            if (since < 0) {
                shape.orb(star, orbR, 1.0F);
                return 1.0F;
            }

            final float burst = burstAfter();
            final Vec3 carry = impactAt(frame.partial());
            if (held()) {
                // The held star swells, breathes and dissolves at the burst.
                final float settle = easeOut(span(since, 0, 1.5F));
                // A held star swells toward 0.42 over 1.5 ticks and breathes 5% while waiting.
                // After the burst delay it shrinks as 1 - hold^2 over 1.5 ticks, under a strong
                // negative warp.
                final float hold = span(since, burst, 1.5F);
                final float swell = orbR + (0.42F - orbR) * settle;
                final float breath = 1 + 0.05F * Mth.sin(since * 5);
                final float heldR = swell * (1 - hold * hold) * breath;
                if (hold < 1) shape.orb(carry, heldR, 1.0F);
                shape.warp(carry, carry, 1.8F, -1.4F * window(since, 0, 1, burst, burst + 1));
            } else {
                // An unheld star flashes 70% larger in its first tick, then fades quadratically.
                final float flash = span(since, 0, 1);
                final float fade = span(since, 1, heavy ? 2.5F : 1.8F);
                if (fade < 1) shape.orb(carry, orbR * (1 + 0.7F * flash) * (1 - fade * fade), 1.0F);
                if (bends()) shape.warp(carry, carry, 1, -1.2F * window(since, 0, 0.4F, 0.8F, 1.6F));
            }
            if (bends()) {
                final float aftershock = span(since, burst, heavy ? 8 : 6);
                if (since >= burst && aftershock < 1) {
                    // The aftershock ring has zero width and a fading strength. It reaches 2.6 for
                    // variant 5, 2.2 for heavy stars and 1.1 otherwise.
                    final float reach = variant == 5 ? 2.6F : heavy ? 2.2F : 1.1F;
                    shape.ring(carry, dir, 0.15F + reach * easeOut(aftershock), 0,
                        (float) Math.pow(1 - aftershock, 1.5) * (heavy ? 1 : 0.7F));
                }
            }
            return 1.0F;
        }

        @Override
        public void screen(final Frame frame, final ScreenFx fx) {
            // No screen feedback in flight or for stops that do not bend.
            if (stopDist < 0 || !bends()) return;
            final float now = ticks(frame);
            final float since = now - impactTime();
            final float burst = burstAfter();
            final float weight = heavy ? 1.6F : 0.8F;
            final float[] uv = uv(impactAt(frame.partial()));

            // A short snap zoom at impact; held stars also desaturate while they hold.
            final float snap = held() ? window(since, 0, 1, burst, burst + 0.5F) : window(since, 0, 0.4F, 0.8F, 1.4F);
            if (snap > 0) {
                fx.zoom(0.07F * weight * snap, uv);
                if (held()) fx.desaturate = Math.max(fx.desaturate, 0.3F * snap);
            }
            // A second, larger pop at the burst, with extra aberration for heavy stars.
            final float after = pulse(now, impactTime() + burst, 0.5F);
            if (after > 0) {
                fx.zoom(0.14F * weight * after, uv);
                fx.shake = Math.max(fx.shake, (heavy ? 0.18F : 0.09F) * after);
                if (heavy) fx.aberration = Math.max(fx.aberration, 0.25F * after);
            }
        }

        @Override
        public Tilt tilt(final int entityId, final float partial) {
            // Only the struck body tilts, once the star stopped.
            if (entityId != struckId || stopDist < 0) return null;
            final Entity other = Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level.getEntity(entityId);
            if (!(other instanceof LivingEntity struck)) return null;
            final float age = this.age + partial - impactTime();
            final float burst = burstAfter();
            // The tilt lasts until 10 ticks after the burst.
            if (age < 0 || age > burst + 10) return null;
            final Vec3 forward = Move.forwardOf(Mth.rotLerp(partial, struck.yBodyRotO, struck.yBodyRot));
            final Vec3 stream = new Vec3(dir.x, 0, dir.z);
            final Vec3 travel = stream.lengthSqr() < 1.0e-6 ? forward.scale(-1) : stream.normalize();
            // Before the burst the body leans toward the star: 14 degrees plus a fast wobble when
            // held, 5 otherwise. After the burst it rebounds in a damped swing of 30 for heavy
            // stars and 13 otherwise.
            final float pull = age < burst
                ? -(held() ? 14F * easeOut(span(age, 0, 1)) + 2F * Mth.sin(age * 9) : 5F * easeOut(span(age, 0, 1)))
                : (heavy ? 30F : 13F) * (float) (Math.exp(-(age - burst) * 0.42) * Math.cos((age - burst) * 0.65));
            // The horizontal travel is split along the struck body's own axes. A vertical shot
            // falls back to the body's backward direction.
            return new Tilt(pull * (float) travel.dot(forward.scale(-1)), pull * (float) travel.dot(Move.rightOf(forward)), 0.15F);
        }
    }

    public static final class Abyss extends Basic {
        public Abyss(final FxPayload p) {
            // The hit tick depends on step and variant; the effect lives 12 ticks past it.
            super(p, BasicMoves.AbyssBasic.hitTick(step(p), variant(p)),
                BasicMoves.AbyssBasic.hitTick(step(p), variant(p)) + 12, lunges(p));
            anim = BasicAnims.abyss(step, variant, hitAt, settle);
        }

        @Override
        int mode() {
            return ABYSS;
        }

        @Override
        public Claws claws(final float partial) {
            final float now = age + partial;
            // The claws rise around the hit and retract afterwards, shaped by window over the four
            // given ticks.
            final float rise = window(now, hitAt - 2, hitAt, hitAt + 4, hitAt + 9);
            // Variants map to 9, which picks the default with both claws. Step 0 raises only the
            // second value and step 1 only the first.
            return switch (variant == 0 ? step : 9) {
                case 0 -> new Claws(0, rise);
                case 1 -> new Claws(rise, 0);
                default -> new Claws(rise, rise);
            };
        }

        @Override
        float draw(final Frame frame, final Shape shape, final float age) {
            final float partial = frame.partial();
            final Vec3 target = contact(partial, 3.0);
            final Vec3 outward = forward;
            final Vec3 side = right;
            // Nothing is drawn before the hit.
            if (age < hitAt) return 1.0F;
            final float open = easeOut(span(age, hitAt, 1.0F));
            // The marks open in one tick, then fade from 2 ticks after the hit over 5.
            final float close = span(age, hitAt + 2, 5);
            if (close >= 1) return 1.0F;
            // The slash angle from the caster's right: -0.9 or 0.9 radians for the openers, a
            // steep 1.45 for step 2, -0.5 for the finisher, and -0.15 for variant 6.
            final double arc = (variant == 6 ? -0.15 : switch (step) {
                case 0 -> -0.9;
                case 1 -> 0.9;
                case 2 -> 1.45;
                default -> -0.5;
            });
            // Three parallel claw marks.
            final Vec3 cut = side.scale(Math.cos(arc)).add(UP.scale(Math.sin(arc)));
            // The three marks are spaced 0.15 apart across the cut, falling back to vertical
            // spacing when the cut lies along the facing.
            final Vec3 crossed = cut.cross(outward);
            final Vec3 across = crossed.lengthSqr() < 1.0e-6 ? UP : crossed.normalize();
            final double length = 0.55 * open;
            for (int i = -1; i <= 1; i++) {
                final Vec3 at = target.add(across.scale(0.15 * i)).subtract(outward.scale(0.1));
                shape.sliver(at.subtract(cut.scale(length)), at.add(cut.scale(length)), 0.03F * (1 - close));
            }
            // The plain finisher adds a rising sweep.
            if (step == 3 && variant == 0) {
                final float[] trail = trail(age, hitAt, 2.5F, 4);
                arc(shape, casterFeet(partial), 1.2, side, 1.6, 0.2, 2.6, trail, 0.035F, 9);
            }
            return 1.0F;
        }
    }

    public static final class Cipher extends Basic {
        public Cipher(final FxPayload p) {
            // The hit tick depends on step, variant and whether the caster lunged.
            super(p, BasicMoves.CipherBasic.hitTick(step(p), variant(p), lunges(p)),
                BasicMoves.CipherBasic.hitTick(step(p), variant(p), lunges(p)) + 14, lunges(p));
            anim = BasicAnims.cipher(step, variant, hitAt, settle);
        }

        @Override
        int mode() {
            return CIPHER;
        }

        /**
         * The finisher fires a laser burst from the drone.
         */
        private boolean burst() {
            // Only the plain finisher fires the laser burst.
            return step == 3 && variant == 0;
        }

        /**
         * The drone looks at the target while the burst fires.
         */
        @Override
        public DroneAim droneAim(final int tick) {
            // The drone looks from one tick before the hit to 7 ticks after, at 60% of the
            // target's height.
            final Entity target = target();
            return burst() && target != null && tick >= hitAt - 1 && tick <= hitAt + 7
                ? DroneAim.looking(target.getPosition(1).add(0, target.getBbHeight() * 0.6, 0)) : null;
        }

        @Override
        public void passes(final Frame frame, final List<Pass> out) {
            super.passes(frame, out);
            final Entity target = target();
            if (!burst() || target == null) return;
            final float now = ticks(frame);
            final CipherFx.Prims prims = new CipherFx.Prims(frame);
            final Vec3 at = target.getPosition(frame.partial()).add(0, target.getBbHeight() * 0.6, 0);
            final Vec3 eye = DroneClient.nose(casterId(), frame.partial());
            for (final int offset : BasicMoves.CipherBasic.BURST) {
                final float fire = hitAt + offset;
                // Each shot's laser runs from the drone's nose to the target, enveloped over the
                // 2.5 ticks after its own fire time. Its spark progress is the ticks since firing
                // divided by 4.
                prims.laser(eye, at, 0.03F, window(now, fire, fire + 0.3F, fire + 1, fire + 2.5F));
                prims.spark(at, 0.3F, (now - fire) / 4);
            }
            prims.emit(out, now, 1, null);
        }

        @Override
        float draw(final Frame frame, final Shape shape, final float age) {
            final float partial = frame.partial();
            final Vec3 out = forward, side = right;
            final Vec3 feet = casterFeet(partial);
            final Vec3 target = contact(partial, 2.8);
            // The dash (variant 7) draws three converging wind-up lines behind the body until 3
            // ticks after the hit.
            if (variant == 7) {
                final float winding = span(age, hitAt, 3);
                if (winding < 1) for (int i = 0; i < 3; i++) {
                    final Vec3 off = UP.scale(0.25 + 0.2 * i).add(side.scale((i - 1) * 0.3));
                    shape.line(feet.add(off).subtract(out.scale(1.6)), feet.add(off).subtract(out.scale(0.3)),
                        1e-4f, 0.012F * (1 - winding));
                }
            }
            if (age < hitAt) return 1.0F;
            // The lock-on mark snaps open in 0.8 ticks and fades from 1.5 ticks after the hit over
            // 4.
            final float lock = easeOut(span(age, hitAt, 0.8F));
            final float fade = span(age, hitAt + 1.5F, 4);
            if (fade >= 1) return 1.0F;
            final float r = 0.022F * (1 - fade);
            final Vec3 locked = target.subtract(out.scale(0.1));
            // The plain finisher marks a short line along the facing. The openers get one tilted
            // stroke each, variant 7 a nearly flat one, and other steps a crossed pair.
            if (step == 3 && variant == 0) {
                shape.sliver(locked.subtract(out.scale(0.6 * lock)), locked.add(out.scale(0.3 * lock)), r);
            } else {
                final double[] arcs = variant == 7 ? new double[]{0.15} : switch (step) {
                    case 0 -> new double[]{-0.7};
                    case 1 -> new double[]{0.7};
                    default -> new double[]{-0.75, 0.75}; // a crossed pair
                };
                for (final double arc : arcs) {
                    final Vec3 wing = side.scale(Math.cos(arc)).add(UP.scale(Math.sin(arc)));
                    shape.sliver(locked.subtract(wing.scale(0.5 * lock)), locked.add(wing.scale(0.5 * lock)), r);
                }
            }
            return 1.0F;
        }
    }

    private static ItemStack spear() {
        // Created on first use, then reused.
        return spear == null ? (spear = new ItemStack(UltimateBattle.LANCER_SPEAR)) : spear;
    }

    /**
     * Spears with the model of each charge stage, cached.
     */
    private static final ItemStack[] CHARGED = new ItemStack[3];

    /**
     * Stage 0 or below returns the plain spear. Stages 1 and 2 get a copy whose model is set to
     * the matching charge model and is cached in CHARGED.
     */
    private static ItemStack charged(final int stage) {
        if (stage <= 0) return spear();
        if (CHARGED[stage] == null) {
            final ItemStack s = new ItemStack(UltimateBattle.LANCER_SPEAR);
            s.set(DataComponents.ITEM_MODEL,
                Identifier.fromNamespaceAndPath("ultimate_battle", "lancer_spear_charge" + stage));
            CHARGED[stage] = s;
        }
        return CHARGED[stage];
    }

    private static ItemStack shard() {
        return shard == null ? (shard = new ItemStack(UltimateBattle.RIFT_SHARD)) : shard;
    }

    /**
     * A blade pointing along dir, with its edge across it.
     */
    private static dev.beldazo.ultimatebattle.client.sword.Blade pointed(final Vec3 hilt, final Vec3 dir, final float ease, final ItemStack item) {
        // Picks a horizontal edge across the direction, and the x axis when the direction is
        // vertical.
        final Vec3 across = dir.normalize().cross(UP);
        return pointed(hilt, dir, across.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : across, ease, item);
    }

    private static dev.beldazo.ultimatebattle.client.sword.Blade pointed(final Vec3 hilt, final Vec3 dir, final Vec3 edge, final float ease, final ItemStack item) {
        // plane is the edge with its component along the direction removed, so it is perpendicular
        // to the direction. Because forward and plane are unit length and perpendicular, forward +
        // forward × plane lies at 45° between them, and that is the tangent given to the blade.
        final Vec3 forward = dir.normalize();
        final Vec3 plane = edge.subtract(forward.scale(edge.dot(forward))).normalize();
        final Vec3 tangent = forward.add(forward.cross(plane)).normalize();
        return new dev.beldazo.ultimatebattle.client.sword.Blade(hilt, tangent, plane, ease, false, item);
    }

    public static final class Lancer extends Basic {
        /**
         * Strength per step. It scales shake, impact rings, zoom and the forward burst line.
         */
        private static final float[] POWER = {1.0F, 0.9F, 0.7F, 1.5F};

        /**
         * Ticks at which hits landed; the double thrust of step 2 can add two.
         */
        private final List<Float> landed = new ArrayList<>();

        public Lancer(final FxPayload p) {
            super(p, BasicMoves.LancerBasic.HIT[step(p)], BasicMoves.LancerBasic.HIT[step(p)] + 16, lunges(p));
            anim = BasicAnims.lancer(step, hitAt, settle);
        }

        @Override
        int mode() {
            return LANCER;
        }

        /** Only a landed finisher stops the pose. */
        @Override
        protected float hitstop() {
            // Holds for one tick, and only for the finisher once it has landed.
            return !landed.isEmpty() && step == 3 ? 1.0F : 0;
        }

        @Override
        protected float blendIn() {
            // Blends in over 2 ticks from the previous pose.
            return 2;
        }

        @Override
        protected void onTick(final Minecraft mc, final ClientLevel level, final int tick) {
            // The double thrust swings the first-person arm again for its second hit.
            if (mine && step == 2 && tick == hitAt + 2 - 1 && mc.player != null)
                PortCommon.swing(mc.player, InteractionHand.MAIN_HAND, new SwingAnimation(SwingAnimationType.STAB, 6), false);
            // Hits are checked at hitAt, and also 2 ticks later for step 2. The extra arm swing
            // happens a tick before that second hit.
            if (tick != hitAt && !(step == 2 && tick == hitAt + 2)) return;
            final Entity other = target();
            final Entity self = caster();
            // A hit lands on a living target within 3.2 of the caster.
            if (other != null && self != null && other.isAlive() && other.distanceTo(self) <= 3.2) {
                landed.add((float) tick);
                FxManager.shake(other.position(), 0.06F * POWER[step], 16);
            }
        }

        /**
         * Direction of the force of each step.
         */
        private Vec3 line() {
            // The sweep (step 1) pushes to the left; the finisher pushes forward and slightly up.
            return switch (step) {
                case 1 -> right.scale(-1);
                case 3 -> forward.add(0, 0.22, 0).normalize();
                default -> forward;
            };
        }

        private void thrust(final Shape shape, final Vec3 feet, final Vec3 out, final double drop, final float age, final float hit) {
            // The spear line reaches 2.3 blocks within one tick from a tick before the hit, then
            // fades from a tick after over 4 ticks.
            final float u = easeOut(span(age, hit - 1, 1));
            final float fade = span(age, hit + 1, 4);
            if (u <= 0 || fade >= 1) return;
            final Vec3 tip = feet.add(0, 1.35 + drop, 0).add(forward.scale(0.5));
            final Vec3 point = tip.add(out.scale(0.1 + 2.3000000000000003 * u));
            shape.pen().point(tip, 1e-4f).point(tip.lerp(point, 0.82), 0.032F * (1 - fade)).point(point, 1e-4f);
        }

        @Override
        float draw(final Frame frame, final Shape shape, final float age) {
            final Vec3 feet = casterFeet(frame.partial());
            final Vec3 out = forward;
            switch (step) {
                case 0 -> thrust(shape, feet, out, 0, age, hitAt);
                case 1 -> {
                    final float[] trail = trail(age, hitAt - 1.5F, 1.8F, 5);
                    // Step 1 is a wide horizontal sweep around the caster's right.
                    arc(shape, feet, 1.15, right, 2.3000000000000003, 1.5, -1.5, trail, 0.045F, 12);
                }
                case 2 -> {
                    // Two thrusts angled slightly up then down, 2 ticks apart, matching the two
                    // hit ticks.
                    thrust(shape, feet, out.add(0, 0.03, 0).normalize(), 0.1, age, hitAt);
                    thrust(shape, feet, out.add(0, -0.03, 0).normalize(), -0.1, age, hitAt + 2);
                }
                default -> thrust(shape, feet, out.add(0, 0.22, 0).normalize(), -0.15, age, hitAt);
            }
            return 1.0F;
        }

        private void impact(final Frame frame, final List<Pass> out, final float born, final float now) {
            // Each landed hit shows for 6 ticks.
            final float u = (now - born) / 6;
            if (u < 0 || u >= 1) return;
            final Shape shape = new Shape(frame);
            final Vec3 line = line();
            final Vec3 contactAt = contact(frame.partial(), 2.6);
            final Entity other = target();
            final double girth = other != null ? other.getBbWidth() : 0.6;
            final float power = POWER[step];
            // Thrusts burst a line out of the far side of the target, past its width. The sweep
            // does not.
            if (step != 1) {
                // A line bursting out of the far side of the target.
                final float burst = easeOut(Math.min(1, u * 3));
                final Vec3 frontAt = contactAt.add(line.scale(girth + 0.1));
                shape.line(frontAt, frontAt.add(line.scale(0.3 + 1.8 * power * burst)), 0.03F * (1 - u), 1e-4f);
            }
            final float pulse = Math.min(1, u * 1.5F);
            // A ring around the force line grows with power; the 0.004 floor keeps its width above
            // zero as it fades.
            shape.ring(contactAt.subtract(line.scale(0.05)), line, 0.15F + 0.7F * power * easeOut(pulse), 0.014F * (1 - pulse) + 0.004F, 1 - pulse);
            out.add(shape.pass(LANCER, 1F, seedF * 100));
        }

        @Override
        public void passes(final Frame frame, final List<Pass> out) {
            super.passes(frame, out);
            final float now = ticks(frame);
            // One extra pass per landed hit.
            for (final float born : landed) impact(frame, out, born, now);
        }

        @Override
        public void screen(final Frame frame, final ScreenFx fx) {
            final float now = ticks(frame);
            final float power = POWER[step];
            for (final float born : landed) {
                final float pop = pulse(now, born, 0.55F);
                if (pop <= 0) continue;
                // Zoom is centred on the current contact point, not on where the hit landed.
                fx.zoom(0.12F * power * pop, uv(contact(frame.partial(), 2.6)));
                fx.shake = Math.max(fx.shake, 0.08F * power * pop);
                fx.aberration = Math.max(fx.aberration, 0.12F * power * pop);
            }
        }

        @Override
        public Tilt tilt(final int entityId, final float partial) {
            // Only the recorded target tilts, and only after a hit landed.
            if (landed.isEmpty() || entityId != data.target() || !(target() instanceof LivingEntity struck)) return null;
            final float now = age + partial;
            final Vec3 forward = Move.forwardOf(Mth.rotLerp(partial, struck.yBodyRotO, struck.yBodyRot));
            final Vec3 side = Move.rightOf(forward);
            final Vec3 from = new Vec3(line().x, 0, line().z).normalize();
            float pitch = 0, yaw = 0;
            for (final float born : landed) {
                // Time is counted from the end of the hitstop. During the freeze t is negative and
                // clamps to 0, so the body stays at full tilt. Hits more than 9 ticks after the
                // freeze are skipped.
                final float t = now - born - hitstop();
                if (now < born || t > 9) continue;
                final float pt = Math.max(0, t);
                final float kick = (float) (Math.exp(-pt * 0.45) * Math.cos(pt * 0.7))
                    * (step == 3 ? 26F : step == 1 ? 16F : 11F);
                // The horizontal force line is split along the target's body axes. The kick is 26
                // for the finisher, 16 for the sweep and 11 otherwise.
                pitch += kick * (float) from.dot(forward.scale(-1));
                yaw += kick * (float) from.dot(side);
            }
            return Math.abs(pitch) < 0.05f && Math.abs(yaw) < 0.05f ? null
                : new Tilt(pitch, yaw, step == 3 ? 0.1F : 0);
        }
    }

    /**
     * The held charge before a javelin throw; lasts until released.
     */
    public static final class LancerCharge extends Basic {
        /**
         * Age at release, or -1 while charging.
         */
        private float releasedAt = -1;

        public LancerCharge(final FxPayload p) {
            // Hits at tick 0 and has a huge life, so it runs until released.
            super(p, 0, 536870911, false);
            anim = BasicAnims.lancerCharge();
        }

        @Override
        int mode() {
            return LANCER;
        }

        @Override
        void release() {
            if (releasedAt < 0) releasedAt = age;
        }

        @Override
        public boolean finished() {
            // Ends on release, or once the caster is gone after 2 ticks; the && binds before the
            // ||.
            return super.finished() || releasedAt >= 0 || age > 2 && caster() == null;
        }

        @Override
        public boolean pins() {
            return false;
        }

        @Override
        protected float blendIn() {
            return 3;
        }

        @Override
        public BodyPose pose(final float partial) {
            // Unlike Basic, there is no hitstop or settle cut-off; the charge pose is sampled for
            // as long as the effect lives.
            return blended(anim.sample(age + partial), age + partial);
        }

        /**
         * The spear model brightens with the charge stage.
         */
        @Override
        public ItemStack heldItem(final float partial) {
            // Combo.power turns charge time into a stage. Power 2 shows the first charge model and
            // power 3 the second; at 1 or below, null leaves the held item unchanged.
            final int power = Combo.power(age + partial);
            return power > 1 ? charged(power - 1) : null;
        }

        private static float strength(final float age) {
            // Charge fraction over 20 ticks, from 0 to 1.
            return Mth.clamp(age / 20F, 0, 1);
        }

        /**
         * The charge requests no shake or aberration.
         */
        @Override
        public void screen(final Frame frame, final ScreenFx fx) {}

        /**
         * Butt and tip of the held spear.
         */
        private Vec3[] blade(final Entity self, final float partial) {
            // In first person the spear is placed just right of and above the view, 1.25 ahead of
            // the eye. Otherwise the aura's spear position is used if known, else a point one
            // block ahead of the throwing hand. The butt is always 0.4 behind the tip along the
            // returned pair.
            final Vec3 look = self.getViewVector(partial);
            if (firstPerson()) {
                final Vec3 across = look.cross(UP);
                final Vec3 side = across.lengthSqr() < 1e-6 ? right : across.normalize();
                final Vec3 lift = side.cross(look).normalize();
                final Vec3 tip = self.getEyePosition(partial).add(look.scale(1.25)).add(side.scale(0.42)).add(lift.scale(0.28));
                return new Vec3[]{tip.subtract(look.scale(0.4)), tip};
            }
            final Vec3[] held = BattleAura.spear(casterId());
            if (held != null) return held;
            final Vec3 tip = BasicMoves.LancerJavelin.hand(self.getEyePosition(partial), look).add(look.scale(1.0));
            return new Vec3[]{tip.subtract(look.scale(0.4)), tip};
        }

        private static void spark(final Shape shape, final Vec3 at, final Vec3 dir, final double length, final float alpha) {
            shape.line(at.subtract(dir.normalize().scale(length)), at, 1e-4f, alpha);
        }

        @Override
        float draw(final Frame frame, final Shape shape, final float age) {
            final Entity self = caster();
            // Draws nothing once the caster is gone.
            if (self == null) return 0;
            final float partial = frame.partial();
            final Vec3[] blade = blade(self, partial);
            final Vec3 base = blade[0];
            final Vec3 tip = blade[1];
            final Vec3 shaft = tip.subtract(base);
            // side and lift form a frame around the shaft, falling back to the caster's right when
            // the shaft is vertical.
            final Vec3 axis = shaft.lengthSqr() < 1e-6 ? self.getViewVector(partial) : shaft.normalize();
            final Vec3 across = axis.cross(UP);
            final Vec3 side = across.lengthSqr() < 1e-6 ? right : across.normalize();
            final Vec3 lift = axis.cross(side).normalize();
            // Rings and sparks are scaled to 45% in first person.
            final float scale = firstPerson() ? 0.45F : 1;

            // A ring and sparks at the tip when each charge stage is reached.
            for (int level = 1; level <= 2; level++) {
                // Stage one is reached at 10 ticks and stage two at 20. Each gets a 4-tick ring at
                // the tip and a burst of 4 or 6 sparks.
                final float grow = span(age, level == 1 ? 10 : 20, 4);
                if (grow > 0 && grow < 1) {
                    shape.ring(tip, axis, (0.08F + (level == 2 ? 0.5F : 0.32F) * easeOut(grow)) * scale,
                        (0.01F * (1 - grow) + 0.003F) * scale, 1 - grow);
                    final int count = level == 2 ? 6 : 4;
                    for (int i = 0; i < count; i++) {
                        final double a = i * Mth.TWO_PI / count + seedF * 7.0 + level;
                        final Vec3 dir = side.scale(Math.cos(a)).add(lift.scale(Math.sin(a))).add(axis.scale(0.6)).normalize();
                        spark(shape, tip.add(dir.scale((0.1 + 0.7 * easeOut(grow)) * scale)), dir,
                            0.18 * scale * (1 - grow), 0.016F * scale * (1 - grow));
                    }
                }
            }

            // Sparks drawn into the shaft, more often as the charge grows.
            final float life = 4;
            // Sparks are born every 0.35 ticks. Looking back 15 slots covers more than the 4-tick
            // life, so no live spark is missed.
            final int newest = (int) Math.floor(age / 0.35F);
            for (int k = newest; k >= Math.max(0, newest - 14); k--) {
                final float born = k * 0.35F;
                // Sparks start 2 ticks in. Only every fourth slot is used before 10 ticks, every
                // second before 20 and every slot after that. Example: k = 8, born at 2.8, is kept
                // because 8 mod 4 is 0.
                if (born < 2 || Math.floorMod(k, born >= 20 ? 1 : born >= 10 ? 2 : 4) != 0) continue;
                final float u = (age - born) / life;
                if (u < 0 || u >= 1) continue;
                // Seeded per slot, so each spark keeps its place across frames.
                final RandomSource rng = RandomSource.create(seed * 31L + k);
                final double a = rng.nextDouble() * Mth.TWO_PI;
                final double r = (0.12 + rng.nextDouble() * 0.3) * scale;
                final Vec3 onShaft = base.lerp(tip, 0.3 + 0.7 * rng.nextDouble());
                final Vec3 from = onShaft.add(side.scale(Math.cos(a) * r)).add(lift.scale(Math.sin(a) * r))
                    .subtract(axis.scale((0.5 + rng.nextDouble() * 0.6) * scale));
                // u² makes each spark accelerate into the shaft, growing longer as it goes.
                final float pull = u * u;
                final Vec3 at = from.lerp(onShaft, pull);
                final float alpha = (0.015F + 0.008F * rng.nextFloat()) * scale
                    * (float) Math.sin(Math.PI * Math.min(1, u * 1.15F));
                spark(shape, at, onShaft.subtract(from), (0.1 + 0.25 * pull) * scale, alpha);
            }
            return 1.0F;
        }
    }

    /**
     * The thrown spear: flies, sticks in a body or a wall, and returns, or warps the thrower
     * to the stuck body once the server confirms it.
     */
    public static final class LancerJavelin extends Basic {
        /**
         * Charge stage from the payload variant; 0 means no throw.
         */
        private final int stage;
        private final Vec3 start;
        private final Vec3 dir;
        /**
         * Initial velocity, from the payload's extra or a stage speed along the facing.
         */
        private final Vec3 vel;
        private final boolean wall;
        /**
         * Time in ticks at which the outward flight ends. It is cut short when the spear sticks in
         * a body.
         */
        private float stop;
        /**
         * Three parallel lists, one entry per pierced body: id, time and direction.
         */
        private final List<Integer> piercedIds = new ArrayList<>();
        private final List<Float> piercedAt = new ArrayList<>();
        private final List<Vec3> piercedDir = new ArrayList<>();
        /** Pierced entries before this index were hit on the way out. */
        private int outbound;
        /**
         * Body the spear is stuck in, or -1.
         */
        private int stuckId = -1;
        private float stuckAt;
        private Vec3 stuckOffset = Vec3.ZERO;
        private Vec3 stuckPoint = Vec3.ZERO;
        private boolean confirmed;
        /**
         * Arrival point of the warp, from the confirming payload.
         */
        private Vec3 arrive;
        /**
         * Caster position just before the warp, used for the departure ring.
         */
        private Vec3 leftFrom;
        /**
         * Tick the return started after a failed confirmation, or -1 to use the default timing.
         */
        private float backAt = -1;

        public LancerJavelin(final FxPayload p) {
            // Stage 0 gets life 0 and ends after its first tick; thrown spears get 106 ticks.
            super(p, 0, variant(p) == 0 ? 0 : 106, false);
            stage = variant;
            start = aim;
            vel = extra.lengthSqr() > 1e-6 ? extra : forward.scale(BasicMoves.LancerJavelin.speed(Math.max(1, stage)));
            dir = vel.normalize();
            double landing = 60.0;
            final ClientLevel level = Minecraft.getInstance().level;
            if (level != null && stage > 0) {
                // landing is read as a flight time in ticks, compared with ticks and passed to the
                // path function. A value of 60 means nothing was hit, and anything below 59.99
                // counts as a wall.
                landing = BasicMoves.LancerJavelin.landing(level, start, vel, caster());
            }
            stop = (float) landing;
            wall = landing < 59.99;
            // Throw animation up to the return start, followed by the return time.
            anim = stage > 0 ? BasicAnims.lancerThrow(backAt(), backAt() + ret()) : null;
        }

        /**
         * Picks a value by charge stage.
         */
        private float by(final float low, final float mid, final float high) {
            // Example: by(1, 2, 3) gives 1 for stage 1, 2 for stage 2 and 3 for stage 3 or higher.
            return stage >= 3 ? high : stage == 2 ? mid : low;
        }

        @Override
        protected float blendIn() {
            return 1.5F;
        }

        static boolean followUp(final FxPayload p) {
            // The payload that confirms a stick is marked with variant 9.
            return variant(p) == 9;
        }

        boolean thrown() {
            return stage > 0;
        }

        /**
         * The server confirmed the spear stuck in a body; the warp follows.
         */
        void confirm(final FxPayload p) {
            // The payload's aux x carries the stick time. If the server names another body than
            // the one stuck locally, the spear re-sticks there before the warp is set up.
            final float at = (float) p.aux().x;
            if (stuckId != p.target()) {
                final ClientLevel level = Minecraft.getInstance().level;
                stick(p.target(), at, p.aim(), level == null ? null : level.getEntity(p.target()));
            }
            confirmed = true;
            arrive = p.extra();
            // Cancels a return already started by a timeout, so the warp wins.
            backAt = -1;
            anim = BasicAnims.lancerRecall(warpAt(), ripAt());
        }

        private void stick(final int stuckId, final float stuckAt, final Vec3 stuckPoint, final Entity stuck) {
            // Sticking resets the pierced lists to this one body as an outbound hit.
            piercedIds.clear();
            piercedAt.clear();
            piercedDir.clear();
            piercedIds.add(stuckId);
            piercedAt.add(stuckAt);
            piercedDir.add(heading(stuckAt));
            outbound = 1;
            this.stuckId = stuckId;
            this.stuckAt = stuckAt;
            this.stuckPoint = stuckPoint;
            // Stored as an offset from the body's position so the spear moves with it; zero when
            // the body is unknown.
            stuckOffset = stuck == null ? Vec3.ZERO : stuckPoint.subtract(stuck.position());
            // The outward flight ends at the stick time.
            stop = stuckAt;
            anim = BasicAnims.lancerRecall(warpAt(), ripAt());
        }

        private float warpAt() {
            // Example: a stick at 7.3 warps at tick 11 and rips the spear out at 15.
            return (float) Math.floor(stuckAt) + 3 + 1;
        }

        private float ripAt() {
            return warpAt() + 4;
        }

        private float backAt() {
            // By default the return begins 5 ticks after the flight stops.
            return backAt >= 0 ? backAt : stop + 5;
        }

        /**
         * Return duration from the stop point back to the throw start.
         */
        private int ret() {
            return BasicMoves.LancerJavelin.returnTicks(at(stop), start);
        }

        private Vec3 at(final float t) {
            return BasicMoves.LancerJavelin.point(start, vel, t);
        }

        private Vec3 heading(final float t) {
            return BasicMoves.LancerJavelin.heading(vel, t);
        }

        @Override
        public BodyPose pose(final float partial) {
            final float t = age + partial;
            // The pose lasts 9 ticks past the rip when stuck, or past the end of the return
            // otherwise.
            final float end = stuckId >= 0 ? ripAt() + 9 : backAt() + ret() + 9;
            if (anim == null || t > end) return null;
            return blended(anim.sample(t), t);
        }

        @Override
        int mode() {
            return LANCER;
        }

        @Override
        protected void onTick(final Minecraft mc, final ClientLevel level, final int tick) {
            // Throwing ends the held charge effect.
            if (tick == 0) FxManager.release(casterId(), FightSkill.LANCER_CHARGE, this);
            // Stage 0 does nothing more.
            if (stage == 0) return;
            if (stuckId >= 0) {
                held(mc, tick);
                return;
            }
            // A wall hit shakes once, on the first whole tick at or after the stop.
            if (walled() && tick == (int) Math.ceil(stopTime())) FxManager.shake(at(stop), by(0.05F, 0.08F, 0.12F), 14);
            // The caster's client is told the spear is back when the return ends, unless it is
            // stuck.
            if (mine && stuckId < 0 && tick == (int) Math.ceil(backAt() + ret())) FightClient.spearBack();
            // Once the return is under way, checks move to the return path.
            if (tick > backAt() + 1) {
                strikeBack(level, tick);
                return;
            }
            // Outward checks stop at the stop time or after a return began.
            if (tick >= stop || backAt >= 0) return;
            // This tick's stretch of the flight, cut at the stop.
            final float until = Math.min(tick + 1F, stop);
            final Vec3 from = at(tick), to = at(until);
            final Entity self = caster();
            LivingEntity hit = null;
            double best = Double.MAX_VALUE;
            for (final LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(1.5), x -> x != self && x.isAlive() && !x.isSpectator()
                    && (!(x instanceof Player player) || !player.isCreative()))) {
                final Vec3 mid = e.position().add(0, e.getBbHeight() * 0.5, 0);
                if (Move.segmentDistance(mid, from, to) <= 0.5 + e.getBbWidth() * 0.5 + e.getBbHeight() * 0.25) {
                    // The fraction along the stretch, times its length in ticks, gives the hit
                    // time; the earliest body wins.
                    final double when = BasicMoves.LancerJavelin.fraction(mid, from, to) * (until - tick);
                    if (when < best) {
                        best = when;
                        hit = e;
                    }
                }
            }
            if (hit != null) {
                final float t = (float) tick + (float) best;
                // The stick point is 0.25 ahead of the path point at the hit time.
                stick(hit.getId(), t, at(t).add(heading(t).scale(0.25)), hit);
                FxManager.shake(hit.position(), by(0.05F, 0.08F, 0.12F), 16);
            }
        }

        /**
         * Spear stuck in a body: wait for the confirmation, then warp and rip it out.
         */
        private void held(final Minecraft mc, final int tick) {
            final float warpAt = warpAt();
            // Without confirmation by 3 ticks past the planned warp, the local stick is dropped
            // and the spear returns.
            if (!confirmed) {
                // Not confirmed in time: the spear returns instead.
                if (tick > warpAt + 3) {
                    stuckId = -1;
                    piercedIds.clear();
                    piercedAt.clear();
                    piercedDir.clear();
                    outbound = 0;
                    backAt = tick;
                    anim = BasicAnims.lancerThrow(backAt, backAt + ret());
                }
                return;
            }
            final Entity self = caster();
            // The departure point keeps updating until the warp tick.
            if (tick < warpAt && self != null) leftFrom = self.position();
            if (tick == (int) warpAt) {
                FxManager.shake(arrive, 0.08F, 14);
                if (mine && mc.player != null)
                    PortCommon.swing(mc.player, InteractionHand.MAIN_HAND, new SwingAnimation(SwingAnimationType.STAB, 6), false);
            }
            // The rip shakes at the body's chest and records a second hit on it. It is added after
            // outbound, so it draws no burst line.
            if (tick == (int) ripAt()) {
                final Vec3 chest = chestOf(stuckId, 1);
                FxManager.shake(chest == null ? stuckPoint : chest, by(0.06F, 0.09F, 0.12F), 16);
                piercedIds.add(stuckId);
                piercedAt.add(ripAt());
                piercedDir.add(heading(stop));
                if (mine) FightClient.spearBack();
            }
        }

        /**
         * The returning spear pierces bodies in its way during the first part of the return.
         */
        private void strikeBack(final ClientLevel level, final int tick) {
            // Only the first 60% of the return pierces.
            if (span(tick, backAt(), ret()) >= 0.6F) return;
            final Vec3[] now = flight(tick, 1);
            final Vec3[] next = flight(tick + 1, 1);
            if (now == null || next == null) return;
            final Vec3 from = now[0];
            // The test segment extends one block along the returning spear's direction, so fast
            // passes are not skipped.
            final Vec3 to = next[0].add(next[1].scale(1.0));
            final Entity self = caster();
            for (final LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(1.5), x -> x != self && x.isAlive() && !x.isSpectator())) {
                // Bodies already pierced on the way back are skipped; bodies hit outward can be
                // pierced again.
                if (piercedIds.subList(outbound, piercedIds.size()).contains(e.getId())
                    || !(Move.segmentDistance(e.position().add(0, e.getBbHeight() * 0.5, 0), from, to)
                        <= 0.55 + e.getBbWidth() * 0.5 + e.getBbHeight() * 0.25)) continue;
                piercedIds.add(e.getId());
                piercedAt.add(tick + 0.5F);
                piercedDir.add(next[1]);
                FxManager.shake(e.position(), 0.08F, 16);
            }
        }

        @Override
        public boolean pins() {
            // Pins the caster from a tick before the warp through the rip.
            return confirmed && stuckId >= 0 && age >= warpAt() - 1 && age <= ripAt();
        }

        @Override
        protected float hitstop() {
            // The javelin never freezes the pose.
            return 0;
        }

        private boolean walled() {
            // Wall effects apply only while the spear is not stuck in a body and no return has
            // started.
            return wall && stuckId < 0 && backAt < 0;
        }

        private Vec3 chestOf(final int entityId, final float partial) {
            final Entity other = Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level.getEntity(entityId);
            return other == null ? null : other.getPosition(partial).add(0, other.getBbHeight() * 0.6, 0);
        }

        @Override
        public void screen(final Frame frame, final ScreenFx fx) {
            final float now = ticks(frame);
            final float weight = by(0.65F, 1.0F, 1.4F);
            // The throw pops the view toward a point 6 blocks along the throw; the confirmed warp
            // pops toward the stuck body's chest.
            if (seenByCaster() && stage > 0) {
                final float pop = pulse(now, 0, 0.45F);
                fx.zoom(0.1F * weight * pop, uv(start.add(dir.scale(6.0))));
                fx.shake = Math.max(fx.shake, 0.06F * weight * pop);
            }
            if (seenByCaster() && confirmed) {
                final float pop = pulse(now, warpAt(), 0.5F);
                final Vec3 chest = chestOf(stuckId, frame.partial());
                if (pop > 0 && chest != null) {
                    fx.zoom(0.12F * pop, uv(chest));
                    fx.shake = Math.max(fx.shake, 0.05F * pop);
                }
            }
            // Each pierced body pops on its own, scaled by stage.
            for (int i = 0; i < piercedIds.size(); i++) {
                final float pop = pulse(now, piercedAt.get(i), 0.55F);
                final Vec3 chest = chestOf(piercedIds.get(i), frame.partial());
                if (pop > 0 && chest != null) {
                    fx.zoom(0.13F * weight * pop, uv(chest));
                    fx.shake = Math.max(fx.shake, 0.1F * weight * pop);
                    fx.aberration = Math.max(fx.aberration, 0.15F * weight * pop);
                }
            }
        }

        @Override
        public void passes(final Frame frame, final List<Pass> out) {
            super.passes(frame, out);
            final float now = ticks(frame);
            final ClientLevel level = Minecraft.getInstance().level;
            // Each pierced body gets 6 ticks of impact: a burst line only for outbound hits, plus
            // a ring on the side facing the spear.
            for (int i = 0; i < piercedIds.size(); i++) {
                final float u = (now - piercedAt.get(i)) / 6;
                final Entity hit = level == null ? null : level.getEntity(piercedIds.get(i));
                if (u < 0 || u >= 1 || hit == null) continue;
                final Vec3 mid = hit.getPosition(frame.partial()).add(0, hit.getBbHeight() * 0.6, 0);
                final Vec3 line = piercedDir.get(i);
                final Shape shape = new Shape(frame);
                if (i < outbound) {
                    final float burst = easeOut(Math.min(1, u * 3));
                    final Vec3 frontAt = mid.add(line.scale(hit.getBbWidth() * 0.5 + 0.1));
                    shape.line(frontAt, frontAt.add(line.scale(0.3 + 1.2 * burst)), 0.03F * (1 - u), 1e-4f);
                }
                final float pulse = Math.min(1, u * 1.5F);
                shape.ring(mid.subtract(line.scale(hit.getBbWidth() * 0.5)), line,
                    0.2F + 0.9F * easeOut(pulse), 0.016F * (1 - pulse) + 0.004F, 1 - pulse);
                out.add(shape.pass(LANCER, 1F, seedF * 100));
            }
            // Warp rings are added only after confirmation while the spear is stuck.
            if (confirmed && stuckId >= 0) warpPasses(frame, now, out);
            final float stopTime = stopTime();
            // A spear in a wall leaves one ring at the stop point for 6 ticks; the seed offset of
            // 7 keeps it from matching the other passes.
            if (walled()) {
                final float u = (now - stopTime) / 6;
                if (u >= 0 && u < 1) {
                    final Vec3 at = at(stop);
                    final Vec3 line = heading(stop);
                    final Shape shape = new Shape(frame);
                    final float pulse = Math.min(1, u * 1.5F);
                    shape.ring(at.subtract(line.scale(0.05)), line, 0.2F + 1.0F * easeOut(pulse),
                        0.018F * (1 - pulse) + 0.004F, 1 - pulse);
                    out.add(shape.pass(LANCER, 1F, seedF * 100 + 7));
                }
            }
        }

        /**
         * Rings where the thrower left and where they arrive.
         */
        private void warpPasses(final Frame frame, final float now, final List<Pass> out) {
            // The rings run over 5 ticks, starting half a tick before the warp.
            final float u = (now - warpAt() + 0.5F) / 5;
            if (u < 0 || u >= 1) return;
            final Shape shape = new Shape(frame);
            // The departure ring shrinks, and is drawn only when the caster moved more than one
            // block.
            if (leftFrom != null && leftFrom.distanceToSqr(arrive) > 1.0) {
                shape.ring(leftFrom.add(0, 1.0, 0), UP, 0.1F + 0.8F * (1 - easeOut(u)),
                    0.014F * (1 - u) + 0.004F, 1 - u);
            }
            // The arrival ring faces along the spear's horizontal heading and is hidden in first
            // person.
            if (!firstPerson()) {
                final Vec3 head = heading(stop);
                final Vec3 flat = new Vec3(head.x, 0, head.z);
                final Vec3 facing = flat.lengthSqr() < 1e-6 ? forward : flat.normalize();
                final Vec3 chest = arrive.add(0, 1.1, 0);
                final float pulse = Math.min(1, u * 1.5F);
                shape.ring(chest.add(facing.scale(0.35)), facing, 0.25F + 1.0F * easeOut(pulse),
                    0.016F * (1 - pulse) + 0.004F, 1 - pulse);
            }
            if (!shape.empty()) out.add(shape.pass(LANCER, 1F, seedF * 100 + 11));
        }

        @Override
        public Tilt tilt(final int entityId, final float partial) {
            final Entity other = Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level.getEntity(entityId);
            if (!(other instanceof LivingEntity struck)) return null;
            // The newest hit on this body decides the tilt. Once it is over 9 ticks old, no tilt
            // is given.
            for (int k = piercedIds.size() - 1; k >= 0; k--) {
                if (piercedIds.get(k).intValue() != entityId) continue;
                final float t = age + partial - piercedAt.get(k);
                if (t < 0) continue;
                if (t > 9) return null;
                final float kick = by(11F, 16F, 22F) * (float) (Math.exp(-t * 0.45) * Math.cos(t * 0.7));
                final Vec3 body = Move.forwardOf(Mth.rotLerp(partial, struck.yBodyRotO, struck.yBodyRot));
                final Vec3 line = piercedDir.get(k);
                final Vec3 flat = new Vec3(line.x, 0, line.z);
                // The push is the horizontal direction of the spear, or the body's backward
                // direction when the spear moved vertically.
                final Vec3 push = flat.lengthSqr() < 1e-6 ? body.scale(-1) : flat.normalize();
                return new Tilt(kick * (float) push.dot(body.scale(-1)),
                    kick * (float) push.dot(Move.rightOf(body)), 0);
            }
            return null;
        }

        private float stopTime() {
            return stop;
        }

        /**
         * Butt, direction and edge of the spear at the given time, or null once it is back
         * or the thrower warped to it.
         */
        private Vec3[] flight(final float t, final float partial) {
            // Four phases, in order: outward flight up to the stop; stuck in a body until the
            // warp; resting or quivering until the return; then the return until it is done.
            final float stopTime = stopTime();
            final Vec3 head = heading(Math.min(t, stopTime));
            final Vec3 across = head.cross(UP);
            final Vec3 edge = across.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : across.normalize();
            if (t <= stopTime) {
                final Vec3 tip = at(Math.max(0, t));
                // The butt sits one block behind the tip along the heading.
                return new Vec3[]{tip.subtract(head.scale(1.0)), head, edge};
            }
            if (stuckId >= 0) {
                // A confirmed spear disappears at the warp.
                if (confirmed && t >= warpAt()) return null;
                final Entity stuck = Minecraft.getInstance().level == null ? null
                    : Minecraft.getInstance().level.getEntity(stuckId);
                // The stuck tip follows the body and sinks 0.25 deeper during the first tick.
                final Vec3 tip = (stuck == null ? stuckPoint : stuck.getPosition(partial).add(stuckOffset))
                    .subtract(head.scale(0.25 * (1 - easeOut(span(t, stopTime, 1)))));
                return new Vec3[]{tip.subtract(head.scale(1.0)), head, edge};
            }
            final float backAt = backAt();
            if (t < backAt) {
                // Stuck in a wall, the spear quivers.
                final Vec3 tip = at(stopTime);
                // A wall spear quivers in a damped sine of amplitude 0.06. A spear that hit
                // nothing rests steady.
                final Vec3 quiver = head.add(edge.scale(wall
                    ? 0.06F * (float) Math.exp(-(t - stopTime) * 0.6F) * (float) Math.sin((t - stopTime) * 4)
                    : 0)).normalize();
                return new Vec3[]{tip.subtract(quiver.scale(1.0)), quiver, edge};
            }
            final float back = span(t, backAt, ret());
            if (back >= 1) return null;
            final Entity self = caster();
            final Vec3 look = self == null ? dir : self.getViewVector(partial);
            final Vec3 catchAt = self == null ? start : BasicMoves.LancerJavelin.catchPoint(self.getPosition(partial), look);
            // The return shape comes from the shared move code, heading for the catch point in
            // front of the caster.
            return BasicMoves.LancerJavelin.back(at(stopTime), head, catchAt, look, back);
        }

        /**
         * Empty hand while the spear is away.
         */
        @Override
        public ItemStack heldItem(final float partial) {
            // An empty stack hides the spear in hand while it is away. Null keeps the normal item.
            return stage > 0 && flight(age + partial, partial) != null ? ItemStack.EMPTY : null;
        }

        @Override
        public void blades(final float partial, final List<dev.beldazo.ultimatebattle.client.sword.Blade> out) {
            if (stage == 0) return;
            final Vec3[] spear = flight(age + partial, partial);
            // The flying spear uses the model of the stage below, so stage 1 shows the plain
            // spear.
            if (spear != null) out.add(pointed(spear[0], spear[1], spear[2], 2.0F, charged(stage - 1)));
        }

        @Override
        float draw(final Frame frame, final Shape shape, final float age) {
            // Throw rings only show until one tick after the flight stops.
            if (stage == 0 || age > stopTime() + 1) return 0;
            // Rings left behind the spear right after the throw.
            final float speed = (float) vel.length();
            final double ahead = firstPerson() ? 2.5 : 1.3;
            // One ring, or two for stage 3, the second a tick later and 2.2 blocks further. Each
            // is placed where the spear passes at that distance.
            for (int i = 0; i < (stage >= 3 ? 2 : 1); i++) {
                final float grow = span(age, i, 3);
                if (grow > 0 && grow < 1) {
                    // Time is distance divided by speed. Example: 1.3 blocks at speed 2 gives 0.65
                    // ticks.
                    final float t = (float) ((ahead + i * 2.2) / speed);
                    shape.ring(at(t), heading(t),
                        0.2F + by(0.5F, 0.75F, 1.0F) * (i == 0 ? 1 : 0.7F) * easeOut(grow),
                        0.016F * (1 - grow) + 0.004F, 1 - grow);
                }
            }
            return 1.0F;
        }
    }

    /**
     * Rift swings tear space; the finisher can swap caster and target.
     */
    public static final class Rift extends Basic {
        /**
         * Tick at which the swapped target is snapped to the caster's start.
         */
        private static final int SWAP = 5;
        private static final float[] POWER = {0.8F, 0.8F, 1.1F, 1.6F};
        /**
         * Ticks each step's tear lingers after the hit before healing; step 2 uses openings
         * instead.
         */
        private static final float[] LINGER = {9, 6, 0, 6};

        private final boolean swaps;
        private Vec3 farTear, farDir;
        private Vec3 anchor;
        private boolean connected;

        public Rift(final FxPayload p) {
            // Only the two openers can lunge.
            super(p, BasicMoves.RiftBasic.HIT[step(p)], BasicMoves.RiftBasic.HIT[step(p)] + 16, lunges(p) && step(p) < 2);
            // The finisher swaps when aux z is above 0.5.
            swaps = step == 3 && aux.z > 0.5;
            anim = BasicAnims.rift(step, swaps, hitAt, settle);
        }

        @Override
        int mode() {
            return RIFT;
        }

        @Override
        public boolean pins() {
            // A swap pins the caster until a tick after the hit.
            return swaps ? age < hitAt + 1 : super.pins();
        }

        @Override
        protected float hitstop() {
            // Frozen only when connected: the full hitstop for the finisher, half for other steps.
            return connected ? step == 3 ? HITSTOP : HITSTOP * 0.5F : 0;
        }

        @Override
        protected void onTick(final Minecraft mc, final ClientLevel level, final int tick) {
            final Entity other = target();
            // The swapped target is snapped to the caster's start point.
            if (swaps && (tick == SWAP || tick == SWAP + 1) && other != null
                && other.position().distanceTo(origin) > 1) {
                // On ticks 5 and 6, a target more than a block from the caster's start is moved
                // there. Pending interpolation is cancelled and the old position is set too, so no
                // smoothing draws it sliding back.
                if (other.getInterpolation() != null) other.getInterpolation().cancel();
                other.setOldPosAndRot(origin, other.getYRot(), other.getXRot());
                other.setPos(origin);
            }
            // The swing anchor follows the feet until a tick before the hit, then stays put.
            if (tick <= hitAt - 1) anchor = casterFeet(1);
            if (step == 2 && tick <= hitAt - 2) {
                // The far opening beside the target, or ahead of the caster without one.
                final Vec3 feet = casterFeet(1);
                // Step 2's far opening is set until 2 ticks before the hit. It sits 0.2 beyond
                // half the target's width toward the caster and 0.55 to the side, facing the
                // target. Without a target it sits 4 blocks ahead at chest height.
                if (other != null) {
                    final Vec3 mid = other.position().add(0, other.getBbHeight() * 0.6, 0);
                    final Vec3 flat = new Vec3(mid.x - feet.x, 0, mid.z - feet.z);
                    final Vec3 back = flat.lengthSqr() < 1.0e-4 ? forward : flat.normalize();
                    final Vec3 side = Move.rightOf(back);
                    farTear = mid.subtract(back.scale(other.getBbWidth() * 0.5 + 0.2)).add(side.scale(0.55));
                    farDir = mid.subtract(farTear).normalize();
                } else {
                    farTear = feet.add(0, 1.3, 0).add(forward.scale(4));
                    farDir = forward;
                }
                return;
            }
            if (tick != hitAt) return;
            final Entity self = caster();
            // Step 2 reaches 7 through its openings; the others reach 3. The swap adds 2 of
            // tolerance and the other steps add 1.4.
            final double reach = step == 2 ? 7.0 : 3.0;
            connected = other != null && self != null && other.isAlive()
                && other.distanceTo(self) <= reach + (swaps ? 2 : 1.4);
            if (connected) FxManager.shake(other.position(), 0.07F * POWER[step], 16);
        }

        /**
         * Opens over two ticks from 'from', closes over three from 'until'.
         */
        private static float opening(final float age, final float from, final float until) {
            // Example: from 4, until 10 at age 5 gives easeOut(0.5), or 0.75; it falls to 0 by age
            // 13.
            return easeOut(span(age, from, 2)) * (1 - span(age, until, 3));
        }

        /**
         * How deep the swapped target sinks over time.
         */
        private float sunk(final float age) {
            // Sinks quadratically to 2.6 between ages 1.6 and 5, sits at 2.4 until age 6, then
            // rises back to 0 by half a tick before the hit.
            if (age < 1.6F) return 0;
            if (age < 5) {
                final float u = span(age, 1.6F, 3.4F);
                return 2.6F * u * u;
            }
            if (age < 6) return 2.4F;
            return 2.4F * (1 - easeOut(span(age, 6, hitAt - 0.5F - 5 - 1)));
        }

        /**
         * Falls back to the caster's start when there is no target.
         */
        private Vec3 contactNow(final float partial) {
            final Entity other = target();
            return other != null ? other.getPosition(partial).add(0, other.getBbHeight() * 0.6, 0) : origin;
        }

        private Vec3 cutDir() {
            return switch (step) {
                case 0 -> right.add(UP.scale(0.75));
                case 1 -> right.subtract(UP.scale(0.6));
                case 2 -> UP.add(right.scale(0.25));
                default -> right.add(UP.scale(0.3));
            };
        }

        /**
         * Strength of the shear on the target: rises fast, holds through the hitstop, then fades.
         */
        private float shearAt(final float age) {
            // Zero unless connected. The strength rises over 0.35 ticks, holds for the hitstop
            // plus 0.4, then fades with smoothstep over 2.6 ticks.
            final float t = age - hitAt;
            if (!connected || t < 0) return 0;
            final float live = hitstop() + 0.4F;
            final float grow = span(t, 0, 0.35F);
            final float fade = span(t, live, 2.6F);
            return grow * (1 - fade * fade * (3 - 2 * fade));
        }

        @Override
        public void blades(final float partial, final List<dev.beldazo.ultimatebattle.client.sword.Blade> out) {
            // A shard thrusts out of the far opening.
            if (step != 2 || farTear == null) return;
            final float age = this.age + partial;
            // The shard pokes out 0.45 blocks around the hit, then withdraws over 1.5 ticks from 2
            // ticks after it.
            final float show = easeOut(span(age, hitAt - 1, 1)) * (1 - span(age, hitAt + 2, 1.5F));
            if (show > 0.01F)
                out.add(pointed(farTear.add(farDir.scale(0.45 * show)), farDir, 0.9F * show, shard()));
        }

        /**
         * A lingering tear along the swing, plus a short bright cut at the hit.
         */
        private void slash(final Shape shape, final Vec3 feet, final double lift, final Vec3 axis,
            final Vec3 tangent, final double start, final double end, final float age, final float power) {
            // The dark tear keeps its head and heals from its tail, up to 70% of the way, while
            // its strength falls as 1 - heal². A short bright cut rides just behind the head until
            // a tick after the hit.
            final float head = span(age, hitAt - 1.2F, 1.5F);
            final float heal = span(age, hitAt + LINGER[step], 3);
            if (head > 0 && heal < 1)
                sweep(shape, feet, lift, axis, tangent, 1.3, start, end,
                    new float[]{heal * 0.7F, head}, power * (1 - heal * heal), 11, true);

            if (head > 0 && age < hitAt + 1) {
                final float done = 1 - span(age, hitAt, 1);
                sweep(shape, feet, lift, axis, tangent, 1.3, start, end,
                    new float[]{Math.max(0, head - 0.14F), head}, 0.022F * done, 4, false);
            }
        }

        @Override
        float draw(final Frame frame, final Shape shape, final float age) {
            final float partial = frame.partial();
            // From a tick before the hit, the swings stay where the caster stood rather than
            // following a lunge.
            final Vec3 feet = anchor != null && age >= hitAt - 1 ? anchor : casterFeet(partial);
            final Vec3 out = forward, side = right;
            final boolean view = firstPerson();
            final float power = POWER[step];
            final float shear = shearAt(age);
            // A shear ring on the target, sized and weighted by power.
            if (shear > 0.001F) shape.shear(contactNow(partial), cutDir(), 0.75F + 0.55F * power, shear * power);
            switch (step) {
                case 0 -> slash(shape, feet, 1.3, side.scale(Math.cos(0.5)).add(UP.scale(Math.sin(0.5))), out,
                    1.6, -1.2, age, 0.085F);
                case 1 -> slash(shape, feet, 1.3, side.scale(Math.cos(-0.45)).add(UP.scale(Math.sin(-0.45))), out,
                    -1.6, 1.2, age, 0.085F);
                case 2 -> {
                    // A near opening in front of the caster and a far one beside the target.
                    final float opening = opening(age, hitAt - 2.5F, hitAt + 3);
                    // The near opening is set further out and to the side in first person, so it
                    // stays visible.
                    if (opening > 0.01F) {
                        shape.gate(feet.add(0, 1.3, 0).add(out.scale(view ? 1.5 : 0.75)).add(side.scale(view ? 0.7 : 0.3)), out, (view ? 0.2F : 0.3F) * opening, seedF * 13);
                        if (farTear != null) shape.gate(farTear, farDir, 0.32F * opening, seedF * 13 + 5);
                    }
                }
                default -> {
                    if (swaps) {
                        // Openings on the floor at both ends of the swap.
                        final float opening = opening(age, 1, hitAt - 0.5F);
                        // Floor openings sit at the start and at the payload's extra, open from
                        // tick 1 and close half a tick before the hit.
                        if (opening > 0.01F) {
                            shape.gate(origin.add(0, 0.03, 0), UP, 0.95F * opening, seedF * 13);
                            shape.gate(extra.add(0, 0.03, 0), UP, 0.95F * opening, seedF * 13 + 5);
                        }
                        slash(shape, casterFeet(partial), 1.2, side.scale(-1).add(UP.scale(0.25)).normalize(),
                            out.scale(-1), 1.5, -1.3, age, 0.1F);
                    } else {
                        // A forward thrust drawn as a tear.
                        final float reach = easeOut(span(age, hitAt - 1, 1));
                        // The thrust reaches 2.7 blocks and is drawn with negative weights, so it
                        // appears as a tear.
                        final float settled = span(age, hitAt + 1, 4);
                        if (reach > 0 && settled < 1) {
                            final Vec3 tip = feet.add(0, 1.3, 0).add(out.scale(0.4));
                            final Vec3 to = tip.add(out.scale(0.1 + 2.6 * reach));
                            shape.pen().point(tip, -1e-3f).point(tip.lerp(to, 0.6), -0.06F * (1 - settled)).point(to, -1e-3f);
                        }
                    }
                }
            }
            return 1.0F;
        }

        @Override
        public void screen(final Frame frame, final ScreenFx fx) {
            final float now = ticks(frame);
            // Only a connected hit pops the screen toward the target.
            if (connected) {
                final float power = POWER[step];
                final float pop = pulse(now, hitAt, 0.55F);
                if (pop > 0) {
                    fx.zoom(0.12F * power * pop, uv(contactNow(frame.partial())));
                    fx.shake = Math.max(fx.shake, 0.08F * power * pop);
                    fx.aberration = Math.max(fx.aberration, 0.15F * power * pop);
                }
            }
            // During a first-person swap, a vignette at up to 70% covers the sinking window.
            if (swaps && firstPerson())
                fx.vignette(0x1A0630, window(now, 1.6F, 5, 6, hitAt - 0.5F) * 0.7F);
        }

        @Override
        public Tilt tilt(final int entityId, final float partial) {
            // Only the payload's target tilts.
            if (entityId != data.target()) return null;
            if (target() instanceof LivingEntity struck) {
                final float age = this.age + partial;
                // Only a swap sinks the body.
                final float sink = swaps ? sunk(age) : 0;
                float pitch = 0, yaw = 0;
                final float since = age - hitAt;
                if (connected && since >= 0 && since <= 9) {
                    // Time counts from the end of the hitstop, so the kick waits out the freeze.
                    final float pt = Math.max(0, since - hitstop());
                    final float wave = (float) (Math.exp(-pt * 0.45) * Math.cos(pt * 0.7));
                    final float kick = (step == 3 ? 18F : 11F) * POWER[step] * wave;
                    // A swapped target is knocked back toward the caster.
                    final Vec3 flung = swaps ? forward.scale(-1) : forward;
                    // The push is split along the target's own body axes.
                    final Vec3 facing = Move.forwardOf(Mth.rotLerp(partial, struck.yBodyRotO, struck.yBodyRot));
                    final Vec3 side = Move.rightOf(facing);
                    pitch = kick * (float) flung.dot(facing.scale(-1));
                    yaw = kick * (float) flung.dot(side);
                    // The two openers also twist the body sideways.
                    if (step < 2) yaw += (step == 0 ? 6F : -6F) * wave;
                }
                // The four-value tilt also carries the sink depth; null is returned only when
                // nothing is noticeable.
                return sink < 0.01f && Math.abs(pitch) < 0.05f && Math.abs(yaw) < 0.05f ? null
                    : new Tilt(pitch, yaw, 0, sink);
            }
            return null;
        }
    }

    /**
     * Maps each basic skill to its effect. Three styles delegate to their own effect classes, and
     * any skill not matched above gets a Rift effect.
     */
    static Fx create(final FightSkill skill, final FxPayload payload) {
        return switch (skill) {
            case BLADE_BASIC -> new Blade(payload);
            case MARTIAL_BASIC -> new Martial(payload);
            case KI_BASIC -> new Ki(payload);
            case SHADOW_BASIC -> new Shadow(payload);
            case THUNDER_BASIC -> new Thunder(payload);
            case MIRAGE_BASIC -> new Mirage(payload);
            case CELESTIAL_BASIC -> new Celestial(payload);
            case COSMIC_BASIC -> new Cosmic(payload);
            case ABYSS_BASIC -> new Abyss(payload);
            case CIPHER_BASIC -> new Cipher(payload);
            case LANCER_BASIC -> new Lancer(payload);
            case LANCER_CHARGE -> new LancerCharge(payload);
            case LANCER_JAVELIN -> new LancerJavelin(payload);
            case VALKYRIE_BASIC -> new ValkyrieFx.Basic(payload);
            case REAPER_BASIC -> new ReaperFx.Basic(payload);
            case TITAN_BASIC -> new TitanFx.Basic(payload);
            default -> new Rift(payload);
        };
    }
}
