/*
 * Drives the client-side visuals, sounds and entity motion for one winged fighter's moves. Each
 * nested effect class is built from an FxPayload and keys a WingTrack of wing poses in its
 * constructor. Per client tick, onTick snaps the caster and target along a precomputed move plan
 * and fires particles, shakes and sounds at fixed tick marks. Per frame, passes, blades, screen,
 * tilt and camera read the same plan at a fractional tick (age plus partial). Ink fills a fixed
 * buffer of stroke anchors and rings, and each filled buffer becomes one shader Pass.
 */
package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.client.anim.Tilt;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;
import dev.beldazo.ultimatebattle.client.cine.Terrain;
import dev.beldazo.ultimatebattle.client.valkyrie.ValkyrieClient;
import dev.beldazo.ultimatebattle.client.valkyrie.WingCue;
import dev.beldazo.ultimatebattle.client.valkyrie.WingPoses;
import dev.beldazo.ultimatebattle.client.valkyrie.WingRig;
import dev.beldazo.ultimatebattle.client.valkyrie.WingTrack;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.server.BasicMoves;
import dev.beldazo.ultimatebattle.server.Move;
import dev.beldazo.ultimatebattle.server.ValkyrieMoves;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** FX payloads for the Valkyrie. */
public final class ValkyrieFx {
    /**
     * Holds only static helpers and nested effect classes, so it is never instantiated.
     */
    private ValkyrieFx() {
    }

    /**
     * World up. It serves as the default ring normal, the facing of every stroke pass and the
     * vertical axis in turnFlat.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** Shader modes: stroke trails and the ground imprint. */
    private static final int TRAIL = 1;
    /**
     * Written as the first component of P0: Ink.pass always sends TRAIL, and imprint() always
     * sends IMPRINT.
     */
    private static final int IMPRINT = 2;

    /** Shared stack for every feather blade. */
    private static ItemStack feather;

    /**
     * Builds the stack on the first call and returns that same instance afterwards, so every
     * FeatherGale blade shares one ItemStack.
     */
    private static ItemStack feather() {
        return feather == null ? feather = new ItemStack(UltimateBattle.VALKYRIE_FEATHER) : feather;
    }

    /**
     * Delegates to CameraPose.smooth. Callers here apply it to span results to ease ramps in and
     * out.
     */
    private static float smooth(float t) {
        return CameraPose.smooth(t);
    }

    /**
     * Delegates to CameraPose.span. Callers use the result as progress from tick a to tick b, and
     * fade things by multiplying with one minus it.
     */
    private static float span(float t, float a, float b) {
        return CameraPose.span(t, a, b);
    }

    /**
     * Rotate a horizontal direction about world up.
     */
    static Vec3 turnFlat(Vec3 vector, double radians) {
        // Standard rotation in the x-z plane that ignores the input's y and returns y = 0.
        // Example: (1, 0, 0) turned by pi/2 gives cos 0 and sin 1, so (0, 0, 1). The length is
        // kept only if the input was already flat.
        double c = Math.cos(radians), s = Math.sin(radians);
        return new Vec3(vector.x * c - vector.z * s, 0, vector.x * s + vector.z * c);
    }

    /**
     * Moves an entity from one position to the next without interpolation; far jumps snap.
     */
    static void place(Entity entity, Vec3 previous, Vec3 target) {
        // When the move is longer than 16 blocks, the previous position is set to the target. The
        // entity then renders standing still at the target instead of streaking across the jump.
        if (previous.distanceTo(target) > 16) {
            previous = target;
        }
        // Stops any interpolation already in progress, so it cannot keep moving the entity away
        // from the position set below.
        InterpolationHandler handler = entity.getInterpolation();
        if (handler != null) {
            handler.cancel();
        }
        // Old position becomes previous and the current position becomes target, so rendering
        // between ticks blends previous to target. Yaw and pitch are passed back unchanged.
        entity.setOldPosAndRot(previous, entity.getYRot(), entity.getXRot());
        entity.setPos(target);
        // Clears velocity so client-side movement adds no drift on top of the scripted path.
        entity.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Turns the local player to face a horizontal direction.
     */
    static void face(Vec3 direction) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player, or with a horizontal length under about 0.001, there is no usable yaw,
        // so the player is left as is.
        if (player == null || direction.horizontalDistanceSqr() < 1.0e-6) {
            return;
        }
        float yaw = Move.yawOf(direction);
        // Yaw, head yaw and body yaw are all set to the same value so head and body point the same
        // way.
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
        player.setYBodyRot(yaw);
    }

    /**
     * Collects stroke anchors and up to three rings for one shader pass.
     */
    static final class Ink {
        /**
         * Number of four-float slots in the buffer. Anchors fill from slot 0 upward, and each ring
         * takes two slots counted down from the tail.
         */
        private static final int MAX = 24;

        /**
         * Four floats per slot: pen() reads index (n - 1) * 4 + 3 as the width of the last anchor.
         */
        private final float[] pts = Fx.pts(MAX);
        private final Frame frame;
        private final String program;
        /**
         * n counts anchors written from the front, and rings counts ring pairs written from the
         * back.
         */
        private int n, rings;

        Ink(Frame frame) {
            this(frame, "valkyrie");
        }

        Ink(Frame frame, String program) {
            this.frame = frame;
            this.program = program;
        }

        /** Free anchor slots left, keeping room for the rings packed at the tail. */
        int room() {
            // With no rings, three slots are held back. Each ring beyond the first lowers the
            // limit by two: 21, 21, 20 and 18 usable anchor slots for 0 to 3 rings. Example: 10
            // anchors and 2 rings leave 20 - 10 = 10. point() only grows n while room is positive,
            // and ring() checks for overlap, so the result never drops below zero.
            return Math.min(MAX - 3, MAX - rings * 2) - n;
        }

        boolean empty() {
            // Callers skip making a Pass when this is true.
            return n == 0 && rings == 0;
        }

        /** Pen up: a zero-width anchor separates the following stroke. */
        Ink pen() {
            // Adds a separator only after an anchor with nonzero width, so repeated pen() calls
            // collapse into one, and nothing is added before the first anchor. point() never
            // stores a zero width, so separators are the only zero-width slots.
            if (n > 0 && room() > 0 && pts[(n - 1) * 4 + 3] != 0) {
                Fx.put(pts, n++, Vec3.ZERO, 0);
            }
            return this;
        }

        Ink point(Vec3 world, float halfWidth) {
            if (room() > 0) {
                // Zero widths are raised to 1e-4 so they are not read as a separator. Once room is
                // exhausted, further points are dropped silently.
                Fx.put(pts, n++, Fx.rel(frame, world), halfWidth == 0 ? 1.0e-4f : halfWidth);
            }
            return this;
        }

        /** A single segment between two anchors. */
        Ink line(Vec3 a, Vec3 b, float halfA, float halfB) {
            // Needs three slots (separator plus two ends), so a segment is drawn whole or not at
            // all.
            if (room() >= 3) {
                pen().point(a, halfA).point(b, halfB);
            }
            return this;
        }

        /** A tapered sliver built from three collinear anchors. */
        Ink sliver(Vec3 a, Vec3 b, float middleHalf) {
            if (room() >= 4) {
                // Both ends are nearly zero wide and the midpoint is middleHalf wide, giving a
                // lens shape. It needs four slots: separator and three anchors.
                pen().point(a, 1.0e-4f).point(a.lerp(b, 0.5), middleHalf).point(b, 1.0e-4f);
            }
            return this;
        }

        /** A trail through the given points that thins toward its end. */
        Ink air(Vec3[] clip, float halfStart) {
            // Keeps one slot for the separator. With fewer than two usable points nothing is
            // drawn, and the tail of the clip array is cut off when space runs short.
            int use = Math.min(clip.length, room() - 1);
            if (use < 2) {
                return this;
            }
            pen();
            for (int k = 0; k < use; k++) {
                // Widths are stored negated. Their size is halfStart times a linear fade times a
                // bump. The bump factor is 0.67 at the start, 1.0 at u = 0.175, and settles at 0.4
                // from u = 0.425 on. Example: halfStart 0.02 at u = 0 gives 0.0134. The 0.0001
                // floor keeps the final anchor from reaching zero width.
                float u = (float) k / (use - 1);
                float fade = 1 - u;
                point(clip[k], -Math.max(0.0001f, halfStart * fade
                        * (0.4f + 0.6f * (float) Math.sin(Math.PI * Math.min(1, u * 2 + 0.15f)))));
            }
            return this;
        }

        /** An arc ribbon with a sine taper along its length. */
        Ink arc(Vec3 origin, Vec3 right, Vec3 up, double radius, double fromAngle, double toAngle,
                float fromFrac, float toFrac, float halfWidth, int per) {
            // One separator plus steps + 1 points uses steps + 2 slots, so steps is capped at room
            // - 2. A visible fraction under 0.01, or fewer than two steps, draws nothing.
            int steps = Math.min(per, room() - 2);
            if (toFrac - fromFrac < 0.01f || steps < 2) {
                return this;
            }
            pen();
            double measure = toAngle - fromAngle;
            for (int k = 0; k <= steps; k++) {
                float u = (float) k / steps;
                // u walks only the window from fromFrac to toFrac of the full sweep from fromAngle
                // to toAngle. This lets a trail reveal part of the arc.
                double theta = fromAngle + measure * (fromFrac + (toFrac - fromFrac) * u);
                // theta 0 lies along up and pi/2 along right. Width is halfWidth times the square
                // root of sin(pi * u^2.4): it is zero at both ends and peaks at u of about 0.75,
                // so the ribbon is widest near its leading end.
                point(origin.add(right.scale(Math.sin(theta) * radius)).add(up.scale(Math.cos(theta) * radius)),
                        Math.max(1.0e-4f, halfWidth * (float) Math.sqrt(Math.max(0, Math.sin(Math.PI * Math.pow(u, 2.4))))));
            }
            return this;
        }

        /** A ring with its own normal; ring data packs downward from the last slots. */
        Ink ring(Vec3 world, Vec3 normal, float radius, float halfWidth) {
            // At most three rings are kept. Radii up to 0.01 and widths up to 0.005 are skipped,
            // as is any ring whose two slots would overlap anchors already written.
            if (rings < 3 && radius > 0.01f && halfWidth > 0.005f && MAX - n - (rings + 1) * 2 >= 0) {
                // First ring uses slots 22 and 23, the second 20 and 21, the third 18 and 19.
                // Position with radius goes first, then the normalized normal with width.
                int base = MAX - 2 - rings * 2;
                Fx.put(pts, base, Fx.rel(frame, world), radius);
                Fx.put(pts, base + 1, normal.normalize(), halfWidth);
                rings++;
            }
            return this;
        }

