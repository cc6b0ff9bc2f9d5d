/*
 * Implements three rift-themed fight moves as subclasses of Move. Each move fixes its geometry in
 * its constructor and then runs a timeline through tick(int t), where each named constant is the
 * tick on which a step happens. The static position helpers (gates, foeAt, targetAt, casterAt and
 * the others) are pure functions of their arguments and a time. That lets any tick be sampled:
 * tick uses them for the current or next tick, and fireballAt samples a future one. Shared state
 * here is limited to the two dust particle options and the easing helpers, which all three moves
 * use.
 */
package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.FightSkill;

import java.util.HashSet;
import java.util.Random;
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

public final class RiftMoves {
    /**
     * The second constructor argument is the particle scale. VIOLET is used by all three moves and
     * TEAL only by the ThreeRealms impact.
     */
    static final DustParticleOptions VIOLET = new DustParticleOptions(0x9B4DFF, 1.1f);
    static final DustParticleOptions TEAL = new DustParticleOptions(0x3CF0B4, 1.0f);

    private RiftMoves() {
    }

    /** Where {@code t} sits between {@code from} and {@code to}, clamped to 0..1. */
    static float span(float t, float from, float to) {
        // Example: span(9, 6, 12) gives 3 / 6 = 0.5. Any t before from gives 0 and any t past to
        // gives 1, so the easings below can take it directly.
        return Mth.clamp((t - from) / (to - from), 0.0f, 1.0f);
    }

    static float smooth(float x) {
        float c = Mth.clamp(x, 0.0f, 1.0f);
        // Smoothstep curve 3c² − 2c³, flat at both ends; for example 0.25 gives 0.15625 and 0.5
        // gives 0.5.
        return c * c * (3.0f - 2.0f * c);
    }

    static float easeIn(float x) {
        float c = Mth.clamp(x, 0.0f, 1.0f);
        // Cubic ease-in that starts slowly: 0.5 gives 0.125.
        return c * c * c;
    }

    static float easeOut(float x) {
        float c = Mth.clamp(x, 0.0f, 1.0f);
        // Mirror image of easeIn that starts fast and settles: 0.5 gives 1 − 0.125 = 0.875.
        return 1.0f - (1.0f - c) * (1.0f - c) * (1.0f - c);
    }

    /** Eases open over openStart..openEnd and shut again over closeStart..closeEnd. */
    public static float opening(float t, float openStart, float openEnd, float closeStart, float closeEnd) {
        // The product of a rising and a falling factor. For example, with windows 1..5 and 10..14
        // at t = 3, the open factor is easeOut(0.5) = 0.875 and the close factor is 1 − easeIn(0)
        // = 1, giving 0.875.
        return easeOut(span(t, openStart, openEnd)) * (1.0f - easeIn(span(t, closeStart, closeEnd)));
    }

    static void portalPuff(Move move, Vec3 at, int count) {
        // Two bursts of count particles each at the same point, so a call emits 2 × count in
        // total.
        move.particles(ParticleTypes.REVERSE_PORTAL, at, count, 0.6, 0.4);
        move.particles(ParticleTypes.PORTAL, at, count, 0.8, 0.6);
    }

    // ───────────────────────────── blink gate ─────────────────────────────

    /**
     * Opens a gate just ahead of the caster and another past the foe (or 10 blocks ahead with no
     * lock), steps through, and strikes on the way out.
     */
    public static final class BlinkGate extends Move {
        /**
         * Tick schedule: sounds at OPEN, hold through ENTER − 1, steer into the entry gate on
         * ENTER and ENTER + 1, blink at EXIT, strike at KICK, closing sound at CLOSE. hold() runs
         * on every tick before FREE.
         */
        public static final int OPEN = 1;
        public static final int ENTER = 6;
        public static final int EXIT = 8;
        public static final int KICK = 11;
        public static final int CLOSE = 15;
        public static final int FREE = 20;

        /**
         * Fixed at construction from whether a target was passed; tick never re-checks for a new
         * target.
         */
        private final boolean locked;
        private final Vec3 dir;
        private final Vec3 entry;
        private final Vec3 exit;

        public BlinkGate(ServerPlayer caster, LivingEntity target, long seed) {
            super(FightSkill.BLINK_GATE, caster, target, seed);
            this.locked = target != null;
            // When locked, dir runs from the origin toward the target. Otherwise it comes from the
            // look vector alone, because the from-point is zero.
            this.dir = locked ? CelestialMoves.flatDir(origin, target.position(), forward)
                : CelestialMoves.flatDir(Vec3.ZERO, look, forward);
            face(dir);
            // The entry gate sits 1.6 along dir, passed through freeAlong starting from the
            // origin.
            this.entry = freeAlong(origin, origin.add(dir.scale(1.6)));
            // Locked: the exit lies past the target by 1.5 plus half its bounding width, so a foe
            // 0.6 wide puts it 1.8 beyond the target's position. Unlocked: 10 ahead of the origin.
            Vec3 raw = locked
                ? target.position().add(dir.scale(1.5 + target.getBbWidth() * 0.5))
                : origin.add(dir.scale(10.0));
            // freeAlong starts from the target's position when locked, so the exit is tested on
            // the far side of the foe rather than from the caster.
            this.exit = freeAlong(locked ? target.position() : origin, raw);
        }

        /** The way the caster faces on exit: turned back toward the foe when locked, straight on otherwise. */
        public static Vec3 exitFacing(Vec3 dir, boolean locked) {
            return locked ? dir.scale(-1.0) : dir;
        }

        /** Gate centre, a little above the given feet position. */
        public static Vec3 portalAt(Vec3 feet) {
            return feet.add(0.0, 1.05, 0.0);
        }

        @Override
        public Vec3 aim() {
            return exit;
        }

        @Override
        public Vec3 extra() {
            return entry;
        }

        @Override
        public Vec3 aux() {
            // Packs flags into a vector: x is 1 or 0 for the lock, y is the target's bounding
            // height or 0, and z is always 0.
            return new Vec3(locked ? 1.0 : 0.0, target != null ? target.getBbHeight() : 0.0, 0.0);
        }

