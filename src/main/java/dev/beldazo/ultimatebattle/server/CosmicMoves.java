package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.FightSkill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The cosmic moveset: the Comet Lance, the Gravity Well, and the Event Horizon.
 */
public final class CosmicMoves {

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private CosmicMoves() {}

    /** The staff's tip: raised from the origin, a little to the right and ahead. */
    public static Vec3 staffHead(Vec3 origin, Vec3 forward) {
        // The staff tip sits 1.5 blocks up, 0.4 to the right and 0.8 ahead of the caster's feet.
        // The comet's flight starts here.
        return origin.add(0, 1.5, 0).add(Move.rightOf(forward).scale(0.4)).add(forward.scale(0.8));
    }

    /** Smoothstep over a clamped 0..1 input. */
    static float smooth(float value) {
        float t = Mth.clamp(value, 0.0f, 1.0f);
        // Eases in and out. An input of 0.25 gives 0.15625 and 0.5 gives 0.5, and the slope is
        // flat at both ends.
        return t * t * (3.0f - 2.0f * t);
    }

    /** Quadratic ease-in over a clamped 0..1 input. */
    static float easeIn(float value) {
        float t = Mth.clamp(value, 0.0f, 1.0f);
        return t * t;
    }

    /** Quadratic ease-out over a clamped 0..1 input. */
    static float easeOut(float value) {
        float t = Mth.clamp(value, 0.0f, 1.0f);
        // An input of 0.5 gives 0.75, so most of the change comes early.
        return 1.0f - (1.0f - t) * (1.0f - t);
    }

    /** How far {@code time} is through [from, to], clamped to 0..1. */
    static float span(float time, float from, float to) {
        // from and to must differ, because equal bounds divide by zero. For example, span(10, 7,
        // 14) is 3/7, about 0.43.
        return Mth.clamp((time - from) / (to - from), 0.0f, 1.0f);
    }

    // ---- comet lance ------------------------------------------------------

    /**
     * A comet lanced along the look ray, or homed on a locked target, ending in a starfall.
     */
    public static final class CometLance extends Move {

        public static final int FIRE = 7;            // ticks to the launch
        public static final double SPEED = 2.6;      // blocks per tick of the comet's flight
        public static final double RANGE = 26.0;
        private static final float HIT = 8.0f;
        private static final float IMPACT = 5.0f;

        private final boolean locked;
        private final Vec3 start;
        private final Vec3 end;
        private final Vec3 dir;
        private final float arrive;
        private final Set<LivingEntity> struck = new HashSet<>();

