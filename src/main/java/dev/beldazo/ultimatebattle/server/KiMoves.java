package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.FightSkill;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The ranged ki attacks. */
public final class KiMoves {

    private KiMoves() {
    }

    /** First block hit along the look line within range, or the end of that line if nothing is in the way. */
    static Vec3 aimPoint(Move move, ServerPlayer user, double range) {
        Vec3 from = user.getEyePosition();
        // Fluids are ignored, so the line passes through water and lava.
        BlockHitResult hit = move.level.clip(new ClipContext(from, from.add(move.look.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : from.add(move.look.scale(range));
    }

    /**
     * Ki Barrage - a flurry of twelve ki blasts fired from alternating hands that follow the target
     * while it lives and erupt on arrival.
     */
    public static final class KiBarrage extends Move {
        public static final int COUNT = 12, FIRST = 4, GAP = 3;
        public static final double SPEED = 1.7;
        private final Vec3 point;
        private final int[] hitAt = new int[COUNT];

        public KiBarrage(ServerPlayer user, LivingEntity target, long seed) {
            super(FightSkill.KI_BARRAGE, user, target, seed);
            // The chest is read once here. The barrage falls back to this point if the target
            // later dies.
            point = target != null ? chest(target) : aimPoint(this, user, 48);
            face(point.subtract(origin));
        }

        /** Tick each blast launches, shared with the animation driver. */
        public static int launch(int i) {
            // Blasts launch at ticks 4, 7, ... 37 for i = 0..11.
            return FIRST + i * GAP;
        }

        /** Right and left hand, slightly raised and held forward so the shots fly from them. */
        public static Vec3 hand(Vec3 origin, Vec3 forward, int i) {
            Vec3 right = rightOf(forward);
            // Even i uses the right hand (+0.4) and odd i the left. This matches the main/off-hand
            // swing chosen in tick.
            return origin.add(0, 1.35, 0).add(forward.scale(0.7)).add(right.scale(i % 2 == 0 ? 0.4 : -0.4));
        }

        /** Ticks a blast needs to close the distance the instant it launches. */
        public static int travel(Vec3 from, Vec3 to) {
            // At least 2 ticks, so a blast never lands on its own launch tick. Example: 5 blocks /
            // 1.7 = 2.94, which rounds up to 3 ticks.
            return Math.max(2, Mth.ceil(from.distanceTo(to) / SPEED));
        }

        @Override
        public Vec3 aim() {
            return point;
        }

        @Override
        protected void tick(int t) {
            if (t == 0) {
                blink(origin, yaw);
            }
            hold();
            // While the target lives the blasts chase its chest. Once it dies they erupt at the
            // point fixed in the constructor.
            Vec3 mark = target != null && target.isAlive() ? chest(target) : point;
            for (int i = 0; i < COUNT; i++) {
                if (t == launch(i)) {
                    Vec3 shot = hand(origin, forward, i);
                    hitAt[i] = t + travel(shot, mark);
                    swing(i % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
                    sound(SoundEvents.BLAZE_SHOOT, shot, 0.5f, 1.7f + random.nextFloat() * 0.3f);
                } else if (hitAt[i] > 0 && t == hitAt[i]) {
                    // With a target only that target is struck. Splash damage around the mark
                    // applies only when there was no target.
                    if (target != null) {
                        hit(target, 3, forward.scale(0.15).add(0, 0.1, 0));
                    } else {
                        for (LivingEntity e : around(mark, 2.2)) {
                            hit(e, 3, away(mark, e, 0.3, 0.15));
                        }
                    }
                    sound(SoundEvents.FIREWORK_ROCKET_BLAST, mark, 0.8f, 1.3f);
                    particles(ParticleTypes.EXPLOSION, mark, 1, 0.2, 0);
                    particles(ParticleTypes.ELECTRIC_SPARK, mark, 10, 0.4, 0.3);
                }
            }
        }
    }

    /**
     * Aura Burst - hold in place for BURST ticks while gathering energy around the user, then release it
     * to knock everything within RADIUS flying. No target required.
     */
    public static final class AuraBurst extends Move {
        public static final int BURST = 12;
        public static final double RADIUS = 7.5;

        public AuraBurst(ServerPlayer user, long seed) {
            super(FightSkill.AURA_BURST, user, null, seed);
        }

        @Override
        public Vec3 aim() {
            return origin;
        }

        @Override
        protected void tick(int t) {
            Vec3 center = origin.add(0, 1.0, 0);
            // Inclusive, so the user is still held on the release tick.
            if (t <= BURST) {
                hold();
            }
            if (t == 0) {
                sound(SoundEvents.BEACON_ACTIVATE, origin, 1, 1.6f);
                sound(SoundEvents.CONDUIT_ACTIVATE, origin, 0.8f, 1.4f);
            }
            // Sparks fall on even ticks 0 through 10, six bursts, before the release.
            if (t < BURST && t % 2 == 0) {
                particles(ParticleTypes.ELECTRIC_SPARK, center, 6, 0.6, 0.2);
            }
            if (t == BURST) {
                swing();
                for (LivingEntity e : around(center, RADIUS)) {
                    // Targets are found around the raised center, but knockback points away from
                    // the feet.
                    hit(e, 12, away(origin, e, 1.7, 0.55));
                }
                sound(SoundEvents.GENERIC_EXPLODE, center, 1.2f, 1.3f);
                sound(SoundEvents.WARDEN_SONIC_BOOM, center, 0.7f, 1.5f);
                sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, center, 1, 1);
                particles(ParticleTypes.GUST_EMITTER_LARGE, center, 1, 0, 0);
                particles(ParticleTypes.END_ROD, center, 80, 0.4, 0.8);
                particles(ParticleTypes.CLOUD, origin.add(0, 0.3, 0), 40, 2.0, 0.1, 2.0, 0.3);
            }
        }
    }

    /**
     * Spirit Cannon - hop back to a free spot behind the user, charge up, then fire a beam along the aim
     * that stops at the first block, surging stronger partway through while the recoil pushes the user back.
     */
    public static final class SpiritCannon extends Move {
        public static final int HOP_END = 8, FIRE = 62, GROW = 6, SURGE = 82, BEAM_END = 115;
        public static final double LENGTH = 80, RADIUS = 2.6, RECOIL = 1.6;
        private final Vec3 stand, dir, end;

        public SpiritCannon(ServerPlayer user, LivingEntity target, long seed) {
            super(FightSkill.SPIRIT_CANNON, user, target, seed);
            Vec3 mark = target != null ? chest(target) : aimPoint(this, user, LENGTH);
            face(mark.subtract(origin));
            stand = freeAlong(origin, origin.subtract(forward.scale(3)));
            Vec3 muzzle = hand(stand, forward);
            Vec3 toward = mark.subtract(muzzle);
            // Guards normalize against a near-zero vector, under 0.01 blocks, when the muzzle sits
            // on the mark.
            dir = toward.lengthSqr() < 1.0E-4 ? look : toward.normalize();
            // The ray starts 1.5 blocks past the muzzle, so blocks closer than that do not end the
            // beam. The end is fixed here from the stand point and does not follow the recoil.
            BlockHitResult hit = level.clip(new ClipContext(muzzle.add(dir.scale(1.5)), muzzle.add(dir.scale(LENGTH)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
            end = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : muzzle.add(dir.scale(LENGTH));
        }

        /** Where the beam leaves from - at chest height, in front of the fighter. */
        public static Vec3 hand(Vec3 origin, Vec3 forward) {
            return origin.add(0, 1.2, 0).add(forward.scale(0.85));
        }

        /** How far back the body is shoved at {@code t}: quick shove, eased settle. */
        public static double recoil(float t) {
            // Ease-out over 45 ticks from FIRE. It is 0 before FIRE, 1.2 at t = 84.5 (p = 0.5, 1.6
            // * 0.75) and the full 1.6 from t = 107 on.
            float p = Mth.clamp((t - FIRE) / 45.0F, 0, 1);
            return RECOIL * (1 - (1 - p) * (1 - p));
        }

        @Override
        public Vec3 aim() {
            return end;
        }

        @Override
        public Vec3 extra() {
            return dir;
        }

        @Override
        protected void tick(int t) {
            if (t == 0) {
                blink(origin, yaw);
                sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, origin, 1, 1.3f);
            }
            // the hop: an arc from the starting point back to the stand point
            if (t < HOP_END) {
                // (t + 1) makes the last hop tick, t = 7, land exactly on stand. The arc peaks 1.6
                // high at t = 3.
                float p = (t + 1f) / HOP_END;
                steer(origin.lerp(stand, p).add(0, 1.6 * Math.sin(Math.PI * p), 0));
                return;
            }
            if (t == HOP_END) {
                float_(false);
                blink(stand, yaw);
                sound(SoundEvents.BEACON_POWER_SELECT, stand, 1.5f, 0.5f);
            }
            // still while charging, shoved straight back along the aim once firing
            Vec3 body = stand.subtract(forward.scale(recoil(t)));
            if (t >= FIRE && t <= BEAM_END) {
                // fired - the cannon kicks back along every tick the beam lives
                steer(stand.subtract(forward.scale(recoil(t + 1))));
            } else {
                float_(false);
                hold();
            }
            Vec3 muzzle = hand(body, forward);
            if (t < FIRE) {
                // rising beacon hum, with a sonic charge partway through
                if (t % 10 == 0) {
                    // The pitch climbs from 0.6 toward about 2.0 just before FIRE, for example
                    // 1.955 at t = 60.
                    sound(SoundEvents.BEACON_AMBIENT, muzzle, 1.6f, 0.6f + t / (float) FIRE * 1.4f);
                }
                // Tick 34.
                if (t == FIRE - 28) {
                    sound(SoundEvents.WARDEN_SONIC_CHARGE, muzzle, 1.5f, 1.2f);
                }
                if (t % 2 == 0) {
                    // 3 particles at the start, rising to 9 by t = 60 through integer division.
                    particles(ParticleTypes.ELECTRIC_SPARK, muzzle, 3 + t / 10, 0.5, 0.2);
                }
                return;
            }
            if (t == FIRE || t == SURGE) {
                // boom, blast and thunder on firing and again, deeper, on the surge
                swing();
                sound(SoundEvents.WARDEN_SONIC_BOOM, muzzle, 2.0f, t == FIRE ? 0.8f : 0.6f);
                sound(SoundEvents.GENERIC_EXPLODE, muzzle, 2.0f, 0.6f);
                sound(SoundEvents.LIGHTNING_BOLT_THUNDER, muzzle, 1, t == FIRE ? 1.5f : 1.1f);
            }
            // the beam: grows from the muzzle to its end over GROW ticks, then holds until BEAM_END
            if (t <= BEAM_END) {
                // The beam reaches full length at t = 68, which is FIRE + GROW.
                float grow = Mth.clamp((t - FIRE) / (float) GROW, 0, 1);
                Vec3 tip = muzzle.lerp(end, grow);
                boolean strong = t >= SURGE;
                // Beam damage lands at ticks 62, 65, 68 and so on. SURGE (82) is not on that step,
                // so the first strong hit lands at 83.
                if ((t - FIRE) % 3 == 0) {
                    // every third tick, hit everything along the beam as far as it reaches so far
                    for (LivingEntity e : along(muzzle, tip, strong ? 3.77 : RADIUS)) {
                        hit(e, strong ? 10 : 7, dir.scale(0.7).add(0, 0.2, 0));
                    }
                }
                // the locked target takes one heavy hit once the beam is fully out
                if (t == FIRE + GROW && target != null && target.isAlive()) {
                    hit(target, 30, dir.scale(1.2).add(0, 0.3, 0));
                }
                if (grow >= 1) {
                    // These sounds and particles need the full beam, so they run from t = 70 on.
                    // The % 12 sounds run from t = 74.
                    if ((t - FIRE) % 8 == 0) {
                        sound(SoundEvents.BEACON_AMBIENT, muzzle.lerp(end, 0.5), 2, 2.0f);
                        particles(ParticleTypes.EXPLOSION, end, strong ? 6 : 3, 2.0, 0);
                    }
                    if ((t - FIRE) % 12 == 0) {
                        sound(SoundEvents.GENERIC_EXPLODE, end, 1.6f, 0.8f);
                    }
                    if (t == FIRE + 8 || t == SURGE + 2) {
                        particles(ParticleTypes.EXPLOSION_EMITTER, end, 1, 0, 0);
                    }
                }
            }
            if (t == BEAM_END) {
                sound(SoundEvents.BEACON_DEACTIVATE, muzzle, 2, 0.7f);
            }
        }
    }
}
