package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.FightSkill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Raijin's kit — lightning hops, a chaining storm nova, and a dragon-summoning juggle. */
public final class ThunderMoves {

    private ThunderMoves() {}

    // ============================================================================
    //  Lightning Step — raijin blinks in 3 instant hops, slashing in a line as he goes. Then a
    //  DELAYED detonation: after a pause, every foe slashed along the way is hit again for big
    //  thunder.
    // ============================================================================
    public static final class LightningStep extends Move {
        /**
         * Tick of each hop. Hop i runs from stops[i] to stops[i + 1], so this array may hold at
         * most stops.length - 1 entries, or the loop in tick reads past the end of stops.
         */
        public static final int[] PASSES = {3, 7, 11};
        public static final int CLAP = 18; // the delayed lightning burst
        // origin, stop1, stop2, stop3. Close to the foe, and each hop is a short dart sideways.
        private final Vec3[] stops = new Vec3[4];
        /**
         * A set, so a foe slashed on several hops is stored once and takes the delayed burst only
         * once. Insertion order keeps the order in which foes were first struck.
         */
        private final Set<LivingEntity> struck = new LinkedHashSet<>();
        private final Vec3 hub; // detonation point

        public LightningStep(ServerPlayer caster, LivingEntity target, long seed) {
            super(FightSkill.LIGHTNING_STEP, caster, target, seed);
            stops[0] = origin;
            if (target != null) {
                final Vec3 feet = target.position();
                final Vec3 away = feet.subtract(origin);
                final Vec3 h = new Vec3(away.x, 0, away.z);
                // A target straight above or below the caster leaves almost no horizontal offset.
                // The cast falls back to forward so the hop direction always has a length.
                final Vec3 toward = h.lengthSqr() > 1e-4 ? h.normalize() : forward;
                final Vec3 side = rightOf(toward);
                // Half the target's width is added so the hop clears its hitbox. For a 0.6-wide
                // target, reach is 3.0 + 0.3 = 3.3 blocks.
                final double reach = 3.0 + target.getBbWidth() * 0.5; // a sweep in close, not a crossing
                // All three stops are resolved from the target's position, not chained from the
                // previous stop. Each hop stays close to the foe.
                stops[1] = freeAlong(feet, feet.add(toward.scale(reach)));                          // through them
                stops[2] = freeAlong(feet, feet.subtract(toward.scale(reach)).add(side.scale(1.6))); // behind, sway right
                stops[3] = freeAlong(feet, feet.add(toward.scale(reach)).subtract(side.scale(1.6))); // back in front
                hub = feet;
                face(toward);
            } else {
                final Vec3 side = rightOf(forward);
                // With no target, each stop is resolved from the previous one, zig-zagging about
                // 5, 9 and 13 blocks ahead. The hub sits 7 blocks ahead, inside that span.
                stops[1] = freeAlong(origin, origin.add(forward.scale(5.0)).add(side.scale(1.6)));
                stops[2] = freeAlong(stops[1], origin.add(forward.scale(9.0)).subtract(side.scale(1.6)));
                stops[3] = freeAlong(stops[2], origin.add(forward.scale(13.0)));
                hub = origin.add(forward.scale(7.0));
            }
        }

        @Override
        public Vec3 aim() { return stops[1]; }

        @Override
        public Vec3 extra() { return stops[2]; }

        @Override
        public Vec3 aux() { return stops[3]; }