        public CometLance(ServerPlayer caster, LivingEntity target, long seed) {
            super(FightSkill.COMET_LANCE, caster, target, seed);
            // A target turns on the lock. The lock changes the aim, the reach and the flag sent in
            // aux.
            locked = target != null;

            // Commit the aim on cast: lock-on homes the comet; otherwise the look ray decides, blocks and all.
            Vec3 aim;
            if (locked) {
                aim = chest(target);
                // The caster turns toward the target only horizontally, while the comet aims at
                // the chest.
                face(CelestialMoves.flatDir(origin, target.position(), forward));
            } else {
                // Without a lock, the aim is RANGE blocks along the look from the eyes. The comet
                // flies where the look points even though it starts at the staff head.
                aim = caster.getEyePosition().add(look.scale(RANGE));
                face(look);
            }
            start = staffHead(origin, forward);
            dir = aim.subtract(start).normalize();

            // With a lock, the comet may carry up to 7 blocks past the target, still capped at
            // RANGE. For example, a target 10 blocks off gives a range of 17.
            double range = locked ? Math.min(RANGE, start.distanceTo(aim) + 7.0) : RANGE;
            Vec3 stop = start.add(dir.scale(range));
            BlockHitResult clip = level.clip(
                    new ClipContext(start, stop, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            // The end is pulled 0.25 back from the block face, so the starfall centres in front of
            // the block, not inside it.
            end = clip.getType() == HitResult.Type.BLOCK ? clip.getLocation().subtract(dir.scale(0.25)) : stop;
            arrive = arrival(start, end);
        }

        /** Ticks from the cast to the comet's detonation. */
        public static float arrival(Vec3 start, Vec3 end) {
            // The flight lasts at least one tick, which also keeps span's bounds apart when start
            // and end coincide. For example, 26 blocks at 2.6 per tick takes 10 ticks, so
            // detonation comes at tick 17.
            return FIRE + (float) Math.max(1.0, start.distanceTo(end) / SPEED);
        }

        /** Where the comet head is at a given tick of its flight. */
        public static Vec3 head(Vec3 start, Vec3 end, float arrive, float time) {
            // The head sits at start until FIRE and stays at end after arrive.
            return start.lerp(end, span(time, FIRE, arrive));
        }

        @Override
        public Vec3 aim() {
            return end;
        }

        @Override
        public Vec3 extra() {
            return start;
        }

        /** Packed as (arrive, 1 if locked else 0, 0). */
        @Override
        public Vec3 aux() {
            // Both values travel as doubles.
            return new Vec3(arrive, locked ? 1 : 0, 0);
        }

        @Override
        protected void tick(int t) {
            hold();
            if (t == 0) {
                sound(SoundEvents.AMETHYST_BLOCK_RESONATE, start, 1.2f, 0.6f);
                sound(SoundEvents.BEACON_POWER_SELECT, start, 0.7f, 1.9f);
            }
            if (t == FIRE) {
                swing();
                sound(SoundEvents.FIRECHARGE_USE, start, 1.2f, 0.6f);
                sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, start, 1.0f, 1.4f);
                sound(SoundEvents.WARDEN_SONIC_BOOM, start, 0.35f, 1.9f);
                particlesForOthers(ParticleTypes.END_ROD, start, 8, 0.1, 0.12);
            }
            // The last flight tick is rounded up, so a fractional arrival still gets a tick on
            // which the head reaches end. For example, arrive 12.3 gives flight ticks 8 through
            // 13.
            int out = Mth.ceil(arrive);
            if (t > FIRE && t <= out) {
                // Each tick sweeps the whole segment from the last head position to this one, so
                // nothing between samples is skipped at 2.6 blocks per tick.
                Vec3 previous = head(start, end, arrive, t - 1);
                Vec3 now = head(start, end, arrive, t);
                if (t % 3 == 0) sound(SoundEvents.FIREWORK_ROCKET_LAUNCH, now, 0.5f, 1.4f);
                Vec3 launch = dir.scale(1.1).add(0, 0.4, 0);
                for (LivingEntity e : along(previous, now, 1.0)) {
                    // An entity is recorded only when the hit lands. One whose hit fails is tried
                    // again on later ticks and in the starfall.
                    if (struck.contains(e) || !hit(e, HIT, launch)) continue;
                    struck.add(e);
                    Vec3 chest = chest(e);
                    particles(ParticleTypes.FIREWORK, chest, 14, 0.25, 0.25);
                    particles(ParticleTypes.CRIT, chest, 10, 0.3, 0.4);
                    sound(SoundEvents.AMETHYST_CLUSTER_BREAK, chest, 1.0f, 1.3f);
                    sound(SoundEvents.PLAYER_ATTACK_CRIT, chest, 1.0f, 1.1f);
                }
            }
            // This runs after the same tick's flight sweep, so struck already holds that tick's
            // hits.
            if (t == out) {
                // The starfall: skip anyone the comet already struck, so none is hit twice.
                for (LivingEntity e : around(end, 3.2)) {
                    if (!struck.contains(e)) hit(e, IMPACT, away(end, e, 0.8, 0.45));
                }
                sound(SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, end, 1.4f, 0.8f);
                sound(SoundEvents.AMETHYST_BLOCK_BREAK, end, 1.2f, 0.7f);
                sound(SoundEvents.GENERIC_EXPLODE, end, 0.6f, 1.6f);
                particles(ParticleTypes.FIREWORK, end, 36, 0.2, 0.35);
                particles(ParticleTypes.END_ROD, end, 10, 0.3, 0.15);
            }
        }
    }

    // ---- gravity well ------------------------------------------------------

    /**
     * A singularity planted on the look point. The field drags nearby enemies into a spiral round the core,
     * then collapses in a radial burst.
     */
    public static final class GravityWell extends Move {

        /**
         * These ticks are not in order of value. PULL (12) falls between OPEN and FULL, so victims
         * are pinned before the field reaches full size.
         */
        public static final int PLANT = 6;     // ticks to the core being placed
        public static final int OPEN = 7;      // the field starts to open
        public static final int FULL = 14;     // the field reaches full radius
        public static final int PULL = 12;     // victims are pinned and the drag begins
        public static final int COLLAPSE = 44; // the field starts to close
        public static final int BURST = 48;    // the release flare
        public static final double RADIUS = 10.0;
        public static final int MAX = 12;
        /** Height of the core above the chosen ground point. */
        public static final double LIFT = 2.3;

        private final Vec3 center;
        private final List<LivingEntity> victims = new ArrayList<>();
        /**
         * These arrays run parallel to victims by index. They hold each victim's starting
         * horizontal distance, angle and height around the core, taken at cast time.
         */
        private final double[] r0;
        private final double[] a0;
        private final double[] h0;