        /**
         * The lambda keeps a reference to this same array rather than a copy, so anchors written
         * after this call would show up in the pass. Every caller here stops writing to an Ink
         * once it has been passed. Callers pass a seed-based value as alpha.
         */
        Pass pass(float amount, float alpha, float px) {
            var anchors = pts;
            var count = n;
            var rings = this.rings;
            return new Pass(program,
                    u -> {
                        // P0 carries the mode, amount, alpha and ring count. P1 carries the anchor
                        // count and px. Origin is zero and Facing is UP because anchor positions
                        // already went through Fx.rel.
                        u.f4("P0", TRAIL, amount, alpha, rings);
                        u.f4("P1", count, px, 0.0f, 0.0f);
                        u.f4("P2", 0.0f, 0.0f, 0.0f, 0.0f);
                        u.f4("P3", 0.0f, 0.0f, 0.0f, 0.0f);
                        u.pos("Origin", Vec3.ZERO);
                        u.dir("Facing", UP);
                        u.vec4s("Pts", anchors);
                    });
        }
    }

    /** The ground imprint, drawn in its own pass with an empty point buffer. */
    private static Pass imprint(Vec3 origin, Vec3 facing, float age, float boost,
                                float radius, float seed) {
        // A fresh buffer of MAX slots so the Pts uniform has the same size as in the stroke
        // passes.
        float[] zeroed = Fx.pts(Ink.MAX);
        return new Pass("valkyrie",
                u -> {
                    // Unlike Ink passes, this one sends the world origin and the move's facing,
                    // and puts age and boost in P1 and the radius in P2.
                    u.f4("P0", IMPRINT, 1.0f, seed, 0.0f);
                    u.f4("P1", 0.0f, 0.0f, age, boost);
                    u.f4("P2", radius, 0.0f, 0.0f, 0.0f);
                    u.f4("P3", 0.0f, 0.0f, 0.0f, 0.0f);
                    u.pos("Origin", origin);
                    u.dir("Facing", facing);
                    u.vec4s("Pts", zeroed);
                });
    }

    /**
     * Radius and fade of an expanding ring, or null outside its lifetime.
     */
    static float[] wave(float tick, float start, float life, float head, float reach) {
        // u is the fraction of the lifetime. Radius eases out from head to reach and fade falls as
        // (1 - u) squared. Example: start 0, life 8, head 0.4, reach 1.9 at tick 4 gives u 0.5,
        // ease 0.875, radius 1.7125 and fade 0.25. A reach smaller than head gives a shrinking
        // ring.
        float u = (tick - start) / life;
        if (u < 0 || u > 1) {
            return null;
        }
        float ease = 1 - (1 - u) * (1 - u) * (1 - u);
        return new float[]{head + (reach - head) * ease, (1 - u) * (1 - u)};
    }

    /**
     * Valkyrie basic combo: four steps, each with its own wing track and slash shape.
     */
    public static final class Basic extends BasicFx.Basic {
        /**
         * Wing keys for the current combo step, sampled in wings().
         */
        private final dev.beldazo.ultimatebattle.client.valkyrie.WingTrack track;
        /**
         * Set on the hit tick. The step 2 burst uses it.
         */
        private Vec3 cutAt;
        /**
         * Stays null until the hit tick. draw() checks it before drawing the step 3 ground ring.
         */
        private Vec3 groundAt;

        /**
         * The step comes from aux.x, rounded and clamped to 0 to 3 (2.6 becomes 3, -1 becomes 0),
         * and picks the hit tick from HIT. The flag is true when extra lies more than 0.1 blocks
         * from origin (squared distance over 0.01) or the rounded aux.x is 3.
         */
        public Basic(FxPayload data) {
            super(data, BasicMoves.ValkyrieBasic.HIT[Mth.clamp((int) Math.round(data.aux().x), 0, 3)],
                    BasicMoves.ValkyrieBasic.HIT[Mth.clamp((int) Math.round(data.aux().x), 0, 3)] + 18,
                    data.extra().distanceToSqr(data.origin()) > 0.01 || Math.round(data.aux().x) == 3);
            // step, hitAt and settle are inherited fields that the super constructor has already
            // set.
            anim = dev.beldazo.ultimatebattle.client.anim.ValkyrieAnims.basic(step, hitAt, settle);
            track = new dev.beldazo.ultimatebattle.client.valkyrie.WingTrack();
            var rest = dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.REST;
            // Each step starts from REST at tick 0, strikes around hitAt and returns to REST a few
            // ticks later. The default branch only runs for step 3, because the step is clamped.
            // It adds two early beats at fixed ticks 0.8 to 3.8 before its hitAt-relative keys.
            switch (step) {
                case 0 -> track.key(0, rest, 0.3f, 1).key(hitAt - 1.2f, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.UP, 0, 1)
                        .key(hitAt + 0.6f, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.DOWN, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.DOWN,
                                0, 1, 1.7f).key(hitAt + 6, rest, 0.4f, 0.9f);
                case 1 -> track.key(0, rest, 0.3f, 1).key(hitAt - 1, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.SWEPT, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.SWEPT,
                                0, 1, 1.4f).key(hitAt + 1, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.SWEPT, 0, 1)
                        .key(hitAt + 3, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.SPREAD, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.SPREAD, 0, 1, 1.5f)
                        .key(hitAt + 8, rest, 0.4f, 0.9f);
                case 2 -> {
                    var sweptUp = dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.lerp(dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.SWEPT, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.UP, 0.5f);
                    track.key(0, rest, rest, 0.3f, 1).key(hitAt - 1.4f, sweptUp, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.REST, 0, 1)
                            .key(hitAt, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.STRIKE, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.FLARE,
                                    0, 1, 2.2f).key(hitAt + 3, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.STRIKE, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.FLARE,
                                    0, 1, 1.2f).key(hitAt + 9, rest, rest, 0.4f, 0.9f);
                }
                default -> track.key(0, rest, 0, 1).key(0.8f, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.UP, 0, 1)
                        .key(2.2f, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.DOWN, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.DOWN, 0, 1, 1.8f)
                        .key(3.8f, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.UP, 0, 1).key(hitAt - 0.6f, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.SWEPT, 0, 1)
                        .key(hitAt + 0.4f, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.FLARE, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.FLARE, 0, 1, 1.6f)
                        .key(hitAt + 5, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.SPREAD, 0.1f, 0.8f).key(hitAt + 13, rest, 0.4f, 0.9f);
            }
        }

        @Override
        int mode() {
            return 13;
        }

        @Override
        protected float blendIn() {
            return 2;
        }

        @Override
        public dev.beldazo.ultimatebattle.client.valkyrie.WingCue wings(float partial) {
            // The sample is clipped at hitAt + settle + 4. Its weight falls to zero over the last
            // 6 ticks before that, so the wings blend back to the rig's own pose. A null sample
            // means no wing override.
            float tick = age + partial;
            float clip = hitAt + settle + 4;
            var spring = track.sample(tick, clip);
            return spring == null ? null : spring.weighted(1 - span(tick, clip - 6, clip));
        }

        /** Only the fourth step lowers the hover around the hit. */
        @Override
        public float hover(float partial) {
            if (step != 3) {
                return 1;
            }
            float tick = age + partial;
            // The product of a ramp-in over the 1.5 ticks before the hit and a ramp-out from hitAt
            // + 3 to hitAt + 12 scales a 0.8 drop. Between hitAt and hitAt + 3 the hover is 1 -
            // 0.8 = 0.2.
            return 1 - 0.8f * span(tick, hitAt - 1.5f, hitAt) * (1 - span(tick, hitAt + 3, hitAt + 12));
        }

        @Override
        protected void onTick(net.minecraft.client.Minecraft mc, net.minecraft.client.multiplayer.ClientLevel level, int tick) {
            // Runs once at the whole-tick hit and captures contact and feet positions for draw().
            if (tick == hitAt) {
                cutAt = contact(1, 3.4);
                groundAt = casterFeet(1);
                if (step == 2) {
                    ValkyrieClient.burst(cutAt, 5, 0.14, random);
                }
                if (step == 3) {
                    // Step 3 bursts 0.8 blocks ahead of the feet and 0.4 up, near the ground ring
                    // drawn in draw().
                    ValkyrieClient.burst(groundAt.add(forward.scale(0.8)).add(0, 0.4, 0), 7, 0.16, random);
                }
            }
        }

        @Override
        float draw(Frame frame, BasicFx.Shape shape, float age) {
            // Lifting by 0.42 times hover means the step 3 arc sinks along with the hover drop.
            Vec3 at = casterFeet(frame.partial()).add(0, 0.42f * hover(frame.partial()), 0);
            Vec3 side = right;
            switch (step) {
                case 0 -> {
                    // The arc plane tilts 0.8 rad (about 46 degrees) upward from the right vector.
                    float[] trail = trail(age, hitAt - 1.2f, 1.6f, 5);
                    arc(shape, at, 1.15, side.scale(Math.cos(0.8)).add(UP.scale(Math.sin(0.8))),
                            1.8, -2.1, 2.0, trail, 0.05f, 12);
                }
                // The sweep from 1.4 to -4.883 rad spans 6.283 rad, one full turn.
                case 1 -> arc(shape, at, 1.3, side, 2, 1.4, -4.883185482025146,
                        trail(age, hitAt - 1.4f, 2.2f, 5), 0.045f, 16);
                case 2 -> {
                    float[] trail = trail(age, hitAt - 1.0f, 1.4f, 6);
                    // The mirrored side vector makes this arc sweep the other way.
                    arc(shape, at, 1.45, side.scale(-1), 2.5, 2.3, -1.0, trail, 0.04f, 10);
                    // During hitAt - 1 to hitAt + 6, two slivers at phases 0.9 and 0.1 rad sit 2.8
                    // blocks out and 1.2 and 0.95 blocks up. Their width shrinks to zero as e
                    // reaches 1.
                    if (age > hitAt - 1.0f && age < hitAt + 6) {
                        float e = span(age, hitAt - 1.0f, hitAt + 6);
                        for (int k = 0; k < 2; k++) {
                            double phase = 0.9 - k * 0.8;
                            Vec3 tip = at.add(0, 1.2 - 0.25 * k, 0).add(side.scale(-Math.sin(phase) * 2.8))
                                    .add(forward.scale(Math.cos(phase) * 2.8));
                            shape.sliver(tip, tip.add(side.scale(0.9)).add(forward.scale(-0.2)), 0.02f * (1 - e));
                        }
                    }
                }
                default -> {
                    float[] trail = trail(age, hitAt - 1.5f, 1.8f, 5);
                    arc(shape, at, 1.3, UP, 1.9, 2.5, -1.1, trail, 0.06f, 9);
                    // Needs groundAt from onTick. Radius eases out from 0.3 to 2.6 over 7 ticks,
                    // and the last argument falls from 1 to 0.
                    if (groundAt != null && age >= hitAt) {
                        float e = span(age, hitAt, hitAt + 7);
                        shape.ring(groundAt.add(forward.scale(1.0)).add(0, 0.08, 0), UP,
                                0.3f + 2.3f * (1 - (1 - e) * (1 - e)), 0.022f, 1 - e);
                    }
                }
            }
            return 1;
        }
    }

