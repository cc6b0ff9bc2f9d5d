package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.FightSkill;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Reaper's moves: Hook Reap, Death Whirl and Final Harvest, plus the easing and path helpers
 * they share.
 */
public final class ReaperMoves {

    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** Dark red dust used for blood splashes. */
    private static final DustParticleOptions BLOOD = new DustParticleOptions(0xB0101E, 1.3f);

    /** Smoothstep easing of {@code t}, clamped to [0, 1]. */
    static float smooth(float t) {
        float c = Mth.clamp(t, 0f, 1f);
        // For example, smooth(0.25) = 0.15625 and smooth(0.5) = 0.5. Both the value and the slope
        // are 0 at c = 0 and at c = 1.
        return c * c * (3f - 2f * c);
    }

    /** Quadratic ease-out of {@code t}, clamped to [0, 1]: fast start, slow finish. */
    static float easeOut(float t) {
        float c = Mth.clamp(t, 0f, 1f);
        // For example, easeOut(0.5) = 0.75.
        return 1f - (1f - c) * (1f - c);
    }

    /** Rotates a vector by {@code radians} around the world up axis, dropping its vertical part. */
    private static Vec3 turnFlat(Vec3 direction, double radians) {
        double cs = Math.cos(radians), sn = Math.sin(radians);
        // For example, (1, 0, 0) turned by π/2 gives (0, 0, 1). Length is kept only for flat
        // input.
        return new Vec3(direction.x * cs - direction.z * sn, 0, direction.x * sn + direction.z * cs);
    }

    /** Point on the cubic Bézier curve from {@code from} to {@code to} at {@code t}. */
    private static Vec3 bezier(Vec3 from, Vec3 control1, Vec3 control2, Vec3 to, float t) {
        float u = 1f - t;
        // The four weights sum to 1, so t = 0 gives from and t = 1 gives to.
        return from.scale(u * u * u).add(control1.scale(3f * u * u * t)).add(control2.scale(3f * u * t * t))
                .add(to.scale(t * t * t));
    }

    // ========= HOOK REAP =========

    /**
     * Hook Reap: a thrown scythe hooks a foe, drags it in front of the caster and lifts it for two cuts;
     * without a catch it ends in a sweeping reap in front of her.
     */
    public static final class HookReap extends Move {

        public static final int THROW = 4, HOOK = 10, CATCH = 16, REAP = 18, TOP = 24, CUT_A = 25, CUT_B = 28;
        /** Tick the caster is back on the ground and stops floating. */
        public static final int LAND = 38;

        public static final double RANGE = 12.0;

        /** The whole hook solved once: who was caught, where the hook lands and the ground height. */
        public record Plan(Vec3 origin, Vec3 dir, Vec3 hookAt, double ground, boolean hooked) {

            /** Spot in front of the caster where a hooked target is dragged. */
            public Vec3 front() {
                return origin.add(dir.scale(1.8));
            }

            /** The hand the scythe is thrown from. */
            public Vec3 hand() {
                return origin.add(0, 1.35, 0).add(Move.rightOf(dir).scale(0.35)).add(dir.scale(0.4));
            }

            /** Where the thrown scythe is, or null while it is not in flight. */
            public Vec3 scythe(float elapsed) {
                // Null outside THROW..CATCH - 1; callers must treat null as no scythe to draw.
                if (elapsed < THROW || elapsed >= CATCH) return null;
                if (elapsed < HOOK) return hand().lerp(hookAt, ReaperMoves.easeOut((elapsed - THROW) / (float) (HOOK - THROW)));
                Vec3 stuck = hooked ? target(elapsed).add(0, 1.0, 0) : hookAt.lerp(hand(), ReaperMoves.smooth((elapsed - HOOK) / (float) (CATCH - HOOK)));
                // On the last tick of the flight it snaps most of the way back to the hand.
                return elapsed < CATCH - 1 ? stuck : stuck.lerp(hand(), 0.6);
            }