        public GravityWell(ServerPlayer caster, long seed) {
            super(FightSkill.GRAVITY_WELL, caster, null, seed);

            // The core goes where the look hits a block within 12 blocks, or 9 blocks along the look otherwise.
            Vec3 eye = caster.getEyePosition();
            BlockHitResult clip = level.clip(new ClipContext(eye, eye.add(look.scale(12)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            Vec3 point = clip.getType() == HitResult.Type.BLOCK ? clip.getLocation() : eye.add(look.scale(9));
            // Only horizontal distance counts, so a point straight above or below the caster is
            // still moved away.
            if (new Vec3(point.x - origin.x, 0, point.z - origin.z).length() < 3.5) {
                Vec3 flat = new Vec3(look.x, 0, look.z);
                // A look nearly straight up or down has almost no horizontal part, so the facing
                // direction is used instead.
                Vec3 safe = flat.lengthSqr() < 1.0e-4 ? forward : flat.normalize();
                point = origin.add(safe.scale(4.5)); // never plant the core on top of the caster
            }
            face(CelestialMoves.flatDir(origin, point, forward));

            // The ground search starts at least one block above both the point and the caster. The
            // core then goes LIFT above the ground found.
            double coreY = ground(point.x, point.z, Math.max(point.y, origin.y) + 1) + LIFT;
            center = new Vec3(point.x, coreY, point.z);

            // The nearest enemies around the core become satellites, up to the cap.
            List<LivingEntity> near = around(center, RADIUS);
            near.removeIf(e -> Fighting.immune(e) || e.isAlliedTo(caster));
            // Sorting nearest first means the MAX cap keeps the closest enemies.
            near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(center)));
            victims.addAll(near.subList(0, Math.min(MAX, near.size())));
            r0 = new double[victims.size()];
            a0 = new double[victims.size()];
            h0 = new double[victims.size()];
            for (int i = 0; i < victims.size(); i++) {
                Vec3 p = victims.get(i).position();
                // atan2 takes z before x, which matches the cos and sin use in orbit.
                r0[i] = Math.hypot(p.x - center.x, p.z - center.z);
                a0[i] = Math.atan2(p.z - center.z, p.x - center.x);
                h0[i] = p.y;
            }
        }

        /** The field's radius fraction at a given tick. */
        public static float size(float time) {
            // The size rises over OPEN..FULL and falls over COLLAPSE..BURST. For example, tick
            // 10.5 gives 0.75 and tick 48 gives 0.
            return easeOut(span(time, OPEN, FULL)) * (1 - easeIn(span(time, COLLAPSE, BURST)));
        }

        /** Satellite {@code index}'s position during the spiral-in. */
        public static Vec3 orbit(Vec3 center, double r0, double angle0, double height0, int index, float time) {
            // t runs 0..1 over PULL..COLLAPSE and then stays at 1, so satellites hold their final
            // ring until the burst.
            float t = span(time, PULL, COLLAPSE);
            float pull = easeOut(t); // eases each radius toward a small ring around the core
            // Final rings are 1.7, 2.0 and 2.3 blocks by index, so neighbouring satellites do not
            // stack.
            double radius = r0 + ((1.7 + 0.3 * (index % 3)) - r0) * pull;
            // Over the whole pull this adds 3.5π, about 1.75 turns.
            double angle = angle0 + ((t * t * 2.4) + t * 1.1) * Math.PI; // accelerating spin
            // Heights settle about a block below the core, spread by up to 0.5 by index.
            double y = height0 + ((center.y - 1.0 + Math.sin(index * 1.7) * 0.5) - height0) * smooth(t);
            return new Vec3(center.x + Math.cos(angle) * radius, y, center.z + Math.sin(angle) * radius);
        }

        @Override
        public Vec3 aim() {
            return center;
        }

        @Override
        public int[] ids() {
            // The order matches victims, so index i here is the orbit index.
            int[] ids = new int[victims.size()];
            for (int i = 0; i < ids.length; i++) ids[i] = victims.get(i).getId();
            return ids;
        }

        @Override
        protected void tick(int t) {
            hold();
            if (t == 0) sound(SoundEvents.RESPAWN_ANCHOR_CHARGE, origin, 1.0f, 0.6f);
            if (t == PLANT) {
                swing();
                sound(SoundEvents.MACE_SMASH_GROUND, origin, 1.0f, 0.8f);
                sound(SoundEvents.BEACON_ACTIVATE, center, 1.4f, 0.5f);
                sound(SoundEvents.END_PORTAL_SPAWN, center, 0.5f, 1.8f);
                particles(ParticleTypes.REVERSE_PORTAL, center, 40, 0.4, 0.4);
            }
            // Victims are pinned once at PULL, and the drag runs from the next tick through BURST.
            if (t == PULL) for (LivingEntity e : victims) pin(e);
            if (t > PULL && t <= BURST) {
                for (int i = 0; i < victims.size(); i++) {
                    LivingEntity e = victims.get(i);
                    // Dead victims keep their slot, so indices stay aligned with r0, a0 and h0.
                    if (!e.isAlive()) continue;
                    movePinned(e, orbit(center, r0[i], a0[i], h0[i], i, t));
                    // These land on ticks 18, 24, ..., 48. That is six hits, the last one on the
                    // burst tick before the burst damage.
                    if (t % 6 == 0) hit(e, 1.0f, null); // a small hit every six ticks
                }
                if (t % 8 == 0) {
                    // Sounds play on ticks 16, 24, 32, 40 and 48, and their pitch climbs with
                    // time: the portal pitch goes from 0.62 to 1.58.
                    sound(SoundEvents.PORTAL_AMBIENT, center, 1.2f, 0.5f + 0.03f * (t - PULL));
                    sound(SoundEvents.WARDEN_HEARTBEAT, center, 1.0f, 0.6f + 0.02f * (t - PULL));
                }
                if (t % 2 == 0 && t < COLLAPSE) particles(ParticleTypes.REVERSE_PORTAL, center, 6, 2.5, 0.0);
            }
            if (t == COLLAPSE) {
                sound(SoundEvents.BEACON_DEACTIVATE, center, 1.6f, 0.5f);
                sound(SoundEvents.RESPAWN_ANCHOR_DEPLETE, center, 1.2f, 0.7f);
            }
            if (t == BURST) {
                // Victims are released before the burst hits and knockback are applied.
                unpinAll();
                // The burst victims are recorded so the shockwave loop below does not hit them a
                // second time.
                Set<LivingEntity> flung = new HashSet<>();
                for (LivingEntity e : victims) {
                    if (!e.isAlive()) continue;
                    hit(e, 9.0f, away(center, e, 1.8, 0.8));
                    flung.add(e);
                }
                for (LivingEntity e : around(center, 7.0)) { // stragglers caught in the shockwave
                    if (!flung.contains(e)) hit(e, 6.0f, away(center, e, 1.2, 0.5));
                }
                sound(SoundEvents.WARDEN_SONIC_BOOM, center, 2.0f, 0.7f);
                sound(SoundEvents.GENERIC_EXPLODE, center, 1.6f, 0.8f);
                sound(SoundEvents.AMETHYST_CLUSTER_BREAK, center, 1.4f, 0.6f);
                particles(ParticleTypes.SONIC_BOOM, center, 1, 0, 0);
                particles(ParticleTypes.EXPLOSION, center, 3, 1.0, 0);
                particles(ParticleTypes.REVERSE_PORTAL, center, 90, 0.5, 1.2);
                particles(ParticleTypes.END_ROD, center, 30, 0.4, 0.35);
            }
        }
    }

