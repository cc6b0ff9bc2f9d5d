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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Mirror-world moves: clones, blinks, and many strikes.
 */
public final class MirageMoves {
    private MirageMoves() {}

    /** Glass-and-amethyst burst where a clone shatters. */
    static void shatter(Move move, Vec3 position, float loudness) {
        // Pitch varies between 1.1 and 1.4, so repeated shatters differ.
        move.sound(SoundEvents.GLASS_BREAK, position, loudness, 1.1F + move.random.nextFloat() * 0.3F);
        move.sound(SoundEvents.AMETHYST_CLUSTER_BREAK, position, loudness * 0.8F, 1.2F);
        move.particles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState()),
                position, 18, 0.3, 0.15);
        move.particles(ParticleTypes.GLOW, position, 4, 0.3, 0.05);
    }

    /** Rotate a horizontal vector about the Y axis by the given degrees. */
    static Vec3 turn(Vec3 direction, double degrees) {
        double radians = Math.toRadians(degrees);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        // Positive degrees turn +X toward +Z: turning (1, 0, 0) by 90 gives (0, 0, 1). The y part
        // is dropped, and a horizontal input keeps its length.
        return new Vec3(direction.x * cosine - direction.z * sine, 0.0,
                direction.x * sine + direction.z * cosine);
    }

    /**
     * The horizontal unit direction from one point to another, or the
     * fallback when the two points nearly coincide.
     */
    static Vec3 flatDir(Vec3 from, Vec3 to, Vec3 fallback) {
        Vec3 delta = to.subtract(from);
        Vec3 flat = new Vec3(delta.x, 0.0, delta.z);
        // The threshold is a horizontal distance of 0.01. Closer points, including points straight
        // above each other, give the fallback.
        return flat.lengthSqr() > 1.0E-4 ? flat.normalize() : fallback;
    }

    /** A strike at any foe, or in empty air when none is in reach. */
    public static final class MirrorSplit extends Move {
        public static final int SPLIT = 5;
        public static final int DASH = 8;
        public static final int STRIKE = 11;
        public static final int SHATTER = 19;

        /** Sideways spacing of each clone from the caster. */
        public static final double SIDE = 1.6;
        /** How far the dash reaches when no foe is locked. */
        public static final double RANGE = 9.0;

        private final boolean locked;
        private final Vec3 dir;
        /** Where the blade lands—at the foe, or out in the empty air. */
        private final Vec3 focus;
        private final Vec3 end;
        /** Stand-off from the foe at the end of the dash. */
        private final double reach;

        public MirrorSplit(ServerPlayer caster, LivingEntity foe, long seed) {
            super(FightSkill.MIRROR_SPLIT, caster, foe, seed);
            this.locked = foe != null;
            if (locked) {
                // forward is the fallback when the foe stands on the caster's spot.
                this.dir = flatDir(origin, foe.position(), forward);
                this.focus = foe.position();
                // Stops the dash 0.9 plus half the foe's width short of its center.
                this.reach = 0.9 + foe.getBbWidth() * 0.5;
                this.end = freeAlong(origin, focus.subtract(dir.scale(reach)));
            } else {
                this.dir = forward;
                this.focus = origin.add(dir.scale(RANGE));
                // Zero reach goes with unlocked; cloneEnd does not use it then.
                this.reach = 0.0;
                this.end = freeAlong(origin, focus);
            }
            face(dir);
        }

        /** The clones' standing points: spaced out to either side. */
        public static Vec3 cloneStart(Vec3 center, Vec3 dir, int side) {
            return center.add(rightOf(dir).scale(SIDE * side));
        }

        /**
         * Where each clone's dash ends. Locked, each closes on the focus from
         * an angle; unlocked, each dashes out at a slight outward angle.
         */
        public static Vec3 cloneEnd(Vec3 center, Vec3 focus, Vec3 dir,
                                    int side, boolean locked, double reach) {
            if (locked) {
                // The caster ends reach short of the focus, and the clones reach beyond it, turned
                // 60 degrees each way. The three stand 120 degrees apart around the foe.
                return focus.add(turn(dir, 60.0 * side).scale(reach));
            }
            return cloneStart(center, dir, side).add(turn(dir, 20.0 * side).scale(RANGE));
        }

        @Override
        public Vec3 aim() {
            return end;
        }

        /** The focus point of the strike. */
        @Override
        public Vec3 extra() {
            return focus;
        }

        @Override
        public Vec3 aux() {
            // x = 1 locked, 0 unlocked; y = the stand-off reach.
            return new Vec3(locked ? 1.0 : 0.0, reach, 0.0);
        }

        private Vec3 clone(int side) {
            return cloneEnd(origin, focus, dir, side, locked, reach);
        }

        @Override
        protected void tick(int age) {
            if (age == 0) {
                sound(SoundEvents.ILLUSIONER_PREPARE_MIRROR, origin, 1.0F, 1.3F);
            }
            if (age == 3) {
                sound(SoundEvents.ILLUSIONER_MIRROR_MOVE, origin, 1.2F, 1.1F);
            }

            if (age >= DASH && age < STRIKE) {
                // The blade dash closes on the focus.
                steer(origin.lerp(end, (age - DASH + 1.0) / 3.0));
                if (age == DASH) {
                    sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, origin, 0.8F, 1.6F);
                    if (locked) {
                        // The foe stays pinned from DASH until unpinAll at SHATTER.
                        pin(target);
                    }
                }
            } else {
                // Outside the three dash ticks the caster is held in place.
                hold();
            }

            if (age == STRIKE) {
                blink(end, yaw);
                swing();
                if (locked) {
                    // Three quick strokes on the locked foe.
                    for (int strike = 0; strike < 3; strike++) {
                        hit(target, 5.0F, null);
                    }
                    particles(ParticleTypes.CRIT, chest(target), 30, 0.4, 0.5);
                    // Others near the focus are knocked away.
                    for (LivingEntity caught : around(focus.add(0.0, 1.0, 0.0), 2.6)) {
                        if (caught != target) {
                            hit(caught, 7.0F,
                                    away(focus, caught, 0.6, 0.3));
                        }
                    }
                } else {
                    // Sweep along the caster's and both clones' dash lines.
                    Set<LivingEntity> struck = new HashSet<>();
                    Vec3 waist = new Vec3(0.0, 1.0, 0.0);
                    struck.addAll(along(origin.add(waist), end.add(waist), 1.3));
                    for (int side : new int[]{-1, 1}) {
                        struck.addAll(along(cloneStart(origin, dir, side).add(waist),
                                clone(side).add(waist), 1.3));
                    }
                    for (LivingEntity caught : struck) {
                        if (hit(caught, 9.0F,
                                dir.scale(0.5).add(0.0, 0.3, 0.0))) {
                            particles(ParticleTypes.CRIT, chest(caught), 14, 0.3, 0.4);
                        }
                    }
                }
                Vec3 strikePoint = locked ? chest(target) : end.add(0.0, 1.0, 0.0);
                sound(SoundEvents.PLAYER_ATTACK_STRONG, strikePoint, 1.2F, 0.9F);
                sound(SoundEvents.PLAYER_ATTACK_CRIT, strikePoint, 1.0F, 1.2F);
                sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, strikePoint, 0.8F, 1.0F);
            }

            if (age == SHATTER) {
                unpinAll();
                for (int side : new int[]{-1, 1}) {
                    shatter(this, clone(side).add(0.0, 1.1, 0.0), 0.9F);
                }
                if (locked) {
                    // A parting knock as the clones shatter.
                    hit(target, 3.0F,
                            dir.scale(0.9).add(0.0, 0.35, 0.0));
                }
            }
        }
    }

    /**
     * Six clones ring the caster; each leaps in turn and kicks one of the
     * nearest foes, then all of them shatter at once.
     */
    public static final class PhantomLegion extends Move {
        public static final int SUMMON = 6;
        /** When the first clone leaps. */
        public static final int LEAP = 12;
        /** Ticks between consecutive clones' leaps. */
        public static final int STAGGER = 2;
        /** Ticks from leap-off to the kick impact. */
        public static final int FLIGHT = 4;
        public static final int BURST = 36;

        public static final int CLONES = 6;
        public static final double RING = 2.2;
        public static final double RADIUS = 9.0;
        /** How far a clone without a foe wanders from its home. */
        public static final double WANDER = 5.0;

        private final List<LivingEntity> foes = new ArrayList<>();
        /** Where each clone's kick landed, for the shatter burst. */
        private final Vec3[] kicks = new Vec3[CLONES];

        public PhantomLegion(ServerPlayer caster, long seed) {
            super(FightSkill.PHANTOM_LEGION, caster, null, seed);
            List<LivingEntity> near = around(origin.add(0.0, 1.0, 0.0), RADIUS);
            // Only non-immune, non-allied foes are targeted, nearest first.
            near.removeIf(foe -> Fighting.immune(foe) || foe.isAlliedTo(caster));
            // Sorted by squared distance to origin, so the first entries are the nearest.
            near.sort(Comparator.comparingDouble(foe -> foe.distanceToSqr(origin)));
            // The nearest six, or all if fewer. The list is fixed here, and deaths are checked at
            // kick time.
            foes.addAll(near.subList(0, Math.min(CLONES, near.size())));
        }

        /** Where clone {@code index} stands: six around the caster, 60 degrees apart. */
        public static Vec3 home(Vec3 center, Vec3 dir, int index) {
            // 30, 90, 150, 210, 270 and 330 degrees from dir, each 2.2 from the caster.
            return center.add(turn(dir, 30.0 + 60.0 * index).scale(RING));
        }

        /** When clone {@code index} pushes off for its kick. */
        public static int leap(int index) {
            // Two ticks apart: clone 5 leaps at 22 and kicks at 26.
            return LEAP + STAGGER * index;
        }

        /** When clone {@code index}'s kick lands. */
        public static int kick(int index) {
            return leap(index) + FLIGHT;
        }

        /** Where a kick lands: just short of the foe, on the side facing the clone. */
        public static Vec3 kickPoint(Vec3 center, Vec3 foePos, double foeWidth) {
            // +Z is the fallback when the clone stands on the foe. The kick stops 0.7 plus half
            // the foe's width short.
            return foePos.subtract(flatDir(center, foePos, new Vec3(0.0, 0.0, 1.0))
                    .scale(0.7 + foeWidth * 0.5));
        }

        /** Where a clone without a foe shatters: further out from its home. */
        public static Vec3 wander(Vec3 center, Vec3 dir, int index) {
            // Same direction as home, so the point is 7.2 from the caster.
            return home(center, dir, index)
                    .add(turn(dir, 30.0 + 60.0 * index).scale(WANDER));
        }

        @Override
        public Vec3 aim() {
            return origin;
        }

        @Override
        public int[] ids() {
            // At most six ids, nearest first, possibly none.
            int[] result = new int[foes.size()];
            for (int index = 0; index < result.length; index++) {
                result[index] = foes.get(index).getId();
            }
            return result;
        }

        private LivingEntity foe(int index) {
            // Fewer foes than clones are reused in turn: with two foes, clones 0, 2 and 4 kick the
            // first. With no foes this gives null and every clone wanders.
            return foes.isEmpty() ? null : foes.get(index % foes.size());
        }

        @Override
        protected void tick(int age) {
            // Held every tick, so the caster never moves.
            hold();
            if (age == 0) {
                sound(SoundEvents.ILLUSIONER_PREPARE_MIRROR, origin, 1.0F, 1.0F);
                sound(SoundEvents.AMETHYST_BLOCK_RESONATE, origin, 1.0F, 1.4F);
            }
            if (age == SUMMON) {
                swing();
                sound(SoundEvents.ILLUSIONER_MIRROR_MOVE, origin, 1.4F, 0.9F);
                sound(SoundEvents.ILLUSIONER_CAST_SPELL, origin, 1.0F, 1.2F);
                for (int index = 0; index < CLONES; index++) {
                    particles(ParticleTypes.GLOW, home(origin, forward, index).add(0.0, 0.2, 0.0),
                            6, 0.25, 0.05);
                }
            }

            for (int index = 0; index < CLONES; index++) {
                Vec3 post = home(origin, forward, index);
                LivingEntity foe = foe(index);
                if (age == leap(index)) {
                    sound(SoundEvents.BREEZE_JUMP, post, 0.8F, 1.3F + 0.08F * index);
                }
                if (age == kick(index)) {
                    if (foe != null && foe.isAlive()) {
                        kicks[index] = kickPoint(post, foe.position(), foe.getBbWidth());
                        if (hit(foe, 6.0F,
                                away(post, foe, 0.45, 0.25))) {
                            particles(ParticleTypes.CRIT, chest(foe), 12, 0.3, 0.4);
                        }
                        sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, chest(foe), 1.0F, 0.9F + 0.06F * index);
                    } else {
                        kicks[index] = wander(origin, forward, index);
                        sound(SoundEvents.PLAYER_ATTACK_SWEEP, kicks[index], 0.6F, 1.4F);
                    }
                }
            }

            if (age == BURST) {
                swing();
                // An entity inside several shatter radii is hit only once across all six bursts.
                Set<LivingEntity> counted = new HashSet<>();
                for (int index = 0; index < CLONES; index++) {
                    // All kicks land by age 26, before BURST; home is the fallback when no kick
                    // point was recorded.
                    Vec3 at = (kicks[index] != null ? kicks[index] : home(origin, forward, index))
                            .add(0.0, 1.1, 0.0);
                    shatter(this, at, 0.7F);
                    for (LivingEntity struck : around(at, 2.6)) {
                        if (counted.add(struck)) {
                            hit(struck, 5.0F,
                                    away(at, struck, 0.9, 0.4));
                        }
                    }
                }
                sound(SoundEvents.AMETHYST_BLOCK_BREAK, origin, 1.4F, 0.7F);
            }
        }
    }

    /**
     * Knocks the locked foe skyward and keeps them pinned there while twelve
     * clones strike in turn, then drops onto them from above for a
     * ground-shattering finish.
     */
    public static final class InfiniteMirage extends Move {
        /**
         * Timeline: STEP 6, PALM 9, RISE_END 20, strikes 34 to 97, ABOVE 101, MERGE_END 106, DROP
         * 109, LAND 114.
         */
        public static final int STEP = 6;
        public static final int PALM = 9;
        public static final int RISE_END = 20;
        /** When the clones start appearing around the victim, one per tick. */
        public static final int RING_START = 20;
        public static final int CLONES = 12;

        /** Ticks of the clone strikes: the first at 34, then ever shorter gaps. */
        public static final int[] STRIKES = strikes(34, 5, 5, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3,
                2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1);
        /** The caster blinks above the victim. */
        public static final int ABOVE = 101;
        /** The chime before the dive. */
        public static final int MERGE_END = ABOVE + 5;
        /** The dive's hit; the victim starts falling. */
        public static final int DROP = ABOVE + 8;
        /** The landing slam. */
        public static final int LAND = DROP + 5;
        /** How high the victim is lifted. */
        public static final double HEIGHT = 8.0;
        /** Radius of the clone ring. */
        public static final double RING = 3.4;
        /** Sideways push on the victim from each strike. */
        public static final double PUSH = 0.7;

        private final Vec3 frozenFeet;
        private final Vec3 dir;
        private final Vec3 front;
        private final Vec3 perch;

        public InfiniteMirage(ServerPlayer caster, LivingEntity foe, long seed) {
            super(FightSkill.INFINITE_MIRAGE, caster, foe, seed);
            // foe must not be null; its position is read directly.
            frozenFeet = foe.position();
            dir = flatDir(origin, frozenFeet, forward);
            face(dir);
            // Stands the caster 1.1 plus half the foe's width short of the foe, on the caster's
            // side.
            front = freeAlong(frozenFeet, frozenFeet.subtract(dir.scale(1.1 + foe.getBbWidth() * 0.5)));
            perch = perch(frozenFeet, dir);
        }

        private static int[] strikes(int first, int... gaps) {
            int[] result = new int[gaps.length + 1];
            // Empty gaps give a single strike at first.
            result[0] = first;
            for (int index = 0; index < gaps.length; index++) {
                result[index + 1] = result[index] + gaps[index];
            }
            return result;
        }

        /** Which of the twelve clones delivers strike {@code index}. */
        public static int striker(int index) {
            // Because 5 and 12 share no factor, the first twelve strikes use every clone exactly
            // once, in the order 0, 5, 10, 3, 8, 1, 6, 11, 4, 9, 2, 7; strikes 12 to 23 repeat
            // that order.
            return index * 5 % CLONES;
        }

        /** Direction of clone {@code index} around the ring, 30° apart. */
        public static Vec3 spoke(Vec3 dir, int index) {
            // Offset by 15 degrees, so no clone sits on the line of dir.
            return turn(dir, 15.0 + 30.0 * index);
        }

        /**
         * Height of the victim above their starting feet at the given age: an
         * ease-out rise after the palm strike, a gentle bob while held, then a
         * fall back to the ground.
         */
        public static double lift(float age) {
            if (age <= PALM) {
                return 0.0;
            }
            if (age < RISE_END) {
                // Eleven ticks from PALM to RISE_END, so the fraction reaches 1 at RISE_END. At
                // age 14 the fraction is 0.455 and the height about 6.7 of 8.
                float fraction = (age - PALM) / 11.0F;
                return HEIGHT * (1.0 - (1.0 - fraction) * (1.0 - fraction) * (1.0 - fraction));
            }
            if (age < DROP) {
                // The sine is zero at RISE_END, so the bob starts exactly at HEIGHT.
                return HEIGHT + 0.25 * Math.sin((age - RISE_END) * 0.3);
            }
            if (age < LAND) {
                // Ease-in fall over the five ticks to LAND: at 111 the fraction is 0.4 and the
                // height 6.72.
                float fraction = (age - DROP) / 5.0F;
                return HEIGHT * (1.0 - fraction * fraction);
            }
            return 0.0;
        }

        /** Horizontal offset the strikes have pushed the victim by at {@code age}. */
        public static Vec3 bounce(Vec3 dir, float age) {
            Vec3 offset = Vec3.ZERO;
            // Rebuilt from zero on every call, so the offset depends only on dir and age and needs
            // no stored state.
            for (int index = 0; index < STRIKES.length; index++) {
                if (age < STRIKES[index]) {
                    break;
                }
                // Each strike pushes the victim away from its striking clone, toward the far side
                // of the ring.
                Vec3 target = spoke(dir, striker(index)).scale(-PUSH);
                // Eases over 1.5 ticks: one tick after a strike the fraction is 0.667 and the
                // eased weight 0.889. A strike one tick later starts from that unfinished offset.
                float fraction = Math.min(1.0F, (age - STRIKES[index]) / 1.5F);
                offset = offset.lerp(target, fraction * (2.0F - fraction));
            }
            if (age >= ABOVE) {
                // The offset eases back out once the caster is above.
                offset = offset.scale(Math.max(0.0F, 1.0F - (age - ABOVE) / 4.0F));
            }
            return offset;
        }

        /** The victim's feet at the given age, relative to where they were caught. */
        public static Vec3 targetFeet(Vec3 frozenFeet, Vec3 dir, float age) {
            return frozenFeet.add(0.0, lift(age), 0.0).add(bounce(dir, age));
        }

        /** The fixed center of the clone ring, at the lifted victim's body. */
        public static Vec3 center(Vec3 frozenFeet, double foeHeight) {
            // The same height as the core while the victim is held at HEIGHT.
            return frozenFeet.add(0.0, HEIGHT + foeHeight * 0.6, 0.0);
        }

        /** One clone's feet on the ring, alternating above and below. */
        public static Vec3 ringFeet(Vec3 center, Vec3 dir, int index) {
            // With PUSH at 0.7, even clones stand 0.4 and odd clones 1.8 below the center.
            return center.add(spoke(dir, index).scale(RING))
                    .add(0.0, (index % 2 == 0 ? PUSH : -PUSH) - 1.1, 0.0);
        }

        /** Where the caster rises to after the palm strike: up and behind. */
        public static Vec3 perch(Vec3 frozenFeet, Vec3 dir) {
            return frozenFeet.add(0.0, 7.4, 0.0).subtract(dir.scale(6.6));
        }

        public static Vec3 above(Vec3 frozenFeet, Vec3 dir) {
            // 11 above the caught feet, which is 3 above the lifted victim's feet, and 0.4 back
            // along dir.
            return frozenFeet.add(0.0, HEIGHT + 3.0, 0.0)
                    .subtract(dir.scale(0.4));
        }

        @Override
        public Vec3 aim() {
            return frozenFeet;
        }

        @Override
        public Vec3 extra() {
            return front;
        }

        @Override
        public Vec3 aux() {
            // The victim's bounding box height and width.
            return new Vec3(target.getBbHeight(), target.getBbWidth(), 0.0);
        }

        @Override
        protected void tick(int age) {
            Vec3 feet = targetFeet(frozenFeet, dir, age);
            Vec3 core = feet.add(0.0, target.getBbHeight() * 0.6, 0.0);

            // The pin runs before the early return below, so the victim is held from the first
            // tick.
            if (age == 0) {
                pin(target);
                sound(SoundEvents.ILLUSIONER_PREPARE_MIRROR, origin, 1.2F, 0.8F);
            }
            // The pinned victim follows the lift and the strikes' push.
            if (age > PALM && age <= LAND) {
                // At LAND lift and bounce are both zero, so the last move puts the victim back on
                // frozenFeet just before unpinAll.
                movePinned(target, feet);
            }

            // ── step-in ──
            if (age < STEP) {
                hold();
                return;
            }
            if (age == STEP) {
                blink(front, yaw);
                sound(SoundEvents.ILLUSIONER_MIRROR_MOVE, front, 1.2F, 1.4F);
                particlesForOthers(ParticleTypes.GLOW, origin.add(0.0, 1.0, 0.0),
                        10, 0.3, 0.05);
            }
            if (age == PALM) {
                swing();
                hit(target, 6.0F, null);
                sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, core, 1.4F, 0.6F);
                sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, core, 1.2F, 0.8F);
                particles(ParticleTypes.EXPLOSION, core, 1, 0.0, 0.0);
                particles(ParticleTypes.CLOUD, frozenFeet, 20, 0.6, 0.1);
            }

            // ── up: the caster arcs to the perch ──
            if (age > PALM && age <= RISE_END) {
                // Same eleven-tick span as the lift. p(2 - p) eases out, and the sine hump peaks
                // 1.5 above the path at p = 0.5 and is zero at p = 1, so the caster ends exactly
                // on perch.
                float p = (age - PALM) / 11.0F;
                steer(front.lerp(perch, p * (2.0F - p)).add(0.0, Math.sin(p * Math.PI) * 1.5, 0.0));
            }
            if (age > RISE_END && age < ABOVE) {
                // From 21 to 100 the caster floats at the perch between the rise and the blink
                // above.
                float_(true);
                hold();
            }

            // ── the clones appear one per tick around the ring ──
            for (int index = 0; index < CLONES; index++) {
                if (age == RING_START + index) {
                    sound(SoundEvents.ILLUSIONER_MIRROR_MOVE,
                            ringFeet(center(frozenFeet, target.getBbHeight()), dir, index),
                            0.5F, 0.9F + 0.06F * index);
                }
            }

            // ── the clone strikes ──
            for (int strike = 0; strike < STRIKES.length; strike++) {
                if (age == STRIKES[strike]) {
                    // Twenty-four strikes at 1.5 each, 36 in total before the dive.
                    hit(target, 1.5F, null);
                    sound(strike % 2 == 0 ? SoundEvents.PLAYER_ATTACK_STRONG
                            : SoundEvents.PLAYER_ATTACK_KNOCKBACK, core, 1.0F, 0.8F + 0.04F * strike);
                    // Chime on strikes 0, 3, 6 and so on, while strong and knockback sounds
                    // alternate.
                    if (strike % 3 == 0) {
                        sound(SoundEvents.AMETHYST_BLOCK_HIT, core, 1.0F, 1.0F + 0.04F * strike);
                    }
                    particles(ParticleTypes.CRIT, core, 8, 0.4, 0.4);
                }
            }

            // ── above: the caster blinks over the victim ──
            if (age == ABOVE) {
                Vec3 peak = above(frozenFeet, dir);
                blink(peak, yaw);
                sound(SoundEvents.ILLUSIONER_MIRROR_MOVE, peak, 1.4F, 0.6F);
                sound(SoundEvents.AMETHYST_BLOCK_RESONATE, peak, 1.4F, 0.8F);
            }
            if (age >= ABOVE && age < LAND) {
                float_(true);
                // Held through DROP at 109; from 110 to 113 the ride-down steers instead.
                if (age <= DROP) {
                    hold();
                }
            }

            // ── drop + impact ──
            if (age == MERGE_END) {
                sound(SoundEvents.AMETHYST_BLOCK_CHIME, above(frozenFeet, dir), 1.6F, 0.6F);
                sound(SoundEvents.BEACON_POWER_SELECT, above(frozenFeet, dir), 1.0F, 1.6F);
            }
            if (age == DROP) {
                swing();
                hit(target, 6.0F, null);
                sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, core, 1.4F, 0.5F);
                sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, core, 1.2F, 0.5F);
            }
            if (age > DROP && age < LAND) {
                // The caster rides down just above the falling victim.
                steer(targetFeet(frozenFeet, dir, age + 1).add(0.0, target.getBbHeight() + 0.2, 0.0)
                        .subtract(dir.scale(0.4)));
            }
            if (age == LAND) {
                // Floating and the pin end before the final blink and hit.
                float_(false);
                unpinAll();
                // Lands 1.4 back from the caught feet, on the caster's side.
                blink(frozenFeet.subtract(dir.scale(1.4)), yaw);
                hit(target, 25.0F, new Vec3(0.0, 0.3, 0.0));
                for (LivingEntity foe : around(frozenFeet.add(0.0, 1.0, 0.0), 5.0)) {
                    if (foe != target) {
                        hit(foe, 10.0F,
                                away(frozenFeet, foe, 1.0, 0.5));
                    }
                }
                sound(SoundEvents.MACE_SMASH_GROUND_HEAVY, frozenFeet, 2.0F, 0.7F);
                sound(SoundEvents.GENERIC_EXPLODE, frozenFeet, 1.6F, 0.8F);
                sound(SoundEvents.GLASS_BREAK, frozenFeet, 2.0F, 0.6F);
                sound(SoundEvents.AMETHYST_CLUSTER_BREAK, frozenFeet, 2.0F, 0.7F);
                Vec3 burst = frozenFeet.add(0.0, 0.5, 0.0);
                particles(ParticleTypes.EXPLOSION_EMITTER, burst, 1, 0.0, 0.0);
                particles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.GLASS.defaultBlockState()), burst, 120, 2.5, 0.4);
                particles(ParticleTypes.GLOW, burst, 30, 2.5, 0.1);
                // The victim's own ground material, shattered upward.
                BlockState ground = groundBlock(frozenFeet);
                // Skips the ground particles when the block below is air.
                if (!ground.isAir()) {
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            frozenFeet.add(0.0, 0.3, 0.0),
                            160, 3.0, 0.3, 3.0, 0.4);
                }
            }
            if (age > LAND) {
                hold();
            }
        }
    }
}
