package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.FightSkill;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The lancer's three moves and the geometry helpers they share.
 */
public final class LancerMoves {

    /**
     * Unit vertical axis, kept as a shared constant.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** Reused tint for the lancer's blue-white effects. */
    static final DustParticleOptions SAPPHIRE = new DustParticleOptions(0x4F7BFF, 1.1f);
    static final DustParticleOptions SILVER = new DustParticleOptions(0xE6EEFF, 0.9f);

    private LancerMoves() {
    }

    /**
     * Clamped smoothstep: 0 gives 0, 0.5 gives 0.5, 1 gives 1, with flat ends. Inputs outside [0,
     * 1] are pinned to the ends.
     */
    static float smooth(float t) {
        float c = Mth.clamp(t, 0f, 1f);
        return c * c * (3 - 2 * c);
    }

    /**
     * Clamped cubic ease-out: fast start, flat finish. For example, 0.5 gives 1 - 0.125 = 0.875.
     */
    static float easeOut(float t) {
        float c = Mth.clamp(t, 0f, 1f);
        return 1 - (1 - c) * (1 - c) * (1 - c);
    }

    /** Horizontal direction a -> b, with a fallback for (nearly) coincident spots. */
    public static Vec3 flatDir(Vec3 a, Vec3 b, Vec3 fallback) {
        Vec3 d = new Vec3(b.x - a.x, 0.0, b.z - a.z);
        // A squared length of 1e-4 is 0.01 blocks horizontally. Anything closer has no usable
        // direction, and normalizing a zero vector would not give a unit axis, so the fallback is
        // returned as is.
        return d.lengthSqr() > 1.0e-4 ? d.normalize() : fallback;
    }

    /** Piercing Lunge: windup, then a fast dash that ends at or past the target. */
    public static final class PiercingLunge extends Move {
        /**
         * Timeline: windup for ages 0-5, dash for ages 6-9, tip check at 10, then held until 14.
         */
        public static final int DASH = 6;
        public static final int STRIKE = 10;
        public static final int FREE = 14;

        /** Longest distance the lunge can cover. */
        public static final double REACH = 10.0;

        private final Vec3 end;
        /**
         * Each entity is damaged at most once per lunge, across both the dash sweeps and the tip
         * check.
         */
        private final Set<LivingEntity> struck = new HashSet<>();

        public PiercingLunge(ServerPlayer player, LivingEntity target, long seed) {
            super(FightSkill.PIERCING_LUNGE, player, target, seed);

            // Aim at the locked victim and run a little past them, capped at REACH;
            // without one, thrust straight ahead along the look vector.
            Vec3 dir;
            double length;
            if (target != null) {
                dir = flatDir(origin, target.position(), forward);
                // Example: a victim 5 blocks away with width 0.6 gives 5 + 2.2 + 0.3 = 7.5 blocks.
                // A victim 9 blocks away is capped at 10.
                length = Math.min(REACH, origin.distanceTo(target.position()) + 2.2 + target.getBbWidth() * 0.5);
            } else {
                // The look vector is treated as a direction and flattened. Looking straight up or
                // down falls back to forward.
                dir = flatDir(Vec3.ZERO, look, forward);
                length = REACH - 1.0;
            }
            face(dir);
            end = freeAlong(origin, origin.add(dir.scale(length)));
        }

        /** Ease-out path so the lance visibly arrives rather than linearly sliding in. */
        public static Vec3 path(Vec3 origin, Vec3 end, float age) {
            // Age 6 maps to 0 and age 10 maps to 1. Quadratic ease-out, so at age 8 c = 0.5 and
            // the body is 0.75 of the way.
            float c = Mth.clamp((age - DASH) / (float) (STRIKE - DASH), 0f, 1f);
            return origin.lerp(end, 1 - (1 - c) * (1 - c));
        }

        /** Lance tip for a given body position and facing direction. */
        public static Vec3 point(Vec3 pos, Vec3 dir) {
            // The tip sits 1.25 above the feet and 1.9 ahead along dir.
            return pos.add(0.0, 1.25, 0.0).add(dir.scale(1.9));
        }

        @Override
        public Vec3 aim() {
            return end;
        }

        @Override
        public Vec3 extra() {
            return target != null ? target.position() : end;
        }

        @Override
        public Vec3 aux() {
            // x = 1 when there is a locked target, .y = its height.
            return new Vec3(target != null ? 1.0 : 0.0, target != null ? target.getBbHeight() : 0.0, 0.0);
        }