    // ---- event horizon -----------------------------------------------------

    /**
     * The caster kicks the foe into a rift at their feet and follows; high above the world the foe is carried round
     * a ring and struck over three passes, kicked into an exit rift, and dropped from a sky rift back onto their
     * starting point. Both paths are pure functions of the move's tick.
     */
    public static final class EventHorizon extends Move {

        /**
         * These ticks are listed by phase, not by value. KICK (6) comes before OPEN1 (8) and LEAP
         * (9).
         */
        public static final int OPEN0 = 2;      // the rift at the foe starts to open
        public static final int OPEN1 = 8;      // the rift is fully open
        public static final int KICK = 6;       // the kick that knocks the foe into the rift
        public static final int SWALLOW = 14;   // the foe reaches the rift
        public static final int LEAP = 9;       // the caster leaps after them
        public static final int ENTER = 18;     // the caster blinks up to the ring
        public static final int CLOSE0 = 20;    // the rift starts to close
        public static final int CLOSE1 = 27;    // the rift is shut
        public static final int REVEAL = 30;    // the ring is revealed and the caster starts closing in
        public static final int GRAB = 46;      // the caster grabs the foe
        /**
         * Passes start PASS_LEN + GAP = 26 ticks apart. The last one ends at 130, which is WIND,
         * and orbit treats everything after the last pass as the wind-up.
         */
        public static final int[] PASSES = {58, 84, 110}; // start ticks of the three striking passes
        public static final int PASS_LEN = 20;  // ticks per pass
        public static final int GAP = 6;        // ticks between passes
        public static final int WIND = 130;     // wind-up for the final kick
        public static final int KICK2 = 138;    // the final kick into the exit rift
        public static final int EXIT = 146;     // the foe comes out of the sky rift
        /**
         * casterAt keys the caster's path on EXIT and IMPACT, while tick blinks and lands on
         * CASTER_EXIT and LAND. Each pair must stay equal for the blinks to match the path.
         */
        public static final int CASTER_EXIT = 146; // the caster blinks down after them
        public static final int IMPACT = 159;   // the foe hits the ground
        public static final int LAND = 159;     // the caster lands
        public static final int END = 205;
        /**
         * The derived ticks are EXIT_OPEN0 126, EXIT_CLOSE0 150, EXIT_CLOSE1 157, SKY_CLOSE0 161
         * and SKY_CLOSE1 171.
         */
        public static final int EXIT_OPEN0 = IMPACT - 33; // the exit rift on the ring
        public static final int EXIT_OPEN1 = 134;
        public static final int EXIT_CLOSE0 = IMPACT - 9;
        public static final int EXIT_CLOSE1 = IMPACT - 2;
        // The sky rift above the foe's starting point.
        public static final int SKY_OPEN0 = 139;
        public static final int SKY_OPEN1 = 145;
        public static final int SKY_CLOSE0 = WIND + 31;
        public static final int SKY_CLOSE1 = IMPACT + 12;

        public static final double HOLE = 7.0;
        public static final double AHEAD = 34.0; // horizontal distance from the anchor to the hole
        /**
         * The anchor is measured from the higher of the world's top and the foe, so the ring is
         * always above buildable height.
         */
        public static final double ALTITUDE = 110.0; // height of the anchor above the world's top
        public static final double[] RADII = {27.0, 24.0, 21.0}; // ring radius for each pass
        public static final double PORTAL = 2.6; // size of the rift at the foe
        public static final double SKY_PORTAL = 4.4; // size of the sky rift
        public static final double SKY_UP = 34.0; // height of the sky rift above the foe's starting point
        public static final double EXIT_PORTAL = 4.2; // size of the exit rift on the ring

        /** Ring angle swept during each pass. */
        public static final float PASS_SWEEP = 1.6f;
        /** Ring angle swept between passes. */
        public static final float GAP_SWEEP = 0.4f;

        private final Vec3 targetStart;
        private final Vec3 dir;
        private final Vec3 front;
        private final Vec3 space;
        private final Vec3 hole;
        private final Vec3 landing;
        /**
         * This is read before fly(true) changes it, so the caster's own flight can be restored
         * afterwards.
         */
        private final boolean casterFlew;
        private boolean targetFlew;