        @Override
        protected void tick(int t) {
            hold();

            if (t == 0) {
                sound(SoundEvents.BEACON_POWER_SELECT, origin, 0.7f, 1.9f); // crackle building
                particlesForOthers(ParticleTypes.ELECTRIC_SPARK, origin.add(0, 1, 0), 12, 0.4, 0.1);
            }

            for (int i = 0; i < PASSES.length; i++) {
                if (t == PASSES[i]) {
                    final Vec3 from = stops[i];
                    final Vec3 to = stops[i + 1];
                    // Every hop faces its travel direction except the last, which faces the hub so
                    // the caster ends up looking at the detonation point.
                    final float stepYaw = yawOf(i == PASSES.length - 1 ? hub.subtract(to) : to.subtract(from));
                    blink(to, stepYaw);
                    swing();
                    final Vec3 a = from.add(0, 1, 0); // waist — the slash line between the two points
                    final Vec3 b = to.add(0, 1, 0);
                    for (LivingEntity e : along(a, b, 1.5)) {
                        // Only foes the hit actually landed on are queued for the delayed burst.
                        if (hit(e, 5.0f, null)) struck.add(e);
                    }
                    sound(SoundEvents.LIGHTNING_BOLT_IMPACT, b, 0.6f, 1.7f + 0.1f * i);
                    sound(SoundEvents.PLAYER_ATTACK_SWEEP, b, 0.8f, 1.6f);
                    // k runs 0..10 inclusive, giving 11 points that include both ends of the slash
                    // line.
                    for (int k = 0; k <= 10; k++) { // electric afterimage hanging in the air
                        particles(ParticleTypes.ELECTRIC_SPARK, a.lerp(b, k / 10.0), 2, 0.15, 0.10);
                    }
                }
            }

            // CLAP comes 7 ticks after the last hop at 11. Only foes gathered by the hops are hit
            // here.
            if (t == CLAP) {
                for (LivingEntity e : struck) { // the bolts catch up to them
                    if (hit(e, 8.0f, new Vec3(0, 0.35, 0))) {
                        particles(ParticleTypes.ELECTRIC_SPARK, chest(e), 14, 0.4, 0.12);
                    }
                }
                sound(SoundEvents.LIGHTNING_BOLT_THUNDER, hub, 0.8f, 1.6f);
            }
        }
    }

    // ============================================================================
    //  Storm Field — small stomp, then three nova pulses, the last one stronger. Each pulse hits
    //  the foes one by one, nearest to nearest, like lightning hopping between them.
    // ============================================================================
    public static final class StormField extends Move {
        public static final int STOMP = 6;
        public static final int[] PULSES = {8, 18, 28};
        public static final double RADIUS = 9.0;
        /**
         * Caps the hits per pulse. With 12 foes in range, only the first 8 in chain order are
         * struck.
         */
        public static final int CHAIN = 8; // at most this many targets per pulse

        public StormField(ServerPlayer caster, long seed) {
            super(FightSkill.STORM_FIELD, caster, null, seed);
        }

        @Override
        public Vec3 aim() {
            return new Vec3(origin.x, ground(origin.x, origin.z, origin.y), origin.z);
        }

        /**
         * Greedy nearest-neighbour chain: each hop targets the closest foe not yet struck, starting
         * from {@code start} — the lightning order of one nova pulse. Caps at {@code limit}.
         */
        public static <T> List<T> chain(Vec3 start, List<T> foes, Function<T, Vec3> pointOf, int limit) {
            // Works on a copy, so the caller's list is never changed.
            final List<T> remaining = new ArrayList<>(foes);
            final List<T> order = new ArrayList<>();
            Vec3 at = start;
            // Returns an empty list when foes is empty or limit is 0 or less.
            while (!remaining.isEmpty() && order.size() < limit) {
                final Vec3 from = at;
                final T next = remaining.stream()
                        .min(Comparator.comparingDouble(f -> pointOf.apply(f).distanceToSqr(from)))
                        .get();
                // Removes one matching entry, so a foe listed twice can be chosen twice.
                remaining.remove(next);
                order.add(next);
                at = pointOf.apply(next);
            }
            return order;
        }

