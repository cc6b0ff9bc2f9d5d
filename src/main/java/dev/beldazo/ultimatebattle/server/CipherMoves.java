package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.FightSkill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Cipher's four kit moves. */
public final class CipherMoves {

    private static final DustParticleOptions RED = new DustParticleOptions(0xFF2A3A, 0.9f);
    private static final DustParticleOptions DARK = new DustParticleOptions(0x2A2A30, 1.2f);

    private CipherMoves() {}

    /** Where a drone rides: off Cipher's right shoulder. */
    public static Vec3 shoulder(Vec3 at, float yaw) {
        Vec3 fwd = Move.forwardOf(yaw), right = Move.rightOf(fwd);
        // The drone sits 0.78 blocks to the right, 0.3 behind and 1.9 above the given position.
        return at.add(right.scale(0.78)).add(fwd.scale(-0.3)).add(0, 1.9, 0);
    }

    /** A Marked target takes extra damage. */
    static float bonus(LivingEntity e, float base, float bonus) {
        return Marks.marked(e) ? base + bonus : base;
    }

    /** The one shared shape of every red laser: a hit for [dmg] (+1 on a mark), the beam's bite, and its flash. */
    static void laserHit(Move m, LivingEntity e, float dmg) {
        Vec3 c = Move.chest(e);
        if (m.hit(e, bonus(e, dmg, 1), null)) {
            m.particles(RED, c, 6, 0.15, 0.05);
            m.particles(ParticleTypes.CRIT, c, 4, 0.2, 0.2);
        }
        // The sounds play even when the hit does not land; only the particles depend on it.
        m.sound(SoundEvents.BEACON_POWER_SELECT, c, 0.5f, 2.0f);
        m.sound(SoundEvents.FIREWORK_ROCKET_BLAST, c, 0.4f, 1.9f);
    }