        public EventHorizon(ServerPlayer caster, LivingEntity target, long seed) {
            super(FightSkill.EVENT_HORIZON, caster, target, seed);
            targetStart = target.position();
            dir = CelestialMoves.flatDir(origin, targetStart, forward);
            face(dir);
            // Stop in front of the foe, short of anything in the way.
            front = freeAlong(origin, targetStart.subtract(dir.scale(1.2 + target.getBbWidth() * 0.5)));
            space = spaceAnchor(targetStart, level.getMaxY());
            hole = hole(space, forward);
            landing = freeAlong(targetStart, targetStart.subtract(dir.scale(1.8)));
            casterFlew = caster.getAbilities().mayfly;
        }

        /** The anchor high above the foe, over the world's top. */
        public static Vec3 spaceAnchor(Vec3 targetStart, int maxY) {
            return new Vec3(targetStart.x, Math.max(maxY, targetStart.y) + ALTITUDE, targetStart.z);
        }

        /** The hole the ring circles, ahead of the anchor. */
        public static Vec3 hole(Vec3 space, Vec3 forward) {
            return space.add(forward.scale(AHEAD));
        }

        /** The rift the foe is kicked into, ahead of and above their feet. */
        public static Vec3 portal(Vec3 start, Vec3 dir) {
            // The rift sits 3.4 blocks ahead along dir and 3.4 up.
            return start.add(dir.scale(3.4)).add(0, 3.4, 0);
        }

        /** The direction the rift at the foe faces: back toward the caster and tilted down. */
        public static Vec3 portalNormal(Vec3 dir) {
            return dir.scale(-1.0).add(0, -0.45, 0).normalize();
        }

        /** 1 through the visible window: an easeOut open and an easeIn close over the given spans. */
        public static float opening(float time, float open0, float open1, float close0, float close1) {
            return easeOut(span(time, open0, open1)) * (1 - easeIn(span(time, close0, close1)));
        }

        /** A point on the ring round the hole at the given angle, radius and height. */
        public static Vec3 ring(Vec3 hole, Vec3 forward, double angle, double radius, double lead) {
            Vec3 side = Move.rightOf(forward);
            // Angle 0 lies radius blocks back from the hole along forward, and growing angles
            // swing toward the right side. With AHEAD at 34, radius 27 at angle 0 is 7 blocks
            // ahead of the anchor.
            return hole.add(forward.scale(-Math.cos(angle)).add(side.scale(Math.sin(angle))).scale(radius)).add(0, lead, 0);
        }

        /** The ring's travel direction at {@code angle}, unit length. */
        public static Vec3 tangent(Vec3 forward, double angle) {
            Vec3 side = Move.rightOf(forward);
            // This is the derivative of ring's offset with respect to angle, pointing the way the
            // angle grows.
            return forward.scale(Math.sin(angle)).add(side.scale(Math.cos(angle))).normalize();
        }

        /** The exit rift on the ring, where the foe is kicked out of it. */
        public static Vec3 exitPortal(Vec3 hole, Vec3 forward) {
            return ring(hole, forward, 6.05, 36.0, 11.0);
        }

        /** The sky rift, {@link #SKY_UP} above the foe's starting point. */
        public static Vec3 skyPortal(Vec3 targetAimStart) {
            return targetAimStart.add(0, SKY_UP, 0);
        }

        /** Which striking pass {@code time} falls in, or -1 outside all passes. */
        public static int pass(float time) {
            for (int i = 0; i < PASSES.length; i++) {
                // Each pass is half-open and covers its start tick through start + 19.
                if (time >= PASSES[i] && time < PASSES[i] + PASS_LEN) return i;
            }
            return -1;
        }

        /** The foe's ring coordinates (angle, radius, height) at a given tick. */
        public static double[] orbit(float time) {
            // Before REVEAL, the foe waits at a fixed spot outside the first ring.
            if (time < REVEAL) return new double[]{-0.42, 46.0, 9.0};
            if (time < GRAB) {
                float t = smooth(span(time, REVEAL, GRAB));
                return new double[]{-0.42 + 0.12 * t, 46.0 - 6.0 * t, 9.0 - 2.0 * t};
            }
            if (time < PASSES[0]) {
                float t = smooth(span(time, GRAB, PASSES[0]));
                // Each segment begins where the last ends: (-0.30, 40, 7) at GRAB, then (0, 27,
                // 0.05) at PASSES[0], which is pass 0's start angle and RADII[0].
                return new double[]{-0.30 + 0.30 * t, 40.0 - 13.0 * t, 7.0 - 6.95 * t};
            }
            for (int i = 0; i < PASSES.length; i++) {
                if (time < PASSES[i] + PASS_LEN) {
                    float t = span(time, PASSES[i], PASSES[i] + PASS_LEN);
                    // Pass i sweeps from angle 2i to 2i + 1.6, with a small height wobble.
                    return new double[]{2.0 * i + PASS_SWEEP * t, RADII[i], 0.05 + 0.05 * Math.sin(time * 2.3)};
                }
                if (i + 1 < PASSES.length && time < PASSES[i + 1]) {
                    float t = span(time, PASSES[i] + PASS_LEN, PASSES[i + 1]);
                    return new double[]{2.0 * i + PASS_SWEEP + GAP_SWEEP * t,
                            Mth.lerp(t, RADII[i], RADII[i + 1]),
                            0.05 + 3.2 * Math.sin(Math.PI * t)};
                }
            }
            // This is reached only after the last pass. It continues from its end at angle 5.6 and
            // radius 21, and at KICK2 gives (5.72, 22, 2.65).
            float t = span(time, WIND, KICK2);
            return new double[]{5.6 + 0.12 * t, 21.0 + 1.0 * t, 0.05 + 2.6 * easeOut(t)};
        }