    /**
     * A single wing beat: a ground ring and a small feather burst. Other players' wing rigs
     * are beaten here as well.
     */
    public static final class WingFlap extends Fx {
        public WingFlap(FxPayload data) {
            super(data);
            // Beats the wing rig only when the effect is not the local player's own.
            if (!mine) {
                WingRig.beat(data.caster(), 1);
            }
        }

        @Override
        protected void onTick(net.minecraft.client.Minecraft mc, net.minecraft.client.multiplayer.ClientLevel level, int tick) {
            if (tick == 0) {
                Vec3 at = casterFeet(1);
                // The chest-height burst is skipped only when the local player watches their own
                // flap in first person.
                boolean firstPerson = mine && mc.options.getCameraType().isFirstPerson();
                if (!firstPerson) {
                    ValkyrieClient.burst(at.add(0, 1.0, 0), 2, 0.08, random);
                }
            }
        }

        @Override
        public boolean pins() {
            return false;
        }

        @Override
        public boolean finished() {
            // Ends six ticks after the 8-tick ring has finished.
            return age > 14;
        }

        @Override
        public void passes(Frame frame, List<Pass> out) {
            float tick = ticks(frame);
            // Ring radius grows from 0.4 to 1.9 over 8 ticks. The width below is the fade scaled
            // by 0.8.
            float[] e = wave(tick, 0, 8f, 0.4f, 1.9f);
            if (e == null) {
                return;
            }
            Ink ink = new Ink(frame);
            ink.ring(casterFeet(frame.partial()).add(0, 0.1, 0), UP, e[0], e[1] * 0.8f);
            out.add(ink.pass(1, seedF * 50, 0.016f));
        }
    }

    /**
     * Skyward Rend: a dash and rising cut; when it juggles, two air cuts follow and a slam into the ground.
     */
    public static final class SkywardRend extends Fx {
        /**
         * LIFTED and CUT_A are both tick 16. Ticks from LAND onward are recovery, and most effects
         * end by LAND + 6.
         */
        private static final int WINDUP = 4, STRIKE = 10, LIFTED = 16, CUT_A = 16, CUT_B = 20, FLIP = 23;
        private static final int OVER = 26, SLAM = 27, DOWN = 30, LAND = 40;
        /**
         * Supplies caster and target positions for any tick, which the client replays instead of
         * simulating movement.
         */
        private final ValkyrieMoves.SkywardRend.Plan plan;
        private final dev.beldazo.ultimatebattle.client.valkyrie.WingTrack track;
        private final float height;

        public SkywardRend(FxPayload data) {
            super(data);
            // aux.y above 0.5 selects the juggle branch. aux.x goes to the plan unchanged.
            boolean juggle = data.aux().y > 0.5;
            plan = new ValkyrieMoves.SkywardRend.Plan(origin, extra, aim, data.aux().x, forward, juggle);
            anim = dev.beldazo.ultimatebattle.client.anim.ValkyrieAnims.skywardRend(juggle);
            Entity victim = target();
            // Falls back to 1.8 blocks when the target is not loaded. chest() uses it.
            height = victim != null ? victim.getBbHeight() : 1.8f;
            var rest = dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.REST;
            track = new WingTrack()
                    .key(0, rest, 0.3f, 1).key(3.4f, WingPoses.UP, 0, 1)
                    .key(4.6f, WingPoses.DOWN, WingPoses.DOWN, 0, 1, 2).key(6.5f, WingPoses.SWEPT, 0, 1)
                    .hold(9.2f).key(10.4f, WingPoses.DOWN, WingPoses.DOWN, 0, 1, 1.8f)
                    .key(13, WingPoses.UP, 0, 1);
            // The juggle keys run on through the flip, dive and slam. Without a juggle the wings
            // just spread and hold until 37, then return to REST by 42.
            if (juggle) {
                track.key(LIFTED, rest, 0.75f, 2.2f).hold(FLIP)
                        .key(24.5f, WingPoses.DIVE, WingPoses.DIVE, 0, 1, 1.6f)
                        .key(OVER, WingPoses.FLARE, WingPoses.FLARE, 0, 1, 1.6f)
                        .key(27.4f, WingPoses.DOWN, WingPoses.DOWN, 0, 1, 2.2f)
                        .key(32, WingPoses.SPREAD, 0.08f, 0.7f).hold(37).key(42, rest, 0.45f, 0.8f);
            } else {
                track.key(LIFTED, WingPoses.SPREAD, 0.1f, 0.8f).hold(37).key(42, rest, 0.45f, 0.8f);
            }
        }

        @Override
        public dev.beldazo.ultimatebattle.client.valkyrie.WingCue wings(float partial) {
            float tick = age + partial;
            // Clips at LAND + 6 and fades the weight out over those last 6 ticks.
            var spring = track.sample(tick, LAND + 6);
            return spring == null ? null : spring.weighted(1 - span(tick, LAND, LAND + 6));
        }

        @Override
        public float hover(float partial) {
            float tick = age + partial;
            // Drops from 1 to 0 between ticks 4 and 7 and stays there until LAND - 8, then climbs
            // back to 1 by LAND.
            return 1 - span(tick, 4, 7) * (1 - span(tick, LAND - 8, LAND));
        }

        @Override
        public ItemStack heldItem(float partial) {
            return valkyr();
        }

        @Override
        public boolean pins() {
            return age < LAND;
        }

        private Vec3 chest(float tick) {
            // The point at 60% of the target's height, used for shakes, cut arcs and impact snaps.
            return plan.target(tick).add(0, height * 0.6, 0);
        }

        @Override
        protected void onTick(net.minecraft.client.Minecraft mc, net.minecraft.client.multiplayer.ClientLevel level, int tick) {
            Entity self = caster();
            // Starts the tick before WINDUP. During tick t the caster renders from plan(t + 1) to
            // plan(t + 2), capped at LAND. Example: at tick 39 the target is plan(40), the last
            // call.
            if (self != null && tick + 1 >= WINDUP && tick < LAND) {
                place(self, plan.caster(tick + 1), plan.caster(Math.min(tick + 2, LAND)));
            }
            Entity victim = target();
            // The target is only moved when juggling, from the tick before STRIKE through DOWN -
            // 2, with its end capped at DOWN.
            if (plan.juggle() && victim != null && tick + 1 >= STRIKE && tick + 1 < DOWN) {
                place(victim, plan.target(tick + 1), plan.target(Math.min(tick + 2, DOWN)));
            }
            // The dash-end burst and the first shake land on the same tick as the first screen
            // snap.
            if (tick == STRIKE) {
                FxManager.shake(chest(tick), 0.25f, 30);
                ValkyrieClient.burst(plan.dashEnd().add(0, 1.0, 0), 4, 0.12, random);
            }
            if (plan.juggle()) {
                if (tick == CUT_A || tick == CUT_B) {
                    FxManager.shake(chest(tick), 0.15f, 30);
                }
                if (tick == SLAM) {
                    ValkyrieClient.burst(plan.caster(tick).add(0, 1.3, 0), 6, 0.16, random);
                }
                // The ground impact reuses plan.groundPoint for the shake, the burst and the rings
                // in passes.
                if (tick == DOWN) {
                    FxManager.shake(plan.groundPoint(), 0.5f, 40);
                    ValkyrieClient.burst(plan.groundPoint().add(0, 0.5, 0), 10, 0.2, random);
                }
            }
        }

        /** Dash trails and the rising cut; when juggling, the two air cuts, the dive and the ground rings. */
        @Override
        public void passes(Frame frame, List<Pass> out) {
            float tick = ticks(frame);
            // Nothing is drawn after the wings have faded.
            if (tick > LAND + 6) {
                return;
            }
            Ink ink = new Ink(frame);
            Vec3 side = Move.rightOf(forward);
            casterFeet(frame.partial());
            // Two trails, 1.2 blocks to each side at shoulder height, sample the last 6 ticks
            // clamped to WINDUP to STRIKE. They collapse to a point once the dash stops, and thin
            // out over 3 ticks after STRIKE.
            if (tick > WINDUP && tick < STRIKE + 3) {
                for (int s = -1; s <= 1; s += 2) {
                    Vec3[] arm = new Vec3[6];
                    for (int k = 0; k < 6; k++) {
                        arm[k] = plan.caster(Mth.clamp(tick - k, WINDUP, STRIKE)).add(0, 1.35, 0).add(side.scale(s * 1.2));
                    }
                    ink.air(arm, 0.018f * (1 - span(tick, STRIKE, STRIKE + 3)));
                }
            }
            // The trail result supplies the fromFrac and toFrac window that arc() reveals.
            float[] cut = BasicFx.Basic.trail(tick, 8.8f, 1.6f, 5);
            Vec3 slash = UP.scale(0.95).add(side.scale(0.3)).normalize();
            // The rising cut's plane leans 0.3 toward the side and sweeps from -1.4 to 2.3 rad,
            // 0.2 blocks past the dash end.
            ink.arc(plan.dashEnd().add(0, 1.2, 0).add(forward.scale(0.2)), slash, forward, 2, -1.4, 2.3, cut[0], cut[1], 0.06f, 10);
            if (plan.juggle()) {
                Vec3 chest = chest(tick);
                float[] cutA = BasicFx.Basic.trail(tick, CUT_A - 1, 1.4f, 4.5f);
                // Cut A sweeps from 2 to -2 rad in the side and back plane. Cut B below runs the
                // opposite way in a plane tilted 0.7 rad upward, so the two air cuts cross.
                ink.arc(chest, side, forward.scale(-1), 1.7, 2.0, -2.0, cutA[0], cutA[1], 0.045f, 8);
                float[] cutB = BasicFx.Basic.trail(tick, CUT_B - 1, 1.4f, 4.5f);
                ink.arc(chest, side.scale(Math.cos(0.7)).add(UP.scale(Math.sin(0.7))), forward.scale(-1), 1.7, -2, 2, cutB[0], cutB[1], 0.045f, 8);
                // From 3.5 ticks before OVER until DOWN, samples every 0.6 tick clamped to OVER -
                // 3 through OVER trace the stall at the top of the flip.
                if (tick > OVER - 3.5f && tick < DOWN) {
                    Vec3[] stall = new Vec3[7];
                    for (int k = 0; k < 7; k++) {
                        stall[k] = plan.caster(Mth.clamp(tick - k * 0.6f, OVER - 3, OVER)).add(0, 1.0, 0);
                    }
                    ink.air(stall, 0.02f * (1 - span(tick, OVER, DOWN)));
                }
                float[] rip = BasicFx.Basic.trail(tick, 26.2f, 1.2f, 5);
                ink.arc(plan.caster(SLAM).add(0, 1.2, 0), UP, forward, 2, 2.4, -0.9, rip[0], rip[1], 0.065f, 7);
                Vec3 ground = plan.groundPoint().add(0, 0.08, 0);
                // At most two rings are added here, within Ink's three-ring limit.
                float[] impact = wave(tick, DOWN, 9, 0.4f, 3.6f);
                if (impact != null) {
                    ink.ring(ground, UP, impact[0], impact[1]);
                }
                float[] after = wave(tick, DOWN + 2, 10, 0.3f, 2.4f);
                if (after != null) {
                    ink.ring(ground, UP, after[0], after[1] * 0.7f);
                }
            }
            // Skips the pass when every window is closed.
            if (!ink.empty()) {
                out.add(ink.pass(1, seedF * 40, 0.022f));
            }
        }