            /** Where the hooked target's feet are: dragged to the front, then lifted for the cuts. */
            public Vec3 target(float elapsed) {
                // The hook point is the chest, taken here as 1.0 above the feet; scythe() adds the
                // same 1.0 back, so the blade rides the target.
                Vec3 dragged = hookAt.subtract(0, 1.0, 0);
                if (elapsed < HOOK) return dragged;
                // The bank is never below the caster's feet, even when the floor probe finds lower
                // ground.
                Vec3 bank = new Vec3(front().x, Math.max(ground, origin.y), front().z);
                // This divides by 6, not REAP - HOOK (8), so the clamped ease finishes the drag at
                // tick 16 (CATCH) and the target waits at the bank until REAP.
                if (elapsed < REAP) return dragged.lerp(bank, ReaperMoves.easeOut((elapsed - HOOK) / 6f));
                Vec3 high = bank.add(0, 4.2, 0);
                if (elapsed < TOP) return bank.lerp(high, ReaperMoves.easeOut((elapsed - REAP) / (float) (TOP - REAP)));
                return high.add(0, 0.25 * Mth.clamp((elapsed - TOP) / (float) (CUT_B - TOP), 0, 1), 0);
            }

            /** Where the caster is: a small hop without a catch, a leap after the lifted target and a drop with one. */
            public Vec3 caster(float elapsed) {
                if (!hooked) return elapsed < REAP || elapsed >= CUT_B ? origin
                        : origin.add(0, 0.8 * Math.sin(Math.PI * (elapsed - REAP) / (CUT_B - REAP)), 0);
                if (elapsed < REAP) return origin;
                Vec3 perch = target(TOP).subtract(dir.scale(1.2)).add(0, -0.6, 0);
                if (elapsed < TOP) return origin.lerp(perch, ReaperMoves.easeOut((elapsed - REAP) / (float) (TOP - REAP)));
                // This rise of 0.2 ends at perch + 0.2, the same point the drop below starts from,
                // so the path has no jump at CUT_B.
                if (elapsed < CUT_B) return perch.add(0, 0.2 * (elapsed - TOP) / (CUT_B - TOP), 0);
                Vec3 drop = new Vec3(perch.x, ground, perch.z);
                float clamp = Mth.clamp((elapsed - CUT_B) / (float) (LAND - CUT_B), 0, 1);
                // The squared progress makes the fall start slow and speed up, reaching the ground
                // at LAND.
                return perch.add(0, 0.2, 0).lerp(drop, clamp * clamp);
            }
        }

        private final Plan plan;
        private final LivingEntity hooked;

        public HookReap(ServerPlayer caster, LivingEntity target, long seed) {
            super(FightSkill.HOOK_REAP, caster, target, seed);
            Vec3 dir = target != null ? LancerMoves.flatDir(origin, target.position(), forward)
                    : LancerMoves.flatDir(Vec3.ZERO, look, forward);
            face(dir);
            LivingEntity caught = target;
            Vec3 mouth = origin.add(0, 1.35, 0);
            if (caught == null) {
                // Without a target, hook the closest foe along the throw line.
                double best = Double.MAX_VALUE;
                for (LivingEntity e : along(mouth, mouth.add(dir.scale(RANGE)), 0.6)) {
                    double d = e.distanceToSqr(caster);
                    if (!Fighting.immune(e) && d < best) {
                        best = d;
                        caught = e;
                    }
                }
            }
            // An explicit target more than 40 blocks away is dropped, and the scythe flies free
            // instead.
            if (caught != null && caught.distanceTo(caster) > 40.0) caught = null;
            this.hooked = caught;
            Vec3 hookAt = caught != null ? chest(caught) : freeAlong(origin, origin.add(dir.scale(10.0))).add(0, 1.35, 0);
            double ground = floorUnder(origin.add(dir.scale(1.8)).add(0, 1.0, 0), 6).y;
            plan = new Plan(origin, dir, hookAt, ground, caught != null);
        }

        @Override public Vec3 aim() { return plan.hookAt; }
        /**
         * x carries the hooked flag as 1 or 0 and y the ground height; z is always 0.
         */
        @Override public Vec3 aux() { return new Vec3(plan.hooked ? 1 : 0, plan.ground, 0); }
        @Override public int[] ids() { return hooked == null ? new int[0] : new int[]{hooked.getId()}; }

