/*
 * Scripts the Valkyrie's four moves as tick-driven sequences on top of Move, where each subclass's
 * tick(int) runs once per tick with an increasing tick number and fires sounds, particles and hits
 * at fixed tick constants. SkywardRend and ValhallaAscension compute a Plan record once in the
 * constructor, and from it a pure function of time gives where the caster and the pinned target
 * should be. Their tick methods steer the caster, and move the pinned target, toward the plan's
 * position for tick + 1. FeatherGale keeps per-feather arrays and per-target maps that are mutated
 * across ticks, in the order out, recall, home. The smooth and easeOut curves shape most of these
 * paths.
 */
package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.FightSkill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The Valkyrie's moves. */
public final class ValkyrieMoves {

    private ValkyrieMoves() {}

    /**
     * Smoothstep on a clamped input, so it is 0 at 0 and 1 at 1 with zero slope at both ends; t =
     * 0.25 gives 0.0625 × 2.5 = 0.15625, and t = 0.5 gives 0.5.
     */
    static float smooth(float t) {
        t = net.minecraft.util.Mth.clamp(t, 0f, 1f);
        return t * t * (3 - 2 * t);
    }

    /**
     * Quadratic ease-out on a clamped input, fast at first and slowing to a stop; t = 0.5 gives 1
     * − 0.25 = 0.75.
     */
    static float easeOut(float t) {
        t = net.minecraft.util.Mth.clamp(t, 0f, 1f);
        return 1 - (1 - t) * (1 - t);
    }

    /**
     * Unit vertical, used as a building block for the heights in ValhallaAscension's offsets.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // --- Wing Flap ---------------------------------------------------------

    /** A single wingbeat: two flap sounds and a puff of cloud at her feet. */
    public static final class WingFlap extends Move {
        public WingFlap(ServerPlayer caster, long seed) {
            super(FightSkill.WING_FLAP, caster, null, seed);
        }

        /**
         * There is no target, so the aim point is simply where the cast began.
         */
        @Override
        public Vec3 aim() {
            return origin;
        }

        @Override
        protected void tick(int tick) {
            // Everything happens on the first tick; later ticks do nothing.
            if (tick == 0) {
                level.playSound(caster, origin.x, origin.y, origin.z, SoundEvents.ENDER_DRAGON_FLAP,
                                SoundSource.PLAYERS, 0.45f, 1.55f);
                level.playSound(caster, origin.x, origin.y, origin.z, SoundEvents.PHANTOM_FLAP,
                                SoundSource.PLAYERS, 0.5f, 0.9f);
                particlesForOthers(ParticleTypes.CLOUD, origin.add(0, -0.1, 0),
                                   4, 0.35, 0.02);
            }
        }
    }

    // --- Skyward Rend ------------------------------------------------------

    /**
     * A dash ending in an upward strike. With a target she lifts it, cuts it
     * twice in the air, flips over it and drives it into the ground; without
     * one the dash strike hits everything at its end and she settles ahead.
     */
    public static final class SkywardRend extends Move {
        /**
         * Tick timeline: the windup runs from 0 to 4, the dash to 10, the lift to 16, the cuts at
         * 16 and 20, the flip from 23 to 26, the slam from 27 to 30, and the landing at 40. CUT_A
         * deliberately equals LIFTED, so the first air cut lands as the lift ends.
         */
        public static final int WINDUP = 4;
        public static final int STRIKE = 10;
        public static final int LIFTED = 16;
        /** Air cuts in a juggle. */
        public static final int CUT_A = 16;
        public static final int CUT_B = 20;
        public static final int FLIP = 23;
        public static final int OVER = 26;
        public static final int SLAM = 27;
        public static final int DOWN = 30;
        /**
         * The last tick of the move, when the steering stops and she is held in place.
         */
        public static final int LAND = 40;
        public static final double APEX = 4.5; // how high the target is lifted
        public static final double RUN = 8.0;  // dash length without a target