        @Override
        protected void tick(int age) {
            if (age == 0) {
                sound(SoundEvents.TRIDENT_RIPTIDE_1, origin, 0.7f, 1.5f);
                sound(SoundEvents.BEACON_POWER_SELECT, origin, 0.4f, 1.9f);
            }
            // No damage during the windup. Returning early skips every later branch.
            if (age < DASH) {
                hold();
                return;
            }

            if (age == DASH) {
                swing();
                sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, origin, 1.0f, 1.3f);
                sound(SoundEvents.TRIDENT_THROW, origin, 1.2f, 0.8f);
                particlesForOthers(ParticleTypes.CLOUD, origin.add(0.0, 0.3, 0.0), 8, 0.3, 0.05);
            }

            if (age < STRIKE) {
                // Each tick covers the segment to next tick's position. At age 9, age + 1 gives c
                // = 1, which is exactly end.
                Vec3 from = path(origin, end, age);
                Vec3 to = path(origin, end, age + 1);
                steer(to);

                // Sweep from the old body position to the new lance tip, so
                // a fast dash never tunnels through a quick-stepping target.
                Vec3 b = point(to, forward);
                Vec3 knock = forward.scale(0.9).add(0.0, 0.3, 0.0);
                for (LivingEntity hit : along(from.add(0.0, 1.0, 0.0), b, 1.1)) {
                    // add() runs first, so an entity is recorded even when hit() reports failure
                    // and is not retried. The locked victim takes 9, bystanders take 7.
                    if (struck.add(hit) && hit(hit, hit == target ? 9.0f : 7.0f, knock)) {
                        Vec3 c = chest(hit);
                        particles(ParticleTypes.CRIT, c, 14, 0.3, 0.45);
                        particles(SAPPHIRE, c, 8, 0.25, 0.05);
                        sound(SoundEvents.TRIDENT_HIT, c, 1.2f, 0.9f);
                        sound(SoundEvents.PLAYER_ATTACK_CRIT, c, 1.0f, 1.1f);
                    }
                }
                return;
            }

            if (age == STRIKE) {
                float_(false);

                // Impact crack at the lance's tip.
                Vec3 tip = point(end, forward);
                sound(SoundEvents.PLAYER_ATTACK_STRONG, tip, 1.0f, 0.8f);
                sound(SoundEvents.AMETHYST_BLOCK_CHIME, tip, 1.0f, 1.6f);
                particles(ParticleTypes.END_ROD, tip, 6, 0.15, 0.08);

                // A lunge that lands just short of the victim should still count.
                for (LivingEntity hit : around(tip.add(forward.scale(1.2)), 1.8)) {
                    if (struck.add(hit)) {
                        hit(hit, 4.0f, forward.scale(0.7).add(0.0, 0.25, 0.0));
                    }
                }
            }

