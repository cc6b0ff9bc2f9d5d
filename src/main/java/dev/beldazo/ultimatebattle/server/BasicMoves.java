/*
 * Builds the basic combo strikes of each fighting style as server-side moves that run one tick at
 * a time. Each subclass of Basic fixes, in its constructor, its facing, its end tick and an
 * optional lunge, dive or flight path. Its tick(t) method then steers the caster along that path
 * until a chosen hit tick. On that tick it gathers victims from shapes around or along the caster,
 * applies hit with damage and knockback, and plays particles and sounds. Chain keeps per-player
 * combo and Thunder charge state that outlives any single move. The static helpers victim, gap,
 * dashEnd, struck and dust are shared by the strikes and by LancerCharge and LancerJavelin.
 */
package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.BattleMaskItem;
import dev.beldazo.ultimatebattle.Combo;
import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.net.FxPayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The basic combo strikes of every style, built on {@link Move}'s toolkit.
 *
 * {@code Move.aux()} carries (step, variant, extra) for each move.
 */
public final class BasicMoves {
    /**
     * Only static helpers and nested move classes live here, so the class is never instantiated.
     */
    private BasicMoves() {}

    /** Per-player state carried across basic casts: the combo and Thunder's charges on one target. */
    static final class Chain {
        /**
         * Combo progress. ReaperBasic reads its momentum for its aux() value and for the pitch of
         * its light sweeps.
         */
        final Combo.State  combo = new Combo.State();
        Style              style;
        /**
         * Entity id whose Thunder charges are being counted. It is -1 when no target holds
         * charges, which is the starting value and the value the Thunder finisher resets to.
         */
        int                chargeTarget = -1;
        /**
         * Number of landed Thunder taps on chargeTarget. Nothing here caps it while it grows; only
         * the finisher clamps what it spends to 3.
         */
        int                charges;
    }

    /**
     * Resolve the victim a point-blank strike lands on: the intended entity while it is still in
     * reach, else the living combatant within reach closest to the crosshair, then closest.
     */
    static LivingEntity victim(final ServerPlayer player, final LivingEntity intended,
                               final double reach, final double slack) {
        // The intended target is kept with extra slack beyond reach, so a target that steps just
        // out of range is not swapped for someone else. Otherwise the search below runs.
        if (intended != null && intended.isAlive() && BasicMoves.gap(player.position(), intended) <= reach + slack)
            return intended;
        final Vec3 eye = player.getEyePosition();
        final Vec3 look = player.getLookAngle();
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        // The box is inflated by reach + 1 as a coarse prefilter. The loop then applies the exact
        // horizontal gap test, because the box measures corners rather than a horizontal radius.
        final List<LivingEntity> near = player.level().getEntitiesOfClass(
                LivingEntity.class, player.getBoundingBox().inflate(reach + 1.0),
                o -> o != player && o.isAlive() && !o.isSpectator() && !Fighting.immune(o));
        for (final LivingEntity o : near) {
            if (BasicMoves.gap(player.position(), o) > reach) continue;
            final Vec3 toward = Move.chest(o).subtract(eye);
            final double cos = toward.normalize().dot(look);
            if (cos < 0.55) continue;                      // must be roughly where the strike is aimed
            // Angle weighs far more than distance: each 0.1 lost in cosine costs as much as 4
            // blocks. For example, a body dead ahead at 3 blocks scores 0 + 0.6 = 0.6, while one
            // at cosine 0.9 and 1.5 blocks scores 0.8 + 0.3 = 1.1, so the aimed-at body wins.
            final double score = (1.0 - cos) * 8.0 + toward.length() * 0.2;
            if (score < bestScore) { bestScore = score; best = o; }
        }
        // Null when no living body is both within reach and inside the aim cone.
        return best;
    }

    /** Horizontal gap to a living combatant — the distance notion every melee move uses. */
    static double gap(final Vec3 from, final LivingEntity target) {
        final Vec3 d = target.position().subtract(from);
        // Only x and z are used, so height never affects melee range. Half the target's width is
        // subtracted, so the result is the distance to its side and is clamped to 0 when the
        // caster stands inside it. Example: feet 2 blocks apart with a width of 0.6 give 2 - 0.3 =
        // 1.7.
        return Math.max(0.0, Math.sqrt(d.x * d.x + d.z * d.z) - target.getBbWidth() * 0.5);
    }

    /** Shared plan of a basic strike: facing, an optional lunge toward the target, and a fixed end tick. */
    abstract static class Basic extends Move {
        /**
         * The step indexes each style's four-entry HIT and DAMAGE arrays, with step 3 as the
         * finisher. The variant is compared against the Combo constants to pick special strikes.
         */
        protected final int step, variant;
        /**
         * Tick after which done() reports the move finished, unless the base Move ends it sooner.
         */
        private final int end;
        /** Host-side lunge path, steered tick by tick. */
        protected Vec3 lungeEnd;
        protected int  lungeTicks;

        Basic(final FightSkill skill, final ServerPlayer caster, final LivingEntity target,
              final long seed, final int step, final int variant, final int end) {
            super(skill, caster, target, seed);
            this.step = step;
            this.variant = variant;
            this.end = end;
            // lungeEnd starts at origin, so extra() reports the starting point when no lunge is
            // planned.
            lungeEnd = origin;
            if (target != null) {
                final Vec3 d = target.position().subtract(origin);
                // The y component of the offset is dropped, so a target above or below turns the
                // caster without tilting forward.
                face(new Vec3(d.x, 0.0, d.z));
            } else face(caster.getLookAngle());
        }

        /** Plan a gap-closing step toward the target, stopping just inside {@code reach}. */
        protected void planLunge(final double reach, final double maxRun, final int ticks) {
            if (target == null) return;
            // The run stops 0.8 inside reach and is clamped to the range 0 to maxRun. Example:
            // reach 3.6 and a gap of 5 give 5 - 2.8 = 2.2, which clamps to a maxRun of 1.0.
            final double run = Mth.clamp(BasicMoves.gap(origin, target) - (reach - 0.8), 0.0, maxRun);
            // Runs of 0.15 or less are skipped. lungeTicks then stays 0 and lunging() returns
            // false from the first tick.
            if (run > 0.15) {
                lungeEnd = freeAlong(origin, origin.add(forward.scale(run)));
                lungeTicks = ticks;
            }
        }

        /** Host: move on the lunge path. Returns {@code true} while this tick is a dash tick. */
        protected boolean lunging(final int t) {
            if (lungeTicks <= 0) return false;
            if (t < lungeTicks) {
                // f runs 1/n, 2/n, ... up to 1, so the last dash tick lands exactly on lungeEnd.
                // With n = 2 the caster is at 0.75 of the way after tick 0 and at the end after
                // tick 1.
                final float f = (float) (t + 1) / lungeTicks;
                steer(origin.lerp(lungeEnd, f * (2.0F - f)));   // ease-out: fast off the line, set in on it
                return true;
            }
            // float_(false) is called once, on the first tick after the dash. The method still
            // returns false there, so a strike whose hit tick equals lungeTicks lands on that same
            // tick.
            if (t == lungeTicks) float_(false);
            return false;
        }

        /** The nearest non-immune living thing ahead within {@code reach}. */
        protected LivingEntity ahead(final double reach) {
            final Vec3 mid = origin.add(0.0, 1.0, 0.0);
            final Vec3 far = mid.add(forward.scale(reach));
            LivingEntity best = null;
            double bestGap = Double.MAX_VALUE;
            // Candidates come from along on a segment that starts one block above origin, with a
            // radius of 0.5. Immune bodies are skipped, and on equal gaps the first one found is
            // kept.
            for (final LivingEntity c : along(mid, far, 0.5)) {
                final double g = BasicMoves.gap(origin, c);
                if (Fighting.immune(c) || g >= bestGap) continue;
                bestGap = g;
                best = c;
            }
            return best;
        }

        /** Can this tick's strike land on the target? */
        protected boolean inReach(final double reach) {
            // Besides the horizontal gap, the feet must be less than 2.6 blocks apart in height,
            // because gap alone ignores y.
            return target != null && target.isAlive()
                    && BasicMoves.gap(caster.position(), target) <= reach
                    && Math.abs(target.getY() - caster.getY()) < 2.6;
        }

        /**
         * Without a target, the aim point is 2.4 blocks ahead of the eye and 0.3 lower.
         */
        @Override public Vec3 aim()   { return target != null ? Move.chest(target)
                : caster.getEyePosition().add(forward.scale(2.4)).subtract(0.0, 0.3, 0.0); }
        @Override public Vec3 extra() { return lungeEnd; }
        @Override public Vec3 aux()   { return new Vec3(step, variant, 0.0); }

        @Override boolean done() { return super.done() || age > end; }

        /** Push the age past every threshold so the move ends on its next tick. */
        void interrupt() { age = Integer.MAX_VALUE / 2; }
    }

    // ===== Blade ========================================================================

    public static final class BladeBasic extends Basic {
        public static final double REACH     = 3.6;
        /**
         * Tick of each step's blow. The same value doubles as the lunge length, so the blow lands
         * on the first tick after the dash.
         */
        public static final int[]  HIT       = { 2, 2, 3, 3 };
        private static final float[] DAMAGE  = { 4, 4, 5, 7 };
        /** Falls at ~0.9 blocks per tick, at most {@link #DIVE_DEPTH} blocks down. */
        public static final double DIVE_SPEED = 0.9;
        /**
         * Largest drop the dive looks down for below the start point. CelestialBasic uses it too.
         */
        public static final double DIVE_DEPTH = 8.0;

        private final int  hitAt;               // the dive's length varies; the rest use HIT[]
        private final Vec3 landing;

        public BladeBasic(final ServerPlayer caster, final LivingEntity target, final long seed,
                          final int step, final int variant) {
            super(FightSkill.BLADE_BASIC, caster, target, seed, step, variant, 24);
            if (variant == Combo.FALLING_CUT) {
                // Finds the floor up to DIVE_DEPTH blocks below the start point.
                final Vec3 g = floorUnder(origin, DIVE_DEPTH);
                final double drop = origin.y - g.y;
                // A drop of 0.3 or less counts as grounded. landing is then the very same object
                // as origin, which tick() tests by reference to skip the fall path.
                landing = drop > 0.3 ? g : origin;
                hitAt = diveTicks(drop);
            } else {
                landing = origin;
                hitAt = HIT[step];
                // Step 2 lunges up to 1.5 blocks and the others up to 1.0, each dash lasting until
                // the hit tick.
                planLunge(REACH, step == 2 ? 1.5 : 1.0, hitAt);
            }
        }

        /** How many ticks the dive takes to reach the ground. */
        public static int diveTicks(final double drop) {
            // Example: a drop of 4.5 gives ceil(5.0) = 5 ticks. The result is clamped to 1 through
            // 9, and a drop of 0.3 or less takes 2 ticks.
            return drop > 0.3 ? Mth.clamp((int) Math.ceil(drop / DIVE_SPEED), 1, (int) DIVE_DEPTH + 1) : 2;
        }

        /**
         * During a dive, extra() reports the landing spot instead of the lunge end.
         */
        @Override public Vec3 extra() { return variant == Combo.FALLING_CUT ? landing : lungeEnd; }