        /**
         * Immutable path description fixed at cast time; ground is the Y of the floor under the
         * target, and juggle is true exactly when a victim was given.
         */
        public record Plan(Vec3 origin, Vec3 dashEnd, Vec3 targetStart, double ground,
                           Vec3 dir, boolean juggle) {

            /** The spot she touches down at: just past the dash end without a
             *  juggle, short of the impact site after one. */
            public Vec3 landing() {
                // Without a juggle she lands 0.6 past the dash end, at ground height. With a
                // juggle she lands 1.7 back along dir from the impact site, so she doesn't land on
                // the target.
                return !juggle
                        ? new Vec3(dashEnd.x, ground, dashEnd.z).add(dir.scale(0.6))
                        : groundPoint().subtract(dir.scale(1.7));
            }

            /** The ground point at the target — the locked impact site. */
           public Vec3 groundPoint() {
                return new Vec3(targetStart.x, ground, targetStart.z);
            }

            /**
             * Target position as a function of (possibly fractional) tick; it only matters for a
             * juggle, because tick moves the target only then.
             */
            public Vec3 target(float t) {
                if (t < STRIKE) return targetStart; // untouched until the dash strike
                Vec3 apex = targetStart.add(0, APEX, 0);
                if (t < LIFTED) {                             // lifted straight up
                    // Eased rise to the apex; at t = 13, (13 − 10) / 6 = 0.5, which eases to 0.75,
                    // so the target is 3.375 above its start.
                    return targetStart.add(0, APEX * easeOut((t - STRIKE) / (LIFTED - STRIKE)), 0);
                }
                if (t < SLAM) {                               // drifts a little higher at the top
                    return apex.add(0, 0.3 * (t - LIFTED) / (SLAM - LIFTED), 0);
                }
                // The slam: from just above the apex down to the impact site.
                Vec3 top = apex.add(0, 0.3, 0);
                // The clamp pins the result to the ground point from DOWN onward. Squaring p makes
                // the fall accelerate: at t = 28.5, p = 0.5 and the target has covered only a
                // quarter of the drop.
                float p = net.minecraft.util.Mth.clamp((t - SLAM) / (DOWN - SLAM), 0, 1);
                return top.lerp(groundPoint(), p * p);
            }

            /**
             * Caster position as a function of tick; tick steers toward caster(tick + 1).
             */
            public Vec3 caster(float t) {
                if (t <= WINDUP) return origin;
                if (t < STRIKE) {                             // dash with a small hop
                    float p = (t - WINDUP) / (STRIKE - WINDUP);
                    // Hop height peaks at p = 0.5 and is scaled down for short dashes: a 2-block
                    // dash gives min(1, 0.5) × 0.9 = 0.45 at its peak.
                    double arc = 0.9 * Math.sin(Math.PI * p) * Math.min(1, origin.distanceTo(dashEnd) / 4);
                    return origin.lerp(dashEnd, smooth(p)).add(0, arc, 0);
                }
                if (!juggle) {                                // no juggle: rise a little, then settle
                    Vec3 high = dashEnd.add(0, 1.3, 0);
                    // Without a target she rises 1.3 above the dash end by LIFTED, then eases down
                    // to landing() over the 24 ticks up to LAND.
                    if (t < LIFTED) return dashEnd.lerp(high, easeOut((t - STRIKE) / (LIFTED - STRIKE)));
                    return high.lerp(landing(), smooth((t - LIFTED) / (LAND - LIFTED)));
                }
                // Juggle: rise with the target, arc over it, drop with it to the
                // impact site, then settle to the landing spot.
                Vec3 high = dashEnd.add(0, 3.8, 0);
                // In a juggle she rises 3.8, which is below the target's 4.5 apex, so she stays
                // just under it while cutting.
                if (t < LIFTED) return dashEnd.lerp(high, easeOut((t - STRIKE) / (LIFTED - STRIKE)));
                Vec3 crest = high.add(0, 0.3, 0);
                if (t < FLIP) return high.lerp(crest, (t - LIFTED) / (FLIP - LIFTED));
                // The point she arcs to: 2.3 above where the target hangs at OVER, and 0.2 back
                // along dir.
                Vec3 stoop = target(OVER).add(0, 2.3, 0).subtract(dir.scale(0.2));
                if (t < OVER) {                               // arc over the target
                    // Quadratic Bezier from crest to stoop, with the control point 1.6 above their
                    // midpoint, giving the over-the-top flip between FLIP and OVER.
                    float p = smooth((t - FLIP) / (OVER - FLIP));
                    Vec3 mid = crest.lerp(stoop, 0.5).add(0, 1.6, 0);
                    return crest.scale((1 - p) * (1 - p))
                            .add(mid.scale(2 * p * (1 - p)))
                            .add(stoop.scale(p * p));
                }
                // A one-tick pause at the stoop before the slam starts.
                if (t < SLAM) return stoop;
                // She follows the target down, but stops 1.9 above the impact site and 0.3 back,
                // with the same p² timing as target(), so the two fall together.
                Vec3 down = groundPoint().add(0, 1.9, 0).subtract(dir.scale(0.3));
                if (t < DOWN) {
                    float p = (t - SLAM) / (DOWN - SLAM);
                    return stoop.lerp(down, p * p);
                }
                // The smooth ease from DOWN to LAND; after LAND the clamp keeps her at landing().
                return down.lerp(landing(), smooth((t - DOWN) / (LAND - DOWN)));
            }
        }

        /**
         * Computed once; every later position comes from this record, so steering and target
         * movement stay consistent tick to tick.
         */
        private final Plan plan;

        public SkywardRend(ServerPlayer caster, LivingEntity victim, long seed) {
            super(FightSkill.SKYWARD_REND, caster, victim, seed);
            // Direction is horizontal toward the victim, or along the look vector when there is
            // none; either way it is the plan's dir and the facing.
            Vec3 dir = victim != null
                    ? LancerMoves.flatDir(origin, victim.position(), forward)
                    : LancerMoves.flatDir(Vec3.ZERO, look, forward);
            face(dir);
            Vec3 dash, targetStart;
            double floor;
            if (victim != null) {
                targetStart = victim.position();
                // She stops 1.4 short of the target along dir, rather than inside it.
                Vec3 rushTo = targetStart.subtract(dir.scale(1.4));
                // The dash end never sits lower than the lower of her start
                // and the target.
                floor = Math.max(
                        floorUnder(rushTo.add(0, 1.0, 0), 6).y,
                        Math.min(targetStart.y, origin.y));
                // With a target, the dash end takes rushTo's horizontal position and the floor
                // height chosen above. For example, with a found floor at Y 60, a target at Y 64
                // and a start at Y 70, max(60, min(64, 70)) puts the dash at Y 64.
                dash = new Vec3(rushTo.x, floor, rushTo.z);
                // The variable is reused: from here it is the floor under the target, which
                // becomes Plan.ground, the impact height.
                floor = floorUnder(targetStart, 12).y;
            } else {
                // With no victim, the dash end is whatever freeAlong returns for the 8-block run
                // along dir from her start.
                dash = freeAlong(origin, origin.add(dir.scale(RUN)));
                targetStart = dash.add(dir.scale(1.4));
                floor = floorUnder(dash.add(0, 0.5, 0), 6).y;
            }
            this.plan = new Plan(origin, dash, targetStart, floor, dir, victim != null);
        }

        @Override
        public Vec3 aim() {
            return plan.targetStart;
        }

        @Override
        public Vec3 extra() {
            return plan.dashEnd;
        }

        @Override
        public Vec3 aux() {
            // Packs two scalars into a vector: x is the ground height, and y is 1 for a juggle and
            // 0 otherwise.
            return new Vec3(plan.ground, plan.juggle ? 1 : 0, 0);
        }