        @Override
        protected void tick(int t) {
            if (t == OPEN) {
                sound(SoundEvents.PORTAL_TRIGGER, portalAt(entry), 0.35f, 1.8f);
                sound(SoundEvents.ENDER_EYE_LAUNCH, origin, 1.0f, 0.8f);
            }
            // Ticks 0 to 5 only hold and return, so nothing further down runs for them.
            if (t < ENTER) {
                hold();
                return;
            }
            if (t < EXIT) {
                // k is 1 at t = 6 and 2 at t = 7, giving lerp fractions 0.5 and 1.0. The caster
                // therefore reaches the entry gate on tick 7, one tick before the blink.
                int k = t + 1 - ENTER;
                steer(origin.lerp(entry, k / 2.0f));
                return;
            }
            // There is no return here, so the same tick also falls through into the hold below.
            if (t == EXIT) {
                Vec3 facing = exitFacing(dir, locked);
                blink(exit, yawOf(facing));
                sound(SoundEvents.ENDERMAN_TELEPORT, entry, 1.0f, 1.2f);
                sound(SoundEvents.ENDERMAN_TELEPORT, exit, 1.0f, 0.9f);
                RiftMoves.portalPuff(this, portalAt(entry), 12);
                RiftMoves.portalPuff(this, portalAt(exit), 16);
            }
            // Covers ticks 8 to 19, since every earlier tick has already returned.
            if (t < FREE) {
                hold();
            }
            if (t == KICK) {
                swing();
                Vec3 facing = exitFacing(dir, locked);
                Vec3 launch = facing.scale(1.3).add(0.0, 0.35, 0.0); // knockback for everything struck
                // The set keeps the locked target from also being hit as a bystander. The target
                // takes 9 and everyone else found along the line takes 6, all with the same launch
                // vector.
                Set<LivingEntity> struck = new HashSet<>();
                if (locked && target.isAlive()) {
                    struck.add(target);
                    hit(target, 9.0f, launch);
                }
                for (LivingEntity e : along(exit.add(0.0, 1.0, 0.0), exit.add(facing.scale(3.0)).add(0.0, 1.0, 0.0), 1.4)) {
                    if (struck.add(e)) {
                        hit(e, 6.0f, launch);
                    }
                }
                // Effects are centred 1.3 along the facing and 1.1 up, roughly where the kick
                // lands.
                Vec3 body = exit.add(facing.scale(1.3)).add(0.0, 1.1, 0.0);
                sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, body, 1.2f, 0.7f);
                sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, body, 0.9f, 1.1f);
                particles(ParticleTypes.CRIT, body, 12, 0.3, 0.4);
                particles(RiftMoves.VIOLET, body, 10, 0.3, 0.05);
            }
            if (t == CLOSE) {
                sound(SoundEvents.BEACON_DEACTIVATE, portalAt(exit), 0.6f, 1.8f);
            }
        }
    }

    // ─────────────────────────────── rift ricochet ───────────────────────────────

    /**
     * Kicks the foe into a chain of four seeded gates climbing to a summit gate, striking at each one,
     * then slams them back down on their start point. With no lock the nearest foe ahead within
     * {@link #SEARCH} is taken; if there is none, only the opening kick lands.
     */
    public static final class RiftRicochet extends Move {
        /**
         * FREE (10) falls before most of the timeline, so hold() stops after tick 9 while the foe
         * is still in flight. HITS must rise, with one entry per gate, because foeAt walks it in
         * order.
         */
        public static final int OPEN = 1;
        public static final int KICK = 6;
        public static final int[] HITS = {12, 17, 21, 24};
        public static final int TOP = 28;
        public static final int SLAM = 32;
        public static final int CLOSE = 35;
        public static final int FREE = 10;
        public static final int GATES = 4;
        /**
         * The summit gate sits this far straight above the foe's mid-height start point.
         */
        public static final double TOP_UP = 9.0;
        public static final double SEARCH = 10.0;

        private final boolean locked;
        private final LivingEntity foe;
        private final Vec3 start;
        private final Vec3 dir;
        private final double height;
        private final Vec3[] gates;
        /**
         * Bystanders go in here the first time they are struck, so each is hit at most once by all
         * the ricochets together. The foe is never added.
         */
        private final Set<LivingEntity> struck = new HashSet<>();

        public RiftRicochet(ServerPlayer caster, LivingEntity target, long seed) {
            super(FightSkill.RIFT_RICOCHET, caster, target, seed);
            LivingEntity foe = target;
            Vec3 lookDir = CelestialMoves.flatDir(Vec3.ZERO, look, forward);
            // Without a target, picks the closest living entity within SEARCH that is not immune
            // or allied. It must be more than 0.5 away and within about 72.5° of the look
            // direction (dot > 0.3). For example, an entity 4 away at dot 0.5 beats one 6 away at
            // dot 0.9.
            if (foe == null) {
                double bestD = Double.MAX_VALUE;
                for (LivingEntity e : around(origin.add(0.0, 1.0, 0.0), SEARCH)) {
                    if (Fighting.immune(e) || e.isAlliedTo(caster)) {
                        continue;
                    }
                    Vec3 to = e.position().subtract(origin);
                    double d = to.length();
                    if (d > 0.5 && to.normalize().dot(lookDir) > 0.3 && d < bestD) {
                        bestD = d;
                        foe = e;
                    }
                }
            }
            this.foe = foe;
            this.locked = foe != null;
            // With no foe the base is 5 ahead along the look direction. It is only used for the
            // kick's aim, because tick returns after KICK when unlocked.
            Vec3 base = locked ? foe.position() : origin.add(lookDir.scale(5.0));
            this.start = base;
            // Recomputed from the origin toward base, so with an auto-picked foe it can differ
            // from lookDir.
            this.dir = CelestialMoves.flatDir(origin, base, forward);
            face(dir);
            // Falls back to 1.8 so gate and kick heights still work without a foe.
            this.height = locked ? foe.getBbHeight() : 1.8;
            this.gates = RiftRicochet.gates(base, dir, seed, height);
        }

        /** Four seeded gates zigzagging upward around the start (side picked by a seeded coin), plus the summit gate. */
        public static Vec3[] gates(Vec3 start, Vec3 dir, long seed, double height) {
            // Seeding from seed * 31 + 7 makes the layout reproducible from the seed alone. The
            // draw order (one boolean, then three doubles per gate) fixes the layout, so adding a
            // draw shifts every later gate.
            Random rng = new Random(seed * 31 + 7);
            // dir turned 90° in the horizontal plane: for dir (0, 0, 1) this gives (−1, 0, 0).
            Vec3 right = new Vec3(-dir.z, 0.0, dir.x);
            Vec3 base = start.add(0.0, height * 0.5, 0.0);
            Vec3[] g = new Vec3[GATES + 1];
            // A single coin flips the sign of every side offset, mirroring the whole zigzag.
            double drift = rng.nextBoolean() ? 1.0 : -1.0;
            double[] forwardOffsets = {4.6, -1.4, 2.6, -2.8};
            double[] sideOffsets = {1.0, 4.4, -4.6, 3.6};
            for (int i = 0; i < GATES; i++) {
                // Fixed offset plus jitter of ±0.6 ahead and ±0.5 sideways. Height is 1.6 + i plus
                // up to 0.6, so gate 0 sits 1.6 to 2.2 and gate 3 sits 4.6 to 5.2 above
                // mid-height.
                double ahead = forwardOffsets[i] + (rng.nextDouble() - 0.5) * 1.2;
                double side = sideOffsets[i] * drift + (rng.nextDouble() - 0.5) * 1.0;
                double up = 1.6 + 1.0 * i + rng.nextDouble() * 0.6;
                g[i] = base.add(dir.scale(ahead)).add(right.scale(side)).add(0.0, up, 0.0);
            }
            // The extra last slot is the summit, directly above the mid-height start, so the array
            // always holds GATES + 1 points.
            g[GATES] = base.add(0.0, TOP_UP, 0.0);
            return g;
        }

        /** How a gate's plane turns: the horizontal bisector of the directions to the previous and next points. */
        public static Vec3 gateFacing(Vec3[] gates, Vec3 start, double height, int gate) {
            // gate must be below GATES, because gates[gate + 1] is read. Gate 0 uses the foe's
            // mid-height start as its previous point.
            Vec3 prev = gate == 0 ? start.add(0.0, height * 0.5, 0.0) : gates[gate - 1];
            Vec3 here = gates[gate];
            Vec3 bisect = prev.subtract(here).normalize().add(gates[gate + 1].subtract(here).normalize());
            Vec3 flat = new Vec3(bisect.x, 0.0, bisect.z);
            // When the horizontal bisector is almost zero (length² ≤ 1e-4, as when the two
            // directions cancel or point straight up and down), +X is used instead.
            return flat.lengthSqr() > 1.0E-4 ? flat.normalize() : new Vec3(1.0, 0.0, 0.0);
        }

        /** Where the opening kick lands: a block back from the start, at mid-height. */
        public static Vec3 blowAt(Vec3 start, Vec3 dir, double height) {
            // Steps 1 back along dir, because dir has unit length in the offsets here.
            return start.add(dir.scale(-1.0)).add(0.0, height * 0.5, 0.0);
        }

        /** A point 1.5 ahead of the given position at 0.7 up. */
        public static Vec3 kickAt(Vec3 start, Vec3 dir) {
            return start.add(dir.scale(1.5)).add(0.0, 0.7, 0.0);
        }

        /**
         * Where the foe's centre is at {@code t}: at the start until the kick, then gate to gate,
         * up to the summit, and eased back down onto the start point.
         */
        public static Vec3 foeAt(Vec3[] gates, Vec3 start, double height, float t) {
            // Every phase starts where the previous one ended, so the path has no jumps between
            // segments.
            Vec3 base = start.add(0.0, height * 0.5, 0.0);
            if (t < KICK) {
                return base;
            }
            if (t < HITS[0]) {
                // Ticks 6 to 11. Raising span to the 0.8 power front-loads the launch: halfway
                // through, 0.5^0.8 ≈ 0.574 of the way to gate 0.
                return base.lerp(gates[0], Math.pow(span(t, KICK, HITS[0]), 0.8));
            }
            // Between hit ticks the foe moves in a straight line from gate i − 1 to gate i. For
            // example, t = 19 lies halfway between 17 and 21, so the foe is halfway from gate 1 to
            // gate 2.
            for (int i = 1; i < GATES; i++) {
                if (t < HITS[i]) {
                    return gates[i - 1].lerp(gates[i], span(t, HITS[i - 1], HITS[i]));
                }
            }
            // Ticks 24 to 27 carry the foe from the last gate up to the summit.
            if (t < TOP) {
                return gates[GATES - 1].lerp(gates[GATES], span(t, HITS[GATES - 1], TOP));
            }
            // Ticks 28 to 31 drop from the summit with easeIn, accelerating. From SLAM on, span
            // clamps to 1 and the base is returned.
            return gates[GATES].lerp(base, easeIn(span(t, TOP, SLAM)));
        }

        @Override
        public Vec3 aim() {
            return start;
        }

        @Override
        public Vec3 aux() {
            return new Vec3(locked ? 1.0 : 0.0, height, 0.0);
        }

        @Override
        public int[] ids() {
            // Only the locked foe's id is exposed; without one the array is empty.
            return locked ? new int[]{foe.getId()} : new int[0];
        }

        private Vec3 feet(Vec3 base) {
            // Turns a mid-height point back into a feet position for movePinned.
            return base.subtract(0.0, height * 0.5, 0.0);
        }

        /** One strike: hits the foe, and once each anyone else along a→b. */
        private void ricochet(Vec3 a, Vec3 b, float foeDamage, float bystanderDamage) {
            // Only called when locked, because foe is dereferenced without a null check. The foe
            // is damaged on every call with no knockback, while bystanders are filtered through
            // struck.
            if (foe.isAlive()) {
                hit(foe, foeDamage, null);
            }
            for (LivingEntity e : along(a, b, 1.4)) {
                if (e != foe && struck.add(e)) {
                    // Bystander knockback comes from away, based on the segment's end point b.
                    hit(e, bystanderDamage, away(b, e, 0.7, 0.35));
                }
            }
        }

        @Override
        protected void tick(int t) {
            // Ticks 0 to 9. Each check below is independent, so one tick can run several of them.
            if (t < FREE) {
                hold();
            }
            // The foe is pinned on tick 0 so that movePinned can drive it from tick 7 on.
            if (t == 0) {
                sound(SoundEvents.ENDER_EYE_LAUNCH, origin, 1.0f, 0.9f);
                if (locked) {
                    pin(foe);
                }
            }
            if (t == 1) {
                sound(SoundEvents.PORTAL_TRIGGER, kickAt(origin, dir), 0.3f, 2.0f);
                sound(SoundEvents.RESPAWN_ANCHOR_CHARGE, blowAt(start, dir, height), 0.6f, 1.5f);
            }
            if (t == KICK) {
                swing();
                Vec3 foot = blowAt(start, dir, height);
                sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, origin, 1.0f, 0.8f);
                sound(SoundEvents.PLAYER_ATTACK_STRONG, foot, 1.2f, 0.7f);
                sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, foot, 0.8f, 1.2f);
                particles(ParticleTypes.CRIT, foot.add(dir.scale(0.6)), 10, 0.3, 0.3);
                // Locked: the kick is the first ricochet, aimed at gate 0. Unlocked: each entity
                // within the 3-block line takes 4 with a forward and slightly upward launch, and
                // no set is used.
                if (locked) {
                    ricochet(foot, gates[0], 3.0f, 3.0f);
                } else {
                    for (LivingEntity e : along(foot, foot.add(dir.scale(3.0)), 1.4)) {
                        hit(e, 4.0f, dir.scale(1.2).add(0.0, 0.3, 0.0));
                    }
                }
            }
            if (!locked) {
                return; // without a foe the move ends at the kick
            }
            // Ticks 7 to 31 place the foe's feet on foeAt. At SLAM it is teleported instead, after
            // unpinning.
            if (t > KICK && t < SLAM && foe.isAlive()) {
                movePinned(foe, feet(foeAt(gates, start, height, t)));
            }
            // Each hit tick strikes from gate g toward gate g + 1, so the last hit (g = 3) aims at
            // the summit. Pitches rise per gate: the chime goes 0.9, 1.15, 1.4, 1.65.
            for (int g = 0; g < GATES; g++) {
                if (t == HITS[g]) {
                    Vec3 from = gates[g];
                    ricochet(from, gates[g + 1], 3.0f, 3.0f);
                    sound(SoundEvents.AMETHYST_BLOCK_CHIME, from, 1.6f, 0.9f + 0.25f * g);
                    sound(SoundEvents.PLAYER_ATTACK_STRONG, from, 1.0f, 0.8f + 0.1f * g);
                    sound(SoundEvents.ENDERMAN_TELEPORT, from, 0.5f, 1.3f + 0.1f * g);
                    RiftMoves.portalPuff(this, from, 8);
                    particles(RiftMoves.VIOLET, from, 8, 0.3, 0.05);
                }
            }
            if (t == TOP) {
                Vec3 summit = gates[GATES];
                sound(SoundEvents.ENDERMAN_TELEPORT, summit, 0.9f, 0.8f);
                sound(SoundEvents.TRIDENT_RIPTIDE_1, summit, 1.0f, 1.3f);
                RiftMoves.portalPuff(this, summit, 12);
            }
            // Order matters: unpinAll runs before the teleport so the foe is no longer held.
            // Clearing fall distance keeps the drop from counting as a fall.
            if (t == SLAM) {
                unpinAll();
                if (foe.isAlive()) {
                    foe.teleportTo(start.x, start.y, start.z);
                    foe.resetFallDistance();
                    hit(foe, 6.0f, new Vec3(0.0, 0.25, 0.0));
                }
                // struck is not consulted here, so a bystander hit during the climb can be hit
                // again by the slam. The foe is skipped, since it already took 6.
                for (LivingEntity e : around(start.add(0.0, 0.5, 0.0), 3.0)) {
                    if (e != foe) {
                        hit(e, 3.0f, away(start, e, 0.8, 0.35));
                    }
                }
                sound(SoundEvents.MACE_SMASH_GROUND_HEAVY, start, 1.0f, 0.9f);
                sound(SoundEvents.GENERIC_EXPLODE, start, 0.6f, 1.3f);
                // Block-dust particles are emitted only when the block under the start is not air.
                BlockState below = groundBlock(start);
                if (!below.isAir()) {
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, below), start.add(0.0, 0.2, 0.0),
                        40, 1.0, 0.1, 1.0, 0.25);
                }
                particles(RiftMoves.VIOLET, start.add(0.0, 0.4, 0.0), 14, 0.8, 0.05);
                particles(ParticleTypes.REVERSE_PORTAL, start.add(0.0, 0.3, 0.0), 20, 1.0, 0.1);
            }
            if (t == CLOSE) {
                sound(SoundEvents.BEACON_DEACTIVATE, gates[GATES], 0.5f, 1.8f);
            }
        }
    }

    // ────────────────────────────── three realms ──────────────────────────────

    /**
     * Drags the target down through a floor portal into a Nether realm above the world, burns them
     * under ghast fire, geysers them up into the End for the dragon's pass, kicks them out through a
     * gateway to a sky portal over their start point, and finishes with a drop kick and a ground impact.
     */
    public static final class ThreeRealms extends Move {
        /**
         * All values are ticks. KICK1 shares APEX (94), and IMPACT, LAND and CLOSE are offsets
         * from DROPKICK: 161, 168 and 164.
         */
        public static final int OPEN = 2;
        public static final int STOMP = 4;
        public static final int DROP = 8;
        public static final int JUMP = 10;
        public static final int SWALLOW = 13;
        public static final int ENTER = 14;
        public static final double PLUNGE = 1.55;
        public static final int NETHER = 16;
        public static final int SPLASH = 30;
        /**
         * SHOOTER[i] is the ghast index for shot i, so both arrays must be the same length. Each
         * shot lands FLIGHT ticks after leaving: on ticks 52, 64, 67, 70, 73 and 76.
         */
        public static final int[] SHOTS = {44, 56, 59, 62, 65, 68};
        public static final int[] SHOOTER = {0, 1, 2, 3, 0, 2};
        public static final int FLIGHT = 8;
        public static final int GHASTS = 4;
        public static final int GEYSER = 82;
        public static final int END_OPEN = 84;
        public static final int DASH1 = 88;
        public static final int APEX = 94;
        public static final int KICK1 = APEX;
        public static final int END = 102;
        public static final int CRYSTALS = 106;
        public static final int ROAR = 118;
        public static final int DRAGON_HIT = 132;
        public static final int GATE_OPEN = 134;
        public static final int KICK2 = 142;
        public static final int HOME = 148;
        public static final int CASTER_HOME = 150;
        public static final int DROPKICK = 156;
        public static final int IMPACT = DROPKICK + 5;
        public static final int LAND = DROPKICK + 12;
        public static final int CLOSE = IMPACT + 3;
        public static final int FINISH = 190;
        /**
         * ALTITUDE, CEILING, GEYSER_UP and SKY_UP are vertical offsets used by the position
         * helpers below. RADIUS is the impact's splash range.
         */
        public static final double ALTITUDE = 110.0;
        public static final double CEILING = 24.0;
        public static final double GEYSER_UP = 13.0;
        public static final double SKY_UP = 30.0;
        public static final double FLOOR_PORTAL = 2.2;
        public static final double BIG_PORTAL = 3.2;
        public static final double ISLAND_DROP = -38.0;
        public static final double RADIUS = 8.0;

        private final Vec3 targetStart;
        private final Vec3 lifted;
        private final Vec3 dir;
        private final Vec3 realm;
        private final Vec3 landing;
        private final boolean casterFlew;
        /**
         * Set only by fly() while it has given a player target flight, so fly(false) undoes only
         * its own grant.
         */
        private boolean targetFlew;

        public ThreeRealms(ServerPlayer caster, LivingEntity target, long seed) {
            super(FightSkill.THREE_REALMS, caster, target, seed);
            // target is dereferenced here and in every tick, so this move needs a non-null target
            // and has no unlocked path.
            this.lifted = target.position();
            this.targetStart = floorUnder(lifted, 12.0);
            this.dir = CelestialMoves.flatDir(origin, targetStart, forward);
            face(dir);
            this.realm = realmAnchor(targetStart, level.getMaxY());
            // Landing sits 2.6 behind the target's floor point along dir, passed through
            // freeAlong.
            this.landing = freeAlong(targetStart, targetStart.subtract(dir.scale(2.6)));
            // Remembers the caster's prior flight ability so fly(false) restores it rather than
            // clearing it.
            this.casterFlew = caster.getAbilities().mayfly;
        }

        /** The realms hang ALTITUDE above the build limit (or the target, if higher). */
        public static Vec3 realmAnchor(Vec3 targetStart, int maxY) {
            // Example: with maxY 320 and a target at y 64, the anchor is at y 430.
            return new Vec3(targetStart.x, Math.max(maxY, targetStart.y) + ALTITUDE, targetStart.z);
        }

        /** The floor portal, just above the target's footprint. */
        public static Vec3 floorPortal(Vec3 targetStart) {
            return targetStart.add(0.0, 0.05, 0.0);
        }

        /** The portal the target falls out of, CEILING above the realm anchor. */
        public static Vec3 ceilingPortal(Vec3 realm) {
            return realm.add(0.0, CEILING, 0.0);
        }

        /** The portal into the End, ahead of and above the realm anchor. */
        public static Vec3 endPortal(Vec3 realm, Vec3 dir) {
            return realm.add(dir.scale(12.0)).add(0.0, 15.0, 0.0);
        }

        /** Where the End is entered, behind and above the realm anchor. */
        public static Vec3 endArrival(Vec3 realm, Vec3 dir) {
            return realm.add(dir.scale(-8.0)).add(0.0, 10.0, 0.0);
        }

        /** Where the target hangs in the End. */
        public static Vec3 endFloat(Vec3 realm, Vec3 dir) {
            return realm.add(dir.scale(4.0)).add(0.0, 8.0, 0.0);
        }

        /** The gateway out of the End, behind and above the float point. */
        public static Vec3 gateway(Vec3 realm, Vec3 dir) {
            // Relative to the anchor this is 11 back along dir and 18 up.
            return endFloat(realm, dir).add(dir.scale(-15.0)).add(0.0, 10.0, 0.0);
        }

        public static Vec3 island(Vec3 targetStart) {
            return targetStart.add(0.0, ISLAND_DROP, 0.0);
        }

        /** The sky portal back home, SKY_UP above the start point. */
        public static Vec3 skyPortal(Vec3 targetStart) {
            return targetStart.add(0.0, SKY_UP, 0.0);
        }

        /**
         * Six key points, paired by index with DRAGON_TIMES. The fourth passes 1 above endFloat at
         * time 132, which equals DRAGON_HIT, so the strike lands on the dragon's pass.
         */
        public static Vec3[] dragonKeys(Vec3 realm, Vec3 dir) {
            Vec3 endFloat = endFloat(realm, dir);
            Vec3 starboard = rightOf(dir);
            return new Vec3[]{
                endFloat.add(dir.scale(70)).add(starboard.scale(45)).add(0.0, -20.0, 0.0),
                endFloat.add(dir.scale(42)).add(starboard.scale(32)).add(0.0, -16.0, 0.0),
                endFloat.add(dir.scale(16)).add(starboard.scale(12)).add(0.0, -6.0, 0.0),
                endFloat.add(0.0, 1.0, 0.0),
                endFloat.add(dir.scale(-26)).add(starboard.scale(-14)).add(0.0, -5.0, 0.0),
                endFloat.add(dir.scale(-80)).add(starboard.scale(-40)).add(0.0, -14.0, 0.0),
            };
        }

        /**
         * Must stay the same length as the key array.
         */
        public static final float[] DRAGON_TIMES = {104.0f, 116.0f, 126.0f, 132.0f, 138.0f, 152.0f};

        public static Vec3 dragonAt(Vec3 realm, Vec3 dir, float t) {
            return CelestialMoves.spline(dragonKeys(realm, dir), DRAGON_TIMES, t);
        }

        /** Four ghast stations around the realm anchor, each drifting sideways and bobbing over time. */
        public static Vec3 ghastAt(Vec3 realm, Vec3 dir, int i, float t) {
            Vec3 starboard = rightOf(dir);
            // Indexes 0 to 2 have their own stations; 3 and any other value fall into default.
            Vec3 station = switch (i) {
                case 0 -> realm.add(dir.scale(16)).add(starboard.scale(12)).add(0.0, 13.0, 0.0);
                case 1 -> realm.add(dir.scale(-12)).add(starboard.scale(-16)).add(0.0, 17.0, 0.0);
                case 2 -> realm.add(dir.scale(7)).add(starboard.scale(-18)).add(0.0, 11.0, 0.0);
                default -> realm.add(dir.scale(-16)).add(starboard.scale(11)).add(0.0, 15.0, 0.0);
            };
            // Even ghasts drift one way and odd ghasts the other, at 0.04 per tick: 2 blocks by t
            // = 50. Each bobs ±0.8 on a sine offset by 1.7 radians per ghast.
            Vec3 drift = starboard.scale(0.04 * t * (i % 2 == 0 ? 1 : -1));
            return station.add(drift).add(0.0, 0.8 * Math.sin(t * 0.06 + i * 1.7), 0.0);
        }

        /** The ghast's mouth: out from its body toward the realm anchor, slightly raised. */
        public static Vec3 ghastMouth(Vec3 realm, Vec3 dir, int ghast, float t) {
            Vec3 body = ghastAt(realm, dir, ghast, t);
            // Offset 2.2 horizontally toward the anchor, then raised 1.4.
            Vec3 out = new Vec3(realm.x - body.x, 0.0, realm.z - body.z).normalize().scale(2.2);
            return body.add(out).add(0.0, 1.4, 0.0);
        }

        /** Position of a fireball at {@code t}, or null outside its flight. */
        public static Vec3 fireballAt(Vec3 targetStart, Vec3 dir, Vec3 realm, int shot, float t) {
            // Example: shot 1 leaves at 56, so at t = 60 p is 4 / 8 = 0.5. Ticks before firing or
            // after landing return null.
            float p = (t - SHOTS[shot]) / FLIGHT;
            if (p < 0.0f || p > 1.0f) {
                return null;
            }
            // The start is the mouth at the firing tick and the end is the target's body 1 up at
            // the landing tick. The fireball therefore flies a fixed straight line while the ghast
            // keeps moving.
            Vec3 from = ghastMouth(realm, dir, SHOOTER[shot], SHOTS[shot]);
            Vec3 to = targetAt(targetStart, dir, realm, SHOTS[shot] + FLIGHT).add(0.0, 1.0, 0.0);
            return from.lerp(to, p);
        }

        /** Which realm the move is in at {@code t}: 0 the overworld, 1 the Nether, 2 the End. */
        public static int world(float t) {
            // Overworld for ticks below 16 and from 148 on, Nether for 16 to 101, End for 102 to
            // 147.
            if (t < NETHER || t >= HOME) {
                return 0;
            }
            if (t < END) {
                return 1;
            }
            return 2;
        }

        /** Pulls a lifted target down to the floor over the first ticks. */
        public static Vec3 pulledDown(Vec3 lifted, Vec3 targetStart, float t) {
            // Reaches the floor by t = 4, accelerating as it goes.
            return lifted.lerp(targetStart, easeIn(span(t, 0.0f, 4.0f)));
        }

        /** The target's position across the whole move. */
        public static Vec3 targetAt(Vec3 targetStart, Vec3 dir, Vec3 realm, float t) {
            if (t < DROP) {
                return targetStart;
            }
            if (t < NETHER) {
                // Ticks 8 to 12 sink 2.2 below the floor; 13 to 15 stay at the full depth.
                return targetStart.add(0.0, -2.2 * easeIn(span(t, DROP, SWALLOW)), 0.0);
            }
            Vec3 sunk = realm.add(0.0, -0.9, 0.0);
            if (t < SPLASH) {
                // Ticks 16 to 29 fall from 1 below the ceiling portal onto the anchor.
                return ceilingPortal(realm).add(0.0, -1.0, 0.0).lerp(realm, easeIn(span(t, NETHER, SPLASH)));
            }
            if (t < GEYSER) {
                // From SPLASH the target sinks to 0.9 below the anchor by tick 36, then bobs ±0.15
                // until the geyser.
                return realm.lerp(sunk, easeOut(span(t, SPLASH, 36.0f))).add(0.0, 0.15 * Math.sin(t * 0.9), 0.0);
            }
            Vec3 raised = realm.add(0.0, GEYSER_UP, 0.0);
            if (t < KICK1) {
                // Ticks 82 to 93 rise 13 blocks with easeOut, reaching the raised point at the
                // kick.
                return sunk.lerp(raised, easeOut(span(t, GEYSER, KICK1)));
            }
            if (t < END) {
                // Mixing 70% easeIn with 30% linear keeps some speed from the start. Halfway this
                // gives 0.7 × 0.125 + 0.15 = 0.2375.
                return raised.lerp(endPortal(realm, dir).add(0.0, -0.9, 0.0),
                    easeIn(span(t, KICK1, END)) * 0.7f + span(t, KICK1, END) * 0.3f);
            }
            Vec3 endFloat = endFloat(realm, dir);
            if (t < CRYSTALS) {
                // Heads toward endFloat over 102 to 110, but only ticks 102 to 105 use this
                // branch.
                return endArrival(realm, dir).add(0.0, -0.9, 0.0).lerp(endFloat, easeOut(span(t, END, 110.0f)));
            }
            if (t < DRAGON_HIT) {
                // The start is frozen at the CRYSTALS value, span 0.5 giving easeOut 0.875 of the
                // way. From there the target slides fully onto endFloat by tick 114 and then bobs
                // ±0.2.
                return endArrival(realm, dir).add(0.0, -0.9, 0.0)
                    .lerp(endFloat, easeOut(span(CRYSTALS, END, 110.0f)))
                    .lerp(endFloat, smooth(span(t, CRYSTALS, 114.0f)))
                    .add(0.0, 0.2 * Math.sin(t * 0.5), 0.0);
            }
            Vec3 blown = endFloat.add(dir.scale(-7.0)).add(0.0, 4.0, 0.0);
            if (t < KICK2) {
                // Starts from the bob value at DRAGON_HIT, so there is no jump when the bob stops,
                // and blows back to the blown point by tick 140.
                return endFloat.add(0.0, 0.2 * Math.sin(DRAGON_HIT * 0.5), 0.0)
                    .lerp(blown, easeOut(span(t, DRAGON_HIT, 140.0f)));
            }
            if (t < HOME) {
                return blown.lerp(gateway(realm, dir).add(0.0, -0.9, 0.0),
                    easeIn(span(t, KICK2, HOME)) * 0.6f + span(t, KICK2, HOME) * 0.4f);
            }
            // Despite the names, low is 29 above the start and high is 16 above, so ticks 148 to
            // 155 move the target downward.
            Vec3 low = skyPortal(targetStart).add(0.0, -1.0, 0.0);
            Vec3 high = targetStart.add(0.0, 16.0, 0.0);
            if (t < DROPKICK) {
                return low.lerp(high, easeIn(span(t, HOME, DROPKICK)) * 0.7f + span(t, HOME, DROPKICK) * 0.3f);
            }
            if (t < IMPACT) {
                // Reaches the start at tick 160. Tick 160 itself also returns it, because span
                // clamps to 1.
                return high.lerp(targetStart,
                    easeIn(span(t, DROPKICK, 160.0f)) * 0.5f + span(t, DROPKICK, 160.0f) * 0.5f);
            }
            return targetStart;
        }

        /** The caster's position across the whole move. */
        public static Vec3 casterAt(Vec3 origin, Vec3 targetStart, Vec3 dir, Vec3 realm, Vec3 landing, float t) {
            Vec3 starboard = rightOf(dir);
            // Each branch returns the caster's position for one window of ticks, like targetAt.
            if (t < JUMP) {
                return origin;
            }
            if (t < ENTER) {
                float phase = span(t, JUMP, ENTER);
                float pop = 1.0f - (1.0f - phase) * (1.0f - phase);
                // The hop height grows with horizontal distance, 1.6 + 0.18 × dist, kept between
                // 1.8 and 3.6. Distance 5 gives 2.5 and distance 1 gives 1.8. The factor 4·p·(1 −
                // p) peaks at the apex when p = 0.5.
                double apex = Math.max(1.8, Math.min(3.6, 1.6 + 0.18 * origin.subtract(targetStart).horizontalDistance()));
                return origin.lerp(targetStart, pop).add(0.0, apex * 4.0 * phase * (1.0f - phase), 0.0);
            }
            if (t < NETHER) {
                // Ticks 14 and 15 sink the caster up to PLUNGE below the floor point.
                return targetStart.add(0.0, -PLUNGE * span(t, ENTER, NETHER), 0.0);
            }
            Vec3 perch = realm.add(dir.scale(-4.0)).add(starboard.scale(4.0)).add(0.0, 9.0, 0.0);
            Vec3 windup = realm.add(0.0, 13.0, 0.0).subtract(dir.scale(1.6)).add(0.0, 0.4, 0.0);
            if (t < DASH1) {
                // Ticks 16 to 87 start beside the ceiling portal. Movement only runs over 18 to
                // 32, and after that the caster waits at the perch.
                return ceilingPortal(realm).add(starboard.scale(2.0)).add(0.0, -1.0, 0.0)
                    .lerp(perch, easeOut(span(t, 18.0f, 32.0f)));
            }
            if (t < KICK1) {
                return perch.lerp(windup, easeIn(span(t, DASH1, KICK1)));
            }
            if (t < 104.0f) {
                // Ticks 94 to 96 stay at the windup, then the caster eases into the End portal by
                // 104.
                return windup.lerp(endPortal(realm, dir).add(0.0, -0.9, 0.0), easeIn(span(t, 96.0f, 104.0f)));
            }
            Vec3 endFloat = endFloat(realm, dir);
            Vec3 hover = endFloat.add(dir.scale(-6.0)).add(starboard.scale(5.0)).add(0.0, 3.0, 0.0);
            Vec3 strike = endFloat.add(dir.scale(-7.0)).add(0.0, 4.0, 0.0).add(dir.scale(1.6)).add(0.0, 0.4, 0.0);
            if (t < 136.0f) {
                // Ticks 104 to 135 start from the End arrival and reach the hover point by 116.
                return endArrival(realm, dir).add(0.0, -0.9, 0.0).lerp(hover, easeOut(span(t, 104.0f, 116.0f)));
            }
            if (t < KICK2) {
                // The strike point is the target's blown position plus 1.6 along dir and 0.4 up.
                return hover.lerp(strike, easeIn(span(t, 136.0f, KICK2)));
            }
            if (t < CASTER_HOME) {
                // Ticks 142 to 149; movement only begins at 144.
                return strike.lerp(gateway(realm, dir).add(0.0, -0.9, 0.0), easeIn(span(t, 144.0f, CASTER_HOME)));
            }
            Vec3 sky = skyPortal(targetStart).add(0.0, -0.5, 0.0);
            Vec3 above = targetStart.add(0.0, 17.6, 0.0).subtract(dir.scale(0.3));
            if (t < DROPKICK) {
                return sky.lerp(above, easeIn(span(t, CASTER_HOME, DROPKICK)) * 0.4f
                    + span(t, CASTER_HOME, DROPKICK) * 0.6f);
            }
            if (t < LAND) {
                float phase = span(t, DROPKICK, LAND);
                // The smooth blend to landing has a sine hump on top. It peaks at +2 near phase
                // 0.357 and is back to 0 from phase about 0.714 (1 / 1.4), so the final stretch is
                // flat.
                return above.lerp(landing, smooth(phase))
                    .add(0.0, 2.0 * Math.sin(Math.PI * Math.min(1.0f, phase * 1.4f)), 0.0);
            }
            return landing;
        }

        private Vec3 targetAt(float t) {
            return targetAt(targetStart, dir, realm, t);
        }

        private Vec3 casterAt(float t) {
            return casterAt(origin, targetStart, dir, realm, landing, t);
        }

        @Override
        public Vec3 aim() {
            return targetStart;
        }

        @Override
        public Vec3 extra() {
            return realm;
        }

        @Override
        public Vec3 aux() {
            return landing;
        }

        private void fly(boolean on) {
            // Flight stays on for the caster if it had it before the move.
            caster.getAbilities().mayfly = on || casterFlew;
            // Only player targets outside creative and spectator modes are changed, and targetFlew
            // makes repeated calls with the same value do nothing.
            if (target instanceof ServerPlayer player && !(player.isCreative() || player.isSpectator())) {
                if (on && !targetFlew) {
                    targetFlew = true;
                    player.getAbilities().mayfly = true;
                } else if (!on && targetFlew) {
                    targetFlew = false;
                    player.getAbilities().mayfly = false;
                }
            }
        }

        @Override
        protected void tick(int t) {
            // Sampled once per tick, so a target that dies partway through the tick still receives
            // this tick's later hits.
            boolean alive = target.isAlive();
            Vec3 body = targetAt(t);
            Vec3 chest = body.add(0.0, target.getBbHeight() * 0.6, 0.0);
            if (t == 0) {
                pin(target);
                fly(true);
            }
            // The pull-down runs only if the target starts more than 0.05 above its floor point.
            if (alive && t < DROP && lifted.y - targetStart.y > 0.05) {
                movePinned(target, pulledDown(lifted, targetStart, t));
            }
            // From DROP up to tick 160 the pinned target follows targetAt. IMPACT teleports it
            // instead.
            if (alive && t >= DROP && t < IMPACT) {
                movePinned(target, body);
            }
            if (t < JUMP) {
                hold();
            }
            if (t == STOMP) {
                swing();
                particles(RiftMoves.VIOLET, targetStart.add(0.0, 0.3, 0.0), 20, 1.2, 0.05);
            }
            // Ticks 10 to 12 steer toward the next tick's position on the hop.
            if (t >= JUMP && t < SWALLOW) {
                steer(casterAt(t + 1));
            }
            // Ticks 13 to 15 blink the caster straight to the next tick's point each tick rather
            // than steering.
            if (t >= SWALLOW && t < NETHER) {
                float_(true);
                blink(casterAt(t + 1), yawOf(dir));
            }
            if (t == SWALLOW) {
                hit(target, 3.0f, null);
                RiftMoves.portalPuff(this, targetStart.add(0.0, 0.4, 0.0), 30);
            }
            if (t == NETHER) {
                blink(casterAt(NETHER), yawOf(dir));
                float_(true);
            }
            if (t == 104) { // the caster arrives in the End
                blink(casterAt(104), yawOf(dir));
                float_(true);
            }
            if (t == CASTER_HOME) {
                blink(casterAt(CASTER_HOME), yawOf(dir));
                float_(true);
            }
            // Starts after NETHER, which blinks instead. Ticks 103 and CASTER_HOME - 1 get no
            // steering; at 104 and CASTER_HOME the blink above runs first, then steering heads for
            // the next tick's point.
            if (t > NETHER && t < LAND && t != 103 && t != CASTER_HOME - 1) {
                steer(casterAt(t + 1));
            }
            if (t == SPLASH) {
                hit(target, 4.0f, null);
                if (alive) {
                    target.setRemainingFireTicks(80);
                }
                particles(ParticleTypes.LAVA, body.add(0.0, 0.5, 0.0), 30, 1.2, 0.2);
                particles(ParticleTypes.FLAME, body.add(0.0, 0.5, 0.0), 30, 1.0, 0.1);
            }
            // Lava damage ticks fall on 34 and 38: every fourth tick after SPLASH and before 42.
            if (t > SPLASH && t < 42 && (t - SPLASH) % 4 == 0) {
                hit(target, 1.0f, null);
                particles(ParticleTypes.LAVA, body.add(0.0, 0.3, 0.0), 3, 0.5, 0.1);
            }
            for (int i = 0; i < SHOTS.length; i++) {
                // Damage is applied on each fireball's landing tick, matching the end point
                // fireballAt uses.
                if (t == SHOTS[i] + FLIGHT) {
                    hit(target, 1.5f, null);
                    if (alive) {
                        target.setRemainingFireTicks(100);
                    }
                }
            }
            if (t == GEYSER) {
                hit(target, 3.0f, null);
                particles(ParticleTypes.LAVA, body, 40, 1.0, 0.4);
            }
            if (t == KICK1) {
                swing();
                hit(target, 4.0f, null);
                particles(ParticleTypes.EXPLOSION, chest, 1, 0.0, 0.0);
            }
            // Fire is cleared on arrival in the End.
            if (t == END) {
                if (alive) {
                    target.setRemainingFireTicks(0);
                }
                RiftMoves.portalPuff(this, endArrival(realm, dir), 30);
            }
            if (t == DRAGON_HIT) {
                hit(target, 12.0f, null);
                particles(ParticleTypes.EXPLOSION, chest, 2, 0.4, 0.0);
                particles(RiftMoves.VIOLET, chest, 30, 1.0, 0.05);
                particles(ParticleTypes.REVERSE_PORTAL, chest, 30, 0.8, 0.3);
            }
            if (t == KICK2) {
                swing();
                hit(target, 4.0f, null);
                particles(ParticleTypes.EXPLOSION, chest, 1, 0.0, 0.0);
            }
            if (t == HOME) {
                RiftMoves.portalPuff(this, skyPortal(targetStart), 40);
            }
            if (t == DROPKICK) {
                swing();
                hit(target, 6.0f, null);
                particles(ParticleTypes.SONIC_BOOM, chest, 1, 0.0, 0.0);
            }
            // Order matters: unpinAll comes before the teleport so the target can be placed. Every
            // other entity within RADIUS of the start takes 12 with outward knockback.
            if (t == IMPACT) {
                unpinAll();
                if (alive) {
                    target.teleportTo(targetStart.x, targetStart.y, targetStart.z);
                    target.resetFallDistance();
                }
                hit(target, 18.0f, new Vec3(0.0, 0.55, 0.0));
                for (LivingEntity e : around(targetStart.add(0.0, 1.0, 0.0), RADIUS)) {
                    if (e != target) {
                        hit(e, 12.0f, away(targetStart, e, 1.3, 0.6));
                    }
                }
                Vec3 ground = targetStart.add(0.0, 0.5, 0.0);
                particles(ParticleTypes.EXPLOSION_EMITTER, ground, 2, 1.5, 0.0);
                particles(ParticleTypes.REVERSE_PORTAL, ground.add(0.0, 0.5, 0.0), 160, 3.0, 0.6);
                particles(RiftMoves.TEAL, ground.add(0.0, 1.0, 0.0), 40, 3.0, 0.1);
                BlockState below = groundBlock(targetStart);
                // Block-dust particles are emitted only when the ground block is not air.
                if (!below.isAir()) {
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, below), targetStart.add(0.0, 0.3, 0.0),
                        320, 4.5, 0.4, 4.5, 0.5);
                }
            }
            // Flight and float are switched off before the final blink to the landing spot.
            if (t == LAND) {
                float_(false);
                fly(false);
                blink(landing, yawOf(dir));
            }
            // The caster is held in place from LAND until the move ends.
            if (t > LAND) {
                hold();
            }
        }

        @Override
        void finish() {
            // fly(false) runs again here so flight is restored even if the timeline was cut short;
            // targetFlew makes this a no-op when LAND already ran.
            super.finish();
            fly(false);
            // The realms sit at least ALTITUDE above the build limit. With maxY 320 and an anchor
            // at 430, for example, the killzone line is 375, so only entities still that high up
            // are brought back.
            double killzone = realm.y - 55.0;
            if (caster.isAlive() && caster.getY() > killzone) {
                blink(landing, yaw);
            }
            if (target.isAlive() && target.getY() > killzone) {
                target.setRemainingFireTicks(0);
                target.teleportTo(targetStart.x, targetStart.y, targetStart.z);
                target.setDeltaMovement(Vec3.ZERO);
                target.resetFallDistance();
            }
        }
    }

}
