/*
 * Runs three sword skills, each a Move subclass that the Move base drives one tick at a time
 * through tick(t), with t counted from the cast. Every effect is keyed to a tick constant. Public
 * static helpers rebuild positions and timings from the same inputs (origin, look, slot or index,
 * seed), so a path can be recomputed for any tick without stored state. The constructors capture
 * only what must stay fixed for the whole move: the facing, the focal point, the foe list or the
 * target's start position, and the seeded firing order. The shared helpers at the bottom supply
 * seeded noise (hash), flat rotation (turn), flat direction (flatDir) and keyframe interpolation
 * (spline).
 */
package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.FightSkill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class CelestialMoves {

	/**
	 * Fraction of GIANT used at FADE to place the closing effects above the giant sword's tip: 16
	 * * 0.64 = 10.24 blocks up.
	 */
	public static final double HALF = 0.64;

	/**
	 * Has two modes, chosen by whether a target is given: locked loops the blade around the
	 * target's chest while the target is pinned, and unlocked throws it RANGE blocks ahead and
	 * back to the hand.
	 */
	public static final class FlyingSword extends Move {

		// locked on: the target is struck at each tick in HITS, then released

		public static final int LAUNCH = 5, CATCH = 30;
		/**
		 * These match the locked keyframes that sit on focal: keys[1] at tick 9, keys[4] at tick
		 * 15 and keys[7] at tick 21, so each scripted hit lands as the blade passes through the
		 * chest.
		 */
		public static final int[] HITS = {9, 15, 21};
		public static final double RANGE = 16;

		/**
		 * Start and return point of the blade: 1.35 up from origin, 0.38 along rightOf(look) and
		 * 0.45 ahead.
		 */
		public static Vec3 hand(Vec3 origin, Vec3 look) {
			return origin.add(0, 1.35, 0).add(rightOf(look).scale(0.38)).add(look.scale(0.45));
		}

		/**
		 * Locked returns 10 keys and unlocked returns 6, matching the lengths from times(locked);
		 * spline reads both arrays with the same index, so they must stay paired.
		 */
		public static Vec3[] keys(Vec3 origin, Vec3 look, Vec3 focal, boolean locked) {
			Vec3 right = rightOf(look);
			Vec3 hand = hand(origin, look);
			if (locked) return new Vec3[]{
					hand, focal,
					focal.add(look.scale(3.0)).add(0, 0.6, 0),
					focal.add(right.scale(3.2)).add(look.scale(1.0)).add(0, 1.4, 0),
					focal,
					focal.subtract(right.scale(3.0)).add(0, 1.2, 0),
					focal.add(0, 4.5, 0).add(look.scale(0.3)),
					focal,
					// c o m i n g   h o m e
					focal.subtract(look.scale(2.2)).add(0, 0.4, 0),
					hand};
			// Unlocked path: halfway out, to the tip RANGE away, a hook to the right and up, back
			// in at 0.45 RANGE, then the hand.
			Vec3 dir = focal.subtract(hand).normalize();
			Vec3 tip = hand.add(dir.scale(RANGE));
			return new Vec3[]{hand,
					hand.add(dir.scale(RANGE * 0.5)),
					tip,
					tip.add(right.scale(1.8)).add(dir.scale(1.0)).add(0, 1.2, 0),
					hand.add(dir.scale(RANGE * 0.45)).add(right.scale(0.8)).add(0, 1.0, 0),
					hand};
		}

		/**
		 * The first time is LAUNCH and the last is CATCH, so spline holds the blade at the hand
		 * before launch and after the catch.
		 */
		public static float[] times(boolean locked) {
			return locked ? new float[]{LAUNCH, 9, 11, 13, 15, 17, 19, 21, 23, CATCH}
					: new float[]{LAUNCH, 9, 13, 16, 22, CATCH};
		}

		// hitbox deduped to 5 ticks per foe so one lap doesn't multihit
		private final boolean locked;
		/**
		 * Fixed at cast: the target's chest in locked mode, otherwise the point RANGE ahead of the
		 * eye; it is not updated if the target moves.
		 */
		private final Vec3 focal;
		private final Vec3[] keys;
		private final float[] times;
		/**
		 * Tick at which each entity was last struck by the sweep; it is only written when hit
		 * reports success.
		 */
		private final Map<LivingEntity, Integer> struck = new HashMap<>();

		public FlyingSword(ServerPlayer caster, LivingEntity target, long seed) {
			super(FightSkill.FLYING_SWORD, caster, target, seed);
			this.locked = target != null;
			if (locked) {
				focal = chest(target);
				// flatDir falls back to forward when the target stands almost directly above or
				// below origin.
				face(flatDir(origin, target.position(), forward));
			} else {
				focal = caster.getEyePosition().add(look.scale(RANGE));
				face(look);
			}
			// Built after face(...), so the keys are computed from forward once face has run.
			this.keys = keys(origin, forward, focal, locked);
			this.times = times(locked);
		}

		@Override
		public Vec3 aim() {
			return focal;
		}

		@Override
		public Vec3 aux() {
			return new Vec3(locked ? 1 : 0, 0, 0);
		}

		@Override
		protected void tick(int t) {
			hold();
			if (t == 0) {
				sound(SoundEvents.ENCHANTMENT_TABLE_USE, origin, 1, 1.6f);
				if (locked) pin(target);
			}
			if (t == LAUNCH) {
				swing();
				Vec3 hand = hand(origin, forward);
				sound(SoundEvents.TRIDENT_THROW, hand, 1.2f, 1.3f);
				sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, hand, 0.6f, 1.6f);
				particles(ParticleTypes.WAX_ON, hand, 6, 0.15, 0.05);
			}
			// the blade follows the spline between its keys
			if (t > LAUNCH && t <= CATCH) {
				// a is last tick's blade position and b this tick's; the sweep tests the segment
				// between them, so fast travel leaves no gaps. At t = 6, a is clamped to keys[0],
				// the hand.
				Vec3 a = spline(keys, times, t - 1), b = spline(keys, times, t);
				if (t % 4 == 0) sound(SoundEvents.PLAYER_ATTACK_SWEEP, b, 0.5f, 1.7f);
				// knockback along the blade's travel, a little upward
				Vec3 travel = b.subtract(a).normalize().scale(0.45).add(0, 0.25, 0);
				for (LivingEntity e : along(a, b, 0.9)) {
					// The locked target is left out of the sweep because it takes the scripted
					// HITS damage instead.
					if (locked && e == target) continue;
					Integer last = struck.get(e);
					// An entity struck at tick 9 can be struck again from tick 14 on.
					if (last != null && t - last < 5) continue;
					if (hit(e, 6, travel)) {
						struck.put(e, t);
						particles(ParticleTypes.CRIT, chest(e), 12, 0.3, 0.4);
						sound(SoundEvents.TRIDENT_HIT, chest(e), 1, 1.1f);
					}
				}
			}
			if (locked) {
				for (int i = 0; i < HITS.length; i++) {
					if (t == HITS[i]) {
						Vec3 hit = chest(target);
						// The last hit deals 7 and the earlier ones 5; the pitch climbs 0.9, 1.05,
						// 1.2.
						hit(target, i == HITS.length - 1 ? 7 : 5, null);
						sound(SoundEvents.TRIDENT_HIT, hit, 1.2f, 0.9f + 0.15f * i);
						sound(SoundEvents.PLAYER_ATTACK_CRIT, hit, 1, 1.2f);
						particles(ParticleTypes.CRIT, hit, 16, 0.35, 0.45);
						particles(ParticleTypes.WAX_ON, hit, 8, 0.3, 0.1);
					}
				}
				// Tick 24, three ticks after the last hit: the pin is released before the final
				// push, so the knockback can move the target.
				if (t == HITS[HITS.length - 1] + 3) {
					unpinAll();
					hit(target, 2, forward.scale(0.6).add(0, 0.3, 0)); // release with a final push
				}
			}
			if (t == CATCH) {
				Vec3 hand = hand(origin, forward);
				sound(SoundEvents.TRIDENT_RETURN, hand, 1, 1.2f);
				sound(SoundEvents.AMETHYST_BLOCK_CHIME, hand, 1, 1.5f);
			}
		}
	}

	/**
	 * Eight swords rise in a ring around the caster, spin up, then fly one per tick at the up to
	 * eight nearest foes and finally blast at the points where they came to rest.
	 */
	public static final class TrigramArray extends Move {

		/**
		 * Slot i rises at RISE + i, launches at STRIKE + i - FLIGHT and lands at STRIKE + i. For
		 * slot 7 that is 13, 33 and 36, which leaves BURST 8 ticks after the last landing.
		 */
		public static final int SEAL = 6, RISE = 6, SPIN = 14, STRIKE = 29, FLIGHT = 3, BURST = 44;
		public static final int SWORDS = 8;
		/**
		 * RING is both the radius of the ring and the radius of each burst blast; RADIUS bounds
		 * the foe search.
		 */
		public static final double RING = 2.4, RADIUS = 10, WANDER = 6;

		/**
		 * Eases from -1.2 to 1.4 over 5 ticks from the slot's rise tick with 1 - (1 - r)^3, plus a
		 * 0.1 bob. Halfway (r = 0.5) the ease is 0.875, giving about 1.08.
		 */
		public static double lift(int slot, float t) {
			double rise = Mth.clamp((t - rise(slot)) / 5f, 0f, 1f);
			return -1.2 + 2.6 * (1 - (1 - rise) * (1 - rise) * (1 - rise)) + 0.1 * Math.sin(t * 0.3 + slot);
		}

		public static Vec3 home(Vec3 origin, Vec3 look, int slot, float t) {
			return origin.add(spoke(look, slot, t).scale(RING)).add(0, lift(slot, t), 0);
		}

		// where the sword comes to rest: just past the foe, along its flight
		public static Vec3 endPoint(Vec3 sword, Vec3 head, double width) {
			// The offset is half the foe's width plus 1.1, so a foe 0.6 wide gets 1.4 blocks.
			// Straight above the foe, the direction falls back to +Z.
			return head.add(flatDir(sword, head, new Vec3(0, 0, 1)).scale(width * 0.5 + 1.1));
		}

		// no foe: the sword flies out along its spoke
		public static Vec3 wander(Vec3 origin, Vec3 look, int slot) {
			// The spoke is taken at the slot's launch tick, so the sword leaves along the angle it
			// held when it left the ring.
			return origin.add(spoke(look, slot, launch(slot)).scale(8.4));
		}

		public static int strike(int slot) {
			return STRIKE + slot;
		}

		public static int launch(int slot) {
			return strike(slot) - FLIGHT;
		}

		public static int rise(int slot) {
			return RISE + slot;
		}

		/**
		 * Slots sit 45 degrees apart starting at 22.5, so no sword is straight ahead of look
		 * before the spin adds to it.
		 */
		public static Vec3 spoke(Vec3 look, int slot, float t) {
			return turn(look, 22.5 + 45 * slot + spin(t));
		}

		public static double spin(float t) {
			// Quadratic spin-up: 5 ticks past SPIN gives 55 degrees, 10 ticks gives 220.
			return t < SPIN ? 0 : 2.2 * (t - SPIN) * (t - SPIN);
		}

		/**
		 * Up to SWORDS living entities, nearest first, chosen once at cast.
		 */
		private final List<LivingEntity> foes = new ArrayList<>();
		// filled as each strike lands, so the burst re-homes to wherever they flew
		private final Vec3[] ends = new Vec3[SWORDS];

		public TrigramArray(ServerPlayer caster, long seed) {
			super(FightSkill.TRIGRAM_ARRAY, caster, null, seed);
			// Searches around a point 1 block above origin, drops immune and allied entities,
			// sorts by squared distance to origin and keeps the first eight.
			List<LivingEntity> near = around(origin.add(0, 1, 0), RADIUS);
			near.removeIf(e -> Fighting.immune(e) || e.isAlliedTo(caster));
			near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(origin)));
			foes.addAll(near.subList(0, Math.min(SWORDS, near.size())));
		}

		@Override
		public Vec3 aim() {
			return origin;
		}

		@Override
		public int[] ids() {
			int[] out = new int[foes.size()];
			for (int i = 0; i < out.length; i++) out[i] = foes.get(i).getId();
			return out;
		}

		// slots beyond the foe count wrap around to the same foes again
		private LivingEntity foe(int slot) {
			// With three foes, slots 0, 3 and 6 all go to the first foe; with none, every slot
			// wanders.
			return foes.isEmpty() ? null : foes.get(slot % foes.size());
		}

		@Override
		protected void tick(int t) {
			hold();
			if (t == 0) {
				sound(SoundEvents.ENCHANTMENT_TABLE_USE, origin, 1, 0.8f);
				sound(SoundEvents.AMETHYST_BLOCK_RESONATE, origin, 1, 1.2f);
			}
			if (t == SEAL) {
				swing();
				sound(SoundEvents.BEACON_POWER_SELECT, origin, 1, 1.5f);
			}
			for (int i = 0; i < SWORDS; i++) {
				Vec3 at = home(origin, forward, i, t);
				if (t == rise(i)) {
					sound(SoundEvents.AMETHYST_BLOCK_CHIME, at, 0.8f, 0.9f + 0.1f * i);
					particles(ParticleTypes.WAX_ON, at.add(0, -0.8, 0), 4, 0.2, 0.02);
				}
				if (t == launch(i)) sound(SoundEvents.TRIDENT_THROW, at, 0.8f, 1.2f + 0.05f * i);
				if (t == strike(i)) {
					LivingEntity foe = foe(i);
					if (foe != null && foe.isAlive()) {
						// Uses the ring position at the launch tick, so the rest point lies along
						// the line from where the sword left the ring to the foe's current
						// position.
						Vec3 from = home(origin, forward, i, launch(i));
						ends[i] = endPoint(from, foe.position(), foe.getBbWidth());
						// The crit particles need a successful hit, but the impact sound plays
						// either way.
						if (hit(foe, 6, away(origin, foe, 0.35, 0.2)))
							particles(ParticleTypes.CRIT, chest(foe), 12, 0.3, 0.4);
						sound(SoundEvents.TRIDENT_HIT, chest(foe), 1, 1 + 0.05f * i);
					} else ends[i] = wander(origin, forward, i); // no foe: it's off hunting
					stab(this, ends[i], 0.6f);
				}
			}
			// sweeps rise in pitch as the ring spins up
			if (t >= SPIN && t < launch(0) && (t - SPIN) % 3 == 0)
				sound(SoundEvents.PLAYER_ATTACK_SWEEP, origin, 0.7f, 1.0f + 0.06f * (t - SPIN));
			// Each rest point, lifted 0.6, blasts within RING. The shared set lets a foe caught by
			// several blasts take the 4 damage only once, and an unset end falls back to the
			// wander point.
			if (t == BURST) {
				swing();
				Set<LivingEntity> struck = new HashSet<>(); // each foe is hit once
				for (int i = 0; i < SWORDS; i++) {
					Vec3 to = ends[i] != null ? ends[i] : wander(origin, forward, i);
					Vec3 blast = to.add(0, 0.6, 0);
					particles(ParticleTypes.WAX_ON, blast, 10, 0.3, 0.05);
					particles(ParticleTypes.END_ROD, blast, 3, 0.2, 0.05);
					for (LivingEntity e : around(blast, RING)) if (struck.add(e)) hit(e, 4, away(blast, e, 0.8, 0.45));
				}
				sound(SoundEvents.AMETHYST_CLUSTER_BREAK, origin, 1.4f, 1.2f);
				sound(SoundEvents.BELL_RESONATE, origin, 1, 1.4f);
			}
		}
	}

	/**
	 * 84 swords gather in a four-ring fan behind the caster, fire in a seeded shuffle into the
	 * ground around the target while it takes repeated hits, then rise. A giant sword forged above
	 * the target is swung down at IMPACT. A non-null target is required.
	 */
	public static final class CelestialAttack extends Move {

		public static final int RAISE = 10, SUMMON = 12, SUMMON_END = 47, LOCK = 52, FIRE = 66;
		public static final float FIRE_GAP = 0.55f;
		public static final int FLIGHT = 5;
		public static final int FORGE = 120;
		public static final float FORGE_GAP = 0.12f;
		public static final int FORGE_FLIGHT = 14;
		public static final int GIANT_IN = 124, GIANT_FULL = 142, SWING = 146, IMPACT = 158, FADE = 178;
		public static final double[] RADII = {2.4, 3.6, 4.8, 6.0};
		/**
		 * These sum to 84, which equals SWORDS; ring and slot walk this table to split a sword
		 * index.
		 */
		public static final int[] COUNTS = {12, 18, 24, 30};
		public static final int SWORDS = 84;
		public static final float GIANT = 16;
		public static final double SKY = 22, RECOIL = 2, BURY = 3.5, SINK = 0.45;

		/**
		 * Subtracts ring sizes until the index fits. For i = 35: 35 - 12 = 23, then 23 - 18 = 5,
		 * which is below 24, so ring 2 and slot 5. The last ring absorbs any overflow.
		 */
		public static int ring(int i) {
			int r = 0;
			while (r < COUNTS.length - 1 && i >= COUNTS[r]) i -= COUNTS[r++];
			return r;
		}

		public static int slot(int i) {
			int r = 0;
			while (r < COUNTS.length - 1 && i >= COUNTS[r]) i -= COUNTS[r++];
			return i;
		}

		// slots spread evenly over a 240 degree fan
		public static double angle(int i) {
			// Ring 0, slot 0 gives -30 + 240 * 0.5 / 12 = -20 degrees and slot 11 gives 200; 90 is
			// straight up.
			return -30 + 240 * (slot(i) + 0.5) / COUNTS[ring(i)];
		}

		public static Vec3 haloCenter(Vec3 origin, Vec3 look) {
			// 4.2 blocks above the caster and 1.4 behind, along look.
			return origin.add(0, 4.2, 0).subtract(look.scale(1.4));
		}

		public static Vec3 radial(Vec3 look, int i) {
			double a = Math.toRadians(angle(i));
			return rightOf(look).scale(Math.cos(a)).add(0, Math.sin(a), 0);
		}

		public static Vec3 home(Vec3 origin, Vec3 look, int i) {
			int r = ring(i);
			// Each outer ring sits 0.3 blocks further forward than the one inside it.
			return haloCenter(origin, look).add(radial(look, i).scale(RADII[r])).add(look.scale(0.3 * r));
		}

		// swords at the top of the fan appear first, then outward
		public static float appear(int i) {
			// A sword at 90 degrees in ring 0 appears at tick 12. The latest is ring 3, slot 0 at
			// -26 degrees: 12 + 28 * 116 / 120 + 4.5, about 43.6, which is before SUMMON_END.
			return (float) (SUMMON + 28 * Math.abs(angle(i) - 90) / 120 + 1.5 * ring(i));
		}

		public static float lockAt(int i) {
			// Rings are staggered 2.5 ticks apart, the same spacing as the anvil sounds in tick.
			return (float) (LOCK + 2.5 * ring(i) + Math.abs(angle(i) - 90) / 120 * 1.5);
		}

		public static float fire(int[] order, int i) {
			// order[i] is the sword's rank, 0 to 83, so the last sword fires at 66 + 83 * 0.55 =
			// 111.65.
			return FIRE + order[i] * FIRE_GAP;
		}

		// each sword lands FLIGHT ticks after it fires
		public static float landAt(int[] order, int i) {
			return fire(order, i) + FLIGHT;
		}

		// seeded spot on the ground around the target where a sword sticks
		public static Vec3 stickTip(Vec3 mid, long seed, int i) {
			// The angle is uniform, and the square root spreads the distance from 0.9 to 3.5
			// evenly over the area rather than bunching it at the centre. Salts 1 and 2 keep the
			// two draws independent.
			double ang = hash(seed, i, 1) * Math.PI * 2;
			double dist = 0.9 + 2.6 * Math.sqrt(hash(seed, i, 2));
			return mid.add(Math.cos(ang) * dist, -0.45, Math.sin(ang) * dist);
		}

		// which sword comes down when
		public static int[] order(long seed) {
			int[] order = new int[SWORDS];
			for (int i = 0; i < SWORDS; i++) order[i] = i;
			// A shuffle with hash as its random source; hash is below 1, so j never exceeds i. The
			// same seed always gives the same order.
			for (int i = SWORDS - 1; i > 0; i--) {
				int j = (int) (hash(seed, i, 7) * (i + 1));
				int swap = order[i];
				order[i] = order[j];
				order[j] = swap;
			}
			int[] rank = new int[SWORDS];
			// Inverts the permutation, so the returned array maps a sword index to its firing
			// rank.
			for (int i = 0; i < SWORDS; i++) rank[order[i]] = i;
			return rank;
		}

		public static float rise(int[] order, int i) {
			// Ranks are 0.12 ticks apart, so all 84 rise between ticks 120 and about 130.
			return FORGE + order[i] * FORGE_GAP;
		}

		// point high above the target where the giant sword is forged
		public static Vec3 forgePoint(Vec3 target) {
			return target.add(0, 25, 0);
		}

		// held in the sky, drawn up by the recoil, then driven down into the ground
		public static Vec3 giantTip(Vec3 target, float t) {
			// From GIANT_FULL to SWING a smoothstep lifts the tip from SKY (22) to 24. From SWING
			// to IMPACT it drops toward -BURY on a power 2.5 ease-in. At t = 152, u = 0.5 gives 24
			// - 27.5 * 0.177, about 19.1.
			float up = Mth.clamp((t - GIANT_FULL) / (SWING - GIANT_FULL), 0, 1);
			double mid = SKY + RECOIL * up * up * (3 - 2 * up);
			return target.add(0, mid + (-BURY - mid) * Math.pow(Mth.clamp((t - SWING) / (IMPACT - SWING), 0, 1), 2.5),
					0);
		}

		/**
		 * The target's position at cast; every later ground point uses it, even if the target
		 * moves.
		 */
		private final Vec3 targetStart;
		private final int[] order;

		public CelestialAttack(ServerPlayer caster, LivingEntity target, long seed) {
			super(FightSkill.CELESTIAL_ATTACK, caster, target, seed);
			this.targetStart = target.position();
			face(flatDir(origin, targetStart, forward));
			order = order(seed);
		}

		@Override
		public Vec3 aim() {
			return targetStart;
		}

		@Override
		public Vec3 aux() {
			// Packs the target's height into x and its width into y.
			return new Vec3(target.getBbHeight(), target.getBbWidth(), 0);
		}

		@Override
		protected void tick(int t) {
			hold();
			Vec3 mid = targetStart.add(0, target.getBbHeight() * 0.6, 0);
			Vec3 center = haloCenter(origin, forward);
			if (t == 0) {
				pin(target);
				sound(SoundEvents.BELL_BLOCK, origin, 2, 0.7f);
				sound(SoundEvents.BELL_RESONATE, origin, 1.2f, 1);
			}
			if (t == RAISE) {
				sound(SoundEvents.ENCHANTMENT_TABLE_USE, center, 1.4f, 0.7f);
				sound(SoundEvents.BEACON_ACTIVATE, center, 1, 1.4f);
			}
			// appear is truncated to a whole tick, so each sword matches exactly one tick.
			for (int i = 0; i < SWORDS; i++) {
				// a chime for every third sword as it appears
				if ((int) appear(i) == t && i % 3 == 0)
					sound(SoundEvents.AMETHYST_BLOCK_CHIME, home(origin, forward, i), 0.7f, 0.7f + 0.9f * (t - SUMMON) / (SUMMON_END - SUMMON));
				if ((int) appear(i) == t && i % 7 == 0) // and a ring for every seventh
					sound(SoundEvents.TRIDENT_RETURN, home(origin, forward, i), 0.4f, 1.3f);
			}
			if (t == SUMMON_END) sound(SoundEvents.BEACON_POWER_SELECT, center, 1.2f, 0.8f);
			// Math.round puts the four anvil sounds at ticks 52, 55, 57 and 60.
			for (int r = 0; r < COUNTS.length; r++)
				if (t == LOCK + Math.round(2.5f * r))
					sound(SoundEvents.ANVIL_LAND, center, 0.35f, 1.8f + 0.1f * r);
			if (t == FIRE - 2) {
				swing();
				sound(SoundEvents.PLAYER_ATTACK_SWEEP, origin, 1.2f, 0.6f);
				sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, center, 1, 0.7f);
			}
			// swords fire in shuffled order and stick in the ground around the target
			for (int i = 0; i < SWORDS; i++) {
				// Only even ranks play the throw sound, which halves the number of sounds.
				if ((int) fire(order, i) == t && order[i] % 2 == 0)
					sound(SoundEvents.TRIDENT_THROW, home(origin, forward, i), 0.5f, 1.1f + random.nextFloat() * 0.5f);
				// The landing tick is rounded up: rank 0 lands at 71, rank 1 at 71.55, which plays
				// at tick 72.
				if ((int) Math.ceil(landAt(order, i)) == t) {
					Vec3 stick = stickTip(targetStart, seed, i);
					if (order[i] % 2 == 0) stab(this, stick, 0.6f);
					// Bystanders within 1.3 of the stick point take 2; the pinned target is
					// skipped.
					for (LivingEntity e : around(stick.add(0, 0.8, 0), 1.3))
						if (e != target) hit(e, 2, away(stick, e, 0.3, 0.2));
				}
			}
			int strangle = FIRE + 5;
			// Hits every 3 ticks from 71 until 46.2 ticks after sword 0 lands, which depends on
			// sword 0's shuffled rank. If that rank is 0, the bound is 117.2 and the hits run 71,
			// 74, ... 116.
			if (t >= strangle && t <= landAt(order, 0) + 46.2f && (t - strangle) % 3 == 0) {
				hit(target, 1.5f, null);
				sound(SoundEvents.TRIDENT_HIT, mid, 0.9f, 0.9f + random.nextFloat() * 0.4f);
				particles(ParticleTypes.CRIT, mid, 6, 0.3, 0.3);
			}
			if (t == FORGE) {
				swing();
				sound(SoundEvents.TRIDENT_RIPTIDE_3, targetStart, 1.6f, 0.8f);
				sound(SoundEvents.BEACON_ACTIVATE, targetStart, 1.2f, 0.6f);
			}
			for (int i = 0; i < SWORDS; i++)
				if ((int) rise(order, i) == t && order[i] % 10 == 0)
					sound(SoundEvents.TRIDENT_RETURN, stickTip(targetStart, seed, i), 0.6f, 1.4f);
			if (t == GIANT_FULL) {
				Vec3 heart = forgePoint(targetStart);
				sound(SoundEvents.BELL_BLOCK, heart, 2, 0.5f);
				sound(SoundEvents.BELL_RESONATE, heart, 1.6f, 0.7f);
			}
			if (t == SWING) {
				swing();
				sound(SoundEvents.PLAYER_ATTACK_SWEEP, origin, 1.6f, 0.5f);
				sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, origin, 1.4f, 0.5f);
				sound(SoundEvents.TRIDENT_RIPTIDE_3, targetStart, 1.6f, 0.6f);
				sound(SoundEvents.LIGHTNING_BOLT_THUNDER, forgePoint(targetStart), 1.4f, 0.6f);
			}
			if (t == IMPACT - 4)
				sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, targetStart, 2, 0.4f);
			if (t == IMPACT) {
				// The pin is released first so the upward 0.7 knockback on the target can take
				// effect; others within 8 take 12.
				unpinAll();
				hit(target, 30, new Vec3(0, 0.7, 0));
				for (LivingEntity e : around(targetStart.add(0, 1, 0), 8))
					if (e != target) hit(e, 12, away(targetStart, e, 1.2, 0.6));
				sound(SoundEvents.GENERIC_EXPLODE, targetStart, 2, 0.7f);
				sound(SoundEvents.GENERIC_EXPLODE, targetStart, 2, 0.45f);
				sound(SoundEvents.LIGHTNING_BOLT_IMPACT, targetStart, 1.6f, 0.6f);
				sound(SoundEvents.MACE_SMASH_GROUND_HEAVY, targetStart, 2, 0.6f);
				sound(SoundEvents.TRIDENT_THUNDER, targetStart, 1.6f, 0.8f);
				sound(SoundEvents.BELL_BLOCK, targetStart, 2, 0.5f);
				sound(SoundEvents.ANVIL_LAND, targetStart, 1, 0.5f);
				Vec3 core = targetStart.add(0, 0.5, 0);
				particles(ParticleTypes.EXPLOSION_EMITTER, core, 3, 2, 0);
				particles(ParticleTypes.WAX_ON, core.add(0, 1, 0), 60, 3, 0.2);
				particles(ParticleTypes.END_ROD, core.add(0, 1, 0), 30, 2, 0.25);
				BlockState ground = groundBlock(targetStart);
				// Block dust only when the sampled ground block is not air.
				if (!ground.isAir())
					particles(new BlockParticleOption(ParticleTypes.BLOCK, ground), targetStart.add(0, 0.3, 0), 320, 5, 0.4, 5, 0.5);
			}
			if (t == FADE) {
				// At tick 178 the tip is clamped at -BURY, so the effects sit about 6.7 blocks
				// above targetStart.
				Vec3 gone = giantTip(targetStart, t).add(0, GIANT * HALF, 0);
				sound(SoundEvents.AMETHYST_CLUSTER_BREAK, gone, 2, 0.6f);
				sound(SoundEvents.BELL_RESONATE, gone, 1.6f, 1.2f);
				particles(ParticleTypes.END_ROD, gone, 50, 0.6, 3.5, 0.6, 0.05);
				particles(ParticleTypes.WAX_ON, gone, 60, 0.8, 3.5, 0.8, 0.1);
			}
		}
	}

	private CelestialMoves() {
	}

	// a sword planting into the ground: sound, dust of the block below and a glint
	static void stab(Move move, Vec3 tip, float volume) {
		// Pitch varies from 0.8 to 1.3; the block for the dust is sampled 0.5 above the tip.
		move.sound(SoundEvents.TRIDENT_HIT_GROUND, tip, volume, 0.8f + move.random.nextFloat() * 0.5f);
		BlockState ground = move.groundBlock(tip.add(0, 0.5, 0));
		if (!ground.isAir()) move.particles(
				new BlockParticleOption(ParticleTypes.BLOCK, ground), tip.add(0, 0.5, 0), 6, 0.2, 0.1);
		move.particles(ParticleTypes.WAX_ON, tip.add(0, 0.6, 0), 3, 0.2, 0);
	}

	/**
	 * Mixes seed, index and salt through shift-xor-multiply rounds; >>> 11 keeps 53 bits, and
	 * scaling by 2^-53 gives a double in [0, 1). Equal inputs always give equal output.
	 */
	public static double hash(long seed, int a, int salt) {
		long z = seed + 0x9E3779B97F4A7C15L * (a * 31L + salt + 1);
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return ((z ^ (z >>> 31)) >>> 11) * 0x1.0p-53;
	}

	// horizontal rotation (flat plane), degrees
	public static Vec3 turn(Vec3 look, double degrees) {
		double r = Math.toRadians(degrees);
		double cos = Math.cos(r), sin = Math.sin(r);
		return new Vec3(look.x * cos - look.z * sin, 0, look.x * sin + look.z * cos);
	}

	public static Vec3 flatDir(Vec3 from, Vec3 to, Vec3 fallback) {
		Vec3 d = to.subtract(from);
		Vec3 flat = new Vec3(d.x, 0, d.z);
		// Returns the fallback when the two points are within 0.01 blocks horizontally.
		return flat.lengthSqr() > 1.0E-4 ? flat.normalize() : fallback;
	}

	/**
	 * Catmull-Rom through keys at strictly increasing times, clamped at both ends, with the end
	 * keys reused as outer control points. It passes exactly through each key at its time; with
	 * the locked times, t = 10 lies halfway between keys[1] and keys[2].
	 */
	public static Vec3 spline(Vec3[] keys, float[] times, float t) {
		int last = keys.length - 1;
		if (t <= times[0]) return keys[0];
		if (t >= times[last]) return keys[last];
		int i = 0;
		while (i < last - 1 && t >= times[i + 1]) i++;
		double u = (t - times[i]) / (times[i + 1] - times[i]);
		Vec3 p0 = keys[Math.max(0, i - 1)];
		Vec3 p1 = keys[i];
		Vec3 p2 = keys[i + 1];
		Vec3 p3 = keys[Math.min(last, i + 2)];
		double u2 = u * u, u3 = u2 * u;
		return p0.scale(-0.5 * u3 + u2 - 0.5 * u)
				.add(p1.scale(1.5 * u3 - 2.5 * u2 + 1))
				.add(p2.scale(-1.5 * u3 + 2 * u2 + 0.5 * u))
				.add(p3.scale(0.5 * u3 - 0.5 * u2));
	}

}