        @Override
        protected void tick(int tick) {
            Plan p = plan;
            if (tick == 0) {
                sound(SoundEvents.ENDER_DRAGON_FLAP, origin, 0.7f, 1.4f);
                sound(SoundEvents.PHANTOM_FLAP, origin, 0.8f, 1.1f);
                particlesForOthers(ParticleTypes.CLOUD, origin.add(0, 0.1, 0), 10, 0.6, 0.05);
            }
            // The target is pinned only in a juggle, and only once the windup ends.
            if (tick == WINDUP && p.juggle) pin(target);
            // Before the windup she is held; until LAND she is steered toward the next tick's
            // planned spot; at LAND floating is turned off and she is held.
            if (tick < WINDUP) hold();
            else if (tick < LAND) steer(p.caster(tick + 1));
            else if (tick == LAND) { float_(false); hold(); }
            if (tick == WINDUP) {
                sound(SoundEvents.PHANTOM_SWOOP, origin, 0.8f, 1.5f);
                sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, origin, 0.6f, 1.5f);
            }
            // From the strike through the impact tick inclusive, the pinned target is moved to its
            // next-tick position, in step with her steering.
            if (p.juggle && tick >= STRIKE && tick <= DOWN) movePinned(target, p.target(tick + 1));

            // Effect anchor: in a juggle, 60% up the target's body at its current planned
            // position; otherwise 1.3 ahead of the dash end and 1.1 up. target is only read in the
            // juggle branch, where a victim exists.
            Vec3 fxPos = p.juggle ? p.target(tick).add(0, target.getBbHeight() * 0.6, 0)
                                  : p.dashEnd.add(p.dir.scale(1.3)).add(0, 1.1, 0);
            if (tick == STRIKE) {
                // The dash strike: the target in a juggle, and everything else
                // at the dash end.
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, fxPos, 1.0f, 1.1f);
                sound(SoundEvents.PLAYER_ATTACK_STRONG, fxPos, 0.9f, 1.2f);
                sound(SoundEvents.ENDER_DRAGON_FLAP, fxPos, 0.6f, 1.5f);
                // The juggled target takes 5 with no knockback, since its motion is scripted by
                // movePinned.
                if (p.juggle) {
                    hit(target, 5, null);
                }
                // Area strike centred 1.2 ahead of the dash end. Bystanders take 4 in a juggle and
                // 6 otherwise, with a forward and upward shove. With no victim, target is null, so
                // the e != target check excludes no one.
                Vec3 hitAt = p.dashEnd.add(p.dir.scale(1.2)).add(0, 1, 0);
                for (LivingEntity e : around(hitAt, 2.4)) {
                    if (e != target) hit(e, p.juggle ? 4 : 6, p.dir.scale(0.3).add(0, 0.75, 0));
                }
                particles(ParticleTypes.SWEEP_ATTACK, fxPos, 1, 0, 0);
                particles(ParticleTypes.CLOUD, p.dashEnd.add(0, 0.1, 0), 10, 0.6, 0.06);
            }
            // Everything below is the airborne part of a juggle.
            if (!p.juggle) return;
            // Two air cuts of 3 each; the second is pitched higher. Counting these, the juggled
            // target takes 5 + 3 + 3 + 4 + 4 = 19 damage across the move.
            if (tick == CUT_A || tick == CUT_B) {
                swing();
                hit(target, 3, null);
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, fxPos, 0.9f, tick == CUT_A ? 1.3f : 1.45f);
                sound(SoundEvents.PLAYER_ATTACK_STRONG, fxPos, 0.6f, 1.5f);
                particles(ParticleTypes.CRIT, fxPos, 8, 0.3, 0.3);
            }
            if (tick == FLIP) {
                sound(SoundEvents.ENDER_DRAGON_FLAP, fxPos, 0.8f, 1.3f);
            }
            // The slam hit lands as the target starts falling; the impact is a separate hit at
            // DOWN.
            if (tick == SLAM) {
                swing();
                hit(target, 4, null);
                sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, fxPos, 1.0f, 0.8f);
                sound(SoundEvents.ENDER_DRAGON_FLAP, fxPos, 1.0f, 1.0f);
            }
            // At impact, the target is hit with only a small upward pop, and anyone within 3.2 of
            // a point 0.8 above the impact takes 4, pushed away by away().
            if (tick == DOWN) {
                Vec3 impact = p.groundPoint();
                // The pins are released before the impact hits, so the target is free from this
                // tick on.
                unpinAll();
                hit(target, 4, new Vec3(0, 0.25, 0));
                for (LivingEntity e : around(impact.add(0, 0.8, 0), 3.2)) {
                    if (e != target) hit(e, 4, away(impact, e, 0.6, 0.35));
                }
                sound(SoundEvents.MACE_SMASH_GROUND, impact, 1f, 1f);
                sound(SoundEvents.GENERIC_EXPLODE, impact, 0.5f, 1.4f);
                particles(ParticleTypes.EXPLOSION, impact.add(0, 0.3, 0), 1, 0, 0);
                // Debris particles use the ground block's texture, and are skipped when that block
                // is air.
                BlockState under = groundBlock(impact);
                if (!under.isAir()) {
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                              impact.add(0, 0.2, 0), 70, 1.6, 0.2, 1.6, 0.3);
                }
            }
        }
    }

    // --- Feather Gale ------------------------------------------------------

    /**
     * Twenty-one feathers fan out ahead of her while she hovers. They stick in
     * targets and walls or stop at their range, then all fly back to her at the
     * recall, hitting what they pass. Anyone struck both on the way out and on
     * the way back is pinned for a moment.
     */
    public static final class FeatherGale extends Move {

        /**
         * Timeline: she rises over ticks 0 to 8, the feathers burst at 9 and fly through 30, they
         * are recalled at 30 and home by 38, then she descends from 40 and lands at 48.
         */
        public static final int RISE = 8;
        public static final int BURST = 9;
        public static final int RECALL = 30;
        public static final int HOME = 38;
        public static final int DESCEND = 40;
        public static final int LAND = 48;
        public static final int COUNT = 21;
        public static final double SPEED = 1.5;
        public static final double RANGE = 11;
        public static final double LIFT = 1.2;
        public static final double FAN = 65;
        /**
         * Ticks a twice-struck target stays pinned.
         */
        public static final int STUN = 14;

        /**
         * Per-feather state, indexed 0 to COUNT − 1: at is the current position, dirs the launch
         * direction, stuck whether it stopped on the way out, in the entity it lodged in, offset
         * its position relative to that entity, and from where it started home.
         */
        private final Vec3[] at = new Vec3[COUNT], dirs;
        private final boolean[] stuck = new boolean[COUNT];
        private final LivingEntity[] in = new LivingEntity[COUNT];
        private final Vec3[] offset = new Vec3[COUNT], from = new Vec3[COUNT];
        /**
         * outHits and ripHits count hits per entity so damage can be capped at three per phase.
         * struckOut and struckBack record who was touched in each direction, for the pin check.
         */
        private final Map<LivingEntity, Integer> outHits = new HashMap<>();
        private final Map<LivingEntity, Integer> ripHits = new HashMap<>();
        private final Set<LivingEntity> struckOut = new HashSet<>();
        private final Set<LivingEntity> struckBack = new HashSet<>();
        /**
         * Maps a pinned entity to the tick at which its pin is released.
         */
        private final Map<LivingEntity, Integer> held = new HashMap<>();

        public FeatherGale(ServerPlayer caster, long seed) {
            super(FightSkill.FEATHER_GALE, caster, null, seed);
            face(look);
            // The fan depends only on forward and the seed, so the same cast always produces the
            // same directions.
            this.dirs = dirs(forward, seed);
        }

        /** The fan, symmetric about forward and deterministic per cast. */
        public static Vec3[] dirs(Vec3 forward, long seed) {
            // The seed is mixed with a fixed constant before creating the generator, so this
            // stream differs from other uses of the same seed.
            RandomSource r = RandomSource.create(seed ^ 0x5eedf00dL);
            Vec3[] out = new Vec3[COUNT];
            float baseYaw = yawOf(forward);
            for (int i = 0; i < COUNT; i++) {
                // Even yaw spacing across ±65°, plus up to ±2° of jitter: i = 0 starts near −65°,
                // i = 10 near 0°, i = 20 near +65°, with steps of 6.5°.
                double a = -FAN + FAN * 2 * i / (COUNT - 1) + (r.nextDouble() - 0.5) * 4;
                // Each feather gets a pitch between 12 and 22 degrees. directionFromRotation
                // yields unit vectors, which flying relies on when it divides a dot product by
                // SPEED.
                out[i] = Vec3.directionFromRotation((float) (12 + r.nextDouble() * 10),
                        baseYaw + (float) a);
            }
            return out;
        }

        /** -1 on the left half, +1 on the right. */
        public static double side(int i) {
            // COUNT / 2 is 10 in integer division, so feathers 0 to 9 go left and 10 to 20 go
            // right; the right side also takes the centre feather.
            return i < COUNT / 2 ? -1 : 1;
        }

        /** Where the caster hangs: rising onto the gale, holding, settling. */
        public static Vec3 caster(Vec3 origin, float t) {
            // She eases up LIFT (1.2) over the first 8 ticks, hangs there until DESCEND, then
            // eases back down to the origin by LAND.
            Vec3 high = origin.add(0, LIFT, 0);
            if (t < RISE) return origin.lerp(high, smooth(t / (float) RISE));
            if (t < DESCEND) return high;
            return high.lerp(origin, smooth((t - DESCEND) / (float) (LAND - DESCEND)));
        }

        /** A feather's launch point: above her, to one side. */
        public static Vec3 start(Vec3 origin, Vec3 forward, int feather) {
            // Launch points are taken from the hover position at BURST, 1.35 above it, 0.7 to the
            // feather's side and 0.15 back. The range check in flying measures from this same
            // point.
            return caster(origin, BURST + 0f).add(0, 1.35, 0)
                    .add(rightOf(forward).scale(side(feather) * 0.7))
                    .subtract(forward.scale(0.15));
        }

        /** Where a returning feather ends up: beside her shoulders. */
        public static Vec3 home(Vec3 feet, Vec3 forward, int feather) {
            // Home is relative to her live feet position, so the feathers track her if she moves
            // during the return.
            return feet.add(0, 1.5, 0)
                    .add(rightOf(forward).scale(side(feather) * 0.95))
                    .subtract(forward.scale(0.35));
        }

        /** How far the flock has come home, eased. */
        public static float homing(float f) {
            // Returns 0 up to RECALL and 1 from HOME on, with a squared ease in between: at f =
            // 34, t = 0.5 and the flock is a quarter of the way home.
            float t = net.minecraft.util.Mth.clamp((f - RECALL) / (float) (HOME - RECALL),
                    0, 1);
            return t * t;
        }

        @Override
        public Vec3 aim() {
            // Nominal aim point 6 blocks ahead, since the move has no single target.
            return origin.add(forward.scale(6));
        }

        @Override
        public Vec3 extra() {
            // The hover position at the burst, which is also where chest effects are placed.
            return caster(origin, BURST + 0f);
        }

        @Override
        protected void tick(int tick) {
            // She is steered along caster() toward the next tick's spot until LAND, where floating
            // is turned off and she is held.
            if (tick < LAND) steer(caster(origin, tick + 1));
            else if (tick == LAND) { float_(false); hold(); }

            if (tick == 0) {
                sound(SoundEvents.ELYTRA_FLYING, origin, 0.4f, 1.6f);
                sound(SoundEvents.PHANTOM_FLAP, origin, 0.9f, 0.8f);
            }
            if (tick == BURST) {
                Vec3 chest = extra().add(0, 1.2, 0);
                sound(SoundEvents.ENDER_DRAGON_FLAP, chest, 1f, 1.3f);
                sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, chest, 0.8f, 1.3f);
                sound(SoundEvents.ARROW_SHOOT, chest, 1f, 0.8f);
                sound(SoundEvents.TRIDENT_THROW, chest, 1f, 1.4f);
                // The feather positions are first assigned here; before BURST every at entry is
                // null.
                for (int i = 0; i < COUNT; i++) at[i] = start(origin, forward, i);
            }
            // At tick 30, flying runs its last step first, then recall loosens every feather in
            // the same tick.
            if (tick > BURST && tick <= RECALL) flying();
            if (tick == RECALL) recall();
            if (tick > RECALL && tick <= HOME) returning(tick);

            // Release pins whose stun has run out.
            for (var e : new HashMap<>(held).entrySet()) {
                if (tick >= e.getValue()) { unpin(e.getKey()); held.remove(e.getKey()); }
            }
        }

        /** Out: stepped travel with entity, wall and range checks per feather. */
        private void flying() {
            for (int i = 0; i < COUNT; i++) {
                // A lodged feather rides along with its entity, using the stored offset. If the
                // entity died, the feather stays where it was.
                if (stuck[i]) {
                    if (in[i] != null && in[i].isAlive()) at[i] = in[i].position().add(offset[i]);
                    continue;
                }
                // A free feather advances a fixed 1.5 blocks per tick.
                Vec3 prev = at[i], next = prev.add(dirs[i].scale(SPEED));
                LivingEntity hitE = null;
                double best = Double.MAX_VALUE;
                // Of the valid entities that along reports near this step's segment, the one whose
                // feet are closest to the step's start is the one hit; immune and allied ones are
                // skipped.
                for (LivingEntity e : along(prev, next, 0.3)) {
                    if (Fighting.immune(e) || e.isAlliedTo(caster)) continue;
                    double d = e.position().distanceToSqr(prev);
                    if (d < best) { best = d; hitE = e; }
                }
                if (hitE != null) {
                    // Projects the victim's chest onto the flight line to find where on this step
                    // the feather stops. A chest 0.9 ahead along the line gives frac 0.6, so the
                    // feather stops 0.9 into the 1.5 step.
                    double frac = net.minecraft.util.Mth.clamp(
                            chest(hitE).subtract(prev).dot(dirs[i]) / SPEED, 0, 1);
                    Vec3 p = prev.add(dirs[i].scale(SPEED * frac));
                    stuck[i] = true;
                    in[i] = hitE;
                    offset[i] = p.subtract(hitE.position());
                    at[i] = p;
                    // The count includes this feather, so the first lodged feather sees 1.
                    int hits = outHits.merge(hitE, 1, Integer::sum);
                    struckOut.add(hitE);
                    // Only the first three feathers per target deal damage, 2 each; later ones
                    // still lodge and count as struck. The hit sound rises in pitch with each:
                    // 1.4, 1.5, 1.6.
                    if (hits <= 3) {
                        hit(hitE, 2, dirs[i].scale(0.12).add(0, 0.05, 0));
                        sound(SoundEvents.ARROW_HIT, p, 0.7f, 1.3f + 0.1f * hits);
                    }
                    continue;
                }
                // The wall test only runs when no entity was hit this step.
                BlockHitResult wall = level.clip(new ClipContext(prev, next,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
                if (wall.getType() == HitResult.Type.BLOCK) {
                    stuck[i] = true;
                    at[i] = wall.getLocation();
                    // Only feathers 0, 4, 8, 12, 16 and 20 play the wall sound, so a volley into a
                    // wall doesn't stack 21 sounds.
                    if (i % 4 == 0) sound(SoundEvents.ARROW_HIT, wall.getLocation(), 0.35f, 1.6f);
                } else {
                    at[i] = next;
                    // Range is measured in a straight line from the launch point. With 1.5-block
                    // steps, a free feather is at 10.5 after 7 steps and stops at 12 after the
                    // 8th, which passes RANGE of 11.
                    if (next.distanceTo(start(origin, forward, i)) >= RANGE) stuck[i] = true;
                }
            }
        }

        /**
         * The recall. Every launched feather comes loose; one stuck in a living
         * target hits it again (at most three times per target), and all of
         * them start home from where they are.
         */
        private void recall() {
            // Uses her current position, not the plan, for the recall effects.
            Vec3 chest = caster.position().add(0, 1.2, 0);
            sound(SoundEvents.ENDER_DRAGON_FLAP, chest, 1f, 0.9f);
            sound(SoundEvents.TRIDENT_RETURN, chest, 1f, 1.2f);
            for (int i = 0; i < COUNT; i++) {
                // Guards against feathers that were never launched.
                if (at[i] == null) continue;
                LivingEntity e = in[i];
                // A feather lodged in a living entity rips out: it is snapped to that entity's
                // current body position and the entity is marked struck on the way back. Feathers
                // in dead entities start home from their last spot.
                if (e != null && e.isAlive()) {
                    at[i] = e.position().add(offset[i]);
                    // Rip damage is 1.5 per feather, capped at the first three feathers per
                    // entity.
                    if (ripHits.merge(e, 1, Integer::sum) <= 3) {
                        hit(e, 1.5f, null);
                        particles(ParticleTypes.CRIT, at[i], 4, 0.15, 0.2);
                    }
                    struckBack.add(e);
                }
                from[i] = at[i];
                stuck[i] = false;
            }
            // Entities ripped at the recall that were also struck on the way out are pinned right
            // away.
            holdTwiceStruck(RECALL);
        }

        /**
         * Home: feathers ease back toward her with collision still live. Each
         * target in their path is hit once and pulled toward her, and a target
         * struck both on the way out and on the way back is pinned.
         */
        private void returning(int tick) {
            Vec3 feet = caster.position();
            for (int i = 0; i < COUNT; i++) {
                if (from[i] == null) continue;
                // Each feather's position is a lerp from its recall spot toward its moving home
                // point, by the eased homing fraction.
                Vec3 prev = at[i], next = from[i].lerp(home(feet, forward, i), homing(tick));
                at[i] = next;
                for (LivingEntity e : along(prev, next, 0.35)) {
                    if (Fighting.immune(e) || e.isAlliedTo(caster)) continue;
                    // The add fails for anyone already in struckBack, which includes those ripped
                    // at the recall, so each entity takes at most one return hit.
                    if (!struckBack.add(e)) continue;
                    Vec3 toward = feet.subtract(e.position());
                    Vec3 flat = new Vec3(toward.x, 0, toward.z);
                    // Knockback pulls horizontally toward her with a small lift. When the target
                    // is within 0.01 blocks of directly level with her feet, the horizontal part
                    // is dropped to avoid normalising a near-zero vector.
                    hit(e, 1.5f, (flat.lengthSqr() < 1e-4 ? Vec3.ZERO
                            : flat.normalize().scale(0.35)).add(0, 0.12, 0));
                    sound(SoundEvents.PLAYER_ATTACK_SWEEP, next, 0.5f, 1.7f);
                }
            }
            // Pins are re-checked every return tick, so entities newly struck on the way back
            // qualify.
            holdTwiceStruck(tick);
            if (tick == HOME) sound(SoundEvents.ARMOR_EQUIP_ELYTRA, feet, 1f, 1.2f);
        }

        /**
         * Pins each living entity that is in both struckOut and struckBack and not already in
         * held, and stores its release tick. Because held is checked, an entity is pinned at most
         * once while it is listed there.
         */
        private void holdTwiceStruck(int tick) {
            for (LivingEntity e : struckBack) {
                if (struckOut.contains(e) && !held.containsKey(e) && e.isAlive()) {
                    pin(e);
                    // For a pin at the recall (tick 30), the release tick is 44; for one at HOME
                    // (tick 38), it is 52.
                    held.put(e, tick + STUN);
                    particles(ParticleTypes.ENCHANTED_HIT, chest(e), 10, 0.3, 0.1);
                }
            }
        }
    }

    // --- Valhalla Ascension ------------------------------------------------

    /**
     * She swoops to the target, grabs it and spirals up with it to well above
     * the clouds. On the way down she swings through it in four passes, strikes
     * once more, and slams it into the ground, hitting everything around the
     * impact.
     */
    public static final class ValhallaAscension extends Move {

        /**
         * Timeline: she swoops from 2 to 8, grabs at 8, spirals up from 10 to 42, hovers until 50,
         * falls with strikes at 62, 74, 86 and 98, makes the final strike at 110, slams at 116 and
         * lands at 122.
         */
        public static final int SWOOP = 2;
        public static final int GRAB = 8;
        public static final int RISE = 10;
        public static final int TOP = 42;
        public static final int DROP = 50;
        public static final int[] STRIKES = {62, 74, 86, 98};
        public static final int FINAL = 110;
        public static final int SLAM = 116;
        public static final int LAND = 122;
        public static final int END = 158;
        /**
         * Half-width in ticks of each strike pass: she crosses the target from strike − 2 to
         * strike + 2.
         */
        public static final int PASS = 2;
        /**
         * Distance from the target at which each pass starts and ends.
         */
        public static final double OUT = 4.0;
        public static final double OVER_CLOUDS = 28;
        public static final double MIN_HEIGHT = 50;
        public static final double MAX_HEIGHT = 160;
        public static final double RADIUS = 6.5;
        /**
         * Damage per strike pass, indexed like STRIKES. With the grab (4), the final strike (12)
         * and the slam (26), the target takes 72 in all.
         */
        private static final float[] STRIKE_DAMAGE = {6, 7, 8, 9};

        /**
         * height is the climb above ground, already clamped in the constructor.
         */
        public record Plan(Vec3 origin, Vec3 targetStart, Vec3 dir, double ground, double height) {

            /**
             * Her grab spot is 0.85 short of the target along dir.
             */
            public Vec3 grab() {
                return targetStart.subtract(dir.scale(0.85));
            }

            public Vec3 slam() {
                return new Vec3(targetStart.x, ground, targetStart.z);
            }

            public Vec3 landing() {
                // She lands 2.4 back from the impact site.
                return slam().subtract(dir.scale(2.4));
            }

            public Vec3 side() {
                return rightOf(dir);
            }

            /**
             * The peak of the climb, straight above the grab spot.
             */
            public Vec3 top() {
                Vec3 g = grab();
                return new Vec3(g.x, ground + height, g.z);
            }

            /**
             * Spiral up: p is a smoothstep over RISE to TOP. The horizontal angle around the
             * target's column advances by half a turn, at the grab radius of 0.85, while the
             * height lerps from the grab spot to top().
             */
            private Vec3 rising(float t) {
                float p = net.minecraft.util.Mth.clamp((t - RISE) / (float) (TOP - RISE), 0, 1);
                p = p * p * (3 - 2 * p);
                Vec3 off = grab().subtract(targetStart);
                double angle = Math.atan2(off.z, off.x) + Math.PI * p;
                double y = net.minecraft.util.Mth.lerp(p, grab().y, top().y);
                return new Vec3(targetStart.x + Math.cos(angle) * 0.85, y,
                        targetStart.z + Math.sin(angle) * 0.85);
            }

            /**
             * Once the spiral starts she faces the target's starting column from her spiral
             * position; after TOP the spiral position is frozen, so her facing is too.
             */
            public Vec3 facing(float t) {
                if (t < RISE) return dir;
                return LancerMoves.flatDir(rising(Math.min(t, TOP)), targetStart, dir);
            }

            /**
             * Direction of strike pass i: turned 137 degrees further each pass
             * and tilted downward.
             */
            public Vec3 passDir(int i) {
                // Pass angles relative to dir are 40°, 177°, 314° and 451° (91° mod 360°). The
                // −0.45 vertical component, after normalising, tilts each pass about 0.41
                // downward.
                double angle = Math.atan2(dir.z, dir.x)
                        + Math.toRadians(40 + 137.0 * i);
                return new Vec3(Math.cos(angle), -0.45, Math.sin(angle)).normalize();
            }

            /** Weave side: flips smoothly between 1 and -1 around each strike. */
            private static float batted(float t) {
                // Each strike flips the sign over the four ticks after it, via smoothstep. At t =
                // 64 the factor is 0 (mid-flip); from 66 until 74 it is −1; after 78 it is +1
                // again.
                float s = 1f;
                for (int s0 : STRIKES) {
                    s = net.minecraft.util.Mth.lerp(
                            ValkyrieMoves.smooth((t - s0) / (float) (PASS * 2)), s, -s);
                }
                return s;
            }

            public Vec3 target(float t) {
                // Until the grab the target stays where it was.
                if (t < GRAB) return targetStart;
                if (t < DROP) {
                    Vec3 base = t < RISE ? grab() : rising(Math.min(t, TOP));
                    // Held 0.75 in front of her, in the direction she faces, and 0.15 up, through
                    // the swoop hold and the climb.
                    return base.add(facing(t).scale(0.75)).add(0, 0.15, 0);
                }
                // The fall starts from the last carried position, sampled just before DROP so the
                // recursion uses the carried branch.
                Vec3 crest = target(DROP - 0.001f);
                if (t < FINAL) {
                    // p runs over DROP to SLAM, 66 ticks, but this branch ends at FINAL, where p =
                    // 60/66 ≈ 0.91. So p² ≈ 0.83, and about 17% of the height remains when the
                    // final stretch begins.
                    float p = net.minecraft.util.Mth.clamp((t - DROP) / (float) (SLAM - DROP), 0, 1);
                    // An added bump that rises to 1.2 at four ticks into the fall and is gone
                    // after eight, so the target first lifts before dropping.
                    double y = net.minecraft.util.Mth.lerp(p * p, crest.y, ground)
                            + 1.2 * Math.sin(Math.PI * Math.min(1.0, (t - DROP) / 8.0));
                    Vec3 flat = new Vec3(net.minecraft.util.Mth.lerp(p, crest.x, targetStart.x), 0,
                            net.minecraft.util.Mth.lerp(p, crest.z, targetStart.z));
                    // The target weaves from side to side as it falls,
                    // switching sides at each strike.
                    Vec3 weave = side().scale(2.6 * Math.sin(Math.PI * p) * batted(t));
                    return new Vec3(flat.x + weave.x, y, flat.z + weave.z);
                }
                // Final stretch: from the position just before FINAL to the impact site within
                // SLAM − FINAL = 6 ticks, with a p^1.6 ease that speeds up toward the ground.
                Vec3 grounded = target(FINAL - 0.001f);
                float p = net.minecraft.util.Mth.clamp((t - FINAL) / (float) (SLAM - FINAL), 0, 1);
                return grounded.lerp(slam(), (float) Math.pow(p, 1.6));
            }

            /**
             * Her offset from the target during the fall: a bezier swing into
             * each strike pass, straight through it, and finally up above the
             * target, closing in just before the final strike.
             */
            private Vec3 around(float t) {
                // The offset starts at top() minus the target's crest, so caster() is continuous
                // at DROP, where it switches from top() to target + around.
                Vec3 atTop = top().subtract(target(DROP - 0.001f));
                Vec3 p0 = atTop, p1 = atTop.add(0, 3.0, 0);
                float tPrev = DROP;
                for (int i = 0; i < STRIKES.length; i++) {
                    int s = STRIKES[i];
                    Vec3 d = passDir(i);
                    // Each pass begins 4 blocks back along its direction. Since the direction
                    // tilts down, the start sits above and behind the contact.
                    Vec3 b = d.scale(-OUT);
                    if (t < s - PASS) {
                        // Cubic swing from the previous exit (or the top) to the pass's start,
                        // with the third control point pushed further out and 2.5 up for a looping
                        // approach.
                        float p = ValkyrieMoves.smooth((t - tPrev) / (s - PASS - tPrev));
                        return bezier(p0, p1, b.scale(1.9).add(UP.scale(2.5)), b, p);
                    }
                    // Straight line from −OUT·d to +OUT·d. At the strike tick the fraction is (s −
                    // (s − 2)) / 4 = 0.5, so the offset is zero and she is at the target for the
                    // hit.
                    if (t <= s + PASS) {
                        // Through the contact point and out the other side.
                        return b.lerp(d.scale(OUT), (t - (s - PASS)) / (float) (PASS * 2));
                    }
                    // The exit becomes the next swing's start, and its handle carries her on
                    // outward (7.6 along the pass, 1.5 up) before she curves back.
                    p0 = d.scale(OUT);
                    tPrev = s + PASS;
                    p1 = d.scale(7.6).add(UP.scale(1.5));
                }
                // After the last pass (ending at tick 100) she swings to 6 above the target by
                // SLAM − 10 (tick 106).
                Vec3 mid = UP.scale(6.0);
                if (t < SLAM - 10) {
                    float p = ValkyrieMoves.smooth((t - tPrev) / (SLAM - 10 - tPrev));
                    return bezier(p0, p1, UP.scale(9.0), mid, p);
                }
                // She closes from 6 to 1.3 above over four ticks with a cubic ease-in, so most of
                // the closing happens just before FINAL.
                float p = net.minecraft.util.Mth.clamp((t - (SLAM - 10)) / 4f, 0, 1);
                return mid.lerp(UP.scale(1.3), p * p * p);
            }

            // Cubic bezier through four control points.
            private static Vec3 bezier(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float t) {
                // Bernstein weights u³, 3u²t, 3ut² and t³ sum to 1, so the curve runs from p0 at t
                // = 0 to p3 at t = 1.
                float u = 1 - t;
                return p0.scale(u * u * u).add(p1.scale(3 * u * u * t))
                        .add(p2.scale(3 * u * t * t)).add(p3.scale(t * t * t));
            }

            public Vec3 caster(float t) {
                // Caster position by phase; tick steers toward caster(tick + 1).
                if (t <= SWOOP) return origin;
                if (t < GRAB) { // swoop to the grab point
                    float p = (t - SWOOP) / (float) (GRAB - SWOOP);
                    // The swoop's hop is 1.2 at its peak for grab points at least 5 away, and
                    // smaller for closer ones.
                    double arc = 1.2 * Math.sin(Math.PI * p) * Math.min(1, origin.distanceTo(grab()) / 5);
                    return origin.lerp(grab(), smooth(p)).add(0, arc, 0);
                }
                if (t < RISE) return grab();
                if (t < TOP) return rising(t);
                // A slow 0.2 bob at the top while the target hangs in front of her.
                if (t < DROP) return top().add(0, 0.2 * Math.sin((t - TOP) * 0.35), 0);
                // During the fall her position is the target's plus the pass offset, so she stays
                // locked to it through every weave.
                if (t < FINAL) return target(t).add(around(t));
                if (t < SLAM) return target(t).add(0, 1.3, 0);
                // She is 1.3 above the target through the final stretch, then eases from above the
                // impact site to the landing spot over 6 ticks.
                Vec3 crouched = slam().add(0, 1.3, 0);
                if (t < LAND) return crouched.lerp(landing(), smooth((t - SLAM) / (float) (LAND - SLAM)));
                return landing();
            }

            /** Which way she faces: along the pass during a strike, otherwise toward the target. */
            public Vec3 heading(float t) {
                // Within PASS + 1 = 3 ticks of a strike she faces along the pass; from SLAM − 10
                // on she faces dir.
                if (t < DROP) return facing(t);
                if (t >= SLAM - 10) return dir;
                for (int i = 0; i < STRIKES.length; i++) {
                    if (Math.abs(t - STRIKES[i]) <= PASS + 1) {
                        Vec3 d = passDir(i);
                        return LancerMoves.flatDir(Vec3.ZERO, d, dir);
                    }
                }
                return LancerMoves.flatDir(caster(t), target(t), dir);
            }
        }

        private final Plan plan;

        /**
         * Requires a victim: victim.position() is read unconditionally, so a null victim throws
         * NullPointerException.
         */
        public ValhallaAscension(ServerPlayer caster, LivingEntity victim, long seed) {
            super(FightSkill.VALHALLA_ASCENSION, caster, victim, seed);
            Vec3 vp = victim.position();
            Vec3 dir = LancerMoves.flatDir(origin, vp, forward);
            face(dir);
            // The ground for the slam is the floor under the victim, searched with reach 12.
            double floor = floorUnder(vp, 12).y;
            // Cloud height is read at the victim's position.
            double clouds = level.environmentAttributes()
                    .getValue(EnvironmentAttributes.CLOUD_HEIGHT, vp).floatValue();
            // Target climb: 28 above the clouds, relative to the floor, clamped between 50 and
            // 160. With clouds at Y 192 and a floor at 64, that gives 192 + 28 − 64 = 156.
            double height = net.minecraft.util.Mth.clamp(clouds + OVER_CLOUDS - floor, MIN_HEIGHT, MAX_HEIGHT);
            // The room left below the world's top, keeping 10 blocks clear.
            double max = level.getMaxY() - 10 - floor; // world ceiling
            // The ceiling cap is applied first, then a floor of 16, which wins when the ceiling
            // leaves less room than that.
            this.plan = new Plan(origin, vp, dir, floor, Math.max(Math.min(height, max), 16));
        }

        @Override
        public Vec3 aim() {
            return plan.targetStart;
        }

        @Override
        public Vec3 extra() {
            return plan.top();
        }

        @Override
        public Vec3 aux() {
            // Packs the ground height in x and the climb height in y.
            return new Vec3(plan.ground, plan.height, 0);
        }

        @Override
        protected void tick(int tick) {
            Plan p = plan;
            if (tick == 0) {
                // The target is pinned from the first tick, before she has reached it.
                pin(target);
                particlesForOthers(ParticleTypes.CLOUD, origin.add(0, 0.1, 0), 16, 0.8, 0.08);
            }
            // Swoop in, then follow the plan; the target travels with her once grabbed.
            if (tick < SWOOP) hold();
            else if (tick < LAND) steer(p.caster(tick + 1));
            else if (tick == LAND) { float_(false); hold(); }
            // From the grab until just before the slam, the target is moved to its next-tick
            // planned position each tick.
            if (tick >= GRAB && tick < SLAM) movePinned(target, p.target(tick + 1));

            // The grab hit is 4 damage with no knockback, and is shown at the target's chest.
            if (tick == GRAB) {
                hit(target, 4, null);
                particles(ParticleTypes.SWEEP_ATTACK, chest(target), 1, 0, 0);
                particles(ParticleTypes.CLOUD, p.grab().add(0, 0.1, 0), 14, 0.7, 0.08);
            }
            // Each pass deals its damage from STRIKE_DAMAGE, and the crit burst grows from 10 to
            // 22 particles.
            for (int i = 0; i < STRIKES.length; i++) {
                if (tick == STRIKES[i]) {
                    swing();
                    hit(target, STRIKE_DAMAGE[i], null);
                    particles(ParticleTypes.CRIT, p.target(tick).add(0, 1, 0), 10 + 4 * i, 0.4, 0.4);
                }
            }
            // The final strike deals 12, with no knockback.
            if (tick == FINAL) {
                swing();
                hit(target, 12, null);
            }
            if (tick == SLAM) {
                // Releases every pin, places the target on the impact site, then deals 26 with a
                // 0.45 upward pop.
                Vec3 point = p.slam();
                unpinAll();
                movePinned(target, point);
                hit(target, 26, new Vec3(0, 0.45, 0));
                // Bystanders within RADIUS (6.5) of a point 1 above the impact take 12 if their
                // feet are within 3.25 of it, and 8 otherwise, knocked away by away().
                for (LivingEntity e : around(point.add(0, 1, 0), RADIUS)) {
                    if (e != target) {
                        hit(e, e.position().distanceTo(point) < RADIUS / 2 ? 12 : 8,
                                away(point, e, 1.4, 0.65));
                    }
                }
                particles(ParticleTypes.EXPLOSION, point.add(0, 0.5, 0), 3, 1.2, 0);
                particles(ParticleTypes.CLOUD, point.add(0, 0.3, 0), 70, 3.2, 0.2,
                        3.2, 0.28);
                // Ground debris uses the block under the impact site, and is skipped when that
                // block is air.
                BlockState ground = groundBlock(point);
                if (!ground.isAir()) {
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            point.add(0, 0.3, 0), 480, 4.8, 0.5, 4.8, 0.65);
                }
            }
        }
    }
}