        @Override
        public void screen(Frame frame, ScreenFx fx) {
            float tick = ticks(frame);
            fx.speedLines(window(tick, WINDUP, WINDUP + 1, STRIKE - 1, STRIKE) * 0.5f, uv(aim.add(0, 1.0, 0)));
            // The strike snap is always added. The cut and ground snaps follow only in the juggle
            // branch.
            snapImpact(fx, tick, STRIKE, chest(STRIKE), 0.5f);
            if (plan.juggle()) {
                snapImpact(fx, tick, CUT_A, chest(CUT_A), 0.25f);
                snapImpact(fx, tick, CUT_B, chest(CUT_B), 0.25f);
                snapImpact(fx, tick, DOWN, plan.groundPoint().add(0, 0.6, 0), 0.7f);
            }
        }

        /** Juggled target: pitched up in the air, thrown flat by the slam, then righted. */
        @Override
        public Tilt tilt(int entity, float partial) {
            // Only the juggled target is tilted. Any other entity, or a move without a juggle,
            // gets null.
            if (!plan.juggle() || entity != data.target()) {
                return null;
            }
            float tick = age + partial;
            if (tick < STRIKE || tick > LAND + 6) {
                return null;
            }
            if (tick < SLAM) {
                float heave = smooth(span(tick, STRIKE, STRIKE + 4));
                // The heave eases the first angle to -35 over 4 ticks, with sine wobbles of 6 and
                // 8 degrees on the first two angles.
                return new Tilt(-35 * heave + 6 * (float) Math.sin(tick * 0.7f), 8 * (float) Math.sin(tick * 0.5f), 0.5f);
            }
            if (tick < DOWN) {
                float slamDip = span(tick, SLAM, DOWN);
                // Through the slam the first angle goes from -35 to -90 while the third value
                // falls from 0.5 to 0. Example: halfway gives -62.5 and 0.25.
                return new Tilt(-35 - 55 * slamDip, 0, 0.5f * (1 - slamDip));
            }
            float rise = span(tick, LAND - 2, LAND + 6);
            // Holds -90 until LAND - 2, then eases back to 0 by LAND + 6.
            return new Tilt(-90 * (1 - smooth(rise)), 0, 0);
        }
    }

    /**
     * Feather Gale: feathers burst outward, stick in whatever they hit, then fly back home.
     */
    public static final class FeatherGale extends Fx {
        /**
         * BURST is 9, RECALL 30, HOME 38 and LAND 48. RISE only serves to derive BURST.
         */
        private static final int RISE = 8, BURST = RISE + 1, RECALL = BURST + 21, HOME = RECALL + 8, LAND = HOME + 10, COUNT = 21;
        private final Vec3[] dirs;
        /**
         * Positions per feather at the current and previous tick, blended by partial when drawn.
         */
        private final Vec3[] at = new Vec3[COUNT], prev = new Vec3[COUNT];
        /**
         * stuck stops a feather moving. in holds the entity it hit, or null for a block or range
         * stop.
         */
        private final boolean[] stuck = new boolean[COUNT];
        private final Entity[] in = new Entity[COUNT];
        /**
         * Offset from the hit entity's feet, so a stuck feather rides along with it.
         */
        private final Vec3[] offset = new Vec3[COUNT];
        /**
         * Each feather's position at RECALL, the start of its flight home.
         */
        private final Vec3[] from = new Vec3[COUNT];
        private final dev.beldazo.ultimatebattle.client.valkyrie.WingTrack track;

        public FeatherGale(FxPayload data) {
            super(data);
            anim = dev.beldazo.ultimatebattle.client.anim.ValkyrieAnims.featherGale();
            // One flight direction per feather, derived from the facing and the payload seed.
            dirs = ValkyrieMoves.FeatherGale.dirs(forward, seed);
            var rest = dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.REST;
            var wrap = dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.WRAP;
            var sweptUp = dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.lerp(dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.SWEPT, dev.beldazo.ultimatebattle.client.valkyrie.WingPoses.UP, 0.5f);
            var wrapDown = WingPoses.lerp(WingPoses.WRAP, WingPoses.DOWN, 0.5f);
            track = new WingTrack()
                    .key(0, rest, 0.3f, 1).key(5, wrap, wrap, 0, 1, 1.3f).hold(BURST - 0.5f)
                    .key(BURST + 0.5f, WingPoses.SPREAD, WingPoses.SPREAD, 0, 1, 2.6f)
                    .key(15, WingPoses.SPREAD, 0.15f, 1).hold(26)
                    .key(29.5f, sweptUp, sweptUp, 0, 1, 1.4f)
                    .key(32, wrapDown, wrapDown, 0, 1, 2)
                    .key(HOME, WingPoses.SPREAD, 0, 1)
                    .key(44, rest, 0.45f, 0.8f);
        }

        @Override
        public dev.beldazo.ultimatebattle.client.valkyrie.WingCue wings(float partial) {
            float tick = age + partial;
            // Fades the wing override out between LAND - 2 and LAND + 4.
            var spring = track.sample(tick, LAND + 4);
            return spring == null ? null : spring.weighted(1 - span(tick, LAND - 2, LAND + 4));
        }

        @Override
        public float hover(float partial) {
            return 1;
        }

        @Override
        public ItemStack heldItem(float partial) {
            return valkyr();
        }

        @Override
        public boolean pins() {
            return age < LAND;
        }

        @Override
        public boolean finished() {
            // Keeps running 10 ticks past LAND after pinning ends.
            return age > LAND + 10;
        }

        /** Launches the feathers on BURST, flies them until RECALL, then pulls them home. */
        @Override
        protected void onTick(net.minecraft.client.Minecraft mc, net.minecraft.client.multiplayer.ClientLevel level, int tick) {
            // Sets every feather at its start point, with prev equal to at so the first frame
            // shows no motion.
            if (tick == BURST) {
                for (int k = 0; k < COUNT; k++) {
                    at[k] = ValkyrieMoves.FeatherGale.start(origin, forward, k);
                    prev[k] = at[k];
                }
                Vec3 chest = ValkyrieMoves.FeatherGale.caster(origin, BURST).add(0, 1.3, 0);
                ValkyrieClient.burst(chest, 10, 0.18, random);
                FxManager.shake(chest, 0.3f, 30);
            }
            // Also returns when the BURST tick never ran and the arrays are still unset.
            if (tick <= BURST || at[0] == null) {
                return;
            }
            // prev is snapshotted before any movement so drawn() blends from last tick's position.
            for (int k = 0; k < COUNT; k++) {
                prev[k] = at[k];
            }
            // On RECALL itself the feathers fly once more before the recall block resets them.
            if (tick <= RECALL) {
                fly(level);
            }
            // A feather whose entity has died keeps its last position. Clearing stuck lets drawn()
            // interpolate every feather normally from here.
            if (tick == RECALL) { // feathers stuck in entities leave from their current spot
                for (int k = 0; k < COUNT; k++) {
                    if (in[k] != null && in[k].isAlive()) {
                        at[k] = in[k].position().add(offset[k]);
                        prev[k] = at[k];
                    }
                    from[k] = at[k];
                    stuck[k] = false;
                }
                FxManager.shake(casterFeet(1), 0.2f, 30);
            }
            // From RECALL + 1 through HOME, each feather is set fresh from its recall point toward
            // its home slot by homing(tick). The slot follows the caster's current feet.
            if (tick > RECALL && tick <= HOME) {
                Vec3 feet = casterFeet(1);
                for (int k = 0; k < COUNT; k++) {
                    at[k] = from[k].lerp(ValkyrieMoves.FeatherGale.home(feet, forward, k), ValkyrieMoves.FeatherGale.homing(tick));
                }
            }
        }

        private void fly(net.minecraft.client.multiplayer.ClientLevel level) {
            Entity self = caster();
            for (int k = 0; k < COUNT; k++) {
                // Feathers in a living entity follow it. Those in a block, at range, or in a dead
                // entity stay where they are.
                if (stuck[k]) {
                    if (in[k] != null && in[k].isAlive()) {
                        at[k] = in[k].position().add(offset[k]);
                    }
                    continue;
                }
                // Each tick a flying feather advances 1.5 blocks along its direction.
                Vec3 at0 = at[k], at1 = at0.add(dirs[k].scale(1.5));
                Entity hit = null;
                double best = Double.MAX_VALUE;
                // Candidates are living, alive, non-spectator entities in the step's bounding box
                // grown by 1.3, excluding the caster.
                for (Entity other : level.getEntities(self, new net.minecraft.world.phys.AABB(at0, at1).inflate(1.3),
                        e -> e instanceof net.minecraft.world.entity.LivingEntity && e.isAlive() && !e.isSpectator())) {
                    Vec3 core = other.position().add(0, other.getBbHeight() * 0.5, 0);
                    // A hit means the body center lies within 0.3 + half width + quarter height of
                    // the step. A 0.6 by 1.8 entity gives 1.05. The entity with the closest feet
                    // wins.
                    if (Move.segmentDistance(core, at0, at1) <= 0.3 + other.getBbWidth() * 0.5
                            + other.getBbHeight() * 0.25 && other.position().distanceToSqr(at0) < best) {
                        best = other.position().distanceToSqr(at0);
                        hit = other;
                    }
                }
                if (hit != null) { // stuck in the nearest entity
                    // Projects the point at 60% of the entity's height onto the step, clamped to
                    // the segment. A projection of 0.9 blocks gives 0.9 / 1.5 = 0.6, so the spot
                    // is 0.9 blocks along.
                    Vec3 spot = at0.add(dirs[k].scale(1.5 * Mth.clamp(hit.position().add(0, hit.getBbHeight() * 0.6, 0).subtract(at0).dot(dirs[k]) / 1.5, 0, 1)));
                    stuck[k] = true;
                    in[k] = hit;
                    offset[k] = spot.subtract(hit.position());
                    at[k] = spot;
                    level.addParticle(net.minecraft.core.particles.ParticleTypes.CRIT, spot.x, spot.y, spot.z, 0, 0.05, 0);
                    continue;
                }
                // Checked only when no entity was hit, so entities take priority over walls along
                // the same step.
                BlockHitResult wall = level.clip(new net.minecraft.world.level.ClipContext(at0, at1,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, self));
                if (wall.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                    stuck[k] = true;
                    // Set 0.18 blocks past the hit point along the flight, so the feather appears
                    // sunk into the block.
                    at[k] = wall.getLocation().add(dirs[k].scale(0.18));
                } else {
                    at[k] = at1;
                    // Range is measured from the feather's own start point. It stops once 11
                    // blocks out.
                    if (at1.distanceTo(ValkyrieMoves.FeatherGale.start(origin, forward, k)) >= 11.0) {
                        stuck[k] = true; // out of range: it stops where it is
                    }
                }
            }
        }

