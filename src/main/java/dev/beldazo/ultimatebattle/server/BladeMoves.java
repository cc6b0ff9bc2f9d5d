package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.FightSkill;

import net.minecraft.server.level.ServerPlayer;

/**
 * Blade moves.
 *
 * IAI FLASH: a short wind-up, then a blink through the line to a point past
 * the target; everyone on the line (and the target) is pinned and hit at the
 * end of the cut.
 *
 * CRESCENT WAVE: slash off a wave that travels along your aim and hits each
 * body once.
 *
 * THOUSAND CUTS: pin the target, blink around it, then land behind it for a
 * final blast.
 */
public final class BladeMoves {
    private BladeMoves() {}

    public static final class IaiFlash extends Move {
        /** These are the tick indices of the blink and the cut. */
        public static final int DASH = 2, CUT = 10;
        private final net.minecraft.world.phys.Vec3 end, dir;
        private final java.util.List<net.minecraft.world.entity.LivingEntity> victims =
                new java.util.ArrayList<>();

        public IaiFlash(ServerPlayer caster, net.minecraft.world.entity.LivingEntity target, long seed) {
            super(FightSkill.IAI_FLASH, caster, target, seed);
            net.minecraft.world.phys.Vec3 dash = forward;
            net.minecraft.world.phys.Vec3 goal;
            if (target != null) {
                net.minecraft.world.phys.Vec3 toT = target.position().subtract(origin);
                net.minecraft.world.phys.Vec3 horiz = new net.minecraft.world.phys.Vec3(toT.x, 0, toT.z);
                // A target almost straight above or below (horizontal offset under 0.01 blocks)
                // gives no usable direction, so the caster's own forward is kept.
                if (horiz.lengthSqr() > 1.0E-4) dash = horiz.normalize();
                // land a little past the target's far side
                net.minecraft.world.phys.Vec3 beyond =
                        target.position().add(dash.scale(3.2 + target.getBbWidth() * 0.5));
                // The goal is never below the caster's starting height. For a target 0.6 wide it
                // lands 3.5 blocks past the target's centre.
                goal = new net.minecraft.world.phys.Vec3(beyond.x,
                        Math.max(target.getY(), origin.y), beyond.z);
            } else {
                // Without a target the blink runs 9 blocks along forward.
                goal = origin.add(dash.scale(9.0));
            }
            dir = dash;
            face(dash);
            end = freeAlong(origin, goal);
        }

        @Override
        public net.minecraft.world.phys.Vec3 aim() { return end; }

