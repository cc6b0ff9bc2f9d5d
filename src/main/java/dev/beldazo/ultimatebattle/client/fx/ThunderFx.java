/*
 * Draws the client-side visuals for three thunder moves, each an Fx subclass built from an
 * FxPayload. Per class, onTick fires camera shakes and particles on exact whole ticks, passes
 * emits one "thunder" shader pass carrying uniforms and a packed point array, and screen layers
 * flashes, vignettes and impact kicks from the fractional tick. Tick tables are read from
 * ThunderMoves, so these visuals and that code share the same timings. RaijinDescent also
 * precomputes a sampled flight path for its dragon and drives a scripted cutscene camera from it.
 */
package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.client.anim.Anims;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;
import dev.beldazo.ultimatebattle.client.cine.Terrain;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.server.Fighting;
import dev.beldazo.ultimatebattle.server.ThunderMoves;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ThunderFx {

    /**
     * RGB colour handed to screen.flash for the lightning flashes in every move.
     */
    private static final int VOLT = 0x82D2FF;
    /**
     * RGB colour handed to screen.vignette for the darkened storm edges.
     */
    private static final int STORM = 0x060C22;

    private ThunderFx() {
    }

    /** Mid-torso of a living entity. */
    private static Vec3 chestOf(LivingEntity e) {
        // Lifts the feet position by 60% of the bounding-box height; a 1.8-tall entity gives a
        // point 1.08 above its feet.
        return e.position().add(0, e.getBbHeight() * 0.6, 0);
    }

    // -----------------------------------------------------------------------
    //  LIGHTNING STEP — a lightning trail through origin, aim, extra and aux,
    //  followed by a clap between extra and aim.
    // -----------------------------------------------------------------------
    public static final class LightningStep extends Fx {
        /**
         * PASSES[i] is the tick the step reaches points[i + 1]. onTick reads points[i + 1] for
         * every entry, so there can be at most three, and passes reads PASSES[0..2], so there must
         * be exactly three.
         */
        private static final int[] PASSES = ThunderMoves.LightningStep.PASSES;
        /** Tick of the clap between extra and aim. */
        private static final int CLAP = 18;

        private final Vec3[] points;

        public LightningStep(FxPayload data) {
            super(data);
            this.anim = Anims.lightningStep();
            // The order sets the route: origin is the start at time 0, and aim, extra and aux are
            // reached at PASSES[0], [1] and [2].
            this.points = new Vec3[] { origin, aim, extra, aux };
        }

        private Vec3 clapPoint(float partial) {
            // Hands the inherited targetChest the partial tick and, as its second argument, the
            // midpoint of extra and aim lifted one block.
            return targetChest(partial, extra.lerp(aim, 0.5).add(0, 1.0, 0));
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel world, int age) {
            for (int i = 0; i < PASSES.length; i++) {
                if (age == PASSES[i]) {
                    // A light shake at the point the step has just reached.
                    FxManager.shake(points[i + 1], 0.25f, 24);
                }
            }
            if (age == CLAP) {
                // onTick runs on whole ticks, so no partial offset is used.
                FxManager.shake(clapPoint(0), 0.5f, 32);
            }
        }

        @Override
        public boolean pins() {
            // Pinned for the first 20 ticks, which covers the clap at 18.
            return age < 20;
        }

        @Override
        public boolean hidesCaster(float partial) {
            // Hidden from half a tick before the first pass until 1.5 ticks after the last,
            // measured in fractional ticks so rendering switches smoothly within a tick.
            float t = age + partial;
            return t >= PASSES[0] - 0.5f && t < PASSES[PASSES.length - 1] + 1.5f;
        }

        @Override
        public void passes(Frame frame, List<Pass> out) {
            float t = ticks(frame);
            // Nothing is drawn after 32 ticks, which leaves 14 ticks after the clap.
            if (t > 32) {
                return;
            }
            // Room for 24 points; put writes an index, a frame-relative position and a fourth
            // value, which here is the time in seconds that node is reached.
            float[] nodes = pts(24);
            for (int i = 0; i < 4; i++) {
                // each node lifted one block; the first starts at time 0, the
                // rest at their pass tick in seconds
                Vec3 node = rel(frame, points[i].add(0, 1.0, 0));
                // Pass ticks become seconds: a pass at tick 10 is written as 0.5.
                put(nodes, i, node, i == 0 ? 0f : PASSES[i - 1] / 20f);
            }
            Vec3 clap = rel(frame, clapPoint(frame.partial()));
            out.add(new Pass("thunder", u -> {
                // The first component is 1 here, 2 in StormField and 3 in RaijinDescent. Time goes
                // in as seconds, and the seed is scaled by 40.
                u.f4("P0", 1f, t / 20f, seedF * 40f, 0f);
                // The clap position, relative to the frame like the nodes, rides in the last three
                // components.
                u.f4("P1", 0.9f, (float) clap.x, (float) clap.y, (float) clap.z);
                u.vec4s("Pts", nodes);
            }));
        }

        @Override
        public void screen(Frame frame, ScreenFx screen) {
            float t = ticks(frame);
            // a camera kick and a flash at each pass
            for (int i = 0; i < PASSES.length; i++) {
                // Each kick aims at the reached point lifted one block, the same lift the shader
                // nodes use.
                snapImpact(screen, t, PASSES[i], points[i + 1].add(0, 1, 0), 0.5f);
                // Flash strength follows pulse around each pass tick, with a peak of 0.18.
                screen.flash(VOLT, 0.18f * pulse(t, PASSES[i], 0.9f));
            }
            epicImpact(screen, t, CLAP, clapPoint(frame.partial()), 0.7f);
            // Vignette weight comes from window over ticks 0, 2, CLAP and CLAP + 10, scaled to
            // 0.35.
            screen.vignette(STORM, 0.35f * window(t, 0, 2, CLAP, CLAP + 10));
        }
    }

    // -----------------------------------------------------------------------
    //  STORM FIELD — a stomp, then pulses of chain lightning from the caster.
    //  With no victims in range the bolts land on scattered decoy points.
    // -----------------------------------------------------------------------
    public static final class StormField extends Fx {
        /**
         * Tick of the opening stomp, before any pulse.
         */
        private static final int STOMP = 6;
        /**
         * passes and screen treat PULSES[2] as the last pulse, so at least three entries are
         * needed.
         */
        private static final int[] PULSES = ThunderMoves.StormField.PULSES;

        /**
         * One victim list per fired pulse, appended in onTick, even when empty. chains.get(i)
         * matches pulse i only when onTick has run every earlier pulse tick in order.
         */
        private final List<List<LivingEntity>> chains = new ArrayList<>();
        /**
         * Five fallback bolt targets around aim, fixed at construction.
         */
        private final Vec3[] decoys = new Vec3[5];

        public StormField(FxPayload data) {
            super(data);
            this.anim = Anims.stormField();
            for (int i = 0; i < decoys.length; i++) {
                // The five angles sit 72 degrees apart, all rotated by the seed and each jittered
                // by gauss(0.3). For i = 2 that is the seed angle plus 144 degrees plus jitter.
                double a = seedF * Math.PI * 2 + i * Math.PI * 2 / decoys.length + gauss(0.3);
                // Distance from aim runs from 3.5 to just under 7.5 blocks.
                double d = 3.5 + random.nextDouble() * 4.0;
                Vec3 p = aim.add(Math.cos(a) * d, 0, Math.sin(a) * d);
                // Passed through Terrain.above with 0.1, the same call the camera code uses on its
                // positions.
                decoys[i] = Terrain.above(p, 0.1);
            }
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel world, int age) {
            if (age == STOMP) {
                FxManager.shake(origin, 0.35f, 24);
            }
            for (int i = 0; i < PULSES.length; i++) {
                if (age != PULSES[i]) {
                    continue;
                }
                // The chain starts 1.1 blocks above the caster's origin. screen recomputes the
                // same point.
                Vec3 knot = origin.add(0, 1.1, 0);
                double range = 9.0;
                // The box is a cube of half-side 9; the filter then keeps a sphere, measured to
                // each entity's mid-height and widened by half its width. A 0.6-wide entity counts
                // up to 9.3 away. The caster, dead entities and immune ones are left out.
                List<LivingEntity> seen = world.getEntitiesOfClass(
                        LivingEntity.class, new AABB(knot, knot).inflate(range),
                        e -> e.getId() != data.caster() && e.isAlive() && !Fighting.immune(e)
                                && e.position().add(0, e.getBbHeight() * 0.5, 0).distanceTo(knot) <= range + e.getBbWidth() * 0.5);
                // Candidates go through ThunderMoves' chain routine, with chestOf as the position
                // function and 8 as the last argument.
                List<LivingEntity> hit = ThunderMoves.StormField.chain(
                        knot, seen, ThunderFx::chestOf, 8);
                // Added even when empty, so the list index keeps matching the pulse index.
                chains.add(hit);
                // The last pulse shakes twice as hard as the others.
                FxManager.shake(knot, i == PULSES.length - 1 ? 0.6f : 0.3f, 32);
                // sparks on each chained victim
                for (LivingEntity v : chains.get(i)) {
                    for (int s = 0; s < 6; s++) {
                        particle(world, ParticleTypes.ELECTRIC_SPARK,
                                chestOf(v), gauss(0.12), gauss(0.12), gauss(0.12));
                    }
                }
            }
        }

        /**
         * Returns the highest index whose tick has passed, or -1 before the first pulse. With
         * ascending ticks that is the latest pulse. If t lies between PULSES[1] and PULSES[2], the
         * result is 1.
         */
        private int pulseAt(float t) {
            int hit = -1;
            for (int i = 0; i < PULSES.length; i++) {
                if (t >= PULSES[i]) {
                    hit = i;
                }
            }
            return hit;
        }

        @Override
        public void passes(Frame frame, List<Pass> out) {
            float t = ticks(frame);
            // Drawing stops 20 ticks after the third pulse.
            if (t > PULSES[2] + 20) {
                return;
            }
            int pulse = pulseAt(t);
            float[] nodes = pts(24);
            int anchors = 0;
            // anchor on the current pulse's victims, or on the decoys if it has none
            if (pulse >= 0 && pulse < chains.size()) {
                for (LivingEntity v : chains.get(pulse)) {
                    put(nodes, anchors++, rel(frame, v.getPosition(frame.partial())
                            .add(0, v.getBbHeight() * 0.6, 0)), 1f);
                }
                // Decoys are used only when the current pulse hit nobody.
                if (anchors == 0) {
                    for (int i = 0; i < decoys.length; i++) {
                        // Each pulse starts at a different decoy: pulse 1 begins at decoy 2 and
                        // pulse 2 at decoy 4, modulo 5.
                        put(nodes, anchors++, rel(frame, decoys[(i + pulse * 2) % decoys.length]), 1f);
                    }
                }
            }
            // Seconds since the current pulse fired, or -1 before any pulse.
            float fire = pulse < 0 ? -1f : (t - PULSES[pulse]) / 20f;
            // Copied into an effectively final local for the lambda.
            int n = anchors;
            Vec3 stem = casterFeet(frame.partial());
            out.add(new Pass("thunder", u -> {
                u.f4("P0", 2f, t / 20f, seedF * 40f, 0.3f);
                u.pos("Caster", stem);
                // The shader gets elapsed time, pulse index and anchor count, which is zero when
                // no pulse has been recorded.
                u.f4("P1", fire, pulse, n, 0);
                // 9 matches the search range in onTick. The second value is the last pulse time in
                // seconds plus 0.3.
                u.f4("P2", 9f, PULSES[2] / 20f + 0.3f, 0, 0);
                u.vec4s("Pts", nodes);
            }));
        }

        @Override
        public void screen(Frame frame, ScreenFx screen) {
            float t = ticks(frame);
            Vec3 knot = origin.add(0, 1.1, 0);
            // the stomp, then a kick at each pulse
            snapImpact(screen, t, STOMP, origin, 0.6f);
            snapImpact(screen, t, PULSES[0], knot, 0.5f);
            snapImpact(screen, t, PULSES[1], knot, 0.6f);
            // Only the final pulse gets the heavier epic impact.
            epicImpact(screen, t, PULSES[2], knot, 0.7f);
            for (int p : PULSES) {
                screen.flash(VOLT, 0.22f * pulse(t, p, 0.8f));
            }
            // Vignette weight comes from window over ticks 0, 4, the last pulse and 12 ticks after
            // it.
            screen.vignette(STORM, 0.4f * window(t, 0, 4, PULSES[2],
                    PULSES[2] + 12));
        }
    }

    // -----------------------------------------------------------------------
    //  RAIJIN DESCENT — a lightning dragon spirals down around the target,
    //  coils around it, rears up and strikes back down, with a scripted
    //  cutscene camera.
    // -----------------------------------------------------------------------
    public static final class RaijinDescent extends Fx {
        /**
         * Timeline in ticks: RISE, HOVER, DRAGON, ROAR, POINT, FINAL, LAND and LENGTH drive
         * onTick, screen, headAt and camera alike.
         */
        private static final int RISE = 20;
        private static final int HOVER = 32;
        private static final int DRAGON = 44;
        private static final int ROAR = 78;
        private static final int POINT = 86;
        /**
         * camera reads STRIKES[4], so at least five strikes are needed. passes sends the first
         * tick and the gap to the second.
         */
        private static final int[] STRIKES = ThunderMoves.RaijinDescent.STRIKES;
        private static final int FINAL = 116;
        private static final int LAND = 132;
        private static final int LENGTH = 168;
        /**
         * With 20 segments spaced 1.15 apart, the tail ends 19 × 1.15 = 21.85 arc units behind the
         * head.
         */
        private static final int SEGMENTS = 20;
        private static final double SPACING = 1.15;
        /**
         * COILED and REAR split the time the head spends on the coil leg (60 to 72) and the rear
         * leg (72 to ROAR).
         */
        private static final int COILED = 60;
        private static final int REAR = 72;

        /**
         * Taken from the payload's extra point; used as the caster's end point and for the last
         * camera shot.
         */
        private final Vec3 landing;
        /**
         * Horizontal unit vector from origin toward aim.
         */
        private final Vec3 dir;
        /**
         * dir turned a quarter turn in the horizontal plane: dir (1,0,0) gives side (0,0,1).
         */
        private final Vec3 side;
        /**
         * The target's bounding-box height, or 1.8 when there is no target entity.
         */
        private final double height;

        /** Sampled path of the dragon's head and the cumulative arc length at each sample. */
        private final List<Vec3> path = new ArrayList<>();
        /**
         * Parallel to path: arc.get(i) is the distance travelled along path up to sample i,
         * starting at 0.
         */
        private final List<Double> arc = new ArrayList<>();
        /**
         * Arc length at the end of each leg, read by headAt to place the head on the right leg.
         */
        private double lenDescent, lenCoil, lenRear, lenTotal;

        public RaijinDescent(FxPayload data) {
            super(data);
            this.anim = Anims.raijinDescent();
            this.landing = extra;
            Vec3 toTarget = aim.subtract(origin);
            Vec3 flat = new Vec3(toTarget.x, 0, toTarget.z);
            // When aim is almost straight above or below origin (horizontal length under 0.01),
            // dir falls back to forward.
            this.dir = flat.lengthSqr() > 1.0e-4 ? flat.normalize() : forward;
            this.side = new Vec3(-dir.z, 0, dir.x);
            Entity victim = target();
            this.height = victim != null ? victim.getBbHeight() : 1.8;
            // Must run last: buildPath reads aim, dir and side.
            buildPath();
        }

        /** Builds the path: spiral descent, coil, rear up to a crest, fall back down. */
        private void buildPath() {
            // The spiral begins a quarter turn from dir.
            double angle = Math.atan2(dir.z, dir.x) + Math.PI / 2;
            double startY = 22.0;
            // 161 samples over 2.25 turns, with radius shrinking from 9.5 to 2.3. Height eases as
            // 1 - (1 - u)², so most of the drop comes early: at u = 0.5 the factor is 0.75 and y =
            // 5.95 above aim.
            for (int i = 0; i <= 160; i++) {
                double u = i / 160.0;
                double a = angle + u * Math.PI * 2 * 2.25;
                double radius = Mth.lerp(u, 9.5, 2.3);
                double y = Mth.lerp(1 - (1 - u) * (1 - u), startY, 0.6);
                add(aim.add(Math.cos(a) * radius, y, Math.sin(a) * radius));
            }
            lenDescent = arcEnd();
            // Coil: a loose rising spiral around the aim point, with a slight wave
            double coilAngle = angle + Math.PI * 2 * 2.25;
            // Starts at i = 1 so the spiral's last sample isn't repeated. 1.6 turns at radius 2.1
            // ± 0.25, rising from 0.6 to 4.0.
            for (int i = 1; i <= 120; i++) {
                double u = i / 120.0;
                double a = coilAngle + u * Math.PI * 2 * 1.6;
                double r = 2.1 + 0.25 * Math.sin(u * 9);
                add(aim.add(Math.cos(a) * r, 0.6 + u * 3.4, Math.sin(a) * r));
            }
            lenCoil = arcEnd();
            // Rear: a quadratic Bezier from the coil end up to a crest above the aim point
            Vec3 coilEnd = path.get(path.size() - 1);
            // The crest sits 1.4 behind aim along dir, 7.2 up and 0.6 to the side.
            Vec3 crest = aim.subtract(dir.scale(1.4)).add(0, 7.2, 0)
                    .add(side.scale(0.6));
            Vec3 rearControl = aim.add(dir.scale(1.6)).add(0, 7.5, 0);
            for (int i = 1; i <= 40; i++) {
                // bezier takes the control point second and the end third; here the curve bends
                // toward rearControl and ends at crest.
                add(bezier(coilEnd, rearControl, crest, i / 40.0));
            }
            lenRear = arcEnd();
            // Fall: from the crest back down onto the aim point
            Vec3 fallControl = crest.add(0, 5.0, 0).add(dir.scale(1.0));
            for (int i = 1; i <= 50; i++) {
                // The last sample is exactly aim, so lenTotal is the arc length at the impact
                // point.
                add(bezier(crest, fallControl, aim, i / 50.0));
            }
            lenTotal = arcEnd();
        }

        private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b, double u) {
            // Quadratic Bezier by repeated lerp: u = 0 gives a, u = 1 gives b, and u = 0.5 gives
            // a/4 + c/2 + b/4.
            return a.lerp(c, u).lerp(c.lerp(b, u), u);
        }

        /** Records a sample, extending the arc table as it goes. */
        private void add(Vec3 p) {
            // The first sample gets 0; each later one adds its straight distance from the previous
            // sample. arcEnd needs a non-empty list, hence the isEmpty check.
            double h = path.isEmpty() ? 0.0 : arcEnd() + p.distanceTo(path.get(path.size() - 1));
            path.add(p);
            arc.add(h);
        }

        private double arcEnd() {
            return arc.get(arc.size() - 1);
        }

        /** Point on the path at an arc length, extended vertically past both ends. */
        private Vec3 along(double len) {
            // Negative lengths climb straight up from the first sample. Tail segments behind a
            // head at 0 stack above it, so len -5 sits 5 blocks above the spiral start.
            if (len <= 0) {
                // before the start: straight up from the first sample
                return path.get(0).add(0, -len, 0);
            }
            // Past the end, a point sinks 0.3 blocks per arc unit below aim.
            if (len >= lenTotal) {
                // past the end: sinking below the last sample
                return path.get(path.size() - 1).add(0, -(len - lenTotal) * 0.3, 0);
            }
            // Binary search keeping arc[lo] ≤ len < arc[hi]. This holds from the start because len
            // is strictly between 0 and lenTotal, and it ends with two adjacent samples to
            // interpolate between.
            int lo = 0;
            int hi = arc.size() - 1;
            while (hi - lo > 1) {
                int mid = (lo + hi) >>> 1;
                if (arc.get(mid) <= len) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            double span = arc.get(hi) - arc.get(lo);
            // The span is zero when two samples coincide, and then the lower sample is used.
            double s = span > 0 ? (len - arc.get(lo)) / span : 0;
            return path.get(lo).lerp(path.get(hi), s);
        }

        /** Arc length of the dragon's head at tick t. */
        private double headAt(float t) {
            // Before DRAGON the head waits at the first sample, with the whole body stacked above
            // it.
            if (t < DRAGON) {
                return 0;
            }
            if (t < COILED) {
                // The descent is eased over ticks 44 to 60 and stops at 0.999 of the spiral's
                // length.
                return lenDescent * CameraPose.easeOut(CameraPose.span(t, DRAGON, COILED)) * 0.999;
            }
            if (t < REAR) {
                // The coil leg is taken at constant speed over 12 ticks.
                return Mth.lerp(CameraPose.span(t, COILED, REAR), lenDescent, lenCoil);
            }
            if (t < ROAR) {
                return Mth.lerp(CameraPose.easeOut(CameraPose.span(t, REAR, ROAR)), lenCoil, lenRear);
            }
            if (t < FINAL - 5) {
                // The head holds at the crest from ROAR until 5 ticks before FINAL.
                return lenRear;
            }
            // final strike: accelerate down the last leg, then keep going past its end
            if (t < FINAL) {
                // easeIn so the head speeds up through the last 5 ticks of the fall.
                return Mth.lerp(CameraPose.easeIn(CameraPose.span(t, FINAL - 5, FINAL)), lenRear, lenTotal);
            }
            // After FINAL the head keeps going 4.5 arc units a tick past the end, which along
            // turns into sinking 1.35 blocks a tick below aim.
            return lenTotal + (t - FINAL) * 4.5;
        }

        private Vec3 head(float t) {
            Vec3 p = along(headAt(t));
            // gentle bob while hovering at the crest
            if (t >= ROAR && t < FINAL - 5) {
                // Amplitude 0.25 with a period of about 18 ticks (2π / 0.35).
                p = p.add(0, 0.25 * Math.sin((t - ROAR) * 0.35), 0);
            }
            return p;
        }

        /** Head facing: along the path, turned toward the caster while rearing. */
        private Vec3 headForward(float t) {
            Vec3 head = head(t);
            // The facing is the chord from the point 0.6 arc units back to the head; when that
            // chord is near zero length, dir is used.
            Vec3 flight = head.subtract(along(headAt(t) - 0.6));
            Vec3 fwd = flight.lengthSqr() > 1.0e-6 ? flight.normalize() : dir;
            // Blends toward the caster between ticks 72 and 77 and back between POINT + 24 and
            // POINT + 26.
            float turn = window(t, REAR, 77, POINT + 24, POINT + 26);
            if (turn <= 0) {
                return fwd;
            }
            return fwd.lerp(casterAt(t).add(0, 1.2, 0).subtract(head).normalize(), turn).normalize();
        }

        /** The target's feet, lifted by the move's levitation. */
        private Vec3 targetFeet(float t) {
            // The lift comes from ThunderMoves' levitate at the same tick, so the body follows a
            // rising target.
            return aim.add(0, ThunderMoves.RaijinDescent.levitate(t), 0);
        }

        private Vec3 targetChest(float t) {
            return targetFeet(t).add(0, height * 0.6, 0);
        }

        private Vec3 casterAt(float t) {
            return ThunderMoves.RaijinDescent.casterAt(origin, landing, t);
        }

        private Vec3 cloud() {
            // 22 above aim, the same height the spiral starts at.
            return aim.add(0, 22, 0);
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel world, int age) {
            if (age == RISE) {
                FxManager.shake(origin, 0.7f, 48);
            }
            // the coil closing, then the roar, then each strike
            if (age == COILED || age == ROAR) {
                // Both the coil closing and the roar shake at the target's current chest.
                FxManager.shake(targetChest(age), 0.5f, 48);
            }
            for (int s : STRIKES) {
                if (age == s) {
                    FxManager.shake(targetChest(age), 0.3f, 48);
                }
            }
            // the final strike
            if (age == FINAL) {
                FxManager.shake(aim, 1.3f, 80);
            }
            // sparks trailing the dragon's head
            if (age > DRAGON && age < FINAL + 4 && age % 2 == 0) {
                Vec3 h = head(age);
                for (int s = 0; s < 3; s++) {
                    particle(world, ParticleTypes.ELECTRIC_SPARK, h,
                            gauss(0.4), gauss(0.4), gauss(0.4));
                }
            }
            // smoke and sparks around the impact site afterwards
            if (age > FINAL && age < LENGTH && age % 3 == 0) {
                Vec3 p = aim.add(gauss(2.0), 0.2, gauss(2.0));
                particle(world, ParticleTypes.LARGE_SMOKE, p, 0, 0.05, 0);
                particle(world, ParticleTypes.ELECTRIC_SPARK, p, gauss(0.2), 0.3, gauss(0.2));
            }
        }

        @Override
        public void passes(Frame frame, List<Pass> out) {
            float t = ticks(frame);
            // The pass keeps running 30 ticks past the cutscene length so the shader can fade.
            if (t > LENGTH + 30) {
                return;
            }
            float[] nodes = pts(24);
            // body: tapering segments spaced back along the path from the head
            double headLen = headAt(t);
            for (int j = 0; j < SEGMENTS; j++) {
                // Segment j sits j × 1.15 arc units behind the head. Negative lengths land on the
                // vertical extension above the path start.
                double len = headLen - j * SPACING;
                float taper = j / (float) (SEGMENTS - 1);
                // Weight tapers linearly from 0.62 at the neck to 0.10 at the tail. For j = 10,
                // taper ≈ 0.526 and weight ≈ 0.347. Slot 0 is overridden to 0.8.
                float weight = (float) (0.62 * (1.0 - taper) + 0.10 * taper);
                if (j == 0) {
                    weight = 0.8f;
                }
                // Only the head uses head(t), which adds the hover bob; the rest of the body
                // follows along.
                put(nodes, j, rel(frame, j == 0 ? head(t) : along(len)), weight);
            }
            // Slot 20 carries the impact point with weight 0.
            put(nodes, SEGMENTS, rel(frame, aim), 0);
            // head direction, weighted by how wide the maw opens
            float fall = window(t, 0, 16, LAND, LAND + 30);
            // Zero until the dragon appears, then set by window between DRAGON and FINAL + 12.
            float idle = t < DRAGON ? 0 : window(t, DRAGON, DRAGON + 3, FINAL + 6, FINAL + 12);
            // The maw opens fully for the roar and the final strike, and to 0.3 while descending.
            float speak = Math.max(Math.max(
                    window(t, ROAR - 3, ROAR, POINT, POINT + 4),
                    window(t, FINAL - 5, FINAL - 2, FINAL + 6, FINAL + 10)),
                    0.3f * window(t, DRAGON, DRAGON + 4, COILED, COILED + 4));
            // Slot 21 holds a direction, not a position, so it skips rel. That uses 22 of the 24
            // slots.
            put(nodes, SEGMENTS + 1, headForward(t), speak);
            Vec3 feet = casterFeet(frame.partial());
            Vec3 chest = targetChest(t);
            out.add(new Pass("thunder", u -> {
                // Unlike the other two moves, time goes in as ticks, not seconds, matching FINAL
                // and the strike ticks in P1 and P2.
                u.f4("P0", 3f, t, seedF * 40f, 0f);
                u.pos("Origin", cloud());
                u.pos("Caster", feet);
                u.pos("Target", chest);
                u.f4("P1", fall, idle, SEGMENTS, FINAL);
                u.f4("P2", STRIKES[0], STRIKES[1] - STRIKES[0], 0f, 32f);
                u.vec4s("Pts", nodes);
            }));
        }

        @Override
        public void screen(Frame frame, ScreenFx screen) {
            float t = ticks(frame);
            Vec3 chest = targetChest(t);
            // darkened, desaturated storm mood over the whole move
            float wrath = window(t, 0, 16, FINAL + 10, LENGTH);
            screen.vignette(STORM, 0.5f * wrath);
            screen.desaturate = Math.max(screen.desaturate, 0.35f * wrath);
            screen.contrast = Math.max(screen.contrast, 0.25f * wrath);
            // random seeded sheet-lightning flickers until the final strike
            if (t < FINAL) {
                // One slot per 3 ticks. The seed mixed with the slot number decides, by three bits
                // from bit 40, whether the slot flickers. A zero there comes up in one value out
                // of eight.
                int blink = (int) (t / 3f);
                if (((seed ^ (blink * 0x9E3779B97F4A7C15L)) >>> 40 & 7) == 0) {
                    // Fades across the slot: at t = 7.5 the slot is 2 with fraction 0.5, giving
                    // 0.09 × wrath.
                    screen.flash(0xCFE8FF, 0.18f * wrath * (1f - (t / 3f - blink)));
                }
            }
            epicImpact(screen, t, RISE, origin.add(0, 1, 0), 0.7f);
            // the dragon's arrival, the coil closing, the roar
            snapImpact(screen, t, DRAGON, head(DRAGON + 2), 0.5f);
            epicImpact(screen, t, COILED, chest, 0.6f);
            epicImpact(screen, t, ROAR, head(ROAR), 0.8f);
            screen.speedLines(window(t, ROAR, ROAR + 1, POINT - 2, POINT + 2) * 0.8f, uv(head(ROAR)));
            // each strike on the target, every third one with impact frames
            for (int i = 0; i < STRIKES.length; i++) {
                // Strikes 2, 5 and so on get impact frames; the rest get snap kicks.
                if (i % 3 == 2) {
                    impactFrames(screen, t, STRIKES[i], chest, 1, 2);
                } else {
                    snapImpact(screen, t, STRIKES[i], chest, 0.55f);
                }
                screen.flash(VOLT, 0.25f * pulse(t, STRIKES[i], 1f));
            }
            epicImpact(screen, t, FINAL, aim.add(0, 1, 0), 1.2f);
            // A short white flash centred 3 ticks after FINAL.
            screen.flash(0xFFFFFF, 0.6f * pulse(t, FINAL + 3, 0.25f));
            screen.speedLines(window(t, FINAL - 5, FINAL - 4, FINAL, FINAL + 1), uv(aim));
            // the caster landing
            snapImpact(screen, t, LAND, landing, 0.4f);
        }

        @Override
        public int cutsceneLength() {
            return LENGTH;
        }

        @Override
        public CameraPose camera(float t) {
            // Chooses one shot per time range in order, and the first range whose upper bound t is
            // below wins. Caster and target positions move with t, so each shot tracks them.
            Vec3 side = this.side;
            Vec3 caster = casterAt(t);
            Vec3 chest = targetChest(t);
            if (t < RISE) {
                // low behind the caster, tilting up toward the sky
                float u = CameraPose.smooth(CameraPose.span(t, 0, RISE));
                Vec3 pos = Terrain.above(origin.subtract(dir.scale(3.6 + 0.8 * u))
                        .add(side.scale(1.3)).add(0, 0.4, 0), 0.3);
                Vec3 look = origin.add(0, 1.4, 0).lerp(aim.add(0, 14, 0), 0.15 + 0.30 * u);
                return new CameraPose(pos, look, 62f, -4f * u);
            }
            if (t < HOVER) {
                // wide side view of the caster
                Vec3 pos = Terrain.above(origin.add(side.scale(8)).subtract(dir.scale(2))
                        .add(0, 1.5, 0), 0.5);
                return new CameraPose(pos, caster.add(0, 1.2, 0), 66f, 0f);
            }
            if (t < DRAGON) {
                // pushing in on the caster from the front
                float u = CameraPose.smooth(CameraPose.span(t, HOVER, DRAGON));
                // Closes from 4.6 to 3.6 blocks in front while the field of view narrows from 50
                // to 44.
                Vec3 pos = caster.add(dir.scale(4.6 - 1.0 * u)).add(side.scale(-1.0))
                        .add(0, 0.9, 0);
                return new CameraPose(pos, caster.add(0, 1.35, 0), 50f - 6f * u, 3f);
            }
            if (t < COILED) {
                // low beside the target, watching the dragon descend
                Vec3 head = head(t);
                Vec3 pos = Terrain.above(aim.add(side.scale(5.5)).subtract(dir.scale(3.5))
                        .add(0, 0.6, 0), 0.3);
                Vec3 look = head.lerp(chest, 0.25);
                return new CameraPose(pos, look, 74f, 0f);
            }
            if (t < REAR) {
                // orbiting the target during the coil
                float u = CameraPose.span(t, COILED, REAR);
                // The angle argument sweeps from -60 to 90 over the 12 coil ticks, around the
                // target's chest.
                Vec3 base = chest.add(CameraPose.orbit(side.scale(7.0), Vec3.ZERO, -60.0 + 150.0 * u)).add(0, 1.2, 0);
                Vec3 pos = Terrain.above(base, 0.5);
                return new CameraPose(pos, chest.add(0, 0.6, 0), 60f, 0f);
            }
            if (t < POINT) {
                // between the head and the caster, looking at the head
                Vec3 head = head(t);
                Vec3 toCaster = caster.add(0, 1.0, 0).subtract(head).normalize();
                // The camera sits 4.8 from the head toward the caster, offset sideways and down,
                // keeping the head framed against the caster side.
                Vec3 pos = head.add(toCaster.scale(4.8)).add(side.scale(1.6)).add(0, -0.6, 0);
                float u = CameraPose.span(t, REAR + 6, POINT);
                float fov = 52f - 8f * CameraPose.easeOut(u);
                // Adds a -5 roll once the rear has run 6 ticks.
                return new CameraPose(pos, head, fov, t >= REAR + 6 ? -5f : 0f);
            }
            // Holds until the fifth strike, which is why STRIKES needs five entries.
            if (t < STRIKES[4]) {
                // over the caster's shoulder onto the target
                Vec3 pos = caster.subtract(dir.scale(2.6)).add(side.scale(1.3)).add(0, 2.4, 0);
                return new CameraPose(pos, chest, 56f, 0f);
            }
            if (t < FINAL - 5) {
                // low beside the target, tilting up
                float u = CameraPose.span(t, STRIKES[4], FINAL - 5);
                Vec3 pos = Terrain.above(aim.add(side.scale(-4.5)).add(dir.scale(2.5))
                        .add(0, 0.4, 0), 0.3);
                return new CameraPose(pos, chest.add(0, 2.0 + 2.0 * u, 0), 70f, 4f);
            }
            if (t < FINAL + 12) {
                // wide shot of the final strike, pulling back
                float u = CameraPose.easeOut(CameraPose.span(t, FINAL - 5, FINAL + 12));
                // Pulls back from 15 to 18 blocks sideways while the look drops from 5 to 3 above
                // aim.
                Vec3 pos = Terrain.above(aim.add(side.scale(15.0 + 3.0 * u)).subtract(dir.scale(4))
                        .add(0, 2.5, 0), 0.6);
                return new CameraPose(pos, aim.add(0, 5.0 - 2.0 * u, 0), 72f, 0f);
            }
            if (t < LAND + 2) {
                // on the caster as they come down
                Vec3 pos = Terrain.above(caster.add(side.scale(4)).subtract(dir.scale(3))
                        .add(0, 0.8, 0), 0.5);
                return new CameraPose(pos, caster.add(0, 1, 0), 60f, 0f);
            }
            // The last shot eases out from LAND + 2 to LENGTH, backing away and rising from the
            // landing while the look drifts a quarter of the way toward aim.
            float u = CameraPose.smooth(CameraPose.span(t, LAND + 2, LENGTH));
            Vec3 pos = landing.subtract(dir.scale(3.4 + 3.5 * u)).add(side.scale(1.2 + 0.8 * u))
                    .add(0, 1.0 + 1.2 * u, 0);
            return new CameraPose(Terrain.above(pos, 0.6),
                    landing.add(0, 1, 0).lerp(aim, 0.25 * u), 54f + 8f * u, 0f);
        }
    }

}