        private Vec3 drawn(int k, float partial) {
            // Null before the burst or after HOME, which skips the feather in blades and streaks.
            if (at[k] == null || age > HOME) {
                return null;
            }
            // Before the recall, a feather in a living entity uses the entity's interpolated
            // position, so it moves with the body between ticks.
            if (stuck[k] && in[k] != null && in[k].isAlive() && age <= RECALL) {
                return in[k].getPosition(partial).add(offset[k]);
            }
            return prev[k].lerp(at[k], partial);
        }

        private Vec3 pointing(int k, Vec3 pos, float tick) {
            // Before the recall the nose points along the flight direction.
            if (tick < RECALL || from[k] == null) {
                return dirs[k];
            }
            Vec3 to = ValkyrieMoves.FeatherGale.home(casterFeet(1), forward, k).subtract(pos);
            // Within 0.01 blocks of home there is no usable direction, so the flight direction is
            // kept.
            if (to.lengthSqr() < 1.0e-4) {
                return dirs[k];
            }
            // over the first ticks of the recall the feather turns toward home
            float u = smooth(span(tick, RECALL, RECALL + 3));
            // The blend is renormalized so the blade keeps unit direction while it swings.
            return dirs[k].scale(1 - u).add(to.normalize().scale(u)).normalize();
        }

        @Override
        public void blades(float partial, java.util.List<dev.beldazo.ultimatebattle.client.sword.Blade> out) {
            float tick = age + partial;
            for (int k = 0; k < COUNT; k++) {
                Vec3 nose = drawn(k, partial);
                if (nose == null) {
                    continue;
                }
                Vec3 point = pointing(k, nose, tick);
                // Length eases up to 0.62 over 1.5 ticks after BURST and back to zero over the
                // last 1.5 ticks before HOME.
                float length = 0.62f * smooth(span(tick, BURST, BURST + 1.5f)) * (1 - smooth(span(tick, HOME - 1.5f, HOME)));
                // Removes from UP its part along the nose direction (point.y), leaving a vector
                // across the blade. When the nose is nearly vertical this is near zero, and the
                // caster's right is used instead.
                Vec3 across = UP.subtract(point.scale(point.y));
                // The blade base sits 0.25 behind the nose, so the drawn tip is at the feather's
                // tracked position.
                out.add(new dev.beldazo.ultimatebattle.client.sword.Blade(nose.subtract(point.scale(0.25)), point,
                        across.lengthSqr() < 1.0e-4 ? Move.rightOf(forward) : across, length, false, feather()));
            }
        }

        /** Burst and recall rings plus a streak behind each moving feather. */
        @Override
        public void passes(Frame frame, java.util.List<Pass> out) {
            float tick = ticks(frame);
            Vec3 core = casterFeet(frame.partial()).add(0, 1.3, 0);
            Ink ink = new Ink(frame);
            // The burst ring's normal is forward, so it faces the way the caster looks.
            float[] burst = wave(tick, BURST, 7, 0.6f, 3.4f);
            if (burst != null) {
                ink.ring(core, forward, burst[0], burst[1]);
            }
            float[] home = wave(tick, RECALL, 8, 3.0f, 0.4f);
            if (home != null) {
                // Shrinks from 3.0 to 0.4 as feathers return. Width is (1 - f) times f times 3
                // with f the fade, zero at both ends and 0.75 at f = 0.5.
                ink.ring(core, forward, home[0], (1 - home[1]) * home[1] * 3.0f);
            }
            // Streaks show for 9 ticks after the burst and 8 ticks after the recall.
            if (tick > BURST && tick < BURST + 9 || tick > RECALL && tick < RECALL + 8) {
                int segment = 0;
                for (int k = 0; k < COUNT; k++) {
                    Vec3 nose = drawn(k, frame.partial());
                    if (nose == null || stuck[k] && tick < RECALL) {
                        continue; // stuck feathers get no streak before the recall
                    }
                    Vec3 point = pointing(k, nose, tick);
                    // When fewer than three slots remain, the full Ink is flushed as its own pass.
                    // The segment counter shifts each flushed pass's seed. Example: with one ring,
                    // the first streak uses 2 slots and later ones 3, so seven streaks fill 20
                    // slots before a flush.
                    if (ink.room() < 3) {
                        out.add(ink.pass(1, seedF * 30 + segment, 0.02f));
                        ink = new Ink(frame);
                        segment++;
                    }
                    // Each streak runs from 1.4 blocks behind the nose (near zero width) to 0.3
                    // behind (0.012).
                    ink.pen().point(nose.subtract(point.scale(1.4)), 1.0e-4f).point(nose.subtract(point.scale(0.3)), 0.012f);
                }
            }
            if (!ink.empty()) {
                out.add(ink.pass(1, seedF * 30, 0.02f));
            }
        }

        @Override
        public void screen(Frame frame, ScreenFx fx) {
            float tick = ticks(frame);
            Vec3 core = casterFeet(frame.partial()).add(0, 1.3, 0);
            // Snaps at the burst and two ticks into the recall, centered on the caster's chest.
            snapImpact(fx, tick, BURST, core, 0.5f);
            snapImpact(fx, tick, RECALL + 2, core, 0.3f);
        }
    }

    /**
     * Valhalla Ascension: grab, climb through the clouds, strikes on the way down and a ground
     * slam, with its own cutscene camera and sounds.
     */
    public static final class ValhallaAscension extends Fx {
        /**
         * GRAB is 8. The climb runs from RISE to TOP, the fall from DROP, and FINAL, SLAM and LAND
         * close the move.
         */
        private static final int SWOOP = 2, GRAB = SWOOP + 6, RISE = 10, TOP = 42, DROP = 50;
        private static final int[] STRIKES = ValkyrieMoves.ValhallaAscension.STRIKES;
        private static final int FINAL = 110, SLAM = 116, LAND = 122;
        /**
         * Cutscene length in ticks. Passes keep drawing until END + 28 and the effect finishes
         * after END + 30.
         */
        private static final int END = 158;
        /**
         * Radius handed to the ground imprint pass.
         */
        private static final int MARK = 68;
        private final ValkyrieMoves.ValhallaAscension.Plan plan;
        private final dev.beldazo.ultimatebattle.client.valkyrie.WingTrack track;
        private final float height;
        /**
         * First climb tick at cloud height, or -1 when the climb never reaches the clouds. Every
         * tick compared with it is zero or above, so -1 matches nothing.
         */
        private final int cloudsAt;
        /**
         * Unit direction used by the looking-back shot, toward the sun or moon with its altitude
         * clamped.
         */
        private final Vec3 light;

        public ValhallaAscension(FxPayload data) {
            super(data);
            plan = new ValkyrieMoves.ValhallaAscension.Plan(origin, aim, forward, data.aux().x, data.aux().y);
            anim = dev.beldazo.ultimatebattle.client.anim.ValkyrieAnims.valhalla();
            Entity victim = target();
            height = victim != null ? victim.getBbHeight() : 1.8f;
            ClientLevel level = Minecraft.getInstance().level;
            int cloudFrom = -1; // first rise tick at cloud height, or -1
            Vec3 toSun = new Vec3(0.3, 0.8, 0.5).normalize();
            if (level != null) {
                // Scans the climb ticks in order and stops at the first where the caster's height
                // plus one block reaches the cloud height sampled at aim.
                float cloudHeight = level.environmentAttributes().getValue(EnvironmentAttributes.CLOUD_HEIGHT, aim);
                for (int t = RISE; t < TOP; t++) {
                    if (plan.caster(t).y + 1 >= cloudHeight) {
                        cloudFrom = t;
                        break;
                    }
                }
                // Sun and moon angles are turned into unit vectors in the x-y plane. Angle 0 gives
                // straight up. The sun is used unless its y is below -0.05, otherwise the moon.
                float a0 = level.environmentAttributes().getValue(EnvironmentAttributes.SUN_ANGLE, aim) * Mth.DEG_TO_RAD;
                float a1 = level.environmentAttributes().getValue(EnvironmentAttributes.MOON_ANGLE, aim) * Mth.DEG_TO_RAD;
                Vec3 sun = new Vec3(-Math.sin(a0), Math.cos(a0), 0);
                Vec3 moon = new Vec3(-Math.sin(a1), Math.cos(a1), 0);
                toSun = sun.y > -0.05 ? sun : moon;
            }
            cloudsAt = cloudFrom;
            Vec3 horizontal = new Vec3(toSun.x, 0, toSun.z);
            // A body straight overhead has no horizontal part, so forward stands in for the
            // direction.
            Vec3 ward = horizontal.lengthSqr() < 1.0e-4 ? forward : horizontal.normalize();
            double sunAlt = Mth.clamp(toSun.y, 0.12, 0.75);
            // Altitude is clamped to 0.12 to 0.75 and the vector rebuilt as a unit. Example: a sun
            // straight up gives forward times 0.661 plus 0.75 up.
            light = ward.scale(Math.sqrt(1 - sunAlt * sunAlt)).add(0, sunAlt, 0);

            float[] rest = WingPoses.REST;
            track = new WingTrack()
                    .key(0, rest, 0.3f, 1).key(1.2f, WingPoses.UP, 0, 1)
                    .key(2.8f, WingPoses.DOWN, WingPoses.DOWN, 0, 1, 2).key(5, WingPoses.SWEPT, 0, 1)
                    .hold(7.5f).key(8.5f, WingPoses.FLARE, WingPoses.FLARE, 0, 1, 1.8f).key(RISE, rest, 1.1f, 2.9f)
                    .hold(38).key(TOP, WingPoses.SPREAD, 0.35f, 0.9f).hold(48)
                    .key(49.5f, WingPoses.FLARE, WingPoses.FLARE, 0, 1, 1.6f)
                    .key(52, WingPoses.SWEPT, 0, 1);
            // Each strike gets four keys: a raise 2.5 ticks before, a downbeat just after, a sweep
            // at +3 and a spread at +6.
            for (int strike : STRIKES) {
                track.key(strike - 2.5f, WingPoses.UP, WingPoses.UP, 0, 1, 1.4f)
                        .key(strike + 0.4f, WingPoses.DOWN, WingPoses.DOWN, 0, 1, 2.4f)
                        .key(strike + 3, WingPoses.SWEPT, 0, 1).key(strike + 6, WingPoses.SPREAD, 0.1f, 1);
            }
            // The dive keys before the slam and the spread after it, then REST by 150.
            track.key(106, WingPoses.FLARE, WingPoses.FLARE, 0, 1, 1.6f)
                    .key(108.5f, WingPoses.DIVE, WingPoses.DIVE, 0, 1, 1.8f).hold(115.5f)
                    .key(117, WingPoses.FLARE, WingPoses.FLARE, 0, 1, 1.6f)
                    .key(124, WingPoses.SPREAD, 0, 1).hold(138).key(150, rest, 0.45f, 0.8f);
        }