    /** Who a swarm may fire at: not immune, not allied, within [range]; marked first, then nearest. */
    static List<LivingEntity> enemies(Move m, Vec3 center, double range, int cap) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : m.around(center, range))
            if (!Fighting.immune(e) && !e.isAlliedTo(m.caster) && !(e instanceof ArmorStand)) out.add(e);
        // Marked entities sort ahead of all unmarked ones whatever their distance. Ties are then
        // broken by squared distance to the center.
        out.sort(Comparator
                .comparingInt((LivingEntity e) -> Marks.marked(e) ? 0 : 1)
                .thenComparingDouble(e -> e.distanceToSqr(center)));
        // The capped result is a fresh list copied from the first cap entries. Up to cap entries
        // are kept, and none if nothing qualifies.
        return out.size() > cap ? new ArrayList<>(out.subList(0, cap)) : out;
    }

    static int[] idsOf(List<LivingEntity> targets) {
        int[] ids = new int[targets.size()];
        // The ids come out in the same order as the list, so index i matches target i.
        for (int i = 0; i < ids.length; i++) ids[i] = targets.get(i).getId();
        return ids;
    }

    /**
     * MARK AND DASH. A quick line-dash past where the target stood, then a hard cut.
     * Anyone hit by the cut is MARKED: the next thing Cipher lands on them is bigger,
     * and her drones pick them out of a crowd first.
     */
    public static final class MarkDash extends Move {
        public static final int DASH = 3, CUT = 7, SHOT = 12, FREE = 15;
        private final Vec3 dest;
        private final List<LivingEntity> marked = new ArrayList<>();

        public MarkDash(ServerPlayer caster, LivingEntity target, long seed) {
            super(FightSkill.MARK_DASH, caster, target, seed);
            if (target != null) {
                // Only the horizontal offset to the target counts, so the dash direction ignores
                // any height difference.
                Vec3 to = new Vec3(target.position().subtract(origin).x, 0, target.position().subtract(origin).z);
                Vec3 dir = to.lengthSqr() > 1.0e-4 ? to.normalize() : forward;
                face(dir);
                // The dash aims 1.7 blocks plus half the target's width beyond where it stood.
                dest = freeAlong(origin, target.position().add(dir.scale(1.7 + target.getBbWidth() * 0.5)));
            } else {
                dest = freeAlong(origin, origin.add(forward.scale(8)));
            }
        }

        /** Position along the dash at tick [t], eased out between DASH and CUT. */
        public static Vec3 path(Vec3 origin, Vec3 dest, float t) {
            float p = Math.max(0, Math.min(1, (t - DASH) / (CUT - DASH)));
            return origin.lerp(dest, 1 - (1 - p) * (1 - p)); // ease out
        }

        @Override public Vec3 aim() { return dest; }
        @Override public Vec3 extra() { return target != null ? target.position() : dest; }

        @Override protected void tick(int t) {
            if (t == 0) {
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, origin, 0.5f, 1.9f);
                sound(SoundEvents.BEACON_POWER_SELECT, origin, 0.5f, 1.8f);
            }
            // Before DASH the caster only holds, and nothing later in the tick runs.
            if (t < DASH) { hold(); return; }

            if (t == DASH) {
                sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, origin, 0.9f, 1.5f);
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, origin, 1.0f, 1.3f);
                particlesForOthers(DARK, origin.add(0, 0.6, 0), 10, 0.3, 0.02);
            }
            // Steering toward the position for t + 1 means the move reaches dest on the tick
            // before CUT. For example, at t = 3 the target is p = 0.25, eased to 1 − 0.75² =
            // 0.4375 of the way.
            if (t < CUT) steer(path(origin, dest, t + 1)); else hold();

            if (t == CUT) { // the cut
                float_(false);
                swing();
                // everything along the dash line is cut; whoever is hit gets marked
                Vec3 mid = new Vec3(0, 1, 0);
                List<LivingEntity> line = new ArrayList<>();
                for (LivingEntity e : along(origin.add(mid), dest.add(mid), 1.5))
                    if (!Fighting.immune(e) && !e.isAlliedTo(caster)) line.add(e);
                if (target != null && !line.contains(target) && target.isAlive()) line.add(target);

                Vec3 side = rightOf(forward);
                for (LivingEntity e : line) {
                    // The main target takes 9 and others take 7, with +2 for anyone already
                    // marked. The bonus is checked before Marks.mark runs, so the mark this cut
                    // applies does not count toward it.
                    if (hit(e, bonus(e, e == target ? 9 : 7, 2), side.scale(0.25).add(forward.scale(0.15)).add(0, 0.2, 0))) {
                        particles(ParticleTypes.CRIT, chest(e), 12, 0.3, 0.4);
                        particles(RED, chest(e), 8, 0.25, 0.05);
                        marked.add(e);
                    }
                }
                Marks.mark(caster, marked);
                sound(SoundEvents.PLAYER_ATTACK_CRIT, dest, 1.1f, 1.2f);
                sound(SoundEvents.PLAYER_ATTACK_STRONG, dest, 1.0f, 1.4f);
                if (!marked.isEmpty()) {
                    sound(SoundEvents.NOTE_BLOCK_BIT.value(), dest, 0.9f, 1.8f); // the mark sound
                    sound(SoundEvents.BEACON_ACTIVATE, dest, 0.5f, 2.0f);
                }
            }

            if (t == SHOT) { // the free drone: taps up to five living marks for 3
                int shot = 0;
                for (LivingEntity e : marked) {
                    // The isAlive check short-circuits before shot++. Dead marks therefore never
                    // use up one of the five shots.
                    if (!e.isAlive() || shot++ >= 5) continue;
                    laserHit(this, e, 3); // marked, so bonus() adds 1
                }
            }
        }
    }

    /**
     * SWARM PROTOCOL. Drones deploy and fire at up to eight nearby enemies in turn,
     * one laser every EVERY ticks from FIRST to LAST.
     */
    public static final class SwarmProtocol extends Move {
        public static final int SPLIT = 2, DEPLOYED = 8, FIRST = 10, EVERY = 4, LAST = 58, RETURN = 62, JOINED = 68;
        public static final double RANGE = 14;
        private final List<LivingEntity> targets;

        public SwarmProtocol(ServerPlayer caster, long seed) {
            super(FightSkill.SWARM_PROTOCOL, caster, null, seed);
            targets = enemies(this, chest(caster), RANGE, 8);
        }

        /** Which of these a given drone fires at; null once they are all gone or out of range. */
        public static <E extends Entity> E pick(List<E> list, int shot, Vec3 from) {
            // An empty list skips the loop, so n is never used as a modulus and the result is
            // null.
            int n = list.size();
            for (int i = 0; i < n; i++) {
                // Shot k starts at index k mod n and walks forward past dead, null or too-distant
                // entries. For example, with 3 targets shot 4 starts at index 1.
                E e = list.get((shot + i) % n);
                if (e != null && e.isAlive() && e.position().distanceTo(from) <= 20) return e;
            }
            return null;
        }

        @Override public Vec3 aim() { return origin; }
        @Override public int[] ids() { return idsOf(targets); }

        @Override protected void tick(int t) {
            // Sounds and range checks follow the caster's current position, not the origin.
            Vec3 at = caster.position();
            if (t == 0) {
                swing();
                sound(SoundEvents.BEACON_ACTIVATE, at, 0.8f, 1.9f);
                sound(SoundEvents.ELYTRA_FLYING, at, 0.35f, 2.0f);
            }
            if (t == SPLIT) {
                sound(SoundEvents.ARMOR_EQUIP_NETHERITE.value(), at, 1.0f, 1.6f);
                sound(SoundEvents.PISTON_EXTEND, at, 0.6f, 1.8f);
            }
            // Shots land on ticks 10, 14, … 58, thirteen in all (shot index 0 to 12). They rotate
            // through at most eight targets.
            if (t >= FIRST && t <= LAST && (t - FIRST) % EVERY == 0) {
                LivingEntity pick = pick(targets, (t - FIRST) / EVERY, at);
                if (pick != null) laserHit(this, pick, 2);
            }
            if (t == RETURN) sound(SoundEvents.BEACON_DEACTIVATE, at, 0.6f, 2.0f);
            if (t == JOINED) sound(SoundEvents.ARMOR_EQUIP_NETHERITE.value(), at, 0.8f, 1.9f);
        }
    }

    /**
     * ORBITAL LOCK. Up to eight enemies in range are pinned and locked, stabbed in turn,
     * lasered one by one, then blown apart in one blast.
     */
    public static final class OrbitalLock extends Move {
        public static final int ORBIT = 14, SCAN = 18, SCAN_END = 40;
        public static final double RADIUS = 16, HEIGHT = 18;
        public static final int MAX_LOCKS = 8;
        // The stab chain: STABS stands, one every STEP ticks, then the return home.
        public static final int CHAIN = 46, STEP = 7, STABS = 6, RETURN = 88, HOME = 94;
        // The drones fire one beam per target, BEAM_EVERY ticks apart, then the big blast.
        public static final int SIGNAL = 96, BEAMS = 100, BEAM_EVERY = 2;
        public static final int BIG = 120, BIG_END = 140, RECALL = 146;
        public static final double BIG_RADIUS = 4.5;

        private final List<LivingEntity> targets;
        private final Vec3 point;                 // ground spot ahead of the caster
        private Vec3 center;                      // blast center, set shortly before BIG
        private final List<Vec3> stands = new ArrayList<>(); // where the blade stands for each stab, set at CHAIN

        public OrbitalLock(ServerPlayer caster, long seed) {
            super(FightSkill.ORBITAL_LOCK, caster, null, seed);
            targets = enemies(this, chest(caster), RADIUS, MAX_LOCKS);
            Vec3 ahead = origin.add(forward.scale(6));
            point = new Vec3(ahead.x, ground(ahead.x, ahead.z, origin.y), ahead.z);
        }

        /** The tick a target is locked: further targets lock later during the scan. */
        public static int lockTick(double distance) {
            // Lock ticks run from SCAN at distance 0 to SCAN_END at RADIUS or beyond, so every
            // lock lands inside the scan. For example, 8 blocks gives 18 + ceil(0.5 × 22) = 29.
            return SCAN + (int) Math.ceil(Math.min(distance, RADIUS) / RADIUS * 22);
        }

        /**
         * Where the blade stands for a stab: on the origin's side of the anchor, rotated
         * 140° per slot, pushed out by the target's width.
         */
        public static Vec3 stand(Vec3 origin, Vec3 forward, Vec3 anchor, double width, int slot) {
            Vec3 out0 = anchor.subtract(origin);
            Vec3 out = new Vec3(out0.x, 0, out0.z);
            // If the anchor sits almost directly above or below the origin, the horizontal offset
            // has no usable direction, so the caster's forward is used.
            Vec3 dir = out.lengthSqr() > 1.0e-3 ? out.normalize() : forward;
            // Slot 0 puts the blade between the origin and the anchor. Each later slot turns a
            // further 140° about the vertical, so consecutive stabs come from well-spread sides.
            double a = Math.toRadians(140.0 * slot);
            Vec3 d = new Vec3(dir.x * Math.cos(a) - dir.z * Math.sin(a), 0, dir.x * Math.sin(a) + dir.z * Math.cos(a));
            // A 0.6-wide target puts the stand 1.0 + 0.3 = 1.3 blocks from its anchor.
            return anchor.subtract(d.scale(1.0 + width * 0.5));
        }

        /** Average position of the given entities, or [fallback] if there are none. */
        public static Vec3 center(List<? extends Entity> targets, Vec3 fallback) {
            Vec3 sum = Vec3.ZERO;
            int n = 0;
            for (Entity e : targets) if (e != null) { sum = sum.add(e.position()); n++; }
            return n == 0 ? fallback : sum.scale(1.0 / n);
        }

        @Override public Vec3 aim() { return point; }
        @Override public int[] ids() { return idsOf(targets); }

        /** Stab order = tick order: the marked one leads, then nearest first. */
        private LivingEntity stabTarget(int slot) { return targets.isEmpty() ? null : targets.get(slot % targets.size()); }

        @Override protected void tick(int t) {
            Vec3 high = origin.add(0, HEIGHT, 0);

            if (t == 0) {
                for (LivingEntity e : targets) pin(e);
                swing();
                sound(SoundEvents.FIREWORK_ROCKET_LAUNCH, origin, 1.2f, 1.4f);
                sound(SoundEvents.ELYTRA_FLYING, origin, 0.6f, 1.8f);
            }
            if (t == ORBIT) {
                sound(SoundEvents.BEACON_ACTIVATE, origin, 1.4f, 1.2f);
                sound(SoundEvents.PISTON_EXTEND, origin, 0.8f, 0.8f);
            }

            if (t == SCAN) {
                sound(SoundEvents.BEACON_AMBIENT, origin, 2.0f, 2.0f);
                sound(SoundEvents.CONDUIT_ACTIVATE, origin, 1.0f, 1.6f);
            }

            // each target's lock sounds when the scan reaches its distance
            for (int i = 0; i < targets.size(); i++) {
                LivingEntity e = targets.get(i);
                Vec3 off = e.position().subtract(origin);
                if (t == lockTick(Math.sqrt(off.x * off.x + off.z * off.z))) {
                    // Each successive target's lock pitches 0.1 higher, from 1.2 up to 1.9 for the
                    // eighth.
                    sound(SoundEvents.NOTE_BLOCK_BIT.value(), chest(e), 1.0f, 1.2f + i * 0.1f);
                    sound(SoundEvents.BEACON_POWER_SELECT, chest(e), 0.6f, 2.0f);
                }
            }

            // the stab chain: one stand per stab, one stab every STEP ticks
            if (t == CHAIN) {
                for (int i = 0; i < STABS; i++) {
                    LivingEntity e = stabTarget(i);
                    stands.add(e != null ? stand(origin, forward, e.position(), e.getBbWidth(), i) : stand(origin, forward, point, 0.6, i));
                }
            }
            if (t >= CHAIN && t < RETURN) {
                int seg = (t - CHAIN) / STEP, fr = (t - CHAIN) % STEP;
                Vec3 from = seg == 0 ? origin : stands.get(seg - 1);
                Vec3 to = stands.get(seg);
                LivingEntity stab = stabTarget(seg);
                Vec3 focus = stab != null ? stab.position() : point;

                // (fr + 1) / 3 reaches the stand on fr == 2, so the blade has arrived when the
                // strike fires on fr == 3. It then holds there for fr 3 to 6.
                if (fr < 3) { // move to the next stand over three ticks
                    if (fr == 0) blink(from, yawOf(focus.subtract(from)));
                    steer(from.lerp(to, (fr + 1) / 3.0));
                    if (fr == 0) sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, from, 0.6f, 1.6f + seg * 0.05f);
                } else {
                    steer(to);
                }
                if (fr == 3) { // the strike
                    swing();
                    sound(seg % 2 == 0 ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_STRONG, focus, 1.0f, 1.1f + seg * 0.06f);
                    if (stab != null) {
                        if (hit(stab, bonus(stab, 8, 2), null)) { // Marked target: 10
                            particles(ParticleTypes.CRIT, chest(stab), 12, 0.3, 0.4);
                            particles(RED, chest(stab), 8, 0.25, 0.05);
                        }
                    } else {
                        particles(ParticleTypes.CRIT, focus.add(0, 1, 0), 8, 0.3, 0.3); // a clean miss still has its own slice
                    }
                }
            }
            if (t >= RETURN && t < HOME) {
                Vec3 from = stands.isEmpty() ? origin : stands.getLast();
                // p runs 1/6 to 1 over ticks RETURN to HOME − 1, so the eased path reaches the
                // origin exactly one tick before the HOME blink.
                float p = (t - RETURN + 1) / (float) (HOME - RETURN);
                steer(from.lerp(origin, 1.0 - (1.0 - p) * (1.0 - p))); // ease back to the origin
                if (t == RETURN) sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, from, 0.8f, 1.2f);
            }
            if (t == HOME) { // land back at the origin
                float_(false);
                blink(origin, yaw);
            }
            if (t < CHAIN || t >= HOME) hold(); // hold still outside the chain

            // the drones fire one beam per target, BEAM_EVERY ticks apart
            if (t == SIGNAL) { swing(); sound(SoundEvents.BEACON_POWER_SELECT, origin, 1.2f, 1.4f); }
            for (int i = 0; i < targets.size(); i++) {
                // Beam i fires on tick 100 + 2i. With MAX_LOCKS = 8 the last beam is on tick 114,
                // still before the blast at BIG.
                if (t != BEAMS + BEAM_EVERY * i) continue;
                LivingEntity e = targets.get(i);
                if (!e.isAlive()) continue;
                laserHit(this, e, 6f);
                sound(SoundEvents.LIGHTNING_BOLT_IMPACT, chest(e), 0.4f, 2.0f);
            }
            // THEN the pack breaks: pin lifted, everyone caught blown away from one fixed center
            if (t == BIG - 6) {
                // The center is fixed six ticks before BIG. The blast and the three follow-up
                // bites all use this spot even if the targets move.
                center = center(targets, point); // blast center: the targets' average position
                sound(SoundEvents.BEACON_ACTIVATE, high, 4.0f, 0.6f);
                sound(SoundEvents.WARDEN_SONIC_CHARGE, center, 1.2f, 1.6f);
            }
            if (t == BIG) {
                unpinAll();
                Vec3 blast = center;
                List<LivingEntity> caught = new ArrayList<>();
                // Living locked targets are always caught, wherever they have moved. Anyone else
                // inside BIG_RADIUS joins them, and the contains check keeps each entity to a
                // single hit.
                for (LivingEntity e : targets) if (e.isAlive()) caught.add(e);
                for (LivingEntity e : around(blast.add(0, 1, 0), BIG_RADIUS))
                    if (!caught.contains(e)) caught.add(e);
                for (LivingEntity e : caught) {
                    hit(e, bonus(e, 20, 4), away(blast, e, 0.6, 0.7));
                }
                sound(SoundEvents.WARDEN_SONIC_BOOM, blast, 2.0f, 1.3f);
                sound(SoundEvents.GENERIC_EXPLODE.value(), blast, 1.8f, 0.8f);
                sound(SoundEvents.BEACON_DEACTIVATE, blast, 2.0f, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, blast.add(0, 0.5, 0), 1, 0, 0);
                particles(RED, blast.add(0, 0.6, 0), 60, 2.5, 0.1);
                particles(DARK, blast.add(0, 0.4, 0), 40, 2.8, 0.05);
                BlockState stone = groundBlock(blast);
                if (!stone.isAir())
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, stone), blast.add(0, 0.3, 0), 160, 3.0, 0.3, 3.0, 0.4);
            }
            // Ticks 125, 130 and 135 each deal 2 within 3 blocks of the center. BIG_END is
            // excluded, so there are exactly three bites.
            if (t > BIG && t < BIG_END && (t - BIG) % 5 == 0) { // the blast comes in three bites
                for (LivingEntity e : around(center.add(0, 1, 0), 3.0)) hit(e, 2, null);
                particles(RED, center.add(0, 0.5, 0), 10, 1.5, 0.05);
            }
            if (t == BIG_END) sound(SoundEvents.BEACON_DEACTIVATE, center, 1.4f, 1.2f);
            if (t == RECALL) sound(SoundEvents.ELYTRA_FLYING, origin, 0.5f, 2.0f);
        }
    }

    /** A single drone shot at the target on tick FIRE, if it is still alive. */
    public static final class DroneShot extends Move {
        public static final int FIRE = 3;

        public DroneShot(ServerPlayer caster, LivingEntity target, long seed) {
            super(FightSkill.DRONE_SHOT, caster, target, seed);
        }

        @Override public Vec3 aim() { return target != null ? chest(target) : origin; }

        @Override protected void tick(int t) {
            // The shot fires on tick FIRE only. A dead or missing target gets nothing, with no
            // retry.
            if (t != FIRE || target == null || !target.isAlive()) return;
            laserHit(this, target, 3);
        }
    }
}
