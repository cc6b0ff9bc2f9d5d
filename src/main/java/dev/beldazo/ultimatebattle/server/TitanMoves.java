/*
 * Runs three timed melee moves on top of Move: each constructor fixes a direction and the geometry
 * at cast, and tick(elapsed) then fires sounds, particles and hits whenever elapsed reaches one of
 * the move's tick constants. The helpers smooth and easeOut shape interpolation, and rubble sprays
 * particles of whatever block lies under a point. Earthsplitter sweeps a growing line and bursts
 * at its end, and IronCyclone pulses pulls around the caster before a forward slam. SiegeBreaker
 * pins its target and drives both bodies along curves from its Plan, always asking for the next
 * tick's position.
 */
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Titan moves. Each timeline is pre-baked at cast: both the caster's and the
 * pinned mob's positions are pure functions of elapsed ticks.
 */
public final class TitanMoves {
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Dust particle used by all three moves for sparks and hit flashes.
     */
    private static final DustParticleOptions EMBER =
            new DustParticleOptions(0xFF6A1A, 1.2f);

    private TitanMoves() {
    }

    /**
     * Smoothstep over the clamped input: slow at both ends, 0.5 maps to 0.5 and 0.25 maps to
     * 0.15625; inputs outside 0..1 give exactly 0 or 1.
     */
    static float smooth(float t) {
        float c = Mth.clamp(t, 0, 1);
        return c * c * (3 - 2 * c);
    }

    /**
     * Quadratic ease that starts fast and settles: 0.5 maps to 0.75, and clamping pins results to
     * 0..1.
     */
    static float easeOut(float t) {
        float c = Mth.clamp(t, 0, 1);
        return 1 - (1 - c) * (1 - c);
    }

    /**
     * Spawns nothing over air, so effects at a point above empty space stay silent on the particle
     * side.
     */
    private static void rubble(Move m, Vec3 point, int count, double spread, double speed) {
        BlockState block = m.groundBlock(point);
        if (!block.isAir()) {
            m.particles(new BlockParticleOption(ParticleTypes.BLOCK, block),
                    point.add(0, 0.15, 0), count, spread, 0.15, spread, speed);
        }
    }

    // ── Earthsplitter — shockwave rip along the cast line ──────────────────

    public static final class Earthsplitter extends Move {
        public static final int RIP = 10;          // rip starts here (after the swing tell)
        public static final int RUN = 11;          // ticks until full length
        /**
         * Equals RIP + RUN, the first tick at which reach returns the full LENGTH.
         */
        public static final int BURST = 21;        // burst at the far end
        public static final double LENGTH = 12.0;
        public static final double WIDTH = 1.4;

        /**
         * origin and dir are fixed at cast, so every point of the rip can be recomputed from
         * elapsed alone.
         */
        public record Plan(Vec3 origin, Vec3 dir) {
            public Vec3 start() {
                return origin.add(dir.scale(1.2));
            }

            /**
             * Float division keeps fractional progress: at elapsed 15.5, (5.5 / 11) * 12 gives 6.0
             * blocks; before RIP it is 0 and from BURST on it stays 12.
             */
            public double reach(float elapsed) {
                return Mth.clamp((elapsed - RIP) / RUN, 0, 1) * LENGTH;
            }

            public Vec3 head(float elapsed) {
                return start().add(dir.scale(reach(elapsed)));
            }

            public Vec3 end() {
                return start().add(dir.scale(LENGTH));
            }
        }

        private final Plan plan;
        /** Each entity is thrown at most once. */
        private final Set<LivingEntity> thrown = new HashSet<>();

        /**
         * With no target the rip runs along the caster's forward vector; otherwise along the flat
         * direction toward the target.
         */
        public Earthsplitter(ServerPlayer caster, LivingEntity target, long seed) {
            super(FightSkill.EARTHSPLITTER, caster, target, seed);
            Vec3 dir = target != null ? LancerMoves.flatDir(origin, target.position(), forward) : forward;
            face(dir);
            plan = new Plan(origin, dir);
        }

        @Override
        public Vec3 aim() {
            return plan.end();
        }

        @Override
        public Vec3 extra() {
            return plan.dir();
        }