        /** Where the foe is at {@code time}. */
        public static Vec3 targetAt(Vec3 targetStart, Vec3 dir, Vec3 forward, Vec3 space, float time) {
            Vec3 hole = hole(space, forward);
            // The range includes KICK itself, so the kick lands on the standing foe.
            if (time <= KICK) return targetStart; // the foe stands until the kick
            if (time < SWALLOW) {
                // The kick carries the foe in an arc up into the rift.
                float t = span(time, KICK, SWALLOW);
                // The arc ends 0.9 below the rift's centre.
                Vec3 drop = portal(targetStart, dir).subtract(0, 0.9, 0);
                return targetStart.lerp(drop, easeOut(t)).add(0, Math.sin(Math.PI * t) * 1.2, 0);
            }
            if (time < KICK2) {
                double[] r = orbit(time);
                return ring(hole, forward, r[0], r[1], r[2]);
            }
            if (time < EXIT) {
                double[] r = orbit(KICK2);
                // The foe moves from its ring position at KICK2 to the exit rift, and the 1.3
                // power makes the start slow.
                return ring(hole, forward, r[0], r[1], r[2]).lerp(exitPortal(hole, forward), Math.pow(span(time, KICK2, EXIT), 1.3));
            }
            if (time < IMPACT) {
                // Out of the sky rift and falling onto the starting point.
                Vec3 birth = skyPortal(targetStart).subtract(0, 1, 0);
                // The foe reaches the start one tick early, at IMPACT - 1. For example, tick 152
                // is halfway, easeIn gives 0.25, and the foe is 24.75 blocks up.
                return birth.lerp(targetStart, easeIn(span(time, EXIT, IMPACT - 1)));
            }
            return targetStart;
        }

        /** Where the caster is at {@code time}. */
        public static Vec3 casterAt(Vec3 origin, Vec3 front, Vec3 targetStart, Vec3 dir, Vec3 forward, Vec3 space, Vec3 landing, float time) {
            Vec3 hole = hole(space, forward);
            if (time < KICK) {
                // The approach to the spot in front of the foe.
                return origin.lerp(front, smooth(time / KICK));
            }
            // The caster holds in front of the foe from the kick until the leap.
            if (time < LEAP) return front;
            if (time < ENTER) {
                Vec3 top = portal(targetStart, dir).subtract(0, 0.9, 0); // the leap follows the foe into the rift
                float t = easeIn(span(time, LEAP, ENTER));
                return front.lerp(top, t).add(0, Math.sin(Math.PI * t) * 1.5, 0);
            }
            // This point is a little wider and higher than the foe's waiting spot (-0.42, 46, 9).
            Vec3 start = ring(hole, forward, -0.52, 49.0, 10.5);
            if (time < REVEAL) return start;
            if (time < GRAB) return start.lerp(grip(targetStart, dir, forward, space, GRAB), easeIn(span(time, REVEAL, GRAB)));
            if (time < KICK2) return grip(targetStart, dir, forward, space, time);
            if (time < EXIT) {
                return grip(targetStart, dir, forward, space, KICK2).lerp(exitPortal(hole, forward), easeIn(span(time, KICK2, EXIT)));
            }
            if (time < IMPACT) {
                // Falls alongside the foe, offset toward the landing spot and a little above.
                float t = span(time, EXIT, IMPACT - 1);
                // The caster keeps landing's offset from the start, so it reaches landing as the
                // foe reaches the start.
                return targetAt(targetStart, dir, forward, space, time).add(landing.subtract(targetStart)).add(0, 0.6 * (1 - t), 0);
            }
            return landing;
        }

        /** The caster's grip point: behind the foe along the ring and above them. */
        public static Vec3 grip(Vec3 targetStart, Vec3 dir, Vec3 forward, Vec3 space, float time) {
            double[] r = orbit(time);
            Vec3 foe = targetAt(targetStart, dir, forward, space, time);
            float windUp = span(time, WIND, KICK2);
            // The grip backs off along the travel direction and rises during the wind-up. It moves
            // from 1.25 back and 1.15 up to 1.45 back and 1.75 up at KICK2.
            return foe.subtract(tangent(forward, r[0]).scale(1.25 + 0.2 * windUp)).add(0, 1.15 + 0.6 * windUp, 0);
        }

        private Vec3 targetAt(float time) {
            return targetAt(targetStart, dir, forward, space, time);
        }

        private Vec3 casterAt(float time) {
            return casterAt(origin, front, targetStart, dir, forward, space, landing, time);
        }