        private Vec3 chest(float tick) {
            return plan.target(tick).add(0, height * 0.6, 0);
        }

        @Override
        public WingCue wings(float partial) {
            float tick = age + partial;
            var spring = track.sample(tick, END);
            // Fades the override out over the last 8 ticks of the cutscene.
            return spring == null ? null : spring.weighted(1 - span(tick, END - 8, END));
        }

        @Override
        public float hover(float partial) {
            float tick = age + partial;
            // Falls from 1 to 0 over the first 2 ticks and climbs back to 1 between 140 and 152.
            // The two ramps do not overlap, so the sum stays within 0 to 1.
            return span(tick, 140, 152) + (1 - span(tick, 0, 2));
        }

        @Override
        public ItemStack heldItem(float partial) {
            float tick = age + partial;
            // The weapon is hidden from 7.5 to 51, the grab through the pause at the top.
            return tick >= 7.5f && tick < 51 ? ItemStack.EMPTY : valkyr();
        }

        @Override
        public boolean pins() {
            // Pinned during the intro as well as through tick 139.
            return inIntro() || age < 140;
        }

        @Override
        public boolean finished() {
            return age > END + 30;
        }

        @Override
        public int cutsceneLength() {
            return END;
        }

        @Override
        protected void onTick(net.minecraft.client.Minecraft mc, net.minecraft.client.multiplayer.ClientLevel level, int tick) {
            // Sounds run first, on every tick, so each fires on its exact tick mark.
            sounds(tick);
            // Only the local caster is turned, toward the plan heading two ticks ahead.
            if (mine && tick < LAND) {
                face(plan.heading(tick + 2));
            }
            Entity self = caster();
            // The caster follows the plan from the tick before SWOOP, the same plan(t + 1) to
            // plan(t + 2) scheme as in SkywardRend, capped at LAND.
            if (self != null && tick + 1 >= SWOOP && tick < LAND) {
                place(self, plan.caster(tick + 1), plan.caster(Math.min(tick + 2, LAND)));
            }
            Entity victim = target();
            // The target is carried from the tick before GRAB until SLAM, where the plan leaves it
            // at the crater.
            if (victim != null && tick + 1 >= GRAB && tick + 1 < SLAM) {
                place(victim, plan.target(tick + 1), plan.target(Math.min(tick + 2, SLAM)));
            }
            if (tick == GRAB) {
                FxManager.shake(chest(tick), 0.4f, 40);
                ValkyrieClient.burst(plan.grab().add(0, 1.2, 0), 8, 0.16, random);
            }
            // Feathers fall from the climbing caster at ticks 12, 18, 24, 30 and 36.
            if (tick > RISE && tick < TOP && tick % 6 == 0) {
                Vec3 at = plan.caster(tick).add(0, 1.0, 0);
                level.addParticle(UltimateBattle.FEATHER, at.x, at.y, at.z, gauss(0.05), -0.04, gauss(0.05));
            }
            // 50 cloud puffs spread in a ring 1 to 5 blocks out, moving outward at 0.2 per tick.
            if (tick == cloudsAt) { // a ring of cloud as the climb breaks through
                Vec3 at = plan.caster(tick);
                for (int k = 0; k < 50; k++) {
                    double theta = random.nextDouble() * Mth.TWO_PI;
                    double radius = 1 + random.nextDouble() * 4;
                    level.addParticle(net.minecraft.core.particles.ParticleTypes.CLOUD,
                            at.x + Math.cos(theta) * radius, at.y + gauss(1.2), at.z + Math.sin(theta) * radius,
                            Math.cos(theta) * 0.2, -0.05, Math.sin(theta) * 0.2);
                }
            }
            if (tick == DROP) {
                FxManager.shake(chest(tick), 0.3f, 60);
            }
            // Later strikes shake harder and burst more: strike k uses strength 0.3 + 0.12k and 8
            // + 4k particles.
            for (int k = 0; k < STRIKES.length; k++) {
                if (tick == STRIKES[k]) {
                    FxManager.shake(chest(tick), 0.3f + 0.12f * k, 80);
                    ValkyrieClient.burst(chest(tick), 8 + 4 * k, 0.16 + 0.04 * k, random);
                }
            }
            if (tick == FINAL) {
                FxManager.shake(chest(tick), 0.7f, 100);
                ValkyrieClient.burst(chest(tick), 14, 0.3, random);
            }
            if (tick == SLAM) {
                FxManager.shake(plan.slam(), 1.0f, 120);
                ValkyrieClient.burst(plan.slam().add(0, 1, 0), 30, 0.4, random);
            }
            // A weaker second shake comes five ticks after the slam.
            if (tick == SLAM + 5) {
                FxManager.shake(plan.slam(), 0.5f, 120);
            }
            // One feather every even tick through 151. Taking the square root of a uniform number
            // spreads them evenly over a disc of radius 8, between 6 and 14 blocks up.
            if (tick >= SLAM && tick < 152) { // feathers drift down over the crater
                Vec3 at = plan.slam();
                for (int k = 0; k < (tick % 2 == 0 ? 1 : 0); k++) {
                    double theta = random.nextDouble() * Mth.TWO_PI, radius = Math.sqrt(random.nextDouble()) * 8;
                    level.addParticle(UltimateBattle.FEATHER, at.x + Math.cos(theta) * radius,
                            at.y + 6 + random.nextDouble() * 8, at.z + Math.sin(theta) * radius, gauss(0.02), -0.02, gauss(0.02));
                }
            }
        }

        /** Swoop and climb trails, the swirl around the climb, cloud and strike rings, the slam beam and imprint. */
        @Override
        public void passes(Frame frame, List<Pass> out) {
            float tick = ticks(frame);
            // Two ticks before the effect finishes, drawing stops.
            if (tick > END + 28) {
                return;
            }
            Ink ink = new Ink(frame);
            // Swoop trails sit 1.3 blocks to each side, with 6 samples clamped to SWOOP to GRAB,
            // thinning over 3 ticks after the grab.
            if (tick > SWOOP && tick < GRAB + 3) {
                Vec3 side = Move.rightOf(forward);
                for (int s = -1; s <= 1; s += 2) {
                    Vec3[] trail = new Vec3[6];
                    for (int k = 0; k < 6; k++) {
                        trail[k] = plan.caster(Mth.clamp(tick - k, SWOOP, GRAB)).add(0, 1.35, 0).add(side.scale(s * 1.3));
                    }
                    ink.air(trail, 0.02f * (1 - span(tick, GRAB, GRAB + 3)));
                }
            }
            // Climb trails sample every 1.4 ticks. Each sample takes its side from the facing at
            // that tick, so the trails bank with the flight.
            if (tick > RISE && tick < TOP + 6) {
                for (int s = -1; s <= 1; s += 2) {
                    Vec3[] trail = new Vec3[9];
                    for (int k = 0; k < 9; k++) {
                        float sampleTick = Mth.clamp(tick - k * 1.4f, RISE, TOP);
                        Vec3 bank = Move.rightOf(plan.facing(sampleTick));
                        trail[k] = plan.caster(sampleTick).add(0, 1.45, 0).add(bank.scale(s * 1.4));
                    }
                    ink.air(trail, 0.03f * (1 - span(tick, TOP, TOP + 6)));
                }
            }
            // The falling target's chest leaves a trail of 8 samples 1.2 ticks apart. When windows
            // overlap, air() shortens later trails to the room that is left.
            if (tick > DROP && tick < SLAM + 2) {
                Vec3[] trail = new Vec3[8];
                for (int k = 0; k < 8; k++) {
                    trail[k] = chest(Mth.clamp(tick - k * 1.2f, DROP, SLAM));
                }
                ink.air(trail, 0.035f);
            }
            if (!ink.empty()) {
                out.add(ink.pass(1, seedF * 20, 0.02f));
            }
            // Three streaks of six points each use exactly 20 slots here, so all of them fit into
            // one Ink.
            if (tick > RISE && tick < TOP + 4) { // three streaks spiral around the launch column
                Ink swirl = new Ink(frame);
                Vec3 self = plan.caster(tick);
                // The column stands at the target's start x and z, at the caster's current height.
                Vec3 axis = new Vec3(plan.targetStart().x, self.y, plan.targetStart().z);
                float strength = smooth(span(tick, RISE, RISE + 6)) * (1 - span(tick, TOP - 4, TOP + 4));
                for (int s = 0; s < 3; s++) {
                    Vec3[] trail = new Vec3[6];
                    for (int k = 0; k < 6; k++) {
                        // Streaks start 120 degrees apart and turn 0.38 rad per tick. Each older
                        // sample lags 0.55 rad, widens by 0.7 blocks and drops 2.4 blocks, so they
                        // trail downward in a spiral.
                        double theta = s * Mth.TWO_PI / 3.0 + tick * 0.38 - k * 0.55;
                        double radius = 3.0 + 0.7 * k;
                        trail[k] = axis.add(Math.cos(theta) * radius, 1.4 - k * 2.4, Math.sin(theta) * radius);
                    }
                    swirl.air(trail, 0.05f * strength);
                }
                if (!swirl.empty()) {
                    out.add(swirl.pass(1, seedF * 20 + 3, 0.02f));
                }
            }
            // Rings are added in a fixed order: cloud churn, lift, strikes, then hang rings. Once
            // three are stored, ring() drops the rest.
            Ink rings = new Ink(frame);
            // Skipped when the climb never reached the clouds.
            if (cloudsAt > 0) {
                Vec3 churn = plan.caster(cloudsAt).add(0, 1, 0);
                float[] churn0 = wave(tick, cloudsAt, 14, 1.5f, 20);
                if (churn0 != null) {
                    rings.ring(churn, UP, churn0[0], churn0[1]);
                }
                float[] churn1 = wave(tick, cloudsAt + 3, 14, 1.0f, 12);
                if (churn1 != null) {
                    rings.ring(churn, UP, churn1[0], churn1[1] * 0.7f);
                }
            }
            float[] lift = wave(tick, DROP, 8, 0.6f, 5);
            if (lift != null) {
                rings.ring(chest(DROP), UP, lift[0], lift[1]);
            }
            for (int k = 0; k < STRIKES.length; k++) {
                float[] slash = wave(tick, STRIKES[k], 7, 0.5f, 3.6f + 0.8f * k);
                if (slash != null) {
                    rings.ring(chest(STRIKES[k]), plan.passDir(k), slash[0], slash[1]);
                }
            }
            // Hang rings start at ticks 107, 110 and 113, each lasting 5 ticks, around the caster
            // before the slam.
            for (int k = 107; k < SLAM; k += 3) {
                float[] hang = wave(tick, k, 5, 0.7f, 4.5f);
                if (hang != null) {
                    rings.ring(plan.caster(k).add(0, 1, 0), UP, hang[0], hang[1] * 0.85f);
                }
            }
            if (!rings.empty()) {
                out.add(rings.pass(1, seedF * 20 + 5, 0.03f));
            }
            Ink marks = new Ink(frame);
            for (int k = 0; k < STRIKES.length; k++) {
                // Each strike is drawn from one tick before it to seven after, and fades over its
                // last six ticks.
                if (tick < STRIKES[k] - 1 || tick > STRIKES[k] + 7) {
                    continue;
                }
                float e = 1 - span(tick, STRIKES[k] + 1, STRIKES[k] + 7);
                Vec3 a = plan.caster(STRIKES[k] - 2).add(0, 1, 0);
                // The sliver runs from the caster two ticks before the strike to its current
                // point, stopping two ticks after. Pieces shorter than 0.2 blocks are skipped.
                Vec3 b = plan.caster(Math.min(tick, STRIKES[k] + 2)).add(0, 1, 0);
                if (a.distanceToSqr(b) > 0.04) {
                    marks.sliver(a, b, (0.04f + 0.015f * k) * e);
                }
                Vec3 dir = plan.passDir(k);
                // The cross product with UP gives the arc's second axis, so the arc turns around
                // the pass direction. Radius and width grow with each strike.
                Vec3 binormal = dir.cross(UP).normalize();
                float[] trail = BasicFx.Basic.trail(tick, STRIKES[k] - 0.8f, 1.2f, 6);
                marks.arc(chest(STRIKES[k]), binormal, dir, 1.7 + 0.35 * k, 2.3, -2.3, trail[0], trail[1], 0.05f + 0.02f * k, 8);
            }
            if (tick > 106 && tick < SLAM + 2) {
                float e = 1 - span(tick, SLAM, SLAM + 2);
                Vec3 ready = plan.caster(tick).add(0, 1, 0);
                // A charge sliver from up to six ticks back (not before 106) to the caster. It
                // shrinks to nothing within two ticks after the slam.
                Vec3 behind = plan.caster(Math.max(106, tick - 6)).add(0, 1.4, 0);
                if (ready.distanceToSqr(behind) > 0.04) {
                    marks.sliver(behind, ready, 0.09f * e);
                }
            }
            float[] cleave = BasicFx.Basic.trail(tick, 109.2f, 1.2f, 8);
            marks.arc(chest(FINAL), forward.cross(UP).normalize(), UP, 3.2, 2.7, -0.9, cleave[0], cleave[1], 0.12f, 8);
            Vec3 boom = plan.slam();
            // A thin 70-block line over the crater thickens over the 12 ticks before the slam and
            // is gone one tick after.
            float shone = span(tick, SLAM - 12, SLAM) * (1 - span(tick, SLAM, SLAM + 1));
            if (shone > 0.01f) {
                marks.line(boom.add(0, 70, 0), boom.add(0, 0.1, 0), 0.02f + 0.03f * shone, 0.03f + 0.04f * shone);
            }
            // After the slam a wide beam decays over 9 ticks by the 0.6 power. Example: 4.5 ticks
            // in gives 0.66, so widths of 0.92 at the top and 0.66 at the ground.
            float beam = tick < SLAM || tick >= SLAM + 9 ? 0 : (float) Math.pow(1 - (tick - SLAM) / 9.0f, 0.6);
            if (beam > 0.01f) {
                marks.line(boom.add(0, 80, 0), boom.add(0, 0.2, 0), 1.4f * beam, 1.0f * beam);
            }
            Vec3 ground = boom.add(0, 0.1, 0);
            // Three ground rings at staggered starts and lengths fill all three ring slots in this
            // Ink.
            float[] quake = wave(tick, SLAM, 12, 1.0f, 18);
            if (quake != null) {
                marks.ring(ground, UP, quake[0], quake[1]);
            }
            float[] echo = wave(tick, SLAM + 2, 14, 0.8f, 11);
            if (echo != null) {
                marks.ring(ground, UP, echo[0], echo[1] * 0.75f);
            }
            float[] settle = wave(tick, SLAM + 5, 16, 0.6f, 6.5f);
            if (settle != null) {
                marks.ring(ground, UP, settle[0], settle[1] * 0.55f);
            }
            if (!marks.empty()) {
                out.add(marks.pass(1, seedF * 20 + 7, 0.04f));
            }
            if (tick >= SLAM) {
                // The imprint is drawn from the slam on, with age counted in ticks since SLAM.
                out.add(imprint(plan.slam(), forward, tick - SLAM, 1, MARK, seedF * 13));
            }
        }