        @Override
        protected void tick(int elapsed) {
            // Called every tick so the caster stays put for the whole cast.
            hold();
            Vec3 right = Move.rightOf(plan.dir());
            // Spark spot just ahead of and to the right of the caster, used only during the swing
            // tell.
            Vec3 anvilPoint = origin.add(plan.dir().scale(1.6)).add(right.scale(0.6));
            if (elapsed == 2) {
                sound(SoundEvents.GRINDSTONE_USE, anvilPoint, 1, 0.6f);
            }
            // Ticks 2 to 9 show the tell; the rip itself begins at RIP.
            if (elapsed >= 2 && elapsed < RIP) {
                particles(TitanMoves.EMBER, anvilPoint.add(0, 0.1, 0), 2, 0.2, 0.05);
            }
            if (elapsed == RIP) {
                swing();
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, origin, 1, 0.5f);
                sound(SoundEvents.MACE_SMASH_GROUND, plan.start(), 1, 0.6f);
            }
            // Each tick covers only the new stretch from the previous head to the current one; at
            // RIP both heads sit at start(), so the first segment has zero length.
            if (elapsed >= RIP && elapsed <= BURST) {
                Vec3 prev = plan.head(elapsed - 1);
                Vec3 head = plan.head(elapsed);
                rubble(this, head, 10, 0.5, 0.18);
                // Crack sounds on ticks 10, 13, 16 and 19.
                if ((elapsed - RIP) % 3 == 0) {
                    sound(SoundEvents.BASALT_BREAK, head, 1, 0.6f);
                }
                // The sweep is raised 0.6 so it meets bodies rather than the floor.
                for (LivingEntity e : along(prev.add(0, 0.6, 0), head.add(0, 0.6, 0), WIDTH)) {
                    // thrown.add runs first, so an entity already in the set never reaches hit
                    // again during the sweep; it joins the set even if hit returns false.
                    if (thrown.add(e) && hit(e, 7.0f,
                            plan.dir().scale(0.15).add(0, 0.95, 0))) {
                        particles(TitanMoves.EMBER, chest(e), 6, 0.3, 0.05);
                    }
                }
            }
            // The burst does not consult thrown, so an entity struck by the rip can be hit a
            // second time here.
            if (elapsed == BURST) {
                Vec3 end = plan.end();
                for (LivingEntity e : around(end.add(0, 0.8, 0), 2.8)) {
                    hit(e, 5.0f, away(end, e, 0.6, 0.75));
                }
                sound(SoundEvents.GENERIC_EXPLODE, end, 0.8f, 0.65f);
                particles(ParticleTypes.EXPLOSION, end.add(0, 0.4, 0), 1, 0, 0);
                rubble(this, end, 50, 1.4, 0.32);
            }
        }
    }

    // ── Iron Cyclone — winding spin of gathering pulls ─────────────────────

    public static final class IronCyclone extends Move {
        /**
         * Pulls land on ticks 7, 11, 15, 19, 23 and 27; 31 itself is excluded, giving six pulses.
         */
        public static final int WINDUP = 5;        // spin curve starts here
        public static final int FIRST = 7;         // first pull
        public static final int EVERY = 4;
        public static final int STOP = 31;         // pulls cease
        public static final int SLAM = 36;         // the press
        public static final double RADIUS = 4.2;
        public static final double PULL = 6.0;

        public IronCyclone(ServerPlayer caster, long seed) {
            super(FightSkill.IRON_CYCLONE, caster, null, seed);
            face(look);
        }

        /**
         * Spin count as 3.25p² + 3.25p with p the clamped progress from WINDUP to STOP: p = 0.5
         * gives 2.4375 turns, p = 1 gives 6.5, and the rate triples from start to end.
         */
        public static double turns(float elapsed) {
            float p = Mth.clamp((elapsed - WINDUP) / (STOP - WINDUP), 0, 1);
            return 6.5 * p * p * 0.5 + 3.25 * p;
        }

        /**
         * Slam point 1.8 blocks ahead of the cast origin; aim reports the same point.
         */
        public Vec3 slam() {
            return origin.add(forward.scale(1.8));
        }

        @Override
        public Vec3 aim() {
            return slam();
        }

        @Override
        protected void tick(int elapsed) {
            hold();
            // The caster is held every tick, so the cast origin serves as the fixed center.
            Vec3 center = origin;
            if (elapsed >= FIRST && elapsed < STOP && (elapsed - FIRST) % EVERY == 0) {
                // Pulse index 0 to 5, raising the sweep pitch from 0.5 to 0.75.
                int pulse = (elapsed - FIRST) / EVERY;
                swing();
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, center, 1, 0.5f + 0.05f * pulse);
                for (LivingEntity e : around(center.add(0, 1, 0), PULL)) {
                    Vec3 diff = center.subtract(e.position());
                    Vec3 horiz = new Vec3(diff.x, 0, diff.z);
                    double dist = horiz.length();
                    // Horizontal tug toward the center, stronger with distance: 2 blocks gives
                    // 0.22, 6 gives 0.42, capped at 0.45; a body on the center gets none.
                    Vec3 tug = dist < 0.001 ? Vec3.ZERO
                            : horiz.normalize().scale(Math.min(0.45, 0.12 + 0.05 * dist));
                    // Inside RADIUS a pulse damages and tugs; between RADIUS and the PULL search
                    // range it only tugs.
                    if (dist <= RADIUS) {
                        if (hit(e, 1.8f, tug.add(0, 0.06, 0))) {
                            particles(TitanMoves.EMBER, chest(e), 3, 0.25, 0.04);
                        }
                    } else if (e != caster && !Fighting.immune(e) && !e.isAlliedTo(caster)) {
                        e.setDeltaMovement(e.getDeltaMovement().add(tug));
                        e.needsSync = true;
                        // hurtMarked makes the server send the changed velocity to clients on its
                        // next update.
                        e.hurtMarked = true;
                    }
                }
                rubble(this, center, 6, 2.0, 0.12);
            }
            if (elapsed == SLAM) {
                Vec3 point = slam();
                // The final press reaches 4.6 blocks, wider than the pull damage ring.
                for (LivingEntity e : around(point.add(0, 1, 0), 4.6)) {
                    hit(e, 7.0f, away(point, e, 1.2, 0.5));
                }
                sound(SoundEvents.MACE_SMASH_GROUND_HEAVY, point, 1, 0.65f);
                sound(SoundEvents.GENERIC_EXPLODE, point, 0.7f, 0.6f);
                sound(SoundEvents.ANVIL_LAND, point, 0.5f, 0.5f);
                particles(ParticleTypes.EXPLOSION, point.add(0, 0.3, 0), 1, 0, 0);
                rubble(this, point, 110, 2.2, 0.35);
            }
        }
    }

    // ── Siege Breaker — six blows, arcing leaps between ────────────────────

    public static final class SiegeBreaker extends Move {
        public static final int DASH = 2;          // dash starts
        public static final int ARRIVE = 9;        // dash arrives
        public static final int H1 = 12;
        public static final int H2 = 22;
        public static final int H3 = 32;
        public static final int H4 = 44;
        public static final int H5 = 56;
        /**
         * Blow ticks are 10 apart, then 12, then 16 before the last, leaving room for the higher
         * launches.
         */
        public static final int H6 = 72;
        public static final int SLAM = 78;         // leap ends, ground hammer
        public static final int PULL = 112;        // release
        public static final int END = 132;
        /**
         * Radius of the slam's area damage to everyone but the pinned target.
         */
        public static final double RADIUS = 6.5;

        /**
         * ground is the floor height under the target at cast; on() drops points onto it so pads
         * and the slam sit on the floor.
         */
        public record Plan(Vec3 origin, Vec3 targetStart, Vec3 dir, double ground) {
            private Vec3 left() {
                return Move.rightOf(dir).scale(-1);
            }

            private Vec3 on(Vec3 point) {
                return new Vec3(point.x, ground, point.z);
            }

            public Vec3 slam() {
                return on(targetStart).add(dir.scale(1.7));
            }

            /** Where the target lands from each blow, then the finishing spot. */
            public Vec3 struck(int blow) {
                // Blows 0 and 1 knock the target left then right, 2 drives it along the floor, 3
                // and 4 launch it 3.6 and 8.0 above ground, and any other index lands on the slam
                // spot.
                Vec3 base = on(targetStart);
                return switch (blow) {
                    case 0 -> base.add(left().scale(2.4)).add(dir.scale(0.4));
                    case 1 -> base.add(left().scale(-2.2)).add(dir.scale(0.9));
                    case 2 -> base.add(dir.scale(1.3));
                    case 3 -> base.add(dir.scale(1.5)).add(0, 3.6, 0);
                    case 4 -> base.add(dir.scale(1.7)).add(0, 8.0, 0);
                    default -> slam();
                };
            }

            public Vec3 planted() {
                return slam();
            }

            /**
             * Indexes 0 to 4 map to H1 to H5; every other value maps to H6.
             */
            public static int blow(int i) {
                return switch (i) {
                    case 0 -> H1;
                    case 1 -> H2;
                    case 2 -> H3;
                    case 3 -> H4;
                    case 4 -> H5;
                    default -> H6;
                };
            }

            /** Pinned position: struck spot while it hangs, eased between blows. */
            public Vec3 target(float elapsed) {
                // ARRIVE + 3 equals H1, so the target stays at its start until the first blow.
                if (elapsed < ARRIVE + 3) {
                    return targetStart;
                }
                Vec3 from = targetStart;
                // Each pass that does not return means elapsed has passed the next blow, so inside
                // a segment elapsed is at least at and from is where the previous blow left the
                // target.
                for (int b = 0; b < 6; b++) {
                    int at = blow(b);
                    int nextAt = b < 5 ? blow(b + 1) : SLAM;
                    Vec3 to = struck(b);
                    if (elapsed < nextAt) {
                        if (b == 2) {
                            // grounder — brief drag with a small hop
                            float t = Mth.clamp((elapsed - at) / 3f, 0, 1);
                            double lift = Math.sin(Math.PI * Mth.clamp((elapsed - at - 2) / 6f, 0, 1)) * 0.6;
                            return from.lerp(to, t).add(0, lift, 0);
                        }
                        if (b == 5) {
                            // Quadratic fall from the 8-block launch height to the slam spot over
                            // the 6 ticks from H6 to SLAM.
                            float t = Mth.clamp((elapsed - at) / (float) (SLAM - at), 0, 1);
                            return from.lerp(to, t * t); // heavy fall to the ground
                        }
                        // Ease over at most 7 ticks, then hang: at 3 ticks after a blow easeOut(3
                        // / 7) is about 0.67 of the way.
                        float t = easeOut((elapsed - at) / Math.min(7f, nextAt - at));
                        Vec3 pos = from.lerp(to, t);
                        // After the 7-tick ease toward the high launch, a 0.25-high bob spans the
                        // remaining 9 ticks before H6.
                        if (b == 4) {
                            pos = pos.add(0, 0.25 * Math.sin(Math.PI
                                    * Mth.clamp((elapsed - at - 7f) / (nextAt - at - 7f), 0, 1)), 0);
                        }
                        return pos;
                    }
                    from = to;
                }
                return slam();
            }

            /** Caster position: pad below each struck mob between hits, leaps in between. */
            public Vec3 caster(float elapsed) {
                Vec3 stand = origin;
                if (elapsed <= DASH) {
                    return stand;
                }
                // The caster's first pad is 1.7 blocks short of the target's start, on the floor.
                Vec3 pad = on(targetStart).subtract(dir.scale(1.7));
                if (elapsed < ARRIVE) {
                    return stand.lerp(pad, smooth((elapsed - DASH) / (ARRIVE - DASH)));
                }
                Vec3 from = pad;
                // After blows 0 to 3 the caster waits 2 ticks, then leaps to the pad below where
                // that blow sent the target, landing one tick before the next blow; the fourth
                // leap lands at H5 - 4.
                for (int b = 0; b < 4; b++) {
                    Vec3 nextPad = on(struck(b)).subtract(dir.scale(1.7));
                    int leapStart = blow(b) + 2;
                    int arrive = b + 1 < 4 ? blow(b + 1) - 1 : H5 - 4;
                    if (elapsed < leapStart) {
                        return from; // standing still right after the blow
                    }
                    if (elapsed < arrive) {
                        return from.lerp(nextPad, smooth((elapsed - leapStart) / (arrive - leapStart)));
                    }
                    from = nextPad;
                }
                // Climbs 3 blocks over the last 4 ticks before H5 to meet the launched target.
                Vec3 rising = on(struck(3)).subtract(dir.scale(1.4)).add(0, 3, 0);
                if (elapsed < H5) {
                    return from.lerp(rising, easeOut((elapsed - (H5 - 4)) / 4f));
                }
                // Drifts for 16 ticks to 2.2 above the target's 8-block apex.
                Vec3 hanging = struck(4).subtract(dir.scale(0.9)).add(0, 2.2, 0);
                if (elapsed < H6) {
                    return rising.lerp(hanging, smooth((elapsed - H5) / 16f));
                }
                // Quadratic drop to one block short of the slam spot over the 6 ticks before SLAM,
                // matching the target's fall.
                Vec3 fall = slam().subtract(dir.scale(1.0));
                if (elapsed < SLAM) {
                    float t = Mth.clamp((elapsed - H6) / 6f, 0, 1);
                    return hanging.lerp(fall.add(0, 0, 0), t * t);
                }
                return fall;
            }

            /** Caster heading: toward the pinned target until the final fall. */
            public Vec3 heading(float elapsed) {
                // From H6 on the heading is fixed along dir; before that it follows the
                // caster-to-target direction at the same elapsed.
                if (elapsed >= H6) {
                    return dir;
                }
                return LancerMoves.flatDir(caster(elapsed), target(elapsed), dir);
            }
        }

        private final Plan plan;

        public SiegeBreaker(ServerPlayer caster, LivingEntity target, long seed) {
            super(FightSkill.SIEGE_BREAKER, caster, target, seed);
            // Unlike Earthsplitter this move reads the target's position directly, so target must
            // not be null.
            Vec3 tLoc = target.position();
            Vec3 dir = LancerMoves.flatDir(origin, tLoc, forward);
            face(dir);
            // The floor search starts from the target's position with a limit of 8, and only its
            // height is kept.
            plan = new Plan(origin, tLoc, dir, floorUnder(tLoc, 8).y);
        }

        @Override
        public Vec3 aim() {
            return plan.targetStart();
        }

        @Override
        public Vec3 aux() {
            // Packs the plan's ground height into x; y and z are unused.
            return new Vec3(plan.ground(), 0, 0);
        }

        @Override
        protected void tick(int elapsed) {
            Plan p = plan;
            if (elapsed == 0) {
                // The target stays pinned from the first tick until PULL.
                pin(target);
            }
            if (elapsed < DASH) {
                hold();
            } else if (elapsed < SLAM) {
                // Steering uses the next tick's plan position so the caster reaches it as that
                // tick begins.
                steer(p.caster(elapsed + 1));
            } else if (elapsed == SLAM) {
                float_(false);
                hold();
            } else {
                hold();
            }
            // The pinned target moves only between the first blow and the slam, also one tick
            // ahead.
            if (elapsed >= ARRIVE + 3 && elapsed < SLAM) {
                movePinned(target, p.target(elapsed + 1));
            }
            // Each blow tick is the start of a segment in target(), so this is the spot the target
            // is knocked from.
            Vec3 struckAt = p.target(elapsed).add(0, 1.0, 0);
            // Blow damage 4, 4, 5, 5, 6, 8, with blow i landing at Plan.blow(i).
            float[] dmg = {4, 4, 5, 5, 6, 8};
            for (int b = 0; b < dmg.length; b++) {
                if (elapsed == Plan.blow(b)) {
                    swing();
                    hit(target, dmg[b], null);
                    particles(TitanMoves.EMBER, struckAt, 8 + 2 * b, 0.35, 0.06);
                    sound(SoundEvents.PLAYER_ATTACK_SWEEP, struckAt, 1, 0.6f - 0.03f * b);
                    // The launch to 8 blocks plays an anvil landing instead of the knockback
                    // sound.
                    sound(b == 4 ? SoundEvents.ANVIL_LAND : SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                            struckAt, 1, 0.7f - 0.03f * b);
                    if (b == 2) {
                        // grounder — target hammered into the ground
                        Vec3 impact = p.struck(2);
                        sound(SoundEvents.MACE_SMASH_GROUND_HEAVY, impact, 1, 0.8f);
                        rubble(this, impact, 40, 1.0, 0.2);
                    }
                }
            }
            // The slam snaps the target onto the slam spot before hitting it, so the final hit
            // lands where it is planted.
            if (elapsed == SLAM) {
                Vec3 point = p.slam();
                movePinned(target, point);
                hit(target, 18.0f, null);
                for (LivingEntity e : around(point.add(0, 1.0, 0), RADIUS)) {
                    if (e != target) {
                        // Bystanders get a knockback vector; the target gets null and stays
                        // pinned.
                        hit(e, 10.0f, away(point, e, 1.4, 0.6));
                    }
                }
                sound(SoundEvents.GENERIC_EXPLODE, point, 1, 0.55f);
                sound(SoundEvents.MACE_SMASH_GROUND_HEAVY, point, 1, 0.55f);
                sound(SoundEvents.ANVIL_LAND, point, 0.8f, 0.45f);
                particles(ParticleTypes.EXPLOSION, point.add(0, 0.5, 0), 2, 1.0, 0);
                particles(TitanMoves.EMBER, point.add(0, 0.4, 0), 40, 2.2, 0.08);
                rubble(this, point, 260, 3.5, 0.45);
            }
            // Re-applied each tick so the target stays planted until release.
            if (elapsed > SLAM && elapsed < PULL) {
                movePinned(target, p.slam());
            }
            // PULL releases every pin; later ticks only hold the caster.
            if (elapsed == PULL) {
                unpinAll();
                sound(SoundEvents.ANVIL_PLACE, p.planted(), 0.7f, 0.6f);
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, p.planted(), 0.8f, 0.6f);
                rubble(this, p.planted(), 30, 0.6, 0.2);
            }
        }
    }
}