        @Override
        public Vec3 aim() {
            return targetStart;
        }

        @Override
        public Vec3 extra() {
            return space;
        }

        @Override
        public Vec3 aux() {
            // This sends the foe's height and width.
            return new Vec3(target.getBbHeight(), target.getBbWidth(), 0);
        }

        /** Flight only inside the combo: the caster keeps any flight they had; a survival player target gets it only meanwhile. */
        private void fly(boolean on) {
            // When turned off, the caster's flight returns to what it was before the cast.
            caster.getAbilities().mayfly = on || casterFlew;
            // Only survival or adventure players have their flight changed.
            if (!(target instanceof ServerPlayer peer) || peer.isCreative() || peer.isSpectator()) return;
            // targetFlew records a grant made here, so only that grant is revoked and repeated
            // calls do nothing.
            if (on && !targetFlew) {
                targetFlew = true;
                peer.getAbilities().mayfly = true;
            } else if (!on && targetFlew) {
                targetFlew = false;
                peer.getAbilities().mayfly = false;
            }
        }

        @Override
        protected void tick(int t) {
            // alive is sampled once at the start of the tick. The landing teleport uses it even if
            // a hit later in the same tick kills the foe.
            boolean alive = target.isAlive();
            Vec3 body = targetAt(t);
            Vec3 mid = body.add(0, target.getBbHeight() * 0.6, 0);
            Vec3 top = portal(targetStart, dir);
            Vec3 upper = skyPortal(targetStart);
            Vec3 exitMouth = exitPortal(hole, forward);
            if (t == 0) {
                pin(target);
                fly(true);
                sound(SoundEvents.RESPAWN_ANCHOR_CHARGE, origin, 1.2f, 0.5f);
            }
            // The foe is carried from KICK+1 through LAND-1, and at LAND it is teleported instead.
            if (alive && t > KICK && t < LAND) movePinned(target, body);
            // The caster is steered toward the next tick's point on the path.
            if (t < KICK) steer(casterAt(t + 1)); // the approach

            // —— the rift at the foe ————————————————————
            if (t == OPEN0) {
                sound(SoundEvents.END_PORTAL_SPAWN, top, 1.0f, 1.5f);
                sound(SoundEvents.PORTAL_TRIGGER, top, 0.8f, 1.6f);
            }
            if (t == KICK) {
                swing();
                hit(target, 5.0f, null);
                Vec3 impact = targetStart.add(0, target.getBbHeight() * 0.6, 0);
                sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, impact, 1.4f, 0.6f);
                sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, impact, 1.2f, 0.7f);
                particles(ParticleTypes.EXPLOSION, impact, 1, 0, 0);
                particles(ParticleTypes.CLOUD, targetStart, 16, 0.5, 0.08);
            }
            // Ticks 6 to 8 hold still. The leap steering starts at LEAP.
            if (t >= KICK && t < LEAP) hold();
            if (t >= LEAP && t < ENTER) steer(casterAt(t + 1)); // the leap
            if (t == SWALLOW) {
                sound(SoundEvents.ENDERMAN_TELEPORT, top, 1.2f, 0.6f);
                particles(ParticleTypes.REVERSE_PORTAL, top, 40, 0.6, 0.6);
            }
            if (t == ENTER) {
                // The caster blinks across the distance to the ring, and steering resumes on the
                // next tick.
                blink(casterAt(ENTER), yawOf(hole.subtract(casterAt(ENTER)))); // up to the ring, facing the hole
                float_(true);
                sound(SoundEvents.ENDERMAN_TELEPORT, top, 1.2f, 0.8f);
                sound(SoundEvents.PORTAL_TRAVEL, casterAt(ENTER), 0.25f, 1.6f);
            }
            if (t == CLOSE0) {
                sound(SoundEvents.BEACON_DEACTIVATE, top, 1.0f, 1.6f);
            }
            // Ticks 19..145 follow the path, and at EXIT the caster blinks instead.
            if (t > ENTER && t < EXIT) steer(casterAt(t + 1));

            // —— the reveal and the grab ——————————
            Vec3 casterPos = casterAt(t);
            if (t == REVEAL) {
                sound(SoundEvents.BEACON_ACTIVATE, casterPos, 1.6f, 0.5f);
                sound(SoundEvents.AMETHYST_BLOCK_RESONATE, casterPos, 1.6f, 0.5f);
                sound(SoundEvents.WARDEN_HEARTBEAT, casterPos, 1.4f, 0.6f);
            }
            if (t == GRAB) {
                swing();
                sound(SoundEvents.PLAYER_ATTACK_STRONG, mid, 1.2f, 0.7f);
                sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, mid, 1.0f, 0.6f);
            }