        @Override
        public void screen(Frame frame, ScreenFx fx) {
            float tick = ticks(frame);
            Vec3 head = plan.caster(tick).add(0, 1.2, 0);
            snapImpact(fx, tick, GRAB, chest(GRAB), 0.55f);
            float push = window(tick, RISE, RISE + 4, TOP - 6, TOP);
            fx.speedLines(push * 0.7f, uv(head.add(0, 4, 0)));
            fx.zoom(push * 0.25f, uv(head));
            // A warm tint over the pause at the top, together with stoppedWorld while the wings
            // flare before the fall.
            fx.vignette(0x2A2210, 0.24f * window(tick, 38, 44, 54, 60));
            fx.stoppedWorld(0.4f * window(tick, 47, 49, 52, 55));
            snapImpact(fx, tick, DROP, chest(DROP), 0.4f);
            for (int k = 0; k < STRIKES.length; k++) {
                // The last strike uses the larger impact, and the earlier ones snap harder as k
                // rises.
                if (k == STRIKES.length - 1) {
                    epicImpact(fx, tick, STRIKES[k], chest(STRIKES[k]), 0.6f);
                } else {
                    snapImpact(fx, tick, STRIKES[k], chest(STRIKES[k]), 0.35f + 0.12f * k);
                }
                fx.speedLines(window(tick, STRIKES[k] - 3, STRIKES[k] - 1, STRIKES[k] + 1, STRIKES[k] + 3) * 0.5f, uv(chest(STRIKES[k])));
            }
            // Builds from 108 to FINAL and holds until SLAM. It drives speed lines toward the
            // falling target and raises aberration to at least 0.45 of it.
            float build = window(tick, 108, FINAL, SLAM, SLAM + 1);
            fx.speedLines(build, uv(chest(tick)));
            fx.aberration = Math.max(fx.aberration, build * 0.45f);
            epicImpact(fx, tick, FINAL, chest(FINAL), 0.85f);
            fx.vignette(0, 0.35f * window(tick, 104, 108, SLAM, SLAM + 0.5f));
            epicImpact(fx, tick, SLAM, plan.slam().add(0, 1, 0), 1.2f);
            // The flash peaks around three ticks after the slam.
            fx.flash(0xFFFDF4, pulse(tick, SLAM + 3, 0.22f) * 0.34f);
            snapImpact(fx, tick, LAND, plan.slam().add(0, 2, 0), 0.45f);
        }

        @Override
        public Tilt tilt(int entity, float partial) {
            // Only the grabbed target is tilted, from GRAB to 150.
            if (entity != data.target()) {
                return null;
            }
            float tick = age + partial;
            if (tick < GRAB || tick > 150) {
                return null;
            }
            if (tick < DROP) {
                // The first angle eases to -12 over three ticks after the grab.
                return new Tilt(-12 * smooth(span(tick, GRAB, GRAB + 3)), 0, 0.5f);
            }
            if (tick < FINAL) {
                // each strike adds another flip
                float spin = 0;
                for (int strike : STRIKES) {
                    // Each strike adds 140 degrees over its next four ticks, on top of a steady
                    // 160-degree drift from DROP to FINAL, with an 18-degree sine sway on the
                    // second angle.
                    spin += 140 * smooth(span(tick, strike, strike + 4));
                }
                float fall = span(tick, DROP, FINAL);
                return new Tilt(-40 - 160 * fall - spin, 18 * (float) Math.sin(tick * 0.33f), 0.5f);
            }
            if (tick < SLAM) {
                // Held at -90 while the third value falls to zero by the slam.
                return new Tilt(-90, 0, 0.5f * (1 - span(tick, FINAL, SLAM)));
            }
            float rise = span(tick, 136, 150);
            // Rights back to 0 between 136 and 150, with a fourth value that starts at 0.18 and
            // shrinks to zero.
            return new Tilt(-90 * (1 - smooth(rise)), 0, 0, 0.18f * (1 - rise));
        }

        /** Plays a sound for this client; other casters' sounds fade with camera distance. */
        private void play(SoundEvent sound, Vec3 at, float volume, float pitch) {
            // For the local caster the distance counts as zero, so falloff clamps to 1. For
            // others, volume is full within 48 blocks and falls linearly to zero at 192. Example:
            // 120 blocks gives 1 - 72/144 = 0.5.
            float falloff = (float) Mth.clamp(1.0 - ((mine ? 0.0 : FxManager.camera().distanceTo(at)) - 48.0) / 144.0, 0.0, 1.0);
            if (falloff > 0.01f) {
                // Played as a UI sound, so the position only sets the volume. The result is capped
                // at 1.
                Minecraft.getInstance().getSoundManager()
                        .play(SimpleSoundInstance.forUI(sound, pitch, Math.min(1.0f, volume * falloff)));
            }
        }

        private void play(Holder<SoundEvent> sound, Vec3 at, float volume, float pitch) {
            // Unwraps registry holders so both kinds of sound constant share one path.
            play(sound.value(), at, volume, pitch);
        }