        @Override
        protected void tick(int a) {
            if (a == 0) {
                sound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, origin, 1.0f, 1.7f);
                sound(net.minecraft.sounds.SoundEvents.BREEZE_WIND_CHARGE_BURST, origin, 0.7f, 1.8f);
            }
            if (a < DASH) hold();
            else if (a == DASH) {
                // the blink frame: collect who was in the line
                net.minecraft.world.phys.Vec3 from = origin.add(0, 1, 0);
                net.minecraft.world.phys.Vec3 to = end.add(0, 1, 0);
                victims.addAll(along(from, to, 1.4));
                // The target is struck even when it is not on the line between start and end.
                if (target != null && !victims.contains(target)) victims.add(target);
                for (var v : victims) pin(v);
                // The caster turns 180 degrees to look back along the dash at the victims.
                blink(end, yaw + 180f); // arrive facing back along the dash
                for (int i = 0; i <= 8; i++)
                    particles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                            from.lerp(to, i / 8.0), 2, 0.1, 0.01);
            } else if (a == CUT) {
                // Victims stay pinned for the 8 ticks from the blink to the cut and are released
                // just before the hit.
                unpinAll();
                swing();
                for (var v : victims) {
                    // pushed along the cut
                    if (hit(v, 16f, dir.scale(0.35).add(0, 0.3, 0))) {
                        net.minecraft.world.phys.Vec3 c = chest(v);
                        particles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK, c, 2, 0.3, 0.0);
                        particles(net.minecraft.core.particles.ParticleTypes.CRIT, c, 24, 0.4, 0.5);
                    }
                }
                sound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_CRIT, end, 1.0f, 1.3f);
                sound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_STRONG, end, 1.0f, 0.8f);
            }
        }
    }

    /**
     * A 5-tick wind-up, then a crescent slash travels along your aim for 22
     * ticks. Each body inside the slash slab is hit once and pushed with the
     * travel direction.
     */
    public static final class CrescentWave extends Move {
        public static final int LAUNCH = 5;
        public static final int FLIGHT = 22;
        public static final double SPEED = 1.35;
        private final net.minecraft.world.phys.Vec3 start;
        private final net.minecraft.world.phys.Vec3 dir;
        private final java.util.Set<net.minecraft.world.entity.LivingEntity> struck =
                new java.util.HashSet<>();

        public CrescentWave(ServerPlayer caster, long seed) {
            super(FightSkill.CRESCENT_WAVE, caster, null, seed);
            // pitch follows your aim, clamped to 25 degrees up or down
            double pitch = Math.toRadians(net.minecraft.util.Mth.clamp(
                    caster.getXRot(), -25, 25));
            // Pitch is positive when looking down, hence the negated sine. Aiming 25 degrees down
            // sends the wave downward at that angle.
            dir = new net.minecraft.world.phys.Vec3(forward.x * Math.cos(pitch),
                    -Math.sin(pitch), forward.z * Math.cos(pitch)).normalize();
            start = start(origin, dir);
        }

        // chest-high, a little ahead of the caster
        public static net.minecraft.world.phys.Vec3 start(
                net.minecraft.world.phys.Vec3 o, net.minecraft.world.phys.Vec3 d) {
            return o.add(0, 1.15, 0).add(d.scale(1.2));
        }

        public static net.minecraft.world.phys.Vec3 center(
                net.minecraft.world.phys.Vec3 o, net.minecraft.world.phys.Vec3 d, float a) {
            // The wave stays at its start until tick 5. It then moves 1.35 blocks per tick and
            // stops after 22 ticks, 29.7 blocks out. aim returns that end point.
            double t = net.minecraft.util.Mth.clamp(a - LAUNCH, 0, FLIGHT);
            return o.add(d.scale(SPEED * t));
        }

        @Override
        public net.minecraft.world.phys.Vec3 aim() {
            return center(start, dir, LAUNCH + FLIGHT);
        }

        // the wave's travel direction
        @Override
        public net.minecraft.world.phys.Vec3 extra() { return dir; }

        @Override
        protected void tick(int a) {
            if (a < LAUNCH) {
                hold();
                if (a == 0)
                    sound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, origin, 0.6f, 1.4f);
                return;
            }
            if (a == LAUNCH) {
                swing();
                sound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, start, 1.2f, 0.6f);
                sound(net.minecraft.sounds.SoundEvents.BREEZE_WIND_CHARGE_BURST, start, 0.9f, 1.2f);
            }
            // Ticks 6 to 27 move the wave, and from tick 28 it no longer hits.
            if (a > LAUNCH + FLIGHT) return;
            net.minecraft.world.phys.Vec3 c = center(start, dir, a);
            // the slash is a thin slab across the travel direction, wider than a body
            for (var en : around(c, 5.5)) {
                // A body is added before the slab check and removed again on a miss. It can still
                // be hit on a later tick, but at most once per flight, even when hit returns
                // false.
                if (!struck.add(en)) continue;
                var rel = chest(en).subtract(c);
                double along = rel.dot(dir);
                var side = rel.subtract(dir.scale(along));
                // The slab reaches 1.8 blocks along the travel direction, 2.2 up or down and 4.4
                // sideways. The search radius of 5.5 just covers its corner at sqrt(1.8² + 2.2² +
                // 4.4²) ≈ 5.24.
                if (Math.abs(along) > 1.8 || Math.abs(side.y) > 2.2
                        || Math.hypot(side.x, side.z) > 4.4) {
                    struck.remove(en);
                    continue;
                }
                if (hit(en, 12f, dir.scale(1.1).add(0, 0.35, 0))) {
                    particles(net.minecraft.core.particles.ParticleTypes.CRIT, chest(en), 16, 0.3, 0.4);
                    sound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_CRIT, chest(en), 0.8f, 1.2f);
                }
            }
        }
    }

    /**
     * THOUSAND CUTS: pin the target, vanish, then blink eight times around it
     * on a golden-angle ring of 2.6 blocks. After the last blink the caster
     * lands behind the target, and the final strike hits the target and
     * everyone around it.
     *
     * The blink positions depend only on (center, forward, index).
     */
    public static final class ThousandCuts extends Move {
        public static final double RING = 2.6;
        public static final int VANISH = 28, CUTS_START = 30, CUTS_END = 76,
                LAND = 78, CLICK = 96, BOOM = 102;
        /**
         * Eight blinks six ticks apart, all between CUTS_START and CUTS_END.
         */
        public static final int[] BLINKS = {30, 36, 42, 48, 54, 60, 66, 72};
        private final net.minecraft.world.phys.Vec3 behind, targetFeet;

        public ThousandCuts(ServerPlayer caster, net.minecraft.world.entity.LivingEntity target,
                            long startTime) {
            super(FightSkill.THOUSAND_CUTS, caster, target, startTime);
            // target is dereferenced here and on every tick, so this move needs a non-null target.
            // Its feet are taken once and not followed afterwards.
            targetFeet = target.position();
            net.minecraft.world.phys.Vec3 toT = targetFeet.subtract(origin);
            net.minecraft.world.phys.Vec3 horiz =
                    new net.minecraft.world.phys.Vec3(toT.x, 0, toT.z);
            // This uses the same fallback as Iai Flash when the target is straight above or below.
            net.minecraft.world.phys.Vec3 back = horiz.lengthSqr() > 1.0E-4
                    ? horiz.normalize() : forward;
            face(back);
            // the landing spot past the target, pulled in where something blocks the way
            behind = freeAlong(targetFeet,
                    targetFeet.add(back.scale(3.4 + target.getBbWidth() * 0.5)));
        }

        // position of the i-th blink around the target
        public static net.minecraft.world.phys.Vec3 blinkPos(
                net.minecraft.world.phys.Vec3 center,
                net.minecraft.world.phys.Vec3 d, int i) {
            // Rotating -d by 180 degrees gives d, so blink 0 sits RING blocks along d from the
            // centre. Each later blink turns 137.5 degrees further, giving 180, 317.5, 95, 232.5,
            // 10, 147.5, 285 and 62.5, so no two of the eight coincide.
            double ang = Math.toRadians(180 + 137.5 * i); // golden-angle spiral
            net.minecraft.world.phys.Vec3 b = d.scale(-1);
            return center.add((b.x * Math.cos(ang) - b.z * Math.sin(ang)) * RING, 0,
                    (b.x * Math.sin(ang) + b.z * Math.cos(ang)) * RING);
        }

        @Override
        public net.minecraft.world.phys.Vec3 aim() { return targetFeet; }
        @Override
        public net.minecraft.world.phys.Vec3 extra() { return behind; }

        @Override
        protected void tick(int a) {
            // Computed from the feet captured at the start, 60% up the target's current height.
            net.minecraft.world.phys.Vec3 top =
                    targetFeet.add(0, target.getBbHeight() * 0.6, 0);
            if (a == 0) {
                // The target stays pinned from tick 0 until BOOM at tick 102, about 5 seconds.
                pin(target);
                blink(origin, yaw);
            }
            if (a == 14)
                sound(net.minecraft.sounds.SoundEvents.BELL_RESONATE, origin, 1.2f, 1.6f);
            hold(); // the caster is held for the whole move
            if (a == VANISH) {
                swing();
                sound(net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT, top, 1.0f, 1.6f);
                sound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, top, 1.2f, 0.7f);
                // cloud trail from the caster to the target
                net.minecraft.world.phys.Vec3 from = origin.add(0, 1, 0);
                for (int i = 0; i <= 10; i++)
                    particles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                            from.lerp(top, i / 10.0), 2, 0.1, 0.01);
            }
            for (int i = 0; i < BLINKS.length; i++) {
                if (a != BLINKS[i]) continue;
                net.minecraft.world.phys.Vec3 at =
                        freeAlong(targetFeet, blinkPos(targetFeet, forward, i));
                blink(at, yawOf(targetFeet.subtract(at))); // face them down
                swing();
                sound(net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT, at, 0.45f, 1.9f);
                sound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, top, 0.8f,
                        1.3f + 0.08f * i); // pitch climbs with each blink
                particles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK, top, 1, 0.3, 0);
                particles(net.minecraft.core.particles.ParticleTypes.CRIT, top, 6, 0.4, 0.3);
            }
            // quick sweep sounds between the blinks
            if (a > CUTS_START && a < CUTS_END && a % 2 == 1)
                sound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, top,
                        0.35f, 1.5f + random.nextFloat() * 0.5f);
            if (a == LAND) {
                blink(behind, yaw); // claim the rear
                swing();
                sound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, behind, 1.3f, 0.6f);
                sound(net.minecraft.sounds.SoundEvents.BREEZE_WIND_CHARGE_BURST, behind,
                        0.8f, 1.5f);
            }
            if (a == CLICK) {
                sound(net.minecraft.sounds.SoundEvents.LEVER_CLICK, behind, 1.6f, 1.5f);
                sound(net.minecraft.sounds.SoundEvents.IRON_DOOR_CLOSE, behind, 0.5f, 2.0f);
            }
            if (a == BOOM) {
                unpinAll();
                // the final strike on the target, then the blast around it
                hit(target, 70f, away(behind, target, -0.4, 0.6));
                for (var en : around(top, 5.0))
                    if (en != target) hit(en, 24f, away(top, en, 0.9, 0.5));
                sound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, top, 1.4f, 1.3f);
                sound(net.minecraft.sounds.SoundEvents.TRIDENT_THUNDER, top, 1.0f, 1.6f);
                sound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_CRIT, top, 1.5f, 0.8f);
                particles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK, top, 24, 1.6, 0.0);
                particles(net.minecraft.core.particles.ParticleTypes.CRIT, top, 90, 1.0, 0.9);
                particles(net.minecraft.core.particles.ParticleTypes.EXPLOSION, top, 4, 1.2, 0.0);
            }
        }
    }
}