            // Held through age 13. From FREE on nothing is called.
            if (age < FREE) {
                hold();
            }
        }
    }

    /** Crescent Sweep: a spin around the lancer and a wider echo that fling everything outward. */
    public static final class CrescentSweep extends Move {
        /**
         * Windup for ages 0-7, swing at 8, damage at 10, echo at 16, held until 22.
         */
        public static final int SWEEP = 8;
        public static final int HIT = 10;
        public static final int SPIN_END = 13;
        public static final int ECHO = 16;
        public static final int FREE = 22;

        public static final double RADIUS = 6.5;
        public static final double ECHO_RADIUS = 9.5;

        public CrescentSweep(ServerPlayer player, long seed) {
            super(FightSkill.CRESCENT_SWEEP, player, null, seed);
        }

        @Override
        public Vec3 aim() {
            return origin;
        }

        @Override
        protected void tick(int age) {
            // Runs before the other branches on every tick, because this tick has no early return.
            if (age < FREE) {
                hold();
            }

            if (age == 0) {
                sound(SoundEvents.TRIDENT_RIPTIDE_2, origin, 0.6f, 1.4f);
                sound(SoundEvents.BEACON_POWER_SELECT, origin, 0.5f, 1.6f);
            }

            if (age == SWEEP) {
                swing();
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, origin, 1.4f, 0.6f);
                sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, origin, 1.0f, 1.0f);
                sound(SoundEvents.TRIDENT_THROW, origin, 1.0f, 0.6f);
            }

            if (age == HIT) {
                // Everything within 6.5 of a point 1 block above the origin takes 8.
                for (LivingEntity mark : around(origin.add(0.0, 1.0, 0.0), RADIUS)) {
                    if (hit(mark, 8.0f, away(origin, mark, 1.4, 0.5))) {
                        particles(ParticleTypes.SWEEP_ATTACK, chest(mark), 1, 0, 0);
                        particles(ParticleTypes.CRIT, chest(mark), 10, 0.3, 0.35);
                        sound(SoundEvents.PLAYER_ATTACK_CRIT, chest(mark), 0.9f, 1.0f);
                    }
                }
                // A ring of sweeps around the user.
                for (int i = 0; i < 12; i++) {
                    // 12 points 30 degrees apart on a radius-3 ring, 0.9 above the origin.
                    double ang = (i / 12.0) * Math.PI * 2.0;
                    Vec3 pt = origin.add(Math.cos(ang) * 3.0, 0.9, Math.sin(ang) * 3.0);
                    particlesForOthers(ParticleTypes.SWEEP_ATTACK, pt, 1, 0, 0);
                }
            }

            if (age == ECHO) {
                sound(SoundEvents.AMETHYST_BLOCK_RESONATE, origin, 1.2f, 1.3f);
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, origin, 0.8f, 1.3f);
                // No once-only set is kept here, so anything struck at HIT takes these 3 as well
                // if it is still inside 9.5.
                for (LivingEntity mark : around(origin.add(0.0, 1.0, 0.0), ECHO_RADIUS)) {
                    hit(mark, 3.0f, away(origin, mark, 0.6, 0.25));
                }
            }
        }
    }

    /**
     * Gungnir: the target is pinned, the lancer rises to hang beside a portal
     * high above, a giant column shoots out of the portal onto the target,
     * and the lancer descends to land beside the impact.
     */
    public static final class Gungnir extends Move {
        /** Silver flare on the pinned target. */
        public static final int BIND = 6;
        /** The lancer starts to rise. */
        public static final int LEAP = 10;
        /** The lancer reaches the hang spot. */
        public static final int HOVER = 44;
        public static final int RAISE = 48;
        public static final int CALL = 56;
        public static final int OPEN = 60;
        public static final int OPENED = 80;
        public static final int POINT = 84;
        /** The column starts to leave the portal. */
        public static final int EMERGE = 90;
        /** The column strikes the target. */
        public static final int IMPACT = 154;
        /** The lancer starts down toward the landing spot. */
        public static final int DESCEND = 166;
        public static final int CLOSE = 168;
        /** Aftershock around the impact. */
        public static final int SHATTER = 186;
        /** Touchdown. */
        public static final int LAND = 200;
        /** Shatter particles end. */
        public static final int SHATTERED = 204;

        /** How far below the cloud height the portal sits. */
        public static final double UNDER_CLOUDS = 3.0;
        public static final double MIN_HEIGHT = 30.0;
        public static final double MAX_HEIGHT = 140.0;
        /** Horizontal portal offset per block of height, so the drop is slanted. */
        public static final double SLANT = 0.42;
        public static final double PORTAL = 16.0;
        public static final double BURY = 5.0;
        /** Impact radius. */
        public static final double RADIUS = 13.0;

        private final Vec3 targetStart;
        /** Horizontal axis from the target toward the lancer. */
        private final Vec3 side;
        /** The portal high above, offset toward the lancer. */
        private final Vec3 portal;
        /** The lancer's hang position. */
        private final Vec3 hover;
        /** Landing spot beside the target, on the ground. */
        private final Vec3 land;

        public Gungnir(ServerPlayer player, LivingEntity target, long seed) {
            super(FightSkill.GUNGNIR, player, target, seed);
            // target is dereferenced, so this move requires a non-null target.
            this.targetStart = target.position();
            face(flatDir(origin, targetStart, forward));
            this.side = side(targetStart, origin, forward);

            // Order: cloud height - 3 - target y, clamped to [30, 140], then capped at maxY - 4 -
            // target y, then floored at 12. The floor wins over the cap. Example: clouds at 192
            // and target at y 64 give 125. A target 6 below the cap gets 12, which puts the portal
            // above maxY - 4.
            double climb = Math.max(Math.min(
                    Mth.clamp(level.environmentAttributes().getValue(EnvironmentAttributes.CLOUD_HEIGHT,
                                    targetStart).floatValue() - UNDER_CLOUDS - targetStart.y,
                            MIN_HEIGHT, MAX_HEIGHT),
                    level.getMaxY() - 4.0 - targetStart.y), 12.0);

            // climb 125 puts the portal 52.5 blocks horizontally toward the lancer.
            this.portal = portal(targetStart, side, climb);
            this.hover = hover(portal, side);

            Vec3 f = targetStart.add(side.scale(9.0));
            // Landing is 9 blocks from the target toward the lancer.
            this.land = new Vec3(f.x, ground(f.x, f.z, targetStart.y + 2.0), f.z);
        }

        /** Horizontal unit axis from the target toward the lancer. */
        public static Vec3 side(Vec3 targetStart, Vec3 origin, Vec3 forward) {
            // The fallback points behind the lancer's facing, because side runs from the target
            // back toward the lancer.
            return flatDir(targetStart, origin, forward.scale(-1.0));
        }

        /** Portal position: climb blocks above the target, slanted along side. */
        public static Vec3 portal(Vec3 targetStart, Vec3 side, double climb) {
            return targetStart.add(side.scale(climb * SLANT)).add(0.0, climb, 0.0);
        }

        /** Horizontal unit axis perpendicular to side. */
        public static Vec3 across(Vec3 side) {
            return Move.rightOf(side.scale(-1.0));
        }

        /** The hang spot: beside and below the portal. */
        public static Vec3 hover(Vec3 portal, Vec3 side) {
            return portal.add(across(side).scale(PORTAL * 0.6)).add(side.scale(1.5)).add(0.0, -7.0, 0.0);
        }

        /** Inverse of hover(): recovers the portal from the hang spot. */
        public static Vec3 portalFromHover(Vec3 hover, Vec3 side) {
            // Must mirror every offset in hover(). Changing one without the other breaks the round
            // trip.
            return hover.subtract(across(side).scale(PORTAL * 0.6)).subtract(side.scale(1.5)).add(0.0, 7.0, 0.0);
        }

        /** Unit direction from the portal down to the target. */
        public static Vec3 axis(Vec3 targetStart, Vec3 portal) {
            // Never zero-length: climb is at least 12, so the portal always sits at least 12 above
            // targetStart.
            return targetStart.subtract(portal).normalize();
        }

        /** Length of the column. */
        public static double giant(double climb) {
            // Example: 125 gives 75. 200 is capped at 80, and 40 is raised to 36.
            return Mth.clamp(climb * 0.6, 36.0, 80.0);
        }

        /** Distance from the portal to five blocks past the target. */
        public static double reach(Vec3 targetStart, Vec3 portal) {
            return targetStart.distanceTo(portal) + 5.0;
        }

        /** How far out of the portal the tip has travelled at the given age. */
        public static double out(float age, double reach) {
            // t runs from 0 at EMERGE to 1 at age 154, which equals IMPACT, so the tip has
            // travelled the full reach on the impact tick and stays there afterwards. The
            // coefficients sum to 1. At t = 0.5 the tip has covered about 0.13 of reach.
            double t = age < EMERGE ? 0.0 : Math.min(1.0, (age - EMERGE) / 64.0);
            // A short linear start, then a long acceleration.
            return reach * (0.06 * t + 0.94 * Math.pow(t, 3.2));
        }

        /** The age at which out() first reaches the column length, found by bisection. */
        public static float release(double reach) {
            double giant = giant(reach);
            // Invariant: out(lo) < giant. hi either reaches giant or is still IMPACT, which is
            // what is returned when giant exceeds reach.
            float lo = EMERGE, hi = IMPACT;
            // 20 halvings of the 64-tick span narrow the bracket to under 1e-4 ticks.
            for (int i = 0; i < 20; i++) {
                float mid = (lo + hi) * 0.5f;
                if (out(mid, reach) < giant) lo = mid; else hi = mid;
            }
            return hi;
        }

        /** Where the tip is at `age`. */
        public static Vec3 tip(Vec3 targetStart, Vec3 portal, float age) {
            return portal.add(axis(targetStart, portal).scale(out(age, reach(targetStart, portal))));
        }

        /** The lancer's flight from bind to touchdown, as a function of age. */
        public static Vec3 path(Vec3 origin, Vec3 hover, Vec3 land, float age) {
            if (age <= LEAP) return origin;
            if (age < HOVER) {
                // age is a float, so this division is not truncated.
                float t = (age - LEAP) / (HOVER - LEAP);
                return origin.lerp(hover, 1.0f - (float) Math.pow(1.0f - t, 2.2));
            }
            if (age < DESCEND) {
                return bob(hover, age);
            }
            if (age < LAND) {
                float t = (age - DESCEND) / (float) (LAND - DESCEND);
                // Starting from the bob at DESCEND keeps the descent continuous with the last
                // hover frame.
                Vec3 h = bob(hover, DESCEND);
                float k = smooth(t);
                return new Vec3(Mth.lerp(k, h.x, land.x), Mth.lerp(k, h.y, land.y), Mth.lerp(k, h.z, land.z));
            }
            return land;
        }

        private static Vec3 bob(Vec3 p, float age) {
            // Amplitude 0.25, period about 31 ticks. It is zero at HOVER, so it meets the end of
            // the climb without a jump.
            return p.add(0.0, 0.25 * Math.sin((age - HOVER) * 0.2), 0.0);
        }

        @Override
        public Vec3 aim() {
            return targetStart;
        }

        @Override
        public Vec3 extra() {
            return hover;
        }

        @Override
        public Vec3 aux() {
            return land;
        }

        @Override
        protected void tick(int age) {
            final Vec3 portal = this.portal;
            // Uses the start position, since the target is pinned from age 0 until IMPACT.
            final Vec3 chest = targetStart.add(0.0, target.getBbHeight() * 0.6, 0.0);
            final double reach = reach(targetStart, portal);

            if (age == 0) pin(target);
            if (age == BIND) {
                particles(SILVER, chest, 16, 0.4, 0.05);
            }

            if (age < LEAP) {
                hold();
                return;
            }

            if (age < LAND) {
                // Steers toward the next tick's position, as the lunge does.
                steer(path(origin, hover, land, age + 1));
                if (age < HOVER && age % 2 == 0) {
                    particlesForOthers(ParticleTypes.CLOUD, caster.position().add(0.0, 0.5, 0.0), 3, 0.25, 0.02);
                }
            } else {
                // Landed: no glide, no motion.
                float_(false);
                hold();
            }

            if (age == LEAP) {
                particles(ParticleTypes.CLOUD, origin.add(0.0, 0.2, 0.0), 30, 1.4, 0.1, 1.4, 0.12);
                BlockState state = groundBlock(origin);
                if (!state.isAir()) {
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, state), origin, 60, 1.3, 0.2, 1.3, 0.3);
                }
            }

            if (age == RAISE || age == POINT) {
                swing();
            }

            if (age == IMPACT) {
                unpinAll();
                // The main target takes 32 and is excluded from the area loop below, so it is hit
                // only once on this tick.
                hit(target, 32.0f, new Vec3(0.0, 0.8, 0.0));
                for (LivingEntity mark : around(targetStart.add(0.0, 1.0, 0.0), RADIUS)) {
                    if (mark != target) {
                        // Distance is measured from the feet, while the query is centred 1 block
                        // up. Within 6.5 the damage is 18, out to 13 it is 12.
                        hit(mark, mark.position().distanceTo(targetStart) < 6.5 ? 18.0f : 12.0f,
                                away(targetStart, mark, 1.6, 0.75));
                    }
                }
                Vec3 blast = targetStart.add(0.0, 0.5, 0.0);
                particles(ParticleTypes.EXPLOSION_EMITTER, blast, 4, 3.0, 0.0);
                particles(ParticleTypes.END_ROD, blast.add(0.0, 1.0, 0.0), 50, 3.5, 0.35);
                particles(SAPPHIRE, blast.add(0.0, 1.0, 0.0), 50, 5.0, 0.1);
                BlockState state = groundBlock(targetStart);
                if (!state.isAir()) {
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, state), targetStart.add(0.0, 0.3, 0.0), 500,
                            7.0, 0.5, 7.0, 0.7);
                }
            }

            if (age == LAND) {
                particles(ParticleTypes.CLOUD, land.add(0.0, 0.2, 0.0), 12, 0.8, 0.05, 0.8, 0.05);
            }

            if (age == SHATTER) {
                for (LivingEntity mark : around(targetStart.add(0.0, 1.0, 0.0), RADIUS)) {
                    // The target is included here. It is unpinned by now.
                    hit(mark, 5.0f, away(targetStart, mark, 0.4, 0.45));
                }
            }

            // The column breaks up from the tip back toward the portal.
            if (age >= SHATTER && age < SHATTERED && age % 3 == 0) {
                Vec3 ax = axis(targetStart, portal);
                Vec3 at = tip(targetStart, portal, age).subtract(ax.scale(giant(reach) * (age - SHATTER) / 18.0));
                particles(ParticleTypes.END_ROD, at, 8, 1.4, 0.12);
                particles(SAPPHIRE, at, 10, 1.6, 0.05);
            }
        }
    }
}