        @Override protected void tick(final int t) {
            final boolean dive = variant == Combo.FALLING_CUT;
            if (dive && t < hitAt && landing != origin) {
                final float f = (float) (t + 1) / hitAt;
                // With hitAt = 5 the caster has covered 0.04 of the drop after tick 0 and all of
                // it after tick 4.
                steer(origin.lerp(landing, f * f));        // eases in as the drop accelerates
                return;
            }
            // Ends the dive's steering on the strike tick.
            if (dive && t == hitAt) float_(false);
            if (!dive && lunging(t)) return;
            if (t != hitAt) return;

            final Vec3 c = caster.position();
            final List<LivingEntity> victims = new ArrayList<>();
            if (dive) {
                // The dive hits everything in a 2.3-block sphere centred 1.3 blocks ahead and 0.8
                // blocks up.
                for (final LivingEntity o : around(c.add(forward.scale(1.3)).add(0.0, 0.8, 0.0), 2.3)) victims.add(o);
            } else if (step == 2) {
                final Vec3 mid = c.add(0.0, 1.2, 0.0);
                // Step 2 is a 4-block line at chest height with a radius of 0.45.
                victims.addAll(along(mid, mid.add(forward.scale(4.0)), 0.45));
            } else {
                for (final LivingEntity o : around(c.add(0.0, 1.0, 0.0), REACH + 0.6)) {
                    final Vec3 d = o.position().subtract(c);
                    final Vec3 flat = new Vec3(d.x, 0.0, d.z);
                    if (BasicMoves.gap(c, o) <= REACH
                            && (flat.length() < 1.2 || flat.normalize().dot(forward) > 0.55)) victims.add(o);
                }
            }
            // The target is added when in reach even if the shape missed it. The contains check
            // keeps it from being hit twice.
            if (inReach(REACH + 0.5) && !victims.contains(target)) victims.add(target);

            final boolean finisher = dive || step == 3;
            // The dive always deals 6, whatever the step.
            final float damage   = dive ? 6.0F : DAMAGE[step];
            final Vec3  knock    = dive ? forward.scale(0.2).add(0.0, 0.45, 0.0)
                                 : (finisher ? forward.scale(0.7).add(0.0, 0.3, 0.0)
                                             : forward.scale(0.12).add(0.0, 0.05, 0.0));
            boolean connected = false;
            for (final LivingEntity o : victims) {
                // Only blows that hit() reports as landed count as connected and spawn particles.
                if (!hit(o, damage, knock)) continue;
                connected = true;
                particles(ParticleTypes.CRIT, Move.chest(o), finisher ? 8 : 4, 0.25, 0.25);
            }
            // The swing sounds even on a whiff; a connecting strike layers the heavier sound on top.
            final Vec3    mark = aim();
            final boolean big  = finisher || dive;
            // Light swings rise 0.1 in pitch per step, for example 1.35 on step 0 and 1.45 on step
            // 1.
            sound(SoundEvents.PLAYER_ATTACK_SWEEP, mark, big ? 0.9F : 0.65F, big ? 1.0F : 1.35F + step * 0.1F);
            if (connected) sound(finisher ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_STRONG,
                    mark, finisher ? 1.0F : 0.6F, finisher ? 0.9F : 1.4F);
            if (big) sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, mark, 0.35F, 1.7F);
        }
    }

    // ===== Martial ======================================================================

    /** Variant 2 is the running knee. */
    public static final class MartialBasic extends Basic {
        public static final double REACH     = 3.2;
        public static final int[]  HIT       = { 2, 2, 3, 4 };
        private static final float[] DAMAGE  = { 3, 3, 4, 7 };
        /**
         * The knee's dash length in ticks and also its hit tick.
         */
        public static final int    KNEE_HIT = 4;
        /**
         * Longest dash the knee takes.
         */
        public static final double KNEE_RUN = 2.4;

        public MartialBasic(final ServerPlayer caster, final LivingEntity target, final long seed,
                            final int step, final int variant) {
            super(FightSkill.MARTIAL_BASIC, caster, target, seed, step, variant, 22);
            if (variant == Combo.FLYING_KNEE) {
                caster.setSprinting(false);
                // Without a target, the knee runs at the nearest body ahead, if any.
                final LivingEntity near = target != null ? target : ahead(REACH);
                // The knee stops 0.6 short of the body's side, capped at KNEE_RUN. Example: a gap
                // of 2.0 gives a run of 1.4. With nothing found it runs the full 2.4.
                final double   run  = near != null ? Mth.clamp(BasicMoves.gap(origin, near) - 0.6, 0.0, KNEE_RUN) : KNEE_RUN;
                lungeEnd   = freeAlong(origin, origin.add(forward.scale(run)));
                // Unlike planLunge there is no minimum, so the knee always spends KNEE_HIT dash
                // ticks.
                lungeTicks = KNEE_HIT;
            } else planLunge(REACH, 1.0, HIT[step]);
        }

        /**
         * Hit tick for this strike: KNEE_HIT for the knee, else the step's HIT entry.
         */
        private int hitAt() { return variant == Combo.FLYING_KNEE ? KNEE_HIT : HIT[step]; }

        @Override protected void tick(final int t) {
            // lunging is true on dash ticks, so the strike can only happen on a later, non-dash
            // tick.
            if (lunging(t) || t != hitAt()) return;
            final boolean knee = variant == Combo.FLYING_KNEE;
            final boolean finisher = !knee && step == 3;
            final Vec3    at       = aim();

            // A targetless knee takes the first non-immune body in a 1-block sphere 0.9 ahead. A
            // landed hit returns early. Otherwise it falls through to inReach, which fails without
            // a target and plays the whiff.
            if (knee && target == null) {
                LivingEntity low = null;
                for (final LivingEntity c : around(caster.position().add(forward.scale(0.9)).add(0.0, 1.0, 0.0), 1.0))
                    if (!Fighting.immune(c)) { low = c; break; }
                if (low != null && hit(low, 5.0F, forward.scale(0.3).add(0.0, 0.5, 0.0))) {
                    particles(ParticleTypes.CRIT, Move.chest(low), 7, 0.2, 0.2);
                    sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, Move.chest(low), 1.0F, 0.8F);
                    return;
                }
            }
            if (inReach(REACH + 0.4)) {
                final float damage = knee ? 5.0F : DAMAGE[step];
                final Vec3  knock  = knee ? forward.scale(0.3).add(0.0, 0.5, 0.0)
                                   : (finisher ? away(caster.position(), target, 0.95, 0.35)
                                               : forward.scale(step == 2 ? 0.16 : 0.10).add(0.0, 0.04, 0.0));
                if (hit(target, damage, knock)) {
                    particles(ParticleTypes.CRIT, at, finisher || knee ? 7 : 3, 0.2, 0.2);
                    if (finisher) particles(ParticleTypes.CLOUD, at, 3, 0.15, 0.05);
                }
                sound(finisher || knee ? SoundEvents.PLAYER_ATTACK_KNOCKBACK : SoundEvents.PLAYER_ATTACK_STRONG,
                        at, finisher || knee ? 1.0F : 0.6F, finisher || knee ? 0.8F : 1.45F + step * 0.12F);
                if (finisher) sound(SoundEvents.MACE_SMASH_AIR, at, 0.45F, 1.4F);
            } else sound(SoundEvents.PLAYER_ATTACK_WEAK, at, 0.5F, 1.5F);
        }
    }

    // ===== Ki ===========================================================================

    /** A bolt fired from the right hand, flown straight tick by tick. */
    public static final class KiBasic extends Basic {
        /**
         * Tick on which each step fires. The finisher winds up for 4 ticks instead of 1.
         */
        public static final int[]   FIRE   = { 1, 1, 1, 4 };
        public static final double[] SPEED  = { 1.8, 1.8, 1.8,  1.25 };
        public static final double[] RADIUS = { 0.35, 0.35, 0.35, 0.6 };
        public static final double RANGE = 22.0;
        private static final float[] DAMAGE = { 3, 3, 3, 6 };

        private final Vec3 muzzle, dir;
        private Vec3       at;
        private boolean    flying;

        public KiBasic(final ServerPlayer caster, final LivingEntity target, final long seed, final int step) {
            // The end leaves room for the longest flight. Step 0 ends after 1 + ceil(22 / 1.8) + 3
            // = 1 + 13 + 3 = 17 ticks, and the finisher after 4 + 18 + 3 = 25.
            super(FightSkill.KI_BASIC, caster, target, seed, step, 0, FIRE[step] + flightTicks(step) + 3);
            final Vec3 look = caster.getLookAngle();
            muzzle = muzzle(caster.getEyePosition(), look, step);
            // Aims at the target's chest, else along the look.
            dir    = target != null ? Move.chest(target).subtract(muzzle).normalize() : look;
            // The bolt's current position starts at the muzzle and advances once flying.
            at     = muzzle;
            face(dir);
        }

        /** Where the bolt leaves: beside the eye, alternating hands, centred for the finisher. */
        public static Vec3 muzzle(final Vec3 eye, final Vec3 look, final int step) {
            final Vec3 right = Move.rightOf(new Vec3(look.x, 0, look.z).normalize());
            // Step 1 uses a negative offset along Move.rightOf and steps 0 and 2 a positive one,
            // so consecutive light bolts come from opposite sides.
            final double side = step == 3 ? 0.0 : (step == 1 ? -0.32 : 0.32);
            return eye.add(look.scale(0.6)).add(right.scale(side))
                    .add(0.0, step == 3 ? -0.32 : -0.28, 0.0);
        }

        /**
         * Ticks needed to cover RANGE: ceil(22 / 1.8) = 13 for the light bolts and ceil(22 / 1.25)
         * = 18 for the finisher.
         */
        public static int flightTicks(final int step) { return (int) Math.ceil(RANGE / SPEED[step]); }

        /**
         * Reports the fixed start point and direction of the bolt rather than the moving position.
         */
        @Override public Vec3 aim()   { return muzzle; }
        @Override public Vec3 extra() { return dir; }

        @Override protected void tick(final int t) {
            final int fire = FIRE[step];
            final boolean salvo   = step == 3;
            // Only the finisher plays a charge sound, on tick 0 of its wind-up.
            if (t == 0 && salvo) {
                sound(SoundEvents.BEACON_POWER_SELECT, muzzle, 0.35F, 1.9F);
            }
            if (t == fire) {
                flying = true;
                sound(SoundEvents.SHULKER_SHOOT, muzzle, salvo ? 0.8F : 0.5F, salvo ? 1.0F : 1.6F + step * 0.1F);
                if (salvo) sound(SoundEvents.FIREWORK_ROCKET_BLAST, muzzle, 0.6F, 1.3F);
            }
            // Movement begins on the tick after firing and stops once flying is cleared.
            if (!flying || t <= fire) return;

            Vec3 next = at.add(dir.scale(SPEED[step]));
            // t - fire counts the ticks flown so far. The flight ends once it reaches flightTicks.
            boolean done = t - fire >= flightTicks(step);
            // Clips against block colliders only, ignoring fluids. A block hit cuts the segment
            // short and ends the flight.
            final BlockHitResult hit = level.clip(new ClipContext(at, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (hit.getType() == HitResult.Type.BLOCK) { next = hit.getLocation(); done = true; }

            LivingEntity struck = null;
            double bestD = Double.MAX_VALUE;
            // Picks the body whose feet are closest to the segment's start, skipping the caster
            // and immune bodies.
            for (final LivingEntity c : along(at, next, RADIUS[step])) {
                final double d = c.position().distanceToSqr(at);
                if (c == caster || Fighting.immune(c) || d >= bestD) continue;
                bestD = d; struck = c;
            }
            if (struck != null) {
                // The bolt stops on the struck body whether or not hit reports the blow as landed.
                hit(struck, DAMAGE[step], dir.scale(salvo ? 0.8 : 0.1).add(0.0, salvo ? 0.25 : 0.04, 0.0));
                next = Move.chest(struck);
                done = true;
            }
            at = next;
            if (done) {
                flying = false;
                // An impact sound plays only for an entity or block hit, not when the bolt simply
                // runs out of range.
                if (struck != null || hit.getType() == HitResult.Type.BLOCK) {
                    if (salvo) sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, at, 0.8F, 1.3F);
                    else       sound(SoundEvents.SHULKER_BULLET_HIT, at, 0.55F, 1.5F);
                }
            }
        }
    }

    // ===== Shadow =======================================================================

    /** Strikes one to three leave a mark that bursts later; strike four springs every open mark. */
    public static final class ShadowBasic extends Basic {
        public static final double REACH = 3.0;
        public static final int[]  HIT   = { 2, 2, 2, 3 };
        private static final float[] DAMAGE = { 3, 3, 3, 5 };
        /** Ticks a mark waits before it bursts on its own. */
        public static final int    MARK_LIFE = 24;
        /**
         * Damage the mark deals when it bursts.
         */
        private static final float MARK_DAMAGE = 2.0F;

        /**
         * Whether the marking strike connected. It decides if the burst follows the target or
         * stays at the marked spot.
         */
        private boolean onVictim;
        private Vec3    markAt;
        /**
         * True while a mark is planted and not yet burst.
         */
        private boolean marked;

        public ShadowBasic(final ServerPlayer caster, final LivingEntity target, final long seed,
                           final int step) {
            super(FightSkill.SHADOW_BASIC, caster, target, seed, step, 0,
                    step == 3 ? HIT[3] + 4 : HIT[step] + MARK_LIFE + 2);
            planLunge(REACH, 0.8, HIT[step]);
        }

        // A planted mark keeps the move alive through interrupts.
        @Override void interrupt() { if (!marked) super.interrupt(); }

        /**
         * True while this move holds a planted mark that has not burst.
         */
        boolean open() { return marked; }

        /** Burst the mark: on the struck victim if it is still near, else around the marked spot. */
        void close() {
            if (!marked) return;
            // Clearing the flag first makes a second close(), from the finisher or the timer, do
            // nothing.
            marked = false;
            Vec3 on = markAt;
            if (onVictim) {
                // A mark on the victim bursts only if the target is alive and within 24 blocks.
                // Otherwise nothing is hit and the sound plays at the marked spot.
                if (target.isAlive() && target.distanceTo(caster) < 24.0) {
                    hit(target, MARK_DAMAGE, null);
                    on = Move.chest(target);
                }
            } else for (final LivingEntity v : around(markAt, 1.0)) hit(v, MARK_DAMAGE, null);
            sound(SoundEvents.EVOKER_FANGS_ATTACK, on, 0.45F, 1.5F + step * 0.15F);
        }

        @Override protected void tick(final int t) {
            final int hit = HIT[step];
            if (lunging(t)) return;
            if (t == hit) {
                final Vec3 at = aim();
                boolean connected = false;
                if (inReach(REACH + 0.4)) {
                    final boolean finisher = step == 3;
                    connected = hit(target, DAMAGE[step], finisher ? away(caster.position(), target, 0.8, 0.3) : forward.scale(0.08));
                    // Crit particles appear whenever the target is in reach, whether or not hit
                    // reports a landed blow.
                    particles(ParticleTypes.CRIT, at, 3, 0.2, 0.2);
                    sound(finisher ? SoundEvents.PLAYER_ATTACK_KNOCKBACK : SoundEvents.PLAYER_ATTACK_STRONG,
                            at, finisher ? 0.9F : 0.5F, finisher ? 0.9F : 1.3F + step * 0.1F);
                } else sound(SoundEvents.PLAYER_ATTACK_WEAK, at, 0.45F, 1.3F);
                if (step < 3) {
                    // A whiff still plants a mark, with onVictim false, so it later bursts at the
                    // spot.
                    marked = true; onVictim = connected; markAt = at;
                } else {
                    // The finisher bursts every open mark of the same caster's other Shadow moves.
                    for (final Move move : Fighting.moves())
                        if (move instanceof ShadowBasic other && other != this && other.caster == caster) other.close();
                    sound(SoundEvents.CHORUS_FRUIT_TELEPORT, at, 0.35F, 1.6F);
                }
            }
            // A mark that outlives its window bursts on its own.
            if (step < 3 && t == hit + MARK_LIFE) close();
        }
    }

    // ===== Thunder ======================================================================

    /**
     * Light taps on one target build charges in the {@link Chain} (up to 3 count); the finisher
     * spends them for extra damage and knockback.
     */
    public static final class ThunderBasic extends Basic {
        public static final double REACH = 3.2;
        public static final int[]  HIT   = { 1, 1, 1, 3 };
        private static final float DAMAGE = 2.5F;

        private final Chain chain;
        /**
         * Charges this cast will spend, fixed at construction. It is nonzero only for a finisher.
         */
        private final int   charges;

        public ThunderBasic(final ServerPlayer caster, final LivingEntity target, final long seed,
                            final int step, final Chain chain) {
            super(FightSkill.THUNDER_BASIC, caster, target, seed, step, 0, 20);
            this.chain = chain;
            // Snapshot at cast: only charges on this very target count.
            this.charges = step == 3 && target != null && chain.chargeTarget == target.getId()
                    ? Math.min(chain.charges, 3) : 0;
            // The lunge lasts at least 2 ticks even though light taps hit on tick 1.
            planLunge(REACH, 0.8, Math.max(HIT[step], 2));
        }

        /** With a lunge the blow lands no earlier than tick 2. */
        public static int hitTick(final int step, final boolean planted) {
            // Must agree with the constructor: step 0 with a lunge hits on tick 2, and without one
            // on tick 1.
            return planted ? Math.max(HIT[step], 2) : HIT[step];
        }

        /**
         * The third component carries the charges being spent, so the finisher's size can be read
         * from aux().
         */
        @Override public Vec3 aux()   { return new Vec3(step, variant, charges); }

        @Override protected void tick(final int t) {
            if (lunging(t)) return;
            final int hit = hitTick(step, lungeTicks > 0);
            if (t != hit) return;

            final Vec3 at = aim();
            final boolean finisher = step == 3;
            // A whiff returns before the chain is touched, so charges survive a miss.
            if (!inReach(REACH + 0.4)) { sound(SoundEvents.PLAYER_ATTACK_WEAK, at, 0.45F, 1.7F); return; }

            if (finisher) {
                // Damage grows 1.5 per charge, from 3 with none to 7.5 with three. Knockback grows
                // 0.1 per charge.
                final float damage = 3.0F + 1.5F * charges;
                hit(target, damage, away(caster.position(), target, 0.55 + 0.1 * charges, 0.3));
                particles(ParticleTypes.ELECTRIC_SPARK, at, 6 + charges * 4, 0.3, 0.25);
                sound(SoundEvents.LIGHTNING_BOLT_IMPACT, at, 0.6F + 0.1F * charges, 1.3F);
                sound(SoundEvents.TRIDENT_THUNDER, at, 0.2F + 0.05F * charges, 1.9F);
                // The finisher resets the chain even if hit reports no landed blow.
                chain.charges = 0; chain.chargeTarget = -1;
            } else {
                if (hit(target, DAMAGE, forward.scale(0.06))) {
                    // A stacking charge on the same target, restarted on a new one.
                    if (chain.chargeTarget == target.getId()) chain.charges++;
                    else { chain.chargeTarget = target.getId(); chain.charges = 1; }
                }
                particles(ParticleTypes.ELECTRIC_SPARK, at, 3, 0.2, 0.15);
                sound(SoundEvents.LIGHTNING_BOLT_IMPACT, at, 0.2F, 1.9F + step * 0.05F);
                sound(SoundEvents.PLAYER_ATTACK_STRONG, at, 0.4F, 1.7F);
            }
        }
    }

    /** Dash end toward the target (or whatever is ahead), stopping just short of it. */
    static Vec3 dashEnd(final Basic basic, final LivingEntity target, final double run) {
        // Without a target, it looks for a body ahead up to 0.8 past the run.
        final LivingEntity near = target != null ? target : basic.ahead(run + 0.8);
        // Stops 0.6 short of the body's side, capped at run. Example: run 2.4 and a gap of 1.5
        // give 0.9. With nothing found it uses the full run.
        final double dist = near != null ? Mth.clamp(gap(basic.origin, near) - 0.6, 0.0, run) : run;
        // The end point is passed through freeAlong from origin, like every other dash path here.
        return basic.freeAlong(basic.origin, basic.origin.add(basic.forward.scale(dist)));
    }

    /** The non-immune living thing nearest {@code from} along the segment. */
    static LivingEntity struck(final Move move, final Vec3 from, final Vec3 to, final double radius) {
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (final LivingEntity c : move.along(from, to, radius)) {
            // Distance is measured from the body's feet to the segment's start, squared. The
            // strict less-than keeps the first body found on ties.
            final double d = c.position().distanceToSqr(from);
            if (c != move.caster && !Fighting.immune(c) && d < bestD) {
                bestD = d;
                best = c;
            }
        }
        return best;
    }

    // ===== Mirage =======================================================================

    /** Variant 3 is the feint: a dash past the target's side with a backward knock. */
    public static final class MirageBasic extends Basic {
        public static final double REACH = 3.2;
        public static final int[]  HIT   = { 2, 2, 3, 3 };
        private static final float[] DAMAGE = { 3, 3, 4, 5 };
        /** Ticks after the hit at which the echo strikes. */
        public static final int    ECHO   = 3;
        private static final float ECHO_DAMAGE = 1.5F;
        /**
         * The feint's dash length and also its hit tick.
         */
        public static final int    FEINT_HIT = 4;
        public static final double FEINT_RUN = 3.2;

        public MirageBasic(final ServerPlayer caster, final LivingEntity target, final long seed,
                           final int step, final int variant) {
            super(FightSkill.MIRAGE_BASIC, caster, target, seed, step, variant, 24);
            if (variant == Combo.AFTERIMAGE_FEINT) {
                caster.setSprinting(false);
                // Past the target and off to its side.
                final Vec3 dest;
                if (target != null) {
                    // The side offset is half the target's width plus 0.55, along
                    // Move.rightOf(forward).
                    final Vec3 side = Move.rightOf(forward)
                            .scale(target.getBbWidth() * 0.5 + 0.55);
                    // Example: a target 0.6 wide gives a spot 1.2 ahead of its feet and 0.85 to
                    // the side.
                    dest = target.position()
                            .add(forward.scale(target.getBbWidth() * 0.5 + 0.9)).add(side);
                } else dest = origin.add(forward.scale(FEINT_RUN));
                // The y is held at origin.y, so the feint dash stays level.
                lungeEnd = freeAlong(origin, new Vec3(dest.x, origin.y, dest.z));
                // The dash lasts FEINT_HIT ticks, so the blow follows the dash.
                lungeTicks = FEINT_HIT;
            } else planLunge(REACH, 1.0, HIT[step]);
        }

        /**
         * Hit tick for this strike: FEINT_HIT for the feint, else the step's HIT entry.
         */
        public static int hitTick(final int step, final int variant) {
            return variant == Combo.AFTERIMAGE_FEINT ? FEINT_HIT : HIT[step];
        }

        @Override protected void tick(final int t) {
            if (lunging(t)) return;
            final int hit = hitTick(step, variant);
            final boolean feint   = variant == Combo.AFTERIMAGE_FEINT;
            final boolean finisher = feint || step == 3;
            final boolean landed = target != null && target.isAlive()
                    && BasicMoves.gap(caster.position(), target) <= REACH + (feint ? 1.6 : 0.4);
            final Vec3 at = aim();
            if (t == hit) {
                if (landed) {
                    // The feint pushes opposite to forward, back toward where the dash began. Step
                    // 2 only lifts, and the light steps push ahead.
                    final Vec3 push = feint ? forward.scale(-0.55).add(0.0, 0.32, 0.0)
                            : (step == 3 ? away(caster.position(), target, 1.0, 0.42)
                              : (step == 2 ? new Vec3(0.0, 0.14, 0.0) : forward.scale(0.18).add(0.0, 0.06, 0.0)));
                    if (hit(target, feint ? 4.0F : DAMAGE[step], push))
                        particles(ParticleTypes.CRIT, at, finisher ? 12 : step == 2 ? 9 : 5, 0.25, 0.3);
                    // One extra echo hit on the feint and on strike three, two on the finisher.
                    final int echoes = feint ? 1 : (step == 2 ? 1 : (step == 3 ? 2 : 0));
                    // Echo hits land on the same tick, with no knockback. Their results are not
                    // checked.
                    for (int i = 0; i < echoes; i++) hit(target, ECHO_DAMAGE, null);
                    sound(SoundEvents.PLAYER_ATTACK_STRONG, at, 0.8F, finisher ? 0.85F : 1.15F + step * 0.08F);
                    sound(SoundEvents.AMETHYST_BLOCK_HIT, at, 0.9F, finisher ? 1.0F : 1.35F + step * 0.1F);
                    if (step >= 2 || feint) {
                        sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, at, 0.9F, step == 3 ? 0.75F : 0.95F);
                        sound(SoundEvents.AMETHYST_CLUSTER_BREAK, at, 0.8F, step == 3 ? 1.1F : 1.4F);
                    }
                    if (step == 3) {
                        sound(SoundEvents.PLAYER_ATTACK_CRIT, at, 1.0F, 0.9F);
                        sound(SoundEvents.MACE_SMASH_AIR, at, 0.6F, 1.3F);
                    }
                } else sound(SoundEvents.PLAYER_ATTACK_WEAK, at, 0.45F, 1.5F);
                // The chime plays on both hit and whiff, louder from step 2 on.
                sound(SoundEvents.AMETHYST_BLOCK_CHIME, at, finisher || step == 2 ? 0.9F : 0.5F, finisher ? 1.5F : 1.8F);
            }
            if (finisher || step == 2) {
                // A glass break follows 3 ticks after the blow for step 2, the finisher and the
                // feint.
                if (t == hit + 3) sound(SoundEvents.GLASS_BREAK, at, 0.35F, 1.7F);
            }
            if (!feint && step < 2) {
                // Steps 0 and 1 get a delayed echo that lands only if the target is still within
                // range on that tick. It falls on tick 5, inside the 24-tick end.
                if (t == hit + ECHO) {                          // the echo of the first two strikes
                    if (landed && hit(target, ECHO_DAMAGE, forward.scale(0.12).add(0.0, 0.04, 0.0))) {
                        particles(ParticleTypes.CRIT, at, 4, 0.2, 0.2);
                        sound(SoundEvents.PLAYER_ATTACK_STRONG, at, 0.55F, 1.5F);
                    }
                    sound(SoundEvents.AMETHYST_BLOCK_HIT, at, 0.8F, 1.75F);
                }
            }
        }
    }

    // ===== Celestial ====================================================================

    /** Variant 4 is the dive; the finisher is a long thrust along {@link #LINE}. */
    public static final class CelestialBasic extends Basic {
        public static final double REACH = 3.8;
        public static final int[]  HIT   = { 2, 2, 3, 4 };
        private static final float[] DAMAGE = { 4, 4, 5, 6 };
        public static final double LINE = 5.5;          // the finisher thrust's length

        private final int  hitAt;
        private final Vec3 landing;

        public CelestialBasic(final ServerPlayer caster, final LivingEntity target, final long seed,
                              final int step, final int variant) {
            super(FightSkill.CELESTIAL_BASIC, caster, target, seed, step, variant, 24);
            if (variant == Combo.FALLING_STAR) {
                // The dive probes the floor 1.6 blocks ahead and lands there through freeAlong. It
                // reuses BladeBasic's depth and dive timing.
                final Vec3 g = floorUnder(origin.add(forward.scale(1.6)), BladeBasic.DIVE_DEPTH);
                final double drop = origin.y - g.y;
                landing = drop > 0.3 ? freeAlong(origin, g) : origin;
                hitAt   = BladeBasic.diveTicks(drop);
            } else {
                landing = origin;
                hitAt   = HIT[step];
                // The lunge is capped at 2 ticks while steps 2 and 3 strike on ticks 3 and 4,
                // leaving idle ticks between the dash's end and the blow.
                planLunge(REACH, step == 3 ? 0.6 : 1.0, Math.min(HIT[step], 2));
            }
        }

        /**
         * During a dive, extra() reports the landing spot instead of the lunge end.
         */
        @Override public Vec3 extra() { return variant == Combo.FALLING_STAR ? landing : lungeEnd; }

        @Override protected void tick(final int t) {
            final boolean dive = variant == Combo.FALLING_STAR;
            if (dive && t < hitAt && landing != origin) {
                final float f = (float) (t + 1) / hitAt;
                steer(origin.lerp(landing, f * f));
                return;
            }
            if (dive && t == hitAt) float_(false);
            if (!dive && lunging(t)) return;
            if (t != hitAt) return;

            final Vec3 c = caster.position();
            final List<LivingEntity> victims = new ArrayList<>();
            if (dive) {
                // The dive hits everything in a 2-block sphere 0.8 blocks ahead and 0.6 up.
                victims.addAll(around(c.add(forward.scale(0.8)).add(0.0, 0.6, 0.0), 2.0));
            } else if (step == 3) {
                final Vec3 mid = c.add(0.0, 1.3, 0.0);
                victims.addAll(along(mid, mid.add(forward.scale(LINE)), 0.5));   // the thrust at range
            } else if (step == 0) {
                // A short straight thrust.
                final Vec3 mid = c.add(0.0, 1.3, 0.0);
                victims.addAll(along(mid, mid.add(forward.scale(REACH + 0.3)), 0.45));
            } else for (final LivingEntity o : around(c.add(0.0, 1.0, 0.0), REACH + 0.6)) {
                final Vec3 d = o.position().subtract(c);
                final Vec3 flat = new Vec3(d.x, 0.0, d.z);
                if (BasicMoves.gap(c, o) <= REACH && (flat.length() < 1.2 || flat.normalize().dot(forward) > 0.55))
                    victims.add(o);
            }
            // The dive and the finisher hit only bodies inside their shapes. Only the light steps
            // add the target when it is in reach.
            if (!dive && step != 3 && inReach(REACH + 0.5) && !victims.contains(target)) victims.add(target);

            final boolean finisher = dive || step == 3;
            final Vec3  knock = dive ? new Vec3(0.0, 0.4, 0.0)
                              : (finisher ? forward.scale(0.55).add(0.0, 0.2, 0.0)
                                          : forward.scale(0.12).add(0.0, 0.05, 0.0));
            boolean connected = false;
            for (final LivingEntity o : victims) {
                // Immune bodies are skipped here. The dive deals DAMAGE[3], which is 6.
                if (Fighting.immune(o) || !hit(o, DAMAGE[dive ? 3 : step], knock)) continue;
                connected = true;
                particles(ParticleTypes.CRIT, Move.chest(o), finisher ? 6 : 3, 0.25, 0.25);
            }
            // The swing sounds hit or whiff, with a bell chime layered in.
            final Vec3    mark = aim();
            final boolean big  = finisher || dive;
            sound(SoundEvents.PLAYER_ATTACK_SWEEP, mark, big ? 0.8F : 0.55F, big ? 1.2F : 1.5F + step * 0.1F);
            // The bell chime plays on every swing, louder for the finisher and the dive.
            sound(SoundEvents.BELL_BLOCK, mark, big ? 0.35F : 0.18F, big ? 1.8F : 2.0F);
            if (connected) sound(big ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_STRONG,
                    mark, big ? 0.9F : 0.55F, big ? 1.1F : 1.5F);
        }
    }

    // ===== Cosmic =======================================================================

    /**
     * A star bolt flown along a bowed path. The finisher holds the struck target for
     * {@link #HOLD} ticks before it bursts; variant 5 is the meteor, which holds and bursts
     * everything around where it lands.
     */
    public static final class CosmicBasic extends Basic {
        public static final int[]   FIRE   = { 1, 1, 1, 4 };
        public static final double[] SPEED  = { 1.6, 1.6, 1.6, 1.0 };
        public static final double[] RADIUS = { 0.35, 0.35, 0.35, 0.6 };
        public static final double   RANGE = 20.0;
        public static final double   METEOR_SPEED = 1.4;
        /** Ticks between the catch and the burst. */
        public static final int HOLD = 4;
        private static final float[] DAMAGE = { 3, 3, 3, 5 };
        /** Sideways bow of each step's path. */
        private static final double[] BOW = { 0.6, -0.6, 0.45, 0.0 };

        private final Vec3 muzzle, dir;
        private double     flown;            // distance along the path
        private boolean    flying;
        /**
         * Bodies pinned at the catch and released by burst().
         */
        private final java.util.List<LivingEntity> caught = new java.util.ArrayList<>();
        private Vec3 burstAt;
        /**
         * -1 never equals a tick, so burst() runs only after a catch has scheduled it.
         */
        private int  burstTick = -1;

        public CosmicBasic(final ServerPlayer caster, final LivingEntity target, final long seed,
                           final int step, final int variant) {
            super(FightSkill.COSMIC_BASIC, caster, target, seed, step, variant,
                    fire(step, variant) + flightTicks(step, variant) + 4 + HOLD);
            final Vec3 look = caster.getLookAngle();
            muzzle = muzzle(caster.getEyePosition(), look, step);
            if (target != null)       dir = Move.chest(target).subtract(muzzle).normalize();
            else if (variant == Combo.METEOR_DROP) {
                // Without a target the meteor falls steeply ahead, 45 degrees down.
                final Vec3 flat = new Vec3(look.x, 0.0, look.z).normalize();
                dir = flat.add(0.0, -1.0, 0.0).normalize();
            } else dir = look;
            face(dir);
        }

        /** Where the bolt leaves: beside the eye, alternating hands, centred for the finisher. */
        public static Vec3 muzzle(final Vec3 eye, final Vec3 look, final int step) {
            final Vec3 right = Move.rightOf(new Vec3(look.x, 0, look.z).normalize());
            // Same hand alternation as Ki, with a longer forward offset and a higher drop for
            // light bolts.
            final double side = step == 3 ? 0.0 : (step == 1 ? -0.30 : 0.30);
            return eye.add(look.scale(0.8)).add(right.scale(side))
                    .add(0.0, step == 3 ? -0.30 : -0.18, 0.0);
        }

        /**
         * The meteor fires on tick 2, at its own speed and radius, whatever the step.
         */
        public static int    fire(final int step, final int variant)  { return variant == Combo.METEOR_DROP ? 2 : FIRE[step]; }
        public static double speed(final int step, final int variant) { return variant == Combo.METEOR_DROP ? METEOR_SPEED : SPEED[step]; }
        public static double radius(final int step, final int variant){ return variant == Combo.METEOR_DROP ? 0.5 : RADIUS[step]; }
        public static int flightTicks(final int step, final int variant) {
            return (int) Math.ceil(RANGE / speed(step, variant));
        }

        /**
         * The point on the path after {@code travelled} blocks: a straight line from the muzzle,
         * bowed sideways by a half sine over the first 8 blocks.
         */
        public static Vec3 path(final Vec3 muzzle, final Vec3 dir, final int step, final int variant,
                                final double travelled) {
            final double peak  = variant == Combo.METEOR_DROP ? 0.0 : BOW[step];
            // dir crossed with up gives a horizontal sideways axis. A vertical dir has none, so
            // the x axis is used instead.
            final Vec3 side = dir.cross(new Vec3(0.0, 1.0, 0.0));
            final Vec3 bow = side.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
            final double t01 = Mth.clamp(travelled / 8.0, 0.0, 1.0);
            // The bow is zero at 0 and at 8 blocks and peaks at 4. Example: step 0 at 2 blocks
            // sits 0.6 × sin(π/4), about 0.42, to the side. Past 8 blocks the path is straight.
            return muzzle.add(dir.scale(travelled))
                         .add(bow.scale(peak * Math.sin(Math.PI * t01)));
        }

        @Override public Vec3 aim()   { return muzzle; }
        @Override public Vec3 extra() { return dir; }

        @Override protected void tick(final int t) {
            final int fire = fire(step, variant);
            final boolean heavy   = step == 3 || variant == Combo.METEOR_DROP;
            // The burst is checked first and returns, so its tick does nothing else.
            if (t == burstTick) { burst(heavy); return; }
            if (t == 0 && heavy)
                sound(SoundEvents.AMETHYST_BLOCK_RESONATE, muzzle, 0.6F, 1.6F);
            if (t == fire) {
                flying = true;
                sound(SoundEvents.AMETHYST_BLOCK_CHIME, muzzle, 0.8F, heavy ? 0.9F : 1.6F + step * 0.1F);
                sound(SoundEvents.ILLUSIONER_CAST_SPELL, muzzle, heavy ? 0.5F : 0.3F, heavy ? 1.2F : 1.8F);
            }
            if (!flying || t <= fire) return;

            // Each tick covers the curved path from the distance flown to that distance plus one
            // tick's speed.
            final Vec3 from = path(muzzle, dir, step, variant, flown);
            final double travelled = flown + speed(step, variant);
            Vec3 to = path(muzzle, dir, step, variant, travelled);
            // The flight ends by distance flown, not by tick count.
            boolean done = travelled >= RANGE;
            boolean terrain = false;

            final BlockHitResult hit = level.clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (hit.getType() == HitResult.Type.BLOCK) { to = hit.getLocation(); done = true; terrain = true; }

            // Takes the body nearest the segment's start, skipping the caster and immune bodies.
            final LivingEntity struck = BasicMoves.struck(this, from, to, radius(step, variant));
            if (struck != null) { to = Move.chest(struck); done = true; }
            flown = travelled;
            if (!done) return;
            flying = false;

            // && binds tighter than ||. A meteor bursts on any entity or block hit, and the
            // finisher only on an entity. A meteor that runs out of range returns below with no
            // effect.
            if (variant == Combo.METEOR_DROP && (struck != null || terrain) || step == 3 && struck != null) {
                burstAt = to;
                burstTick = t + HOLD;
                // Hold what was caught until the burst.
                if (variant == Combo.METEOR_DROP) caught.addAll(around(to, 1.8));
                else              caught.add(struck);
                // Every caught body is pinned until burst() unpins them all.
                for (final LivingEntity c : caught) pin(c);
                sound(SoundEvents.RESPAWN_ANCHOR_CHARGE, to, 0.7F, 0.6F);
                sound(SoundEvents.BEACON_DEACTIVATE, to, 0.6F, 0.7F);
                sound(SoundEvents.PLAYER_ATTACK_STRONG, to, 0.6F, 0.7F);
                return;
            }
            // The meteor never deals a direct hit, only its burst.
            if (variant == Combo.METEOR_DROP) return;

            if (struck != null) {
                final Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
                // A vertical dir has no horizontal part, so the push falls back to zero and only
                // the upward part remains.
                final Vec3 push = flat.lengthSqr() < 1e-6 ? Vec3.ZERO : flat.normalize();
                hit(struck, DAMAGE[step], heavy ? push.scale(0.3).add(0.0, 0.66, 0.0)
                                                : push.scale(0.2).add(0.0, 0.06, 0.0));
                particles(ParticleTypes.CRIT, to, heavy ? 8 : 4, 0.2, 0.2);
                sound(SoundEvents.PLAYER_ATTACK_STRONG, to, 0.7F, heavy ? 0.8F : 1.25F);
                sound(SoundEvents.AMETHYST_BLOCK_HIT, to, 0.7F, heavy ? 0.9F : 1.2F);
                sound(SoundEvents.BEACON_DEACTIVATE, to, heavy ? 0.5F : 0.3F, heavy ? 1.4F : 2.0F);
                if (heavy) {
                    sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, to, 0.6F, 0.8F);
                    sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, to, 0.9F, 0.8F);
                }
            } else if (terrain) sound(SoundEvents.AMETHYST_BLOCK_HIT, to, 0.5F, 1.5F);
        }

        /** Release and strike everything held: outward from the meteor, else up and forward. */
        private void burst(final boolean heavy) {
            // Pins are released before the hits, so the knockback can move the bodies.
            unpinAll();
            final Vec3 at = burstAt;
            final Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
            final Vec3 push = flat.lengthSqr() < 1e-6 ? Vec3.ZERO : flat.normalize();
            for (final LivingEntity c : caught)
                if (variant == Combo.METEOR_DROP) hit(c, 4.0F, away(at, c, 0.45, 0.35));
                else              hit(c, DAMAGE[3], push.scale(0.3).add(0.0, 0.66, 0.0));
            sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, at, 0.9F, 0.8F);
            sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, at, 0.8F, 0.7F);
            sound(SoundEvents.AMETHYST_CLUSTER_BREAK, at, 0.8F, 0.6F);
            sound(SoundEvents.BEACON_DEACTIVATE, at, 0.5F, 1.4F);
        }
    }

    // ===== Abyss ========================================================================

    /** Variant 6 is the rake: a dash up to the target and a lifting strike. */
    public static final class AbyssBasic extends Basic {
        public static final double REACH = 3.0;
        public static final int[]  HIT   = { 2, 2, 3, 3 };
        private static final float[] DAMAGE = { 3, 3, 4, 5 };
        /**
         * The rake's dash length and also its hit tick.
         */
        public static final int    RAKE_HIT = 4;
        public static final double RAKE_RUN = 2.4;

        public AbyssBasic(final ServerPlayer caster, final LivingEntity target, final long seed,
                          final int step, final int variant) {
            super(FightSkill.ABYSS_BASIC, caster, target, seed, step, variant, 22);
            if (variant == Combo.LUNGE_RAKE) {
                caster.setSprinting(false);
                // The dash ends 0.6 short of the target or the body ahead, capped at RAKE_RUN.
                lungeEnd = BasicMoves.dashEnd(this, target, RAKE_RUN);
                lungeTicks = RAKE_HIT;
            } else planLunge(REACH, 0.8, HIT[step]);
        }

        /**
         * Hit tick for this strike: RAKE_HIT for the rake, else the step's HIT entry.
         */
        public static int hitTick(final int step, final int variant) {
            return variant == Combo.LUNGE_RAKE ? RAKE_HIT : HIT[step];
        }

        @Override protected void tick(final int t) {
            if (lunging(t)) return;
            final boolean rake    = variant == Combo.LUNGE_RAKE;
            final boolean finisher = !rake && step == 3;
            final Vec3    at      = aim();
            if (t != hitTick(step, variant)) return;

            // A rake without a target takes whoever stands just ahead.
            LivingEntity struck = target;
            if (rake && struck == null) {
                final List<LivingEntity> near = around(caster.position().add(forward.scale(1.0)).add(0.0, 1.0, 0.0), 1.1);
                // Takes the first body that around returns in the 1.1-block sphere one block
                // ahead. Unlike the other searches, immunity is not checked here.
                struck = near.isEmpty() ? null : near.getFirst();
            }
            // Only horizontal range is tested, with no height window as in inReach.
            if (struck != null && struck.isAlive() && BasicMoves.gap(caster.position(), struck) <= REACH + 0.4) {
                // The finisher throws them back past the caster, slightly to the side.
                final Vec3 knock = finisher ? forward.scale(-1.15).add(Move.rightOf(forward).scale(0.25)).add(0.0, 0.5, 0.0)
                        : (rake ? forward.scale(0.35).add(0.0, 0.25, 0.0)
                                : forward.scale(0.10).add(0.0, 0.04, 0.0));
                if (hit(struck, rake ? 5.0F : DAMAGE[step], knock))
                    particles(ParticleTypes.CRIT, Move.chest(struck), finisher || rake ? 6 : 3, 0.2, 0.2);
                sound(finisher ? SoundEvents.PLAYER_ATTACK_KNOCKBACK : SoundEvents.PLAYER_ATTACK_SWEEP,
                        at, finisher ? 0.9F : 0.55F, finisher ? 0.8F : 1.3F + step * 0.12F);
                // The warden impact sound is layered on every landed or whiffed swing in range,
                // louder for the finisher and the rake.
                sound(SoundEvents.WARDEN_ATTACK_IMPACT, at, finisher || rake ? 0.5F : 0.25F, finisher ? 1.2F : 1.6F);
            } else sound(SoundEvents.PLAYER_ATTACK_WEAK, at, 0.45F, 1.4F);
        }
    }

    // ===== Cipher =======================================================================

    /**
     * Quick thrusts. Variant 7 is the slide; a landed finisher is followed by laser hits at the
     * {@link #BURST} offsets, and other landed strikes call in the drone.
     */
    public static final class CipherBasic extends Basic {
        public static final double REACH = 2.8;
        public static final int[]  HIT   = { 1, 1, 1, 2 };
        private static final float[] DAMAGE = { 2.5F, 2.5F, 2.5F, 4 };
        /**
         * The slide's dash length and also its hit tick.
         */
        public static final int SLIDE_HIT = 3;
        public static final double SLIDE_RUN = 2.4;
        /** Ticks after the finisher at which the laser hits follow. */
        public static final int[] BURST = { 1, 3, 5 };
        /**
         * Set only when a finisher lands. It arms the laser hits below.
         */
        private boolean stabbed;                              // the finisher landed

        public CipherBasic(final ServerPlayer caster, final LivingEntity target, final long seed,
                           final int step, final int variant) {
            super(FightSkill.CIPHER_BASIC, caster, target, seed, step, variant, 20);
            if (variant == Combo.SLIDE_CUT) {
                caster.setSprinting(false);
                lungeEnd = BasicMoves.dashEnd(this, target, SLIDE_RUN);
                lungeTicks = SLIDE_HIT;
            } else planLunge(REACH, 0.8, Math.max(HIT[step], 2));
        }

        public static int hitTick(final int step, final int variant, final boolean extended) {
            if (variant == Combo.SLIDE_CUT) return SLIDE_HIT;
            // Must agree with the constructor: with a lunge, a light thrust hits on tick 2 rather
            // than 1.
            return extended ? Math.max(HIT[step], 2) : HIT[step];
        }

        @Override protected void tick(final int t) {
            if (lunging(t)) return;
            final int  hit    = hitTick(step, variant, lungeTicks > 0);
            final boolean slide = variant == Combo.SLIDE_CUT;
            final Vec3 at     = aim();
            if (t == hit) {
                LivingEntity struck = target;
                if (slide && struck == null) {
                    final List<LivingEntity> near = around(caster.position().add(forward.scale(1.0)).add(0.0, 0.8, 0.0), 1.1);
                    struck = near.isEmpty() ? null : near.getFirst();
                }
                if (struck != null && struck.isAlive() && BasicMoves.gap(caster.position(), struck) <= REACH + 0.4) {
                    final boolean finisher = !slide && step == 3;
                    final float  damage    = slide ? 4.0F : DAMAGE[step];
                    final Vec3   knock     = finisher ? forward.scale(0.3).add(0.0, 0.15, 0.0)
                            : (slide ? new Vec3(0.0, 0.35, 0.0) : forward.scale(0.06));
                    if (hit(struck, damage, knock)) {
                        particles(ParticleTypes.CRIT, Move.chest(struck), 3, 0.2, 0.2);
                        if (finisher) stabbed = true;
                        else          Fighting.droneAssist(caster, struck);
                    }
                    sound(SoundEvents.PLAYER_ATTACK_SWEEP, at, 0.45F, 1.8F + step * 0.05F);
                    sound(SoundEvents.PLAYER_ATTACK_STRONG, at, 0.45F, 1.7F);
                } else sound(SoundEvents.PLAYER_ATTACK_WEAK, at, 0.4F, 1.8F);
            }
            // Laser hits land at hit + 1, + 3 and + 5 on the move's target while it lives. For the
            // finisher that is ticks 3, 5 and 7, inside the 20-tick end.
            if (stabbed && target != null && target.isAlive())
                for (final int offset : BURST)
                    if (t == hit + offset) CipherMoves.laserHit(this, target, 1.5F);
        }
    }

    // ===== Lancer =======================================================================

    /** Trident pokes with a lunge; step 1 is a sweep, step 2 strikes twice, step 3 is a rising thrust. */
    public static final class LancerBasic extends Basic {
        public static final double REACH = 2.6;
        /**
         * Longest lunge toward the target.
         */
        public static final double LUNGE = 2.0;
        /**
         * Step 1, the sweep, waits until tick 3. The others strike on tick 2, and the finisher on
         * tick 3.
         */
        public static final int[]  HIT   = { 2, 3, 2, 3 };
        /** Ticks between step 2's two strikes. */
        public static final int TWIN = 2;
        /**
         * Step 2 deals 2.5 twice, 5 in total across its two strikes.
         */
        private static final float[] DAMAGE = { 4, 4, 2.5F, 6 };

        public LancerBasic(final ServerPlayer caster, final LivingEntity target, final long seed, final int step) {
            super(FightSkill.LANCER_BASIC, caster, target, seed, step, 0, 22);
            planLunge(REACH, LUNGE, HIT[step]);
        }

        @Override protected void tick(final int t) {
            if (lunging(t)) return;
            final int  hit     = HIT[step];
            // Step 2 strikes on tick 2 and again on tick 4.
            final boolean twins = step == 2 && t == hit + TWIN;     // step 2's second strike
            if (t != hit && !twins) return;

            final Vec3 c = caster.position();
            final Vec3 tip = c.add(0.0, 1.3, 0.0);
            final List<LivingEntity> victims = new ArrayList<>();
            if (step == 1) {                                        // the sweep
                for (final LivingEntity o : around(c.add(0.0, 1.0, 0.0), REACH)) {
                    final Vec3 d = o.position().subtract(c);
                    final Vec3 flat = new Vec3(d.x, 0.0, d.z);
                    // The sweep covers REACH - 0.5 horizontally and about 60 degrees either side
                    // of forward, since cos 60° = 0.5.
                    if (BasicMoves.gap(c, o) <= REACH - 0.5 && (flat.length() < 1.2 || flat.normalize().dot(forward) > 0.5))
                        victims.add(o);
                }
            } else victims.addAll(along(tip, tip.add(forward.scale(REACH + 0.3))
                    .add(0.0, step == 3 ? 0.9 : 0.0, 0.0), 0.45));
            // The target is added when in reach and missed by the shape.
            if (inReach(REACH + 0.3) && !victims.contains(target)) victims.add(target);

            final Vec3 knock = switch (step) {
                case 1 -> Move.rightOf(forward).scale(-0.45).add(0.0, 0.08, 0.0);   // sideways, not a launch
                case 3 -> forward.scale(0.25).add(0.0, 0.55, 0.0);
                default -> forward.scale(0.16).add(0.0, 0.05, 0.0);
            };
            boolean connected = false;
            for (final LivingEntity o : victims) {
                if (Fighting.immune(o)) continue;
                if (hit(o, DAMAGE[step], knock)) {
                    connected = true;
                    particles(ParticleTypes.CRIT, Move.chest(o), step == 3 ? 7 : 3, 0.2, 0.2);
                }
            }
            final Vec3 at = aim();
            sound(step == 1 ? SoundEvents.PLAYER_ATTACK_SWEEP : SoundEvents.TRIDENT_THROW.value(),
                    at, 0.6F, 1.3F + step * 0.1F);
            if (step == 3) {
                sound(SoundEvents.TRIDENT_RIPTIDE_1.value(), c, 0.45F, 1.5F);
                // The finisher throws up block dust from the ground under the caster when that
                // block is not air.
                final BlockState g = groundBlock(c);
                if (!g.isAir())
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, g),
                            c.add(forward.scale(0.8)).add(0.0, 0.15, 0.0), 18, 0.5, 0.05, 0.5, 0.15);
            }
            if (connected) {
                sound(step == 3 ? SoundEvents.PLAYER_ATTACK_KNOCKBACK : SoundEvents.PLAYER_ATTACK_STRONG,
                        at, 0.7F, step == 3 ? 0.9F : 1.35F);
                sound(SoundEvents.TRIDENT_HIT, at, 0.6F, step == 3 ? 1.0F : 1.3F);
                sound(SoundEvents.PLAYER_ATTACK_CRIT, at, 0.55F, step == 3 ? 0.8F : 1.2F);
                if (step == 3) sound(SoundEvents.MACE_SMASH_AIR, at, 0.5F, 1.3F);
            }
        }
    }

    /** Block-dust puff off the ground under {@code at}. */
    static void dust(final Move move, final Vec3 at, final int n, final double spread, final double speed) {
        // Air gives no puff, so nothing is sent over empty ground.
        final BlockState g = move.groundBlock(at);
        if (!g.isAir())
            move.particles(new BlockParticleOption(ParticleTypes.BLOCK, g), at.add(0.0, 0.12, 0.0), n,
                    spread, 0.04, spread, speed);
    }

    /**
     * The held charge before a javelin throw. It lasts until released, or until the caster
     * leaves the Lancer stance, dies, changes level or is removed; chimes mark 10 and 20 ticks.
     */
    public static final class LancerCharge extends Basic {
        private boolean released;
        private boolean dropped;

        public LancerCharge(final ServerPlayer caster, final long seed) {
            // An end of Integer.MAX_VALUE means only the done() override below stops the charge.
            super(FightSkill.LANCER_CHARGE, caster, null, seed, 0, 0, Integer.MAX_VALUE);
        }

        /**
         * Shorthand for the shared dust helper on this move.
         */
        private void dust(final Vec3 at, final int n, final double spread, final double speed) {
            BasicMoves.dust(this, at, n, spread, speed);
        }

        /** Release the charge; returns the power it built. */
        int release() {
            released = true;
            // The power comes from Combo.power on how long the charge was held.
            return Combo.power(age);
        }

        /**
         * True once release() has run.
         */
        boolean thrown() { return released; }

        @Override boolean done() {
            // interrupt() sets age to Integer.MAX_VALUE / 2, which is 0x3FFFFFFF and above
            // 0x1FFFFFFF, so an interrupt also ends the charge.
            return released || dropped || age >= 0x1FFFFFFF
                    || !caster.isAlive() || caster.level() != level || caster.isRemoved();
        }

        @Override protected void tick(final int t) {
            // All four conditions are re-checked every tick. Failing any of them sets dropped,
            // which done() then reports.
            if (Battle.in(caster) && Battle.style(caster) == Style.LANCER && !BeastMode.in(caster)
                    && BattleMaskItem.holds(caster)) {
                final Vec3 tip = caster.getEyePosition();
                if (t == 0) sound(SoundEvents.TRIDENT_RETURN, tip, 0.4F, 1.6F);
                if (t == Combo.STAGE_1) {
                    sound(SoundEvents.AMETHYST_BLOCK_CHIME, tip, 0.8F, 1.5F);
                    dust(caster.position(), 8, 0.5, 0.06);
                }
                if (t == Combo.STAGE_2) {
                    sound(SoundEvents.AMETHYST_BLOCK_CHIME, tip, 1.0F, 2.0F);
                    sound(SoundEvents.TRIDENT_RIPTIDE_1.value(), tip, 0.35F, 1.8F);
                    dust(caster.position(), 22, 0.9, 0.12);
                }
                return;
            }
            // Dropping the charge ends it without a throw, since release() is never called.
            dropped = true;
        }
    }

    /**
     * The thrown trident on a gravity arc. A struck entity is pinned and the caster blinks
     * behind it for a second hit; a trident that hits a block or runs out of flight flies back
     * to the caster's hand, striking what it passes once each.
     */
    public static final class LancerJavelin extends Basic {
        public static final double RANGE   = 40.0;
        public static final double GRAVITY = 0.035;   // per tick²
        /**
         * Longest flight in ticks before the trident stops.
         */
        public static final int    MAX_FLIGHT = 60;
        public static final int    LODGE = 5;         // ticks the trident rests before flying back
        public static final int    RETURN = 10;       // bounds of the fly-back length
        public static final int    MAX_RETURN = 18;
        /**
         * Equals MAX_FLIGHT + LODGE + MAX_RETURN = 60 + 5 + 18, the longest unlodged trip.
         */
        public static final int    LIFE = 83;
        public static final double HALF = 1.0;        // half the trident's length
        public static final int    WARP = 3;          // ticks after the strike until the blink
        public static final int    RIP = 4;           // ticks from the blink to the second hit
        /**
         * Sent to clients in the strike payload.
         */
        public static final int    STRUCK = 9;
        public static final double DEPTH = 0.25;      // how far the point sinks into the victim
        public static final double GRIP = 2.3000000000000003;   // distance the caster lands behind the victim

        private final int stage;
        private final Vec3 start;
        private final Vec3 vel;
        /**
         * Bodies already hit on the way back. A failed add skips a repeat hit.
         */
        private final Set<LivingEntity> struckBack = new HashSet<>();
        private boolean stopped;                      // planted, lodged or out of flight
        private double  stopT;                        // flight time at the stop
        private Vec3    stopDir;

        /**
         * Body the trident lodged in. Once set, tick() hands every later tick to recall().
         */
        private LivingEntity stuck;
        private int          stuckTick;
        private Vec3         arrive;                  // where the caster blinks to
        private float        arriveYaw;
        /** Return progress after which the trident no longer strikes. */
        public static final float ARRIVE = 0.6F;

        public LancerJavelin(final ServerPlayer caster, final LivingEntity target, final long seed,
                             final int stage) {
            // Stage 0 ends after one tick, during which tick() does nothing. Other stages last
            // LIFE + WARP = 86 ticks at most.
            super(FightSkill.LANCER_JAVELIN, caster, target, seed, 0, stage, stage == 0 ? 1 : LIFE + WARP);
            this.stage = stage;
            this.start = hand(caster.getEyePosition(), caster.getLookAngle());
            this.vel = launch(start, caster.getLookAngle(),
                    target == null ? null : Move.chest(target), speed(stage));
            // Before any stop, stopDir is the launch direction.
            this.stopDir = vel.normalize();
            face(vel);
        }

        /** The throwing hand: right of the eye, slightly up and forward. */
        public static Vec3 hand(final Vec3 eye, final Vec3 look) {
            final Vec3 flat = new Vec3(look.x, 0.0, look.z).normalize();
            return eye.add(Move.rightOf(flat).scale(0.35)).add(0.0, 0.1, 0.0).add(look.scale(0.4));
        }

        /**
         * Stage 0 and 1 throw at 2.0, stage 2 at 2.6, and stage 3 and up at 3.2.
         */
        public static double speed(final int stage) { return stage >= 3 ? 3.2 : stage == 2 ? 2.6 : 2.0; }

        /** Pick a value by stage: low, stage 2, stage 3 and up. */
        private float by(final float lo, final float mid, final float hi) {
            return stage >= 3 ? hi : stage == 2 ? mid : lo;
        }

        /**
         * Launch velocity for a gravity flight that lands on {@code at}, using the lower angle;
         * 45 degrees when out of reach, and straight along the look without a target.
         */
        public static Vec3 launch(final Vec3 from, final Vec3 look, final Vec3 at, final double speed) {
            if (at == null) return look.normalize().scale(speed);
            final Vec3 d = at.subtract(from);
            // Horizontal distance to the aim point.
            final double horiz = Math.sqrt(d.x * d.x + d.z * d.z);
            // A target straight above or below gets a direct throw at it.
            if (horiz < 1e-3) return d.normalize().scale(speed);
            final double v2 = speed * speed;
            // The discriminant of the projectile angle equation v⁴ - g(g·x² + 2·y·v²). A negative
            // value means the speed cannot reach the point.
            final double disc = v2 * v2 - GRAVITY * (GRAVITY * horiz * horiz + 2.0 * d.y * v2);
            // Taking the minus root gives the flatter of the two angles. Example: speed 2 at a
            // level target 10 away gives v² = 4 and a discriminant of about 15.878. The angle is
            // atan((4 - 3.9847) / 0.35), about 0.044 rad or 2.5 degrees.
            final double a = disc < 0.0 ? Math.PI / 4.0 : Math.atan((v2 - Math.sqrt(disc)) / (GRAVITY * horiz));
            return new Vec3(d.x / horiz * Math.cos(a), Math.sin(a), d.z / horiz * Math.cos(a)).scale(speed);
        }

        /** Position at flight time {@code t}. */
        public static Vec3 point(final Vec3 from, final Vec3 vel, final double t) {
            // Time is in ticks and may be fractional. The fall term is g·t²/2.
            return from.add(vel.scale(t)).add(0.0, -GRAVITY * t * t / 2.0, 0.0);
        }

        /** Heading at flight time {@code t}. */
        public static Vec3 heading(final Vec3 vel, final double t) {
            // The flight direction at time t: the velocity with gravity's pull g·t taken off its y
            // component.
            return new Vec3(vel.x, vel.y - GRAVITY * t, vel.z).normalize();
        }

        /** Length of the fly-back, by distance, between {@link #RETURN} and {@link #MAX_RETURN}. */
        public static int returnTicks(final Vec3 at, final Vec3 hand) {
            // Example: 21 blocks gives ceil(6.0) = 6, raised to 10. 56 blocks gives 16.
            return Mth.clamp((int) Math.ceil(at.distanceTo(hand) / 3.5), RETURN, MAX_RETURN);
        }

        /** Where {@code p} projects onto the segment {@code a}–{@code b}, as a fraction in [0, 1]. */
        public static double fraction(final Vec3 p, final Vec3 a, final Vec3 b) {
            final Vec3 ab = b.subtract(a);
            final double len2 = ab.lengthSqr();
            // A degenerate segment gives 0.
            return len2 < 1e-8 ? 0.0 : Mth.clamp(p.subtract(a).dot(ab) / len2, 0.0, 1.0);
        }

        /** Flight time at which the throw first hits a block, or {@link #MAX_FLIGHT}. */
        public static double landing(final Level level, final Vec3 from, final Vec3 vel, final Entity thrower) {
            // Simulates the same per-tick segments that tick() flies. A hit returns the whole
            // ticks plus the fraction of that tick travelled before the block.
            for (int i = 0; i < MAX_FLIGHT; i++) {
                final Vec3 now = point(from, vel, i);
                final Vec3 next = point(from, vel, i + 1);
                final BlockHitResult hit = level.clip(new ClipContext(now, next,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, thrower));
                if (hit.getType() == HitResult.Type.BLOCK)
                    return i + now.distanceTo(hit.getLocation()) / Math.max(1e-6, now.distanceTo(next));
            }
            return MAX_FLIGHT;
        }

        /** Where the caster catches the returning trident: above and right of the feet. */
        public static Vec3 catchPoint(final Vec3 feet, final Vec3 look) {
            final Vec3 flat = new Vec3(look.x, 0.0, look.z);
            // A vertical look falls back to +z.
            final Vec3 f = flat.lengthSqr() < 1e-6 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
            return feet.add(0.0, 2.45, 0.0).add(Move.rightOf(f).scale(0.55)).add(f.scale(0.1));
        }

        /**
         * The fly-back at progress {@code p}: {@code {position, heading, tilt axis}}. The trident
         * moves from behind the stop to the catch point, turns toward home early, and in the
         * second half spins a full extra turn onto the look's yaw.
         */
        public static Vec3[] back(final Vec3 stop, final Vec3 aimDir, final Vec3 catchPoint,
                                  final Vec3 look, final float p) {
            // The return starts half the trident's length behind the stop point, along the aim
            // direction.
            final Vec3 p0 = stop.subtract(aimDir.scale(HALF));
            // The position reaches the catch point at p = ARRIVE and stays there afterward.
            final Vec3 pos = p0.lerp(catchPoint, smooth(Mth.clamp(p / ARRIVE, 0.0F, 1.0F)));
            final Vec3 toHand = catchPoint.subtract(p0);
            final Vec3 home = toHand.lengthSqr() < 1e-4 ? aimDir.scale(-1.0) : toHand.normalize();
            // Turning toward home is complete by p = 0.2.
            final float turn = smooth(Mth.clamp(p / 0.2F, 0.0F, 1.0F));
            final Vec3 axis = axisBetween(aimDir, home);
            Vec3 heading = rotate(aimDir, axis, angle(aimDir, home) * turn);
            // The spin runs from p = 0.45 to 1.
            final float swing = Mth.clamp((p - 0.45F) / 0.55F, 0.0F, 1.0F);
            if (swing > 0.0F) {
                final Vec3 homeFlat = new Vec3(home.x, 0.0, home.z);
                final Vec3 lookFlat = new Vec3(look.x, 0.0, look.z);
                final Vec3 a = homeFlat.lengthSqr() < 1e-6 ? lookFlat.scale(-1.0) : homeFlat.normalize();
                final Vec3 b = lookFlat.lengthSqr() < 1e-6 ? a.scale(-1.0) : lookFlat.normalize();
                final double aYaw = Math.atan2(a.z, a.x);
                final double delta = Mth.wrapDegrees(Math.toDegrees(Math.atan2(b.z, b.x) - aYaw)) * Mth.DEG_TO_RAD;
                final double swingYaw = aYaw
                        + (delta + (delta >= 0.0 ? Mth.TWO_PI : -Mth.TWO_PI)) * (1.0F - (1.0F - swing) * (1.0F - swing));
                final Vec3 swingDir = new Vec3(Math.cos(swingYaw), 0.0, Math.sin(swingYaw));
                final float blend = Mth.clamp(swing / 0.25F, 0.0F, 1.0F);
                // The spin heading is blended in over the first quarter of the swing.
                heading = heading.scale(1.0F - blend).add(swingDir.scale(blend)).normalize();
            }
            final Vec3 side = heading.cross(new Vec3(0.0, 1.0, 0.0));
            // The tilt axis is horizontal beside the heading. It falls back to the turn axis when
            // the heading is vertical.
            return new Vec3[] { pos, heading, side.lengthSqr() < 1e-6 ? axis : side.normalize() };
        }

        /**
         * Smoothstep: 0.5 maps to 0.5 and 0.25 to 0.15625.
         */
        private static float smooth(final float t) { return t * t * (3.0F - 2.0F * t); }

        private static double angle(final Vec3 a, final Vec3 b) {
            // The clamp stops rounding just past ±1 from turning acos into NaN.
            return Math.acos(Mth.clamp(a.normalize().dot(b.normalize()), -1.0, 1.0));
        }

        /** Rotation axis from {@code a} to {@code b}, with fallbacks when they are parallel. */
        private static Vec3 axisBetween(final Vec3 a, final Vec3 b) {
            // Parallel vectors have no cross product, so it tries up and then x as fallbacks.
            Vec3 axis = a.cross(b);
            if (axis.lengthSqr() < 1e-6) {
                axis = a.cross(new Vec3(0.0, 1.0, 0.0));
                if (axis.lengthSqr() < 1e-6) axis = a.cross(new Vec3(1.0, 0.0, 0.0));
            }
            return axis.normalize();
        }

        /** Rodrigues rotation of {@code v} about the unit {@code axis}. */
        private static Vec3 rotate(final Vec3 v, final Vec3 axis, final double angle) {
            final double cos = Math.cos(angle);
            final double sin = Math.sin(angle);
            // v·cosθ + (k × v)·sinθ + k(k·v)(1 - cosθ).
            return v.scale(cos).add(axis.cross(v).scale(sin)).add(axis.scale(axis.dot(v) * (1.0 - cos)));
        }

        /**
         * Reports the launch point and launch velocity, from which the arc can be recomputed with
         * point().
         */
        @Override public Vec3 aim() { return start; }
        @Override public Vec3 extra() { return vel; }

        @Override protected void tick(final int t) {
            // Stage 0 does nothing at all.
            if (stage == 0) return;
            if (t == 0) {
                sound(SoundEvents.TRIDENT_THROW.value(), start, by(0.75F, 1.0F, 1.0F), by(1.2F, 1.0F, 0.8F));
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, start, 0.6F, 0.7F);
            }
            // stuck is checked before stopped, because strike() sets both.
            if (stuck != null) { recall(t); return; }
            if (stopped) { flyBack(t); return; }

            // Each tick flies the arc from time t to t + 1.
            final Vec3 from = point(start, vel, t);
            Vec3 to = point(start, vel, t + 1);
            double frac = 1.0;
            final BlockHitResult wall = level.clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (wall.getType() == HitResult.Type.BLOCK) {
                // frac is the fraction of this tick's flight reached before the block.
                frac = from.distanceTo(wall.getLocation()) / Math.max(1e-6, from.distanceTo(to));
                to = wall.getLocation();
            }
            // The first body along this tick's stretch of flight.
            LivingEntity first = null;
            double firstAt = Double.MAX_VALUE;
            for (final LivingEntity o : along(from, to, 0.5)) {
                if (o == caster || Fighting.immune(o) || o.isAlliedTo(caster)) continue;
                // Bodies are ordered by where their centre projects onto the segment, scaled by
                // frac into the tick's full length. The caster, immune and allied bodies are
                // skipped.
                final double f = fraction(o.position().add(0.0, o.getBbHeight() * 0.5, 0.0), from, to) * frac;
                if (f < firstAt) { firstAt = f; first = o; }
            }
            // A body reached on this tick's segment is struck in preference to a block hit on the
            // same tick.
            if (first != null) { strike(first, t, t + firstAt); return; }
            if (wall.getType() == HitResult.Type.BLOCK) {
                stopped = true;
                // The stop time includes the fraction of the tick, so the fly-back starts from the
                // exact wall point.
                stopT = t + frac;
                stopDir = heading(vel, stopT);
                sound(SoundEvents.TRIDENT_HIT_GROUND, to, 0.9F, 1.0F);
                sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, to, 0.6F, 0.8F);
                final BlockState state = level.getBlockState(wall.getBlockPos());
                if (!state.isAir())
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                            to.subtract(stopDir.scale(0.1)), 16, 0.2, 0.2, 0.2, 0.15);
                return;
            }
            final Vec3 ground = floorUnder(to, 1.8);
            // The identity check treats getting to back as no floor within 1.8, so dust trails
            // only over nearby ground.
            if (ground != to) BasicMoves.dust(this, ground, (int) by(2.0F, 3.0F, 6.0F), 0.3, 0.05);
            // Running out of flight stops the trident in mid-air, and the fly-back starts from
            // there.
            if (t + 1 >= MAX_FLIGHT) {
                stopped = true;
                stopT = MAX_FLIGHT;
                stopDir = heading(vel, stopT);
            }
        }

        /** The trident lodges in {@code o}: pin, hit, and tell clients where the caster will arrive. */
        private void strike(final LivingEntity o, final int tick, final double at) {
            stuck = o; stuckTick = tick;
            stopped = true; stopT = at;
            stopDir = heading(vel, stopT);
            pin(o);
            final Vec3 chest = Move.chest(o);
            // Lodging deals 3, 5 or 8 by stage.
            hit(o, by(3, 5, 8), null);
            particles(ParticleTypes.CRIT, chest, 8, 0.25, 0.25);
            sound(SoundEvents.TRIDENT_HIT, chest, 1.0F, 0.9F);
            sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, chest, 0.8F, 1.0F);
            sound(SoundEvents.PLAYER_ATTACK_CRIT, chest, 0.7F, by(1.3F, 1.1F, 0.8F));
            if (stage >= 3) {
                sound(SoundEvents.MACE_SMASH_AIR, chest, 0.6F, 1.2F);
                BasicMoves.dust(this, o.position(), 14, 0.6, 0.12);
            }
            // The caster will arrive behind the victim, back along the throw line, on the floor.
            final Vec3 where = o.position();
            final Vec3 flat = new Vec3(stopDir.x, 0.0, stopDir.z);
            final Vec3 dir = flat.lengthSqr() < 1e-6 ? forward : flat.normalize();
            // The caster arrives behind the victim, back along the flat stop direction, by GRIP or
            // by half the victim's width plus 0.5, whichever is larger.
            final Vec3 outward = freeAlong(where, where.subtract(dir.scale(Math.max(GRIP, o.getBbWidth() * 0.5 + 0.5))));
            final Vec3 lifted = outward.add(0.0, 0.6, 0.0);
            final Vec3 lowered = floorUnder(lifted, 2.0);
            // From 0.6 up, it looks 2 blocks down for a floor. When none is found, the unlifted
            // spot is used.
            arrive = lowered == lifted ? outward : lowered;
            arriveYaw = yawOf(where.subtract(arrive));
            // The tip shown to clients sinks DEPTH past the stop point.
            final Vec3 tip = point(start, vel, stopT).add(stopDir.scale(DEPTH));
            Fighting.tell(caster, new FxPayload(skill.ordinal(), caster.getId(), o.getId(),
                    caster.position(), tip, arrive, new Vec3(stopT, STRUCK, stage), arriveYaw, seed, new int[0]));
        }

        /** After a lodge: blink behind the victim, hold, then strike it free. */
        private void recall(final int t) {
            final int blinkAt = stuckTick + WARP;
            // The blink happens 3 ticks after the lodge and the freeing blow 4 ticks after that.
            final int end = blinkAt + RIP;
            if (t == blinkAt) {
                sound(SoundEvents.TRIDENT_RIPTIDE_2.value(), caster.position().add(0.0, 1.0, 0.0), 0.6F, 1.5F);
                final Vec3 raised = arrive.add(0.0, 0.2, 0.0);
                // The caster floats when there is no floor within 0.5 below the arrival spot.
                float_(floorUnder(raised, 0.5) == raised);
                blink(arrive, arriveYaw);
                final Vec3 at = arrive.add(0.0, 1.0, 0.0);
                sound(SoundEvents.TRIDENT_RIPTIDE_1.value(), at, 0.7F, 1.3F);
                sound(SoundEvents.AMETHYST_BLOCK_CHIME, at, 0.8F, 1.7F);
                sound(SoundEvents.PLAYER_ATTACK_STRONG, Move.chest(stuck), 0.6F, 0.8F);
                BasicMoves.dust(this, arrive, 8, 0.4, 0.06);
            }
            // hold() runs on each tick strictly between the blink and the freeing blow.
            if (t > blinkAt && t < end) hold();
            if (t == end) {
                // The victim is unpinned before the hit so the knockback can move it.
                unpinAll();
                float_(false);
                final Vec3 flat = new Vec3(stopDir.x, 0.0, stopDir.z);
                final Vec3 dir = flat.lengthSqr() < 1e-6 ? forward : flat.normalize();
                final Vec3 at = Move.chest(stuck);
                // The freeing blow deals 2, 3 or 5 by stage, pushed along the throw's flat
                // direction.
                if (hit(stuck, by(2, 3, 5), dir.scale(by(0.4F, 0.55F, 0.75F)).add(0.0, 0.2, 0.0))) {
                    particles(ParticleTypes.CRIT, at, 6, 0.25, 0.25);
                }
                sound(SoundEvents.TRIDENT_HIT, at, 0.9F, 0.75F);
                sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, at, 0.7F, 0.9F);
                sound(SoundEvents.ARMOR_EQUIP_IRON.value(), caster.getEyePosition(), 0.5F, 1.4F);
            }
        }

        @Override boolean done() {
            return super.done()
                    || stuck != null && age > stuckTick + WARP + RIP + 2
                    || stuck == null && stopped
                       && age > stopT + LODGE + returnTicks(point(start, vel, stopT), start) + 2.0;
        }

        /** The trident rests {@link #LODGE} ticks, then flies back, striking what it passes once each. */
        private void flyBack(final int t) {
            // The fly-back length is measured against the fixed launch hand, while the catch point
            // follows the caster's current position.
            final Vec3 stop = point(start, vel, stopT);
            final double leave = stopT + LODGE;
            final int ticks = returnTicks(stop, start);
            final float was = (float) Mth.clamp((t - 1 - leave) / ticks, 0.0, 1.0);
            // Progress on the previous and current tick. Each one-shot sound fires on the tick its
            // threshold is crossed.
            final float now = (float) Mth.clamp((t - leave) / ticks, 0.0, 1.0);
            final Vec3 look = caster.getLookAngle();
            final Vec3 grip = catchPoint(caster.position(), look);
            if (was <= 0.0F && now > 0.0F) sound(SoundEvents.TRIDENT_RIPTIDE_1.value(), stop, 0.5F, 1.6F);
            if (was < 0.45F && now >= 0.45F) sound(SoundEvents.PLAYER_ATTACK_SWEEP, grip, 0.45F, 1.7F);
            // Strikes only while moving and before ARRIVE.
            if (now > was && was < ARRIVE) {
                final Vec3[] from = back(stop, stopDir, grip, look, was);
                final Vec3[] to = back(stop, stopDir, grip, look, now);
                // The swept segment runs from last tick's position to this tick's tip, HALF ahead
                // along the heading.
                for (final LivingEntity o : along(from[0], to[0].add(to[1].scale(HALF)), 0.55)) {
                    if (o == caster || Fighting.immune(o) || !struckBack.add(o)) continue;
                    final Vec3 d = grip.subtract(o.position());
                    final Vec3 flat = new Vec3(d.x, 0.0, d.z);
                    // The pull is horizontal, toward the catch point. It is zero when the body
                    // stands under the catch point.
                    final Vec3 pull = flat.lengthSqr() < 1e-4 ? Vec3.ZERO : flat.normalize();
                    hit(o, by(2.5F, 3.5F, 5.0F), pull.scale(0.35).add(0.0, 0.12, 0.0));
                    particles(ParticleTypes.CRIT, Move.chest(o), 6, 0.25, 0.25);
                    sound(SoundEvents.TRIDENT_HIT, Move.chest(o), 0.9F, 1.2F);
                    sound(SoundEvents.PLAYER_ATTACK_STRONG, Move.chest(o), 0.6F, 1.2F);
                }
            }
            if (was < 1.0F && now >= 1.0F) {
                sound(SoundEvents.TRIDENT_RETURN, caster.getEyePosition(), 0.7F, 1.3F);
                sound(SoundEvents.ARMOR_EQUIP_IRON.value(), caster.getEyePosition(), 0.5F, 1.4F);
            }
        }
    }

    // ===== Rift =========================================================================

    /**
     * Step 2 reaches through to {@link #THROUGH}; the finisher swaps places with a small enough
     * target within {@link #SWAP_RANGE} before it strikes.
     */
    public static final class RiftBasic extends Basic {
        public static final double REACH = 3.0;
        public static final double THROUGH = 7.0;
        public static final double SWAP_RANGE = 6.0;
        /**
         * The finisher's blow lands on tick 8, three ticks after the swap.
         */
        public static final int[]  HIT   = { 2, 2, 3, 8 };
        /** Tick of the swap. */
        public static final int SWAP = 5;
        private static final float[] DAMAGE = { 3, 3, 4, 5 };

        private final boolean swaps;
        /**
         * The caster's position just before the swap, where the target is moved to.
         */
        private Vec3 casterSpot;

        public RiftBasic(final ServerPlayer caster, final LivingEntity target, final long seed, final int step) {
            super(FightSkill.RIFT_BASIC, caster, target, seed, step, 0, 22);
            // Only a finisher swaps, with a target no wider than 1.6, no taller than 3.0 and
            // within 6 blocks horizontally.
            swaps = step == 3 && target != null && target.getBbWidth() <= 1.6 && target.getBbHeight() <= 3.0
                    && BasicMoves.gap(origin, target) <= SWAP_RANGE;
            // Only steps 0 and 1 lunge. Step 2 reaches through to THROUGH instead, and the
            // finisher relies on the swap.
            if (step < 2) planLunge(REACH, 0.8, HIT[step]);
        }

        /**
         * When swapping, extra() reports where the target stood at cast, since swaps implies a
         * non-null target.
         */
        @Override public Vec3 extra() { return swaps ? target.position() : lungeEnd; }
        /**
         * The third component is 1 when the finisher swaps, else 0.
         */
        @Override public Vec3 aux()   { return new Vec3(step, variant, swaps ? 1.0 : 0.0); }

        @Override protected void tick(final int t) {
            if (lunging(t)) return;
            final Vec3 at = aim();
            if (step == 3 && t == 0) {
                sound(SoundEvents.PORTAL_TRIGGER, origin, 0.25F, 2.0F);
                // The target is pinned from tick 0 so it cannot move before the swap.
                if (swaps) pin(target);
            }
            if (swaps && t == 1) {
                sound(SoundEvents.AMETHYST_CLUSTER_BREAK, origin, 0.7F, 0.7F);
                sound(SoundEvents.CHORUS_FRUIT_TELEPORT, origin, 0.5F, 0.6F);
                sound(SoundEvents.CHORUS_FRUIT_TELEPORT, target.position(), 0.5F, 0.6F);
            }
            // A swing sound leads the blow by one tick for steps 0, 1 and 3. Step 2 has none.
            if (step < 2 && t == HIT[step] - 1 || step == 3 && t == HIT[3] - 1)
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, caster.position(), 0.35F, 1.55F + step * 0.08F);
            if (swaps && t == SWAP) {
                // A dead target cancels the swap. casterSpot then stays null, and the finisher's
                // blow falls back to the plain knock.
                if (!target.isAlive()) return;
                // Caster lands just beyond the target; the target is moved to the caster's spot.
                casterSpot = caster.position();
                final Vec3 them = target.position();
                final Vec3 d = new Vec3(them.x - casterSpot.x, 0.0, them.z - casterSpot.z);
                final Vec3 spot = freeAlong(them,
                        them.add((d.lengthSqr() < 1e-4 ? forward : d.normalize()).scale(target.getBbWidth() * 0.5 + 0.7)));
                // The caster blinks there facing back toward its old spot.
                blink(spot, yawOf(casterSpot.subtract(spot)));
                movePinned(target, casterSpot);
                sound(SoundEvents.ENDERMAN_TELEPORT, them, 0.6F, 1.4F);
                sound(SoundEvents.ENDERMAN_TELEPORT, casterSpot, 0.6F, 1.2F);
                return;
            }
            // Pins are released on the hit tick, before the blow.
            if (t != HIT[step]) return;
            if (swaps) unpinAll();

            // Step 2 reaches THROUGH, 7 blocks, with a height window of 3.0.
            final double reach = step == 2 ? THROUGH : REACH;
            if (target != null && target.isAlive() && BasicMoves.gap(caster.position(), target) <= reach + 0.4
                    && Math.abs(target.getY() - caster.getY()) < 3.0) {
                final Vec3 knock;
                if (swaps && casterSpot != null) {
                    final Vec3 d = casterSpot.subtract(caster.position());
                    final Vec3 flat = new Vec3(d.x, 0.0, d.z);
                    // After a swap, the blow pushes the target from the caster's new spot toward
                    // the old one, which is where the target now stands.
                    knock = (flat.lengthSqr() < 1e-4 ? forward : flat.normalize()).scale(0.8).add(0.0, 0.3, 0.0);
                } else knock = step == 3 ? forward.scale(0.5).add(0.0, 0.2, 0.0) : forward.scale(0.1).add(0.0, 0.04, 0.0);
                if (hit(target, DAMAGE[step], knock))
                    particles(ParticleTypes.CRIT, Move.chest(target), step >= 2 ? 6 : 3, 0.2, 0.2);
                sound(step == 3 ? SoundEvents.PLAYER_ATTACK_KNOCKBACK : SoundEvents.PLAYER_ATTACK_STRONG, Move.chest(target),
                        step >= 2 ? 0.9F : 0.55F, step == 3 ? 0.9F : 1.35F + step * 0.1F);
                sound(SoundEvents.AMETHYST_BLOCK_HIT, Move.chest(target), 0.6F, 1.6F);
                sound(SoundEvents.AMETHYST_CLUSTER_BREAK, Move.chest(target), step >= 2 ? 0.8F : 0.5F,
                        step == 3 ? 0.8F : 1.3F);
                if (step == 3) sound(SoundEvents.ENDERMAN_TELEPORT, Move.chest(target), 0.5F, 0.6F);
            } else sound(SoundEvents.PLAYER_ATTACK_WEAK, at, 0.45F, 1.5F);
            // The portal sound plays on step 2 whether it hit or missed.
            if (step == 2) sound(SoundEvents.PORTAL_TRIGGER, at, 0.2F, 2.0F);
        }
    }

    // ===== Valkyrie =====================================================================

    /** The finisher rises {@link #RISE} blocks over {@link #CLIMB} ticks and crashes down ahead. */
    public static final class ValkyrieBasic extends Basic {
        public static final double REACH = 3.4;
        public static final int[]  HIT   = { 3, 3, 3, 6 };
        private static final float[] DAMAGE = { 4, 4, 5, 7 };
        public static final double RISE = 1.3;
        public static final double DIVE_RUN = 1.8;
        /**
         * Rise ticks of the finisher's arc. It falls for the remaining HIT[3] - CLIMB = 3 ticks.
         */
        public static final int CLIMB = 3;

        private final Vec3 peak;

        public ValkyrieBasic(final ServerPlayer caster, final LivingEntity target, final long seed, final int step) {
            // The finisher ends after 26 ticks instead of 22.
            super(FightSkill.VALKYRIE_BASIC, caster, target, seed, step, 0, step == 3 ? 26 : 22);
            if (step == 3) {
                // The peak is 1.3 blocks up and 0.3 ahead.
                peak = origin.add(0.0, RISE, 0.0).add(forward.scale(0.3));
                // The dive lands 2 blocks short of the target, with the run clamped to 0.4 through
                // 1.8. Example: a gap of 3 gives 1.0. Without a target it runs 1.0.
                final double run = this.target != null ? Mth.clamp(BasicMoves.gap(origin, this.target) - 2.0, 0.4, DIVE_RUN) : 1.0;
                // The landing is lifted 0.5 and then dropped to a floor up to 3 blocks below.
                // lungeTicks stays 0, so the finisher never uses lunging.
                lungeEnd = floorUnder(freeAlong(origin, origin.add(forward.scale(run))).add(0.0, 0.5, 0.0), 3.0);
            } else {
                peak = origin;
                planLunge(REACH, step == 0 ? 1.6 : 1.0, HIT[step]);
            }
        }

        /** Position at tick {@code f}: an ease-out rise to {@code peak}, then an accelerating fall to {@code end}. */
        public static Vec3 skyFall(final Vec3 from, final Vec3 peak, final Vec3 end, final float f) {
            if (f <= CLIMB) {
                final float up = Mth.clamp(f / CLIMB, 0.0F, 1.0F);
                // Example: at f = 1 the rise is 1 - (2/3)², about 0.56 of the way. At f = 3 it
                // reaches the peak.
                return from.lerp(peak, 1.0F - (1.0F - up) * (1.0F - up));
            }
            final float down = Mth.clamp((f - CLIMB) / (HIT[3] - CLIMB), 0.0F, 1.0F);
            // Example: at f = 4 the fall is (1/3)², about 0.11 of the way. At f = 6 it reaches the
            // end.
            return peak.lerp(end, down * down);
        }

        @Override protected void tick(final int t) {
            if (step == 3) {
                if (t < HIT[3]) {
                    // The position after tick t is passed as f = t + 1, so the caster lands on the
                    // end as tick 5 completes.
                    steer(skyFall(origin, peak, lungeEnd, t + 1));
                    if (t == 0) {
                        sound(SoundEvents.ENDER_DRAGON_FLAP, origin, 0.5F, 1.5F);
                        particlesForOthers(ParticleTypes.CLOUD, origin.add(0.0, 0.1, 0.0), 6, 0.4, 0.04);
                    }
                    return;
                }
                // Steering stops on the landing tick.
                if (t == HIT[3]) float_(false);
            } else if (lunging(t)) return;
            if (t != HIT[step]) return;

            final Vec3 c = caster.position();
            final List<LivingEntity> victims = new ArrayList<>();
            switch (step) {
                case 0 -> {
                    for (final LivingEntity o : around(c.add(0.0, 1.0, 0.0), 4.0)) {
                        final Vec3 d = o.position().subtract(c);
                        final Vec3 flat = new Vec3(d.x, 0.0, d.z);
                        // Step 0 covers reach and about 60 degrees either side of forward.
                        if (BasicMoves.gap(c, o) <= REACH
                                && (flat.length() < 1.2 || flat.normalize().dot(forward) > 0.5)) victims.add(o);
                    }
                }
                case 1 -> {                                   // all around
                    for (final LivingEntity o : around(c.add(0.0, 1.0, 0.0), 3.4))
                        if (BasicMoves.gap(c, o) <= 3.1) victims.add(o);
                }
                case 2 -> {
                    for (final LivingEntity o : around(c.add(0.0, 1.2, 0.0), 4.2)) {
                        final Vec3 d = o.position().subtract(c);
                        final Vec3 flat = new Vec3(d.x, 0.0, d.z);
                        if (BasicMoves.gap(c, o) <= REACH + 0.3
                                && (flat.length() < 1.2 || flat.normalize().dot(forward) > 0.05)) victims.add(o);
                    }
                }
                // The finisher hits everything in a 2.4-block sphere 1.2 ahead of where it lands.
                default -> victims.addAll(around(c.add(forward.scale(1.2)).add(0.0, 0.6, 0.0), 2.4));
            }
            // Step 2 adds the target at a wider reach margin, 0.8 against 0.5.
            if (inReach(REACH + (step == 2 ? 0.8 : 0.5)) && !victims.contains(target)) victims.add(target);

            final Vec3 right = Move.rightOf(forward);
            final Vec3 knock = switch (step) {
                case 0 -> forward.scale(0.12).add(0.0, 0.18, 0.0);
                case 1 -> forward.scale(0.15).add(0.0, 0.05, 0.0);
                case 2 -> right.scale(0.55).add(forward.scale(0.25)).add(0.0, 0.2, 0.0);
                default -> forward.scale(0.8).add(0.0, 0.35, 0.0);
            };
            boolean connected = false;
            for (final LivingEntity o : victims) {
                // Step 1 pushes each victim away from the caster. The other steps share one knock.
                if (hit(o, DAMAGE[step], step == 1 ? away(c, o, 0.25, 0.08) : knock)) {
                    connected = true;
                    particles(ParticleTypes.CRIT, Move.chest(o), step == 3 ? 8 : 4, 0.25, 0.25);
                }
            }
            final Vec3 mark = aim();
            switch (step) {
                case 0 -> sound(SoundEvents.PLAYER_ATTACK_SWEEP, mark, 0.65F, 1.45F);
                case 1 -> {
                    sound(SoundEvents.PLAYER_ATTACK_SWEEP, mark, 0.7F, 1.2F);
                    sound(SoundEvents.PHANTOM_FLAP, c, 0.5F, 1.6F);
                }
                case 2 -> {
                    sound(SoundEvents.ENDER_DRAGON_FLAP, c, 0.6F, 1.7F);
                    sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, mark, 0.7F, 1.2F);
                }
                default -> {
                    sound(SoundEvents.MACE_SMASH_GROUND, c, 0.6F, 1.4F);
                    sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, c, 0.4F, 1.6F);
                    final BlockState g = groundBlock(c);
                    if (!g.isAir())
                        particles(new BlockParticleOption(ParticleTypes.BLOCK, g),
                                c.add(forward.scale(1.0)).add(0.0, 0.1, 0.0), 16, 0.9, 0.05, 0.9, 0.15);
                }
            }
            if (connected) {
                final boolean finisher = step == 3;
                sound(finisher ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_STRONG, mark,
                        finisher ? 1.0F : 0.6F, finisher ? 0.9F : 1.4F);
            }
        }
    }

    // ===== Reaper =======================================================================

    /**
     * Scythe sweeps. Step 2 hooks along a line and drags victims in; the finisher spins with a
     * pull at {@link #SPIN_HIT} before its slam; variant 8 is the plunge.
     */
    public static final class ReaperBasic extends Basic {
        public static final double REACH = 4.0;
        public static final int[]  HIT   = { 3, 3, 5, 7 };
        /**
         * The finisher's spin lands on tick 4, three ticks before its slam on tick 7.
         */
        public static final int SPIN_HIT = 4;
        /**
         * Step 2 lunges toward this shorter reach.
         */
        static final double HOOK_REACH = 2.6;
        private static final float[] DAMAGE = { 5, 5, 6, 8 };
        public static final double PLUNGE_SPEED = 1.0;
        public static final double PLUNGE_DEPTH = 8.0;

        private final Chain chain;
        private final int  hitAt;
        private final Vec3 landing;

        ReaperBasic(final ServerPlayer caster, final LivingEntity target, final long seed,
                    final int step, final int variant, final Chain chain) {
            // Reaper moves run up to 28 ticks.
            super(FightSkill.REAPER_BASIC, caster, target, seed, step, variant, 28);
            this.chain = chain;
            if (variant == Combo.PLUNGING_REAP) {
                final Vec3 g = floorUnder(origin, PLUNGE_DEPTH);
                final double drop = origin.y - g.y;
                landing = drop > 0.3 ? g : origin;
                hitAt = plungeTicks(drop);
            } else {
                landing = origin;
                hitAt = HIT[step];
                // The hook lunges up to 2.4 toward HOOK_REACH. The lunge lasts at most 3 ticks, so
                // the slower steps wait after the dash.
                planLunge(step == 2 ? HOOK_REACH : REACH, step == 2 ? 2.4 : 1.0, Math.min(hitAt, 3));
            }
        }

        public static int plungeTicks(final double drop) {
            // Example: a drop of 8 gives 8 ticks. The result is clamped to 1 through 9, and a drop
            // of 0.3 or less takes 2 ticks.
            return drop > 0.3 ? Mth.clamp((int) Math.ceil(drop / PLUNGE_SPEED), 1, 9) : 2;
        }

        /**
         * During a plunge, extra() reports the landing spot instead of the lunge end.
         */
        @Override public Vec3 extra() { return variant == Combo.PLUNGING_REAP ? landing : lungeEnd; }
        /**
         * The third component carries the combo momentum.
         */
        @Override public Vec3 aux()   { return new Vec3(step, variant, chain.combo.momentum()); }

        @Override protected void tick(final int t) {
            final boolean plunge = variant == Combo.PLUNGING_REAP;
            if (plunge && t < hitAt && landing != origin) {
                final float f = (float) (t + 1) / hitAt;
                steer(origin.lerp(landing, f * f));
                return;
            }
            if (plunge && t == hitAt) float_(false);
            if (!plunge && lunging(t)) return;

            final Vec3 c = caster.position();
            // The spin returns before the hit check, so it never doubles as the slam.
            if (!plunge && step == 3 && t == SPIN_HIT) {
                // The spin ahead of the slam pulls everyone close inward.
                for (final LivingEntity o : around(c.add(0.0, 1.0, 0.0), 4.0)) {
                    if (BasicMoves.gap(c, o) <= 3.8) {
                        final Vec3 d = c.subtract(o.position());
                        final Vec3 flat = new Vec3(d.x, 0.0, d.z);
                        // Each body within a 3.8-block gap takes 3 and is pulled toward the
                        // caster. A body standing on the caster gets no horizontal push.
                        hit(o, 3.0F, flat.lengthSqr() < 1e-4 ? Vec3.ZERO : flat.normalize().scale(0.2).add(0.0, 0.1, 0.0));
                    }
                }
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, c, 0.8F, 0.75F);
                return;
            }
            if (t != hitAt) return;

            final List<LivingEntity> victims = new ArrayList<>();
            if (plunge) {
                // The plunge hits everything in a 2.8-block sphere just ahead of where it lands.
                victims.addAll(around(c.add(forward.scale(0.8)).add(0.0, 0.6, 0.0), 2.8));
            } else if (step == 2) {
                final Vec3 mid = c.add(0.0, 1.2, 0.0);
                // The hook covers a 5-block line with a wide radius of 0.8.
                victims.addAll(along(mid, mid.add(forward.scale(5.0)), 0.8));
            } else if (step == 3) {
                // The finisher hits everything within 4 blocks, in any direction.
                victims.addAll(around(c.add(0.0, 1.0, 0.0), 4.0));
            } else for (final LivingEntity o : around(c.add(0.0, 1.0, 0.0), 4.6)) {
                final Vec3 d = o.position().subtract(c);
                final Vec3 flat = new Vec3(d.x, 0.0, d.z);
                // A cosine above -0.1 reaches slightly behind the caster's sides.
                if (BasicMoves.gap(c, o) <= REACH && (flat.length() < 1.2 || flat.normalize().dot(forward) > -0.1))
                    victims.add(o);
            }
            // The target is added when within 4.6 and missed by the shape.
            if (inReach(4.6) && !victims.contains(target)) victims.add(target);

            final float damage = plunge ? 7.0F : DAMAGE[step];
            boolean connected = false;
            for (final LivingEntity o : victims) {
                final Vec3 knock;
                if (plunge) knock = away(c, o, 0.6, 0.5);
                else if (step == 2) {
                    // The hook drags toward a point just ahead of the caster.
                    final Vec3 d = c.add(forward.scale(1.4)).subtract(o.position());
                    // The pull scales with distance. Example: a body 4 blocks ahead gets 0.35 ×
                    // (1.4 - 4) = -0.91 back toward the caster.
                    knock = new Vec3(d.x, 0.0, d.z).scale(0.35).add(0.0, 0.12, 0.0);
                } else if (step == 3) knock = away(c, o, 0.95, 0.42);
                else knock = Move.rightOf(forward).scale(step == 0 ? -0.35 : 0.35).add(forward.scale(0.15))
                        .add(0.0, 0.08, 0.0);
                if (hit(o, damage, knock)) {
                    connected = true;
                    particles(new DustParticleOptions(11538462, 1.1F), Move.chest(o), 6, 0.3, 0.05);
                }
            }
            final Vec3 mark = aim();
            if (step == 2 && !plunge) {
                sound(SoundEvents.CHAIN_HIT, mark, 0.8F, 0.8F);
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, mark, 0.6F, 1.1F);
            } else if (step != 3 && !plunge) {
                // Sweep pitch rises 0.06 per point of combo momentum.
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, mark, 0.8F, 0.85F + 0.06F * chain.combo.momentum());
            } else {
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, c, 0.9F, 0.65F);
                sound(SoundEvents.MACE_SMASH_GROUND, c, 0.7F, 0.9F);
                final BlockState g = groundBlock(c);
                if (!g.isAir())
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, g),
                            c.add(forward.scale(1.2)).add(0.0, 0.1, 0.0), 22, 1.0, 0.05, 1.0, 0.18);
            }
            if (connected) {
                final boolean heavy = step == 3 || plunge;
                sound(heavy ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_STRONG, mark,
                        heavy ? 1.0F : 0.75F, heavy ? 0.8F : 1.0F);
            }
        }
    }

    // ===== Titan ========================================================================

    /** Slow heavy swings; the finisher and the drop (variant 9) crash into the ground ahead. */
    public static final class TitanBasic extends Basic {
        public static final double REACH = 4.5;
        public static final int[]  HIT   = { 6, 6, 6, 10 };
        private static final float[] DAMAGE = { 6, 6, 7, 10 };
        /**
         * Radius of the crash sphere, centred CRASH_AHEAD blocks in front of the caster.
         */
        public static final double CRASH_RADIUS = 3.6;
        public static final double CRASH_AHEAD = 1.6;
        public static final double DROP_SPEED = 1.2;
        public static final double DROP_DEPTH = 10.0;
        private static final DustParticleOptions EMBER = new DustParticleOptions(16738842, 1.0F);

        private final int  hitAt;
        private final Vec3 landing;

        TitanBasic(final ServerPlayer caster, final LivingEntity target, final long seed,
                   final int step, final int variant) {
            // Titan moves run up to 34 ticks.
            super(FightSkill.TITAN_BASIC, caster, target, seed, step, variant, 34);
            if (variant == Combo.CRASH_DOWN) {
                final Vec3 g = floorUnder(origin, DROP_DEPTH);
                final double drop = origin.y - g.y;
                landing = drop > 0.3 ? g : origin;
                hitAt = dropTicks(drop);
            } else {
                landing = origin;
                hitAt = HIT[step];
                // The finisher lunges up to 1.8 over 7 ticks. Other steps lunge up to 0.9 over 4
                // ticks, leaving 2 idle ticks before their tick-6 blow.
                planLunge(REACH, step == 3 ? 1.8 : 0.9, step == 3 ? 7 : Math.min(hitAt, 4));
            }
        }

        public static int dropTicks(final double drop) {
            // Example: a drop of 6 gives ceil(5.0) + 2 = 7 ticks. The result is clamped to 3
            // through 11, and a drop of 0.3 or less takes 3 ticks.
            return drop > 0.3 ? Mth.clamp((int) Math.ceil(drop / DROP_SPEED) + 2, 3, 11) : 3;
        }

        /**
         * During a drop, extra() reports the landing spot instead of the lunge end.
         */
        @Override public Vec3 extra() { return variant == Combo.CRASH_DOWN ? landing : lungeEnd; }
        @Override public Vec3 aux()   { return new Vec3(step, variant, 0.0); }

        @Override protected void tick(final int t) {
            final boolean drop = variant == Combo.CRASH_DOWN;
            if (drop && t < hitAt && landing != origin) {
                // A tick of hang before the fall.
                final float f = Mth.clamp((float) (t - 1) / (hitAt - 2), 0.0F, 1.0F);
                steer(origin.lerp(landing, f * f));
                return;
            }
            if (drop && t == hitAt) float_(false);
            if (!drop && lunging(t)) return;
            if (t != hitAt) return;

            final Vec3 c = caster.position();
            final boolean crash = drop || step == 3;
            final List<LivingEntity> victims = new ArrayList<>();
            // The impact point is CRASH_AHEAD blocks in front of the caster, on the ground plane.
            final Vec3 impact = c.add(forward.scale(CRASH_AHEAD));
            if (crash) {
                victims.addAll(around(impact.add(0.0, 0.8, 0.0), CRASH_RADIUS));
            } else for (final LivingEntity o : around(c.add(0.0, 1.0, 0.0), REACH + 0.6)) {
                final Vec3 d = o.position().subtract(c);
                final Vec3 flat = new Vec3(d.x, 0.0, d.z);
                // A cosine above 0 accepts anything in the front half.
                if (BasicMoves.gap(c, o) <= REACH && (flat.length() < 1.2 || flat.normalize().dot(forward) > 0.0))
                    victims.add(o);
            }
            if (inReach(REACH + 0.6) && !victims.contains(target)) victims.add(target);

            // The drop deals 9, more than any step.
            final float damage = drop ? 9.0F : DAMAGE[step];
            boolean connected = false;
            for (final LivingEntity o : victims) {
                final Vec3 knock;
                // Crash victims are pushed away from the impact point, not from the caster.
                if (crash) knock = away(impact, o, 1.0, 0.45);
                else if (step == 2) knock = forward.scale(0.15).add(0.0, 0.78, 0.0);
                else if (step == 1) knock = Move.rightOf(forward).scale(-0.7).add(forward.scale(0.25)).add(0.0, 0.12, 0.0);
                else knock = forward.scale(0.55).add(0.0, 0.1, 0.0);
                if (hit(o, damage, knock)) {
                    connected = true;
                    particles(EMBER, Move.chest(o), 5, 0.3, 0.04);
                }
            }
            final Vec3 mark = aim();
            sound(SoundEvents.PLAYER_ATTACK_SWEEP, mark, 1.0F, crash ? 0.5F : 0.58F);
            if (crash) {
                sound(SoundEvents.MACE_SMASH_GROUND_HEAVY, impact, 1.0F, 0.75F);
                sound(SoundEvents.GENERIC_EXPLODE, impact, 0.35F, 0.7F);
                final BlockState g = groundBlock(impact);
                if (!g.isAir())
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, g), impact.add(0.0, 0.15, 0.0), 46, 1.4,
                            0.1, 1.4, 0.22);
                particles(EMBER, impact.add(0.0, 0.2, 0.0), 10, 1.2, 0.05);
            } else sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, mark, 0.9F, 0.7F);
            if (connected)
                sound(crash ? SoundEvents.ANVIL_LAND : SoundEvents.PLAYER_ATTACK_STRONG, mark, crash ? 0.5F : 0.9F,
                        crash ? 0.6F : 0.75F);
        }
    }
}