        @Override
        protected void tick(int t) {
            hold();
            final Vec3 core = origin.add(0, 1.1, 0);

            if (t == 0) sound(SoundEvents.BEACON_POWER_SELECT, origin, 1.0f, 1.8f); // storm building

            // STOMP — sparks build up, then the ground erupts under him.
            if (t < STOMP && t % 2 == 0) {
                particlesForOthers(ParticleTypes.ELECTRIC_SPARK, core, 6, 0.6, 0.2);
            }
            if (t == STOMP) {
                swing();
                sound(SoundEvents.MACE_SMASH_GROUND, origin, 1.0f, 1.2f);
                final BlockState underfoot = groundBlock(origin);
                if (!underfoot.isAir()) {
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, underfoot), origin.add(0, 0.1, 0), 30, 1.2, 0.05, 1.2, 0.05);
                }
            }

            for (int i = 0; i < PULSES.length; i++) {
                if (t == PULSES[i]) {
                    final boolean climax = i == PULSES.length - 1;
                    // Foes are gathered again on every pulse, so anyone who walks into range is
                    // caught. The chain order is the order of hits within this single tick.
                    final List<LivingEntity> hop = chain(core, around(core, RADIUS), Move::chest, CHAIN);
                    for (int k = 0; k < hop.size(); k++) {
                        final LivingEntity e = hop.get(k);
                        hit(e, climax ? 7.0f : 5.0f, new Vec3(0, 0.12, 0));
                        particles(ParticleTypes.ELECTRIC_SPARK, chest(e), 12, 0.3, 0.12);
                    }
                    // Pitch climbs with each pulse: 1.3, 1.45, 1.6.
                    sound(SoundEvents.LIGHTNING_BOLT_IMPACT, core, 1.0f, 1.3f + 0.15f * i);
                    sound(SoundEvents.TRIDENT_THUNDER, core, 0.5f, 1.8f);
                }
            }
        }
    }

    // ============================================================================
    //  RAIJIN DESCENT — raijin pins the target, floats up, juggles them with lightning, then
    //  slams them with a final strike and a shockwave around them.
    //
    //   0–20   channel on the ground while the storm brews.
    //   20     raijin floats up.
    //   32–116 the pinned target is held in the juggle column above its start point.
    //   44     dragon growl in the sky.
    //   50–85  a 2★ lightning burst on the target every 8 ticks.
    //   78     roar + thunder.
    //   86     swing that opens the barrage; eight 5★ lashes from 88 to 109.
    //   116    final slam: target released and hit for 40★, nearby foes hit for 12★ and knocked away.
    //   132    float ends and raijin blinks to the landing point.
    // ============================================================================
    public static final class RaijinDescent extends Move {
        public static final int RISE = 20;          // end of the channel: caster floats up
        public static final int HOVER = 32;         // caster at full height; target starts being held
        public static final int DRAGON = 44;        // dragon growl in the sky
        public static final int ROAR = 78;          // the roar
        public static final int POINT = 86;         // swing that opens the barrage
        public static final int[] STRIKES = {88, 91, 94, 97, 100, 103, 106, 109};
        public static final int FINAL = 116;        // the final slam
        public static final int DESCEND_END = 132;  // float ends, blink to the landing point
        public static final double HEIGHT = 9.0;    // caster hover height
        public static final double CLOUD = 22.0;    // storm cloud height

        private final Vec3 targetStart; // target position at cast (juggle column base)
        private final Vec3 dir;         // horizontal cast direction (toward the target)
        private final Vec3 landing;     // where the caster ends up when the descent is over

        public RaijinDescent(ServerPlayer caster, LivingEntity target, long seed) {
            super(FightSkill.RAIJIN_DESCENT, caster, target, seed);
            // Unlike LightningStep, this move reads the target right away, so it needs a non-null
            // target.
            targetStart = target.position();
            final Vec3 away = targetStart.subtract(origin);
            final Vec3 h = new Vec3(away.x, 0, away.z);
            dir = h.lengthSqr() > 1e-4 ? h.normalize() : forward;
            face(dir);
            // Landing point is 3.5 blocks back from the target toward the caster's side.
            landing = freeAlong(targetStart, targetStart.subtract(dir.scale(3.5))); // just short of the target
        }

        /**
         * Where the caster is at a given tick: planted, easing up to {@link #HEIGHT}, hovering with a
         * slight bob, then sweeping down to the landing point. {@code t} is the tick about to be
         * processed (so it mirrors {@code age + 1} at tick time).
         */
        public static Vec3 casterAt(Vec3 origin, Vec3 landing, float t) {
            if (t <= RISE) return origin;                                   // planted, channelling
            if (t < HOVER) {                                                 // floating up off the ground
                // t is a float, so this division is never truncated. At t = 26, u = 0.5 and the
                // height is 9 × (1 − 0.125) = 7.875.
                final float u = (t - RISE) / (HOVER - RISE);
                return origin.add(0, HEIGHT * (1 - (1 - u) * (1 - u) * (1 - u)), 0); // ease-out
            }
            // 120 equals FINAL + 4. This literal must move together with FINAL.
            if (t < 120) return origin.add(0, HEIGHT + 0.25 * Math.sin((t - HOVER) * 0.15), 0); // hovering with a bob
            if (t < DESCEND_END) {                                                   // eased sweep down to the landing point
                // u runs 0 → 1 over ticks 120 → 132. The smoothstep puts the caster halfway to the
                // landing at t = 126.
                final float u = (t - FINAL - 4) / (DESCEND_END - FINAL - 4);
                return origin.add(0, HEIGHT, 0).lerp(landing, u * u * (3 - 2 * u));
            }
            return landing;
        }

        /**
         * The juggle's vertical offset from the column base at a given tick: eases up to 1.6 blocks
         * with a slight bob, then drops back to 0 right before {@link #FINAL}.
         * {@code t} mirrors {@code age + 1}.
         */
        public static double levitate(float t) {
            if (t < HOVER + 2) return 0;
            if (t < FINAL - 1) {       // eased ascent + bob
                // The ascent starts at tick 34 and reaches full height by 44. The bob continues on
                // top of it.
                final float u = Mth.clamp((t - (HOVER + 2)) / 10f, 0, 1);
                return 1.6 * u * u * (3 - 2 * u) + 0.12 * Math.sin(t * 0.3);
            }
            // Only tick 115 falls here, giving an offset of 1.6. The target then sits back at the
            // base by FINAL.
            if (t < FINAL) return 1.6 * (FINAL - t); // drop back to the base
            return 0;
        }

        @Override
        public Vec3 aim() { return targetStart; }

        @Override
        public Vec3 extra() { return landing; }

        @Override
        protected void tick(int t) {
            final Vec3 juggle = targetStart.add(0, levitate(t), 0);
            final Vec3 torso = juggle.add(0, target.getBbHeight() * 0.6, 0);

            // 0: pin the target, fix the caster in place, start the storm.
            if (t == 0) {
                pin(target);
                blink(origin, yaw);
                sound(SoundEvents.BEACON_POWER_SELECT, origin, 1.4f, 0.5f);
            }
            // The storm brews — low rolls of thunder overhead.
            if (t == 6 || t == 13) {
                // Pitch rises with t: 0.6 at tick 6, about 0.72 at tick 13.
                sound(SoundEvents.LIGHTNING_BOLT_THUNDER, targetStart.add(0, CLOUD, 0), 1.2f, 0.5f + 0.1f * t / 6f);
            }
            // The pinned target follows the juggle column every tick.
            if (t > HOVER && t <= FINAL) movePinned(target, juggle);

            // Caster: planted through the channel, then steered along casterAt, then held at the landing.
            if (t < RISE) {
                hold();
                if (t % 2 == 0) {
                    particlesForOthers(ParticleTypes.ELECTRIC_SPARK, origin.add(0, 1, 0), 4, 0.6, 0.04);
                }
            } else if (t < DESCEND_END) {
                // Steers toward the position for the next tick. At t = 131 this already returns
                // landing, so the blink at 132 lands where the sweep ended.
                steer(casterAt(origin, landing, t + 1));
            } else {
                if (t == DESCEND_END) {
                    float_(false);
                    blink(landing, yaw);
                }
                hold();
            }

            // 20: he floats up.
            if (t == RISE) {
                float_(true);
                sound(SoundEvents.LIGHTNING_BOLT_THUNDER, origin, 1.6f, 1.0f);
                particlesForOthers(ParticleTypes.ELECTRIC_SPARK, origin.add(0, 0.5, 0), 40, 1.2, 0.12);
            }
            if (t == DRAGON) sound(SoundEvents.ENDER_DRAGON_GROWL, targetStart.add(0, CLOUD * 0.6, 0), 1.2f, 1.7f);

            // JUGGLE: a 2★ lightning burst every 8 ticks.
            if (t > ROAR - 28 && t < POINT && (t - (ROAR - 34)) % 8 == 0) {
                hit(target, 2.0f, null);
                particles(ParticleTypes.ELECTRIC_SPARK, torso, 12, 0.6, 0.1);
                sound(SoundEvents.LIGHTNING_BOLT_IMPACT, torso, 0.4f, 2.0f);
            }
            if (t == ROAR) {
                sound(SoundEvents.ENDER_DRAGON_GROWL, torso, 2.0f, 0.9f);
                sound(SoundEvents.LIGHTNING_BOLT_THUNDER, torso, 1.0f, 1.4f);
            }
            if (t == POINT) swing(); // the barrage opens here
            // THE BARRAGE — eight rapid 5★ lightning lashes on the juggled target.
            for (int s : STRIKES) if (t == s) {
                hit(target, 5.0f, null);
                // Pitch ramps from 1.0 on the first lash at 88 to 1.42 on the last at 109.
                sound(SoundEvents.LIGHTNING_BOLT_IMPACT, torso, 1.2f, 1.0f + 0.06f * (t - STRIKES[0]) / 3f);
                particles(ParticleTypes.ELECTRIC_SPARK, torso, 16, 0.6, 0.12);
            }

            // FINAL: release the target, 40★ slam, 12★ shockwave around it.
            if (t == FINAL) {
                swing();
                // earlier this tick, movePinned placed the target at its start point because
                // levitate(FINAL) is 0. It is released there before the slam lands.
                unpinAll();
                hit(target, 40.0f, new Vec3(0, 0.4, 0));
                // The slammed target is excluded so it is not also hit by the 12★ shockwave.
                for (LivingEntity e : around(targetStart.add(0, 1, 0), 6)) if (e != target) {
                    hit(e, 12.0f, away(targetStart, e, 1.1, 0.6));
                }
                sound(SoundEvents.LIGHTNING_BOLT_THUNDER, targetStart, 2.5f, 0.7f);
                sound(SoundEvents.GENERIC_EXPLODE, targetStart, 2.0f, 0.8f);
                sound(SoundEvents.TRIDENT_THUNDER, targetStart, 1.5f, 1.0f);
                sound(SoundEvents.ENDER_DRAGON_GROWL, targetStart, 1.5f, 1.3f);
                particles(ParticleTypes.EXPLOSION_EMITTER, targetStart.add(0, 0.5, 0), 1, 0.0, 0.0);
                particles(ParticleTypes.ELECTRIC_SPARK, targetStart.add(0, 0.5, 0), 90, 3.0, 0.2);
                final BlockState crater = groundBlock(targetStart);
                if (!crater.isAir()) {
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, crater), targetStart.add(0, 0.3, 0), 70, 3.0, 0.2, 3.0, 0.18);
                }
                particles(ParticleTypes.LARGE_SMOKE, targetStart.add(0, 0.3, 0), 40, 3.0, 0.1, 3.0, 0.03);
            }
        }
    }
}