        @Override
        protected void tick(int t) {
            Plan p = plan;
            if (t < LAND) {
                // && binds tighter than ||. A hooked caster steers from REAP - 1 until LAND, while
                // a missed hook only hops from REAP - 1 to CUT_B. Steering toward tick t + 1 puts
                // her on the path one tick ahead.
                if (p.hooked && t >= REAP - 1 || !p.hooked && t >= REAP - 1 && t < CUT_B) steer(p.caster(t + 1));
                else hold();
            } else if (t == LAND) {
                float_(false);
                hold();
            }
            if (t == THROW) {
                swing();
                sound(SoundEvents.TRIDENT_THROW, p.hand(), 1f, 0.6f);
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, p.hand(), 0.7f, 0.6f);
            }
            if (t == HOOK) {
                sound(SoundEvents.CHAIN_HIT, p.hookAt, 1f, 0.7f);
                if (p.hooked) {
                    // It is pinned before the first hit so the hit does not knock it off the drag
                    // path.
                    pin(hooked);
                    hit(hooked, 4f, null);
                    particles(BLOOD, p.hookAt, 10, 0.3, 0.05);
                    sound(SoundEvents.PLAYER_ATTACK_STRONG, p.hookAt, 1f, 0.8f);
                }
            }
            // The target is moved to the next tick's spot from HOOK until CUT_B, where unpinAll
            // releases it for the final knockdown.
            if (p.hooked && t >= HOOK && t < CUT_B) movePinned(hooked, p.target(t + 1));
            if (t == CATCH) sound(SoundEvents.TRIDENT_RETURN, p.hand(), 1f, 0.8f);
            if (t == REAP) {
                swing();
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, p.front(), 1f, 0.7f);
                if (p.hooked) {
                    hit(hooked, 5f, null);
                    sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, p.front(), 1f, 0.7f);
                } else {
                    for (LivingEntity e : around(p.front().add(0, 1, 0), 2.6))
                        hit(e, 6f, new Vec3(0, 0.75, 0));
                }
            }
            if (p.hooked && (t == CUT_A || t == CUT_B)) {
                swing();
                Vec3 cutAt = p.target(t).add(0, 1, 0);
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, cutAt, 1f, t == CUT_A ? 0.9f : 0.7f);
                particles(BLOOD, cutAt, 8, 0.3, 0.05);
                if (t == CUT_A) hit(hooked, 3f, null);
                else {
                    unpinAll();
                    hit(hooked, 5f, p.dir.scale(0.7).add(0, -0.6, 0));
                    sound(SoundEvents.PLAYER_ATTACK_CRIT, cutAt, 1f, 0.8f);
                }
            }
        }
    }

    // ========= DEATH WHIRL =========

    /** Death Whirl: she glides forward spinning, hitting everyone around her from {@code FIRST} every {@code EVERY} ticks, then slams the ground ahead. */
    public static final class DeathWhirl extends Move {

        public static final int WINDUP = 4, STOP = 32, SLAM = 34, FIRST = 6, EVERY = 4;
        public static final double RUN = 7.0, RADIUS = 3.6;

        private final Vec3 end;

        public DeathWhirl(ServerPlayer caster, long seed) {
            super(FightSkill.DEATH_WHIRL, caster, null, seed);
            face(look);
            end = freeAlong(origin, origin.add(forward.scale(RUN)));
        }

        /** Where the caster is at {@code elapsed}: an eased glide from {@code origin} to {@code end}. */
        public static Vec3 caster(Vec3 origin, Vec3 end, float elapsed) {
            // smooth clamps, so the glide holds at origin before WINDUP and at end from STOP on.
            return origin.lerp(end, ReaperMoves.smooth((elapsed - WINDUP) / (float) (STOP - WINDUP)));
        }

        @Override public Vec3 aim() { return end; }
        @Override public Vec3 extra() { return end; }

        @Override
        protected void tick(int t) {
            if (t >= WINDUP && t < STOP) steer(caster(origin, end, t + 1));
            else if (t == STOP) {
                float_(false);
                hold();
            } else hold();
            Vec3 pivot = caster(origin, end, t);
            // Hits land on ticks 6, 10, 14, 18, 22, 26 and 30, seven in all, and the pitch climbs
            // from 0.7 to 0.94.
            if (t >= FIRST && t < STOP && (t - FIRST) % EVERY == 0) {
                swing();
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, pivot, 0.9f, 0.7f + 0.04f * ((t - FIRST) / EVERY));
                for (LivingEntity e : around(pivot.add(0, 1, 0), RADIUS)) {
                    // The horizontal push points from the foe toward the pivot, so each hit draws
                    // foes in, with a forward drift and slight lift added. The 1e-4 check keeps a
                    // foe standing on the pivot from normalizing a zero vector.
                    Vec3 toPivot = pivot.subtract(e.position());
                    Vec3 inward = new Vec3(toPivot.x, 0, toPivot.z);
                    if (hit(e, 1.6f, (inward.lengthSqr() < 1.0e-4 ? Vec3.ZERO : inward.normalize().scale(0.32)).add(forward.scale(0.18)).add(0, 0.08, 0)))
                        particles(BLOOD, chest(e), 4, 0.25, 0.05);
                }
            }
            if (t == SLAM) {
                Vec3 ring = end.add(forward.scale(1.6));
                for (LivingEntity e : around(ring.add(0, 1, 0), 4.2)) hit(e, 6f, away(ring, e, 1.0, 0.45));
                sound(SoundEvents.MACE_SMASH_GROUND_HEAVY, ring, 1f, 0.9f);
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, ring, 1f, 0.6f);
                particles(ParticleTypes.EXPLOSION, ring.add(0, 0.3, 0), 1, 0, 0);
                BlockState rock = groundBlock(ring);
                // Air has no block texture for particles, so they are skipped.
                if (!rock.isAir())
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, rock), ring.add(0, 0.2, 0), 80, 1.8, 0.2, 1.8, 0.3);
            }
        }
    }

    // ========= FINAL HARVEST =========

    /** Final Harvest: she dashes in, juggles the pinned target through a series of cuts in the air, spins it on the chain, throws it up and slams it into the ground. */
    public static final class FinalHarvest extends Move {

        /**
         * The timings work out to LAUNCH 10, FIRST 16, hits on ticks 16 to 70, HOOK 74, THROW 86,
         * ABOVE 96, HARVEST 100, SLAM 104 and LAND 107.
         */
        public static final int DASH = 6, LAUNCH = DASH + 4, FIRST = LAUNCH + 6, EVERY = 6, HITS = 10;
        public static final int HOOK = 74, THROW = HOOK + 12, ABOVE = THROW + 10;
        public static final int HARVEST = ABOVE + 4, SLAM = HARVEST + 4, LAND = SLAM + 3;
        public static final int SHOULDER = LAND + 15, END = SHOULDER + 14;

        public static final double JUGGLE = 5.0, APEX = 13.0, RADIUS = 6.0;

        /** The harvest's path solved once from the target's starting spot. */
        public record Plan(Vec3 origin, Vec3 targetStart, Vec3 dir, double ground) {

            public static int hitAt(int i) { return FIRST + i * EVERY; }

            /** Ground point under the target's starting spot. */
            public Vec3 slam() {
                return new Vec3(targetStart.x, ground, targetStart.z);
            }

            /** Where she lands, just short of the slam point. */
            public Vec3 landing() {
                return slam().subtract(dir.scale(1.9));
            }

            /** Where the target hangs for juggle hit {@code i}. */
            public Vec3 juggled(int i) {
                // The juggle points step 1.9 radians around the slam point at radii cycling 1.1,
                // 1.55 and 2.0, and heights of 5 ± 0.7.
                Vec3 angled = turnFlat(dir, i * 1.9).scale(1.1 + 0.45 * (i % 3));
                return slam().add(angled).add(0, JUGGLE + 0.7 * Math.sin(i * 1.7), 0);
            }

            /** The direction she strikes juggle hit {@code i} from. */
            public Vec3 side(int i) {
                // 137-degree steps keep the strike sides from repeating over the ten hits.
                return turnFlat(dir.scale(-1), Math.toRadians(137.0 * i));
            }

            /** Where she is in the air for juggle hit {@code anchor}. */
            private Vec3 striking(int anchor) {
                return juggled(anchor).add(side(anchor).scale(1.7)).add(0, -0.45, 0);
            }

            /** Top of the throw, high above the slam point. */
            public Vec3 apex() {
                return slam().add(0, APEX, 0);
            }

            /**
             * Where the target is: held through the dash, launched into the juggle, carried between the
             * juggle points, spun around her on the chain, thrown up to the apex and slammed down.
             */
            public Vec3 target(float t) {
                if (t < LAUNCH) return targetStart;
                if (t < FIRST) return targetStart.lerp(juggled(0), ReaperMoves.easeOut((t - LAUNCH) / (float) (FIRST - LAUNCH)));
                for (int i = 0; i < HITS - 1; i++) {
                    if (t < hitAt(i + 1)) return juggled(i).lerp(juggled(i + 1), ReaperMoves.easeOut((t - hitAt(i)) / (float) EVERY));
                }
                Vec3 cut = juggled(HITS - 1);
                // It drifts up 0.3 from the last juggle hit (tick 70) to HOOK (74), ending exactly
                // at held below.
                if (t < HOOK) return cut.add(0, 0.3 * (t - hitAt(HITS - 1)) / (float) (HOOK - hitAt(HITS - 1)), 0);
                Vec3 self = striking(HITS - 1);
                Vec3 held = cut.add(0, 0.3, 0);
                if (t < THROW) {
                    // Two full turns around her on the chain, swinging wider mid-spin.
                    Vec3 toHold = held.subtract(self);
                    Vec3 out = new Vec3(toHold.x, 0, toHold.z);
                    // A radius of at least 1.5 keeps the spin from collapsing onto her.
                    double radius = Math.max(1.5, out.length());
                    // 4π radians make two full turns, eased so the spin starts and ends slowly. A
                    // target straight above her falls back to dir.
                    Vec3 ahead = turnFlat(out.lengthSqr() < 1.0e-4 ? dir : out.normalize(), (double) (4 * Mth.PI) * ReaperMoves.smooth((t - HOOK) / (float) (THROW - HOOK)));
                    // The radius swells to 1.3x at the spin's midpoint (tick 80) and is back to 1x
                    // at THROW.
                    return self.add(ahead.scale(radius * (1 + 0.3 * Math.sin(Math.PI * (t - HOOK) / (THROW - HOOK)))))
                            .add(0, held.y - self.y, 0);
                }
                // The throw starts from the spin's last position.
                Vec3 thrown = target(85.999F);
                // The sample at 85.999 just above sits a hair under THROW (86), so the throw
                // starts where the spin ends; it must track THROW if the timings change.
                if (t < ABOVE) return thrown.lerp(apex(), ReaperMoves.easeOut((t - THROW) / (float) (ABOVE - THROW)));
                if (t < HARVEST) return apex().add(0, 0.3 * (t - ABOVE) / (float) (HARVEST - ABOVE), 0);
                Vec3 hover = apex().add(0, 0.3, 0);
                // A power of 1.6 gives an accelerating fall that reaches the slam point at SLAM
                // (104).
                return hover.lerp(slam(), (float) Math.pow(Mth.clamp((t - HARVEST) / (float) (SLAM - HARVEST), 0, 1), 1.6));
            }

            /** Her body: held back, a dash in front of the target, then following the juggle, rising over the apex and diving to the landing. */
            public Vec3 caster(float t) {
                Vec3 standing = targetStart.subtract(dir.scale(1.5));
                if (t <= DASH) return origin;
                if (t < LAUNCH) return origin.lerp(standing, ReaperMoves.smooth((t - DASH) / (float) (LAUNCH - DASH)));
                if (t < FIRST) return standing.lerp(striking(0), ReaperMoves.easeOut((t - LAUNCH) / (float) (FIRST - LAUNCH)));
                for (int i = 0; i < HITS - 1; i++) {
                    if (t < hitAt(i + 1)) {
                        float dipped = ReaperMoves.smooth((t - hitAt(i)) / (float) EVERY);
                        Vec3 out0 = striking(i), out1 = striking(i + 1);
                        // The control points push 2 out along each side and 0.9 up, so she arcs
                        // outward and over between strike spots.
                        return bezier(out0, out0.add(side(i).scale(2)).add(0, 0.9, 0), out1.add(side(i + 1).scale(2)).add(0, 0.9, 0), out1, dipped);
                    }
                }
                Vec3 before = striking(HITS - 1);
                if (t < THROW) return before;
                // She rises above the apex, then dives down with the target.
                Vec3 high = apex().add(0, 4.5, 0).subtract(dir.scale(0.4));
                if (t < ABOVE) return before.lerp(high, ReaperMoves.smooth((t - THROW) / (float) (ABOVE - THROW)));
                if (t < HARVEST) return high.add(0, 0.3 * (t - ABOVE) / (HARVEST - ABOVE), 0);
                Vec3 dive = slam().add(0, 1.4, 0).subtract(dir.scale(0.4));
                if (t < SLAM) {
                    float drop = Mth.clamp((t - HARVEST) / (float) (SLAM - HARVEST), 0, 1);
                    // This uses the same 1.6 curve and the same 0.3 offset as the target's fall,
                    // so she dives in step, staying above it.
                    return high.add(0, 0.3, 0).lerp(dive, (float) Math.pow(drop, 1.6));
                }
                if (t < LAND) return dive.lerp(landing(), ReaperMoves.smooth((t - SLAM) / (float) (LAND - SLAM)));
                return landing();
            }

            /** Her facing: toward the target, fixed to {@code dir} from the slam on. */
            public Vec3 heading(float t) {
                if (t >= SLAM) return dir;
                return LancerMoves.flatDir(caster(t), target(t), dir);
            }
        }

        private final Plan plan;

        public FinalHarvest(ServerPlayer caster, LivingEntity target, long seed) {
            super(FightSkill.FINAL_HARVEST, caster, target, seed);
            // The target must not be null; its position fixes the whole path.
            Vec3 feet = target.position();
            Vec3 dir = LancerMoves.flatDir(origin, feet, forward);
            face(dir);
            plan = new Plan(origin, feet, dir, floorUnder(feet, 12).y);
        }

        @Override public Vec3 aim() { return plan.targetStart; }
        @Override public Vec3 aux() { return new Vec3(plan.ground, 0, 0); }

        @Override
        protected void tick(int t) {
            Plan p = plan;
            if (t == 0) pin(target);
            if (t < DASH) hold();
            else if (t < LAND) steer(p.caster(t + 1));
            else if (t == LAND) {
                float_(false);
                hold();
            }
            if (t >= LAUNCH && t < SLAM) movePinned(target, p.target(t + 1));
            Vec3 struck = p.target(t).add(0, 1, 0);
            if (t == LAUNCH) {
                swing();
                hit(target, 3f, null);
                particles(BLOOD, struck, 10, 0.3, 0.05);
            }
            for (int i = 0; i < HITS; i++) {
                if (t == Plan.hitAt(i)) {
                    swing();
                    hit(target, 2.5f, null);
                    particles(BLOOD, struck, 6, 0.3, 0.05);
                }
            }
            if (t == HOOK || t == THROW) hit(target, 3f, null);
            if (t == HARVEST) {
                swing();
                hit(target, 8f, null);
            }
            if (t == SLAM) {
                Vec3 dirt = p.slam();
                unpinAll();
                // After the release, the target is placed on the slam point directly, since the
                // move loop stops at SLAM.
                movePinned(target, dirt);
                hit(target, 20f, new Vec3(0, 0.4, 0));
                for (LivingEntity e : around(dirt.add(0, 1, 0), 6.0))
                    if (e != target) hit(e, 10f, away(dirt, e, 1.3, 0.6));
                particles(ParticleTypes.EXPLOSION, dirt.add(0, 0.5, 0), 2, 1, 0);
                particles(BLOOD, dirt.add(0, 0.6, 0), 40, 2, 0.1);
                BlockState rock = groundBlock(dirt);
                if (!rock.isAir())
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, rock), dirt.add(0, 0.3, 0), 360, 4, 0.4, 4, 0.55);
            }
        }
    }

    private ReaperMoves() {
    }
}