            // —— the three passes ——
            int p = pass(t);
            if (p >= 0 && alive) {
                int m = t - PASSES[p];
                if (m == 0) {
                    swing();
                    sound(SoundEvents.FIRECHARGE_USE, body, 1.4f, 0.6f);
                    sound(SoundEvents.WARDEN_SONIC_BOOM, body, 0.4f, 1.6f);
                }
                // Light hits of 1.2 land at m = 0, 3, ..., 18 (seven of them), and a heavy 4.0
                // lands at m = 19. That is 12.4 per pass and 37.2 over all three.
                if (m % 3 == 0) {
                    hit(target, 1.2f, null);
                    sound(SoundEvents.GRINDSTONE_USE, body, 1.3f, 0.7f + random.nextFloat() * 0.4f);
                    particles(ParticleTypes.FLAME, body, 6, 0.3, 0.12);
                    particles(ParticleTypes.LAVA, body, 1, 0.2, 0);
                }
                if (m % 6 == 0) sound(SoundEvents.LAVA_EXTINGUISH, body, 0.8f, 0.6f);
                if (m == PASS_LEN - 1) { // each pass ends on a heavier hit
                    hit(target, 4.0f, null);
                    sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, mid, 1.4f, 0.6f);
                    sound(SoundEvents.GENERIC_EXPLODE, body, 0.8f, 1.2f);
                    particles(ParticleTypes.EXPLOSION, body, 1, 0, 0);
                }
            }

            // —— the exit —————————————————
            if (t == EXIT_OPEN0) {
                sound(SoundEvents.END_PORTAL_SPAWN, exitMouth, 1.4f, 1.2f);
            }
            if (t == WIND) {
                sound(SoundEvents.BREEZE_CHARGE, casterPos, 1.2f, 0.7f);
            }
            if (t == KICK2) {
                swing();
                hit(target, 6.0f, null);
                sound(SoundEvents.WARDEN_SONIC_BOOM, mid, 1.6f, 0.9f);
                sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, mid, 1.4f, 0.5f);
                particles(ParticleTypes.SONIC_BOOM, mid, 1, 0, 0);
            }
            if (t == SKY_OPEN0) {
                sound(SoundEvents.END_PORTAL_SPAWN, upper, 1.6f, 1.0f);
                sound(SoundEvents.PORTAL_TRIGGER, upper, 1.0f, 1.2f);
            }
            if (t == EXIT) {
                sound(SoundEvents.ENDERMAN_TELEPORT, upper, 1.4f, 0.5f);
                particles(ParticleTypes.REVERSE_PORTAL, upper, 50, 1.0, 0.6);
            }
            if (t == CASTER_EXIT) {
                // The caster blinks down to the sky rift after the foe.
                blink(casterAt(EXIT), yaw);
                sound(SoundEvents.ENDERMAN_TELEPORT, upper, 1.0f, 0.8f);
            }
            if (t > CASTER_EXIT && t < LAND) steer(casterAt(t + 1)); // the fall beside the foe

            if (t == LAND - 2) sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, targetStart, 2.0f, 0.4f);

            // —— the landing ————————————
            if (t == LAND) {
                // The foe is released before the teleport and the finishing hit.
                unpinAll();
                if (alive) {
                    target.teleportTo(targetStart.x, targetStart.y, targetStart.z);
                }
                // This hit is applied whether or not alive was true.
                hit(target, 28.0f, new Vec3(0, 0.55, 0));
                for (LivingEntity e : around(targetStart.add(0, 1, 0), 7.0)) {
                    if (e != target) hit(e, 10.0f, away(targetStart, e, 1.2, 0.6)); // bystanders are knocked away
                }
                sound(SoundEvents.GENERIC_EXPLODE, targetStart, 2.0f, 0.6f);
                sound(SoundEvents.GENERIC_EXPLODE, targetStart, 2.0f, 0.4f);
                sound(SoundEvents.MACE_SMASH_GROUND_HEAVY, targetStart, 2.0f, 0.6f);
                sound(SoundEvents.LIGHTNING_BOLT_IMPACT, targetStart, 1.6f, 0.6f);
                sound(SoundEvents.WARDEN_SONIC_BOOM, targetStart, 1.6f, 0.6f);
                Vec3 ground = targetStart.add(0, 0.5, 0);
                particles(ParticleTypes.EXPLOSION_EMITTER, ground, 2, 1.5, 0);
                particles(ParticleTypes.REVERSE_PORTAL, ground.add(0, 0.5, 0), 140, 3.0, 0.6);
                particles(ParticleTypes.END_ROD, ground.add(0, 1.0, 0), 40, 2.0, 0.25);
                // Debris from the block under the landing point.
                BlockState dirt = groundBlock(targetStart);
                if (!dirt.isAir()) {
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, dirt), targetStart.add(0, 0.3, 0), 280, 4.0, 0.4, 4.0, 0.5);
                }
            }
            // This second block on the same tick runs after the damage. It ends floating and
            // flight, then blinks the caster to landing.
            if (t == LAND) {
                float_(false);
                fly(false);
                blink(landing, yaw);
                sound(SoundEvents.MACE_SMASH_GROUND, landing, 1.0f, 1.0f);
            }
            if (t > LAND) hold();
        }

        @Override
        void finish() {
            super.finish();
            fly(false);
            // Anyone still high up when the move ends is brought back down.
            double floor = space.y - 55.0;
            if (caster.isAlive() && caster.getY() > floor) {
                blink(landing, yaw);
            }
            if (target.isAlive() && target.getY() > floor) {
                target.teleportTo(targetStart.x, targetStart.y, targetStart.z);
                // Velocity and fall distance are cleared so the return does not carry momentum or
                // fall damage.
                target.setDeltaMovement(Vec3.ZERO);
                target.resetFallDistance();
            }
        }
    }
}