        private void sounds(int tick) {
            // Caster sounds use the plan position at this tick, and slam sounds use the crater.
            Vec3 at = plan.caster(tick);
            Vec3 slam = plan.slam();
            if (tick == 0) {
                play(SoundEvents.ENDER_DRAGON_FLAP, at, 1.0f, 0.85f);
                play(SoundEvents.PHANTOM_SWOOP, at, 1.0f, 1.2f);
                play(SoundEvents.BREEZE_WIND_CHARGE_BURST, at, 0.8f, 1.0f);
            }
            if (tick == GRAB) {
                play(SoundEvents.PLAYER_ATTACK_STRONG, at, 1.0f, 0.8f);
                play(SoundEvents.PLAYER_ATTACK_KNOCKBACK, at, 1.0f, 0.7f);
                play(SoundEvents.ARMOR_EQUIP_NETHERITE, at, 1.0f, 0.8f);
            }
            if (tick == RISE) {
                play(SoundEvents.ELYTRA_FLYING, at, 0.8f, 1.3f);
                play(SoundEvents.TRIDENT_RIPTIDE_3, at, 1.0f, 1.2f);
                play(SoundEvents.BREEZE_WIND_CHARGE_BURST, at, 1.0f, 0.7f);
            }
            // Wing flaps every 5 ticks during the climb (15 through 40), with pitch randomized by
            // up to 0.2.
            if (tick > RISE && tick < TOP && (tick - RISE) % 5 == 0) {
                play(SoundEvents.ENDER_DRAGON_FLAP, at, 0.8f, 1.0f + 0.2f * random.nextFloat());
            }
            if (tick == cloudsAt) {
                play(SoundEvents.BREEZE_WIND_CHARGE_BURST, at, 1.0f, 0.6f);
                play(SoundEvents.PHANTOM_SWOOP, at, 0.9f, 0.6f);
            }
            if (tick == TOP) {
                play(SoundEvents.BELL_BLOCK, at, 0.8f, 0.6f);
                play(SoundEvents.AMETHYST_BLOCK_RESONATE, at, 1.0f, 0.8f);
            }
            if (tick == DROP) {
                play(SoundEvents.PLAYER_ATTACK_KNOCKBACK, at, 1.0f, 0.6f);
                play(SoundEvents.PHANTOM_SWOOP, at, 1.0f, 0.8f);
                play(SoundEvents.ARMOR_EQUIP_ELYTRA, at, 1.0f, 1.3f);
            }
            // Each strike has a whoosh two ticks before it. Its hit sounds drop in pitch with each
            // strike, a crit joins from the third strike on, and the last strike adds an anvil and
            // a burst.
            for (int k = 0; k < STRIKES.length; k++) {
                if (tick == STRIKES[k] - 2) {
                    play(SoundEvents.TRIDENT_RIPTIDE_2, at, 0.9f, 1.3f - 0.08f * k);
                }
                if (tick == STRIKES[k]) {
                    play(SoundEvents.PLAYER_ATTACK_SWEEP, at, 1.0f, 1.15f - 0.1f * k);
                    play(SoundEvents.PLAYER_ATTACK_STRONG, at, 1.0f, 1.0f - 0.08f * k);
                    play(SoundEvents.ENDER_DRAGON_FLAP, at, 0.8f, 1.3f - 0.1f * k);
                    if (k >= 2) {
                        play(SoundEvents.PLAYER_ATTACK_CRIT, at, 1.0f, 0.9f);
                    }
                    if (k == STRIKES.length - 1) {
                        play(SoundEvents.ANVIL_LAND, at, 0.5f, 1.4f);
                        play(SoundEvents.BREEZE_WIND_CHARGE_BURST, at, 0.9f, 0.8f);
                    }
                }
            }
            if (tick == 106) {
                play(SoundEvents.BELL_BLOCK, at, 1.0f, 0.7f);
                play(SoundEvents.BEACON_ACTIVATE, at, 0.8f, 1.4f);
            }
            if (tick == 109) {
                play(SoundEvents.TRIDENT_RIPTIDE_3, at, 1.0f, 0.9f);
            }
            if (tick == FINAL) {
                play(SoundEvents.PLAYER_ATTACK_CRIT, at, 1.0f, 0.7f);
                play(SoundEvents.PLAYER_ATTACK_SWEEP, at, 1.0f, 0.6f);
                play(SoundEvents.WARDEN_SONIC_BOOM, at, 0.6f, 1.6f);
                play(SoundEvents.ENDER_DRAGON_FLAP, at, 1.0f, 0.7f);
            }
            // Six layered sounds at the crater mark the slam, with two explosions at different
            // pitches.
            if (tick == SLAM) {
                play(SoundEvents.GENERIC_EXPLODE, slam, 1.0f, 0.6f);
                play(SoundEvents.GENERIC_EXPLODE, slam, 1.0f, 0.45f);
                play(SoundEvents.MACE_SMASH_GROUND_HEAVY, slam, 1.0f, 0.6f);
                play(SoundEvents.WITHER_BREAK_BLOCK, slam, 0.8f, 0.7f);
                play(SoundEvents.BELL_BLOCK, slam, 1.0f, 0.5f);
                play(SoundEvents.ANVIL_LAND, slam, 0.6f, 0.5f);
            }
            if (tick == LAND) {
                play(SoundEvents.GENERIC_EXPLODE, slam, 0.7f, 0.5f);
            }
            if (tick == 130) {
                play(SoundEvents.BELL_RESONATE, slam, 0.9f, 0.7f);
                play(SoundEvents.AMETHYST_BLOCK_CHIME, slam, 0.8f, 0.9f);
            }
            if (tick == 142) {
                play(SoundEvents.ARMOR_EQUIP_ELYTRA, at, 0.9f, 1.0f);
            }
        }

        /** Cutscene camera: one shot per phase of the move. */
        @Override
        public CameraPose camera(float tick) {
            Vec3 forward = this.forward;
            Vec3 side = Move.rightOf(forward);
            // Start point of the target, the anchor for the opening shots.
            Vec3 start = plan.targetStart();
            Vec3 self = plan.caster(tick);
            // Before the grab, the camera looks over the caster's shoulder from 3.2 behind and 1.5
            // to the side, at the target.
            if (tick < GRAB) {
                Vec3 eye = self.subtract(forward.scale(3.2)).add(side.scale(1.5)).add(0, 1.5, 0);
                return new CameraPose(Terrain.above(eye, 0.3), start.add(0, 1.1, 0), 72, 0);
            }
            // From GRAB to 14 the camera sits beside the target, rising 0.8 blocks and widening
            // from 56 to 62, while the last value eases from -6 to 0.
            if (tick < 14) {
                float ease = smooth(span(tick, GRAB, 14));
                Vec3 eye = start.add(side.scale(2.8)).subtract(forward.scale(0.6)).add(0, 1.2 + 0.8 * ease, 0);
                return new CameraPose(Terrain.above(eye, 0.3), self.add(0, 1.2, 0), 56 + 6 * ease,
                        -6 * (1 - ease));
            }
            // From 14 to 26 the camera stays low behind the start and narrows from 62 to 40 as the
            // caster climbs away.
            if (tick < 26) {
                float ease = smooth(span(tick, 14, 26));
                Vec3 eye = start.add(side.scale(3.0)).subtract(forward.scale(2.8)).add(0, 0.4, 0);
                return new CameraPose(Terrain.above(eye, 0.3), self.add(0, 1.0, 0), 62 - 22 * ease, 0);
            }
            if (tick < 39) {
                // From 26 to 39 the camera flies 5.5 to the caster's side and 2 behind its facing,
                // rising from 2.2 below toward 1 below, with a sine sway.
                float u = span(tick, 26, 39);
                Vec3 eye = self.add(Move.rightOf(plan.facing(tick)).scale(5.5)).add(plan.facing(tick).scale(-2.0))
                        .add(0, -2.2 + 1.2 * u, 0);
                return new CameraPose(eye, self.add(0, 1.6, 0), 80 - 6 * u, 4 * (float) Math.sin(tick * 0.2f));
            }
            Vec3 top = plan.top();
            if (tick < 52) {
                // looking back at the caster against the sky light
                float u = span(tick, 39, 52);
                // Because light has y from 0.12 to 0.75, away points downward and the eye sits
                // below the top, looking past the caster into the light.
                Vec3 away = light.scale(-1);
                // The horizontal direction swings from -8 to +8 degrees while the distance closes
                // from 11 to 8. Example: away.y -0.75 at distance 11 puts the eye 7.28 out and
                // 8.25 down.
                Vec3 flat = turnFlat(new Vec3(away.x, 0, away.z).normalize(), Math.toRadians(16.0 * smooth(u) - 8.0));
                double distance = Mth.lerp(smooth(u), 11.0, 8.0);
                Vec3 eye = top.add(0, 1.2, 0).add(flat.scale(distance * Math.sqrt(1.0 - away.y * away.y)))
                        .add(0, away.y * distance, 0);
                return new CameraPose(eye, top.add(0, 1.3, 0).add(light.scale(1.2)), 64, 0);
            }
            // Until 5 ticks before the first strike, the camera looks down from 4 to 5.5 above the
            // caster.
            if (tick < STRIKES[0] - 5.0f) {
                float ease = smooth(span(tick, 52, STRIKES[0] - 5.0f));
                Vec3 eye = self.add(0, 4.0 + 1.5 * ease, 0).add(side.scale(1.6));
                return new CameraPose(eye, chest(tick).lerp(self, 0.3), 80 + 8 * ease, 0);
            }
            for (int k = 0; k < STRIKES.length; k++) {
                // Each strike's shot lasts until 5 ticks before the next one, and the last lasts
                // until 104.
                float until = k + 1 < STRIKES.length ? STRIKES[k + 1] - 5.0f : 104;
                if (tick < until) {
                    Vec3 chest = chest(tick);
                    // Shots orbit the chest at -35 + 85k degrees, 8.5 - 0.8k out and 1.6 - 0.9k
                    // up. Example: the third strike gives 135 degrees, 6.9 out and 0.2 down, with
                    // the last value alternating sign.
                    Vec3 eye = chest.add(turnFlat(side, Math.toRadians(-35.0 + 85.0 * k)).scale(8.5 - 0.8 * k))
                            .add(0, 1.6 - 0.9 * k, 0);
                    float u = span(tick, STRIKES[k] - 5.0f, until);
                    return new CameraPose(eye, chest.lerp(self.add(0, 1.0, 0), 0.25),
                            70 - 4 * k + 6 * u, (k % 2 == 0 ? 5.0f : -5.0f) * (1 - u));
                }
            }
            Vec3 slam = plan.slam();
            // From 104 to 117 the camera waits low near the crater, tracking the falling target
            // while the third value widens from 40 to 82.
            if (tick < 117) {
                float u = span(tick, 104, 117);
                Vec3 eye = slam.add(side.scale(5.5)).subtract(forward.scale(5.0)).add(0, 0.4, 0);
                return new CameraPose(Terrain.above(eye, 0.3), chest(tick), 40 + 42 * u * u, 4 * u);
            }
            // Until 128 a wide shot dollies 2 blocks toward the crater.
            if (tick < 128) {
                Vec3 eye = slam.subtract(forward.scale(13.0 - 2.0 * smooth(span(tick, 117, 128))))
                        .add(side.scale(6.5)).add(0, 2.2, 0);
                return new CameraPose(Terrain.above(eye, 0.5), slam.add(0, 0.8, 0), 72, 0);
            }
            // Until 142 the camera looks down from 15 to 17 above the crater.
            if (tick < 142) {
                Vec3 eye = slam.add(0, 15.0 + 2.0 * smooth(span(tick, 128, 142)), 0)
                        .subtract(forward.scale(6.5)).add(side.scale(1.0));
                return new CameraPose(eye, slam.subtract(forward.scale(0.8)), 70, 0);
            }
            // The last shot looks back at the landing point, pulling out and rising until END.
            float ease = smooth(span(tick, 142, END));
            Vec3 landing = plan.landing();
            Vec3 eye = landing.add(forward.scale(7.0 + 1.5 * ease)).add(side.scale(2.2))
                    .add(0, 1.6 + 1.0 * ease, 0);
            return new CameraPose(Terrain.above(eye, 0.4), landing.add(0, 1.4, 0), 70, 0);
        }
    }
}
