/*
 * Three scripted fight moves, each a Move subclass that works out its key positions once in the
 * constructor and then acts in tick(age) on chosen age values. ShadowStep teleports past its
 * target and kicks, ShadowBind pins everything near the caster and damages it in pulses, and
 * EclipseBarrage carries one target into the air for a ring of strikes and a slam. Most actions
 * test age with ==, so each fires on one age value only, and ShadowBind reuses the list it fills
 * at RISE in its later pulses.
 */
package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.FightSkill;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class ShadowMoves {
	/**
	 * Only a holder for the nested moves; the private constructor stops it from being
	 * instantiated.
	 */
	private ShadowMoves() {}

	/** Blink behind the target and kick them forward. */
	public static final class ShadowStep extends Move {
		/**
		 * The blink happens at APPEAR and the kick four ticks later at KICK.
		 */
		public static final int APPEAR = 4;
		public static final int KICK = 8;

		private final Vec3 arrive;
		private final Vec3 kickDir;

		public ShadowStep(ServerPlayer user, LivingEntity target, long seed) {
			super(FightSkill.SHADOW_STEP, user, target, seed);
			if (target != null) {
				Vec3 toT = target.position().subtract(origin);
				Vec3 flat = new Vec3(toT.x, 0, toT.z);
				// The user-to-target direction is flattened to the horizontal plane; if the two
				// are within 0.01 blocks horizontally (squared length at most 1.0E-4), the user's
				// forward vector is used instead.
				Vec3 dir = flat.lengthSqr() > 1.0E-4 ? flat.normalize() : forward;
				// Lands on the far side of the target, 1.4 blocks plus half its width past it: a
				// width of 0.6 gives 1.7 blocks, walked by freeAlong from the target's position.
				arrive = freeAlong(target.position(), target.position().add(dir.scale(1.4 + target.getBbWidth() * 0.5)));
				// Faces back along -dir, toward the target and the spot the user started from.
				face(dir.scale(-1));
				kickDir = dir.scale(-1);
			} else {
				// With no target the blink aims up to 10 blocks ahead along forward, and the kick
				// goes the same way.
				arrive = freeAlong(origin, origin.add(forward.scale(10)));
				kickDir = forward;
			}
		}

		@Override
		public Vec3 aim() {
			return arrive;
		}

		@Override
		public Vec3 extra() {
			// With no target, the second point is 1.5 blocks ahead of the landing spot.
			return target != null ? target.position() : arrive.add(forward.scale(1.5));
		}

		@Override
		protected void tick(int age) {
			hold();
			if (age == 0) {
				sound(SoundEvents.CHORUS_FRUIT_TELEPORT, origin, 1f, 0.6f);
				particlesForOthers(ParticleTypes.LARGE_SMOKE, origin.add(0, 1, 0), 24, 0.35, 0.03);
				particlesForOthers(ParticleTypes.SQUID_INK, origin.add(0, 1, 0), 16, 0.3, 0.05);
			}
			if (age == APPEAR) {
				blink(arrive, yaw);
				sound(SoundEvents.CHORUS_FRUIT_TELEPORT, arrive, 1f, 1.2f);
				particlesForOthers(ParticleTypes.PORTAL, arrive.add(0, 1, 0), 40, 0.4, 0.5);
				particlesForOthers(ParticleTypes.LARGE_SMOKE, arrive.add(0, 1, 0), 12, 0.3, 0.02);
			}
			if (age == KICK) {
				swing();
				// The kick centre sits 1.2 blocks out along kickDir and 1 block up, at body
				// height.
				Vec3 at = arrive.add(kickDir.scale(1.2)).add(0, 1, 0);
				List<LivingEntity> targets = new ArrayList<>(around(at, 2.6));
				// The chosen target is added even when it is outside the 2.6-block radius, so it
				// is always tried.
				if (target != null && !targets.contains(target)) targets.add(target);
				for (LivingEntity livingEntity : targets) {
					// The chosen target takes 14 and others 9, all pushed 1.3 along kickDir with a
					// 0.45 lift; crit particles show only where hit returns true.
					if (hit(livingEntity, livingEntity == target ? 14 : 9, kickDir.scale(1.3).add(0, 0.45, 0))) {
						particles(ParticleTypes.CRIT, chest(livingEntity), 14, 0.3, 0.4);
					}
				}
				sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, at, 1.2f, 0.7f);
				sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, at, 0.9f, 0.8f);
				sound(SoundEvents.PLAYER_ATTACK_CRIT, at, 1f, 0.9f);
				particles(ParticleTypes.SQUID_INK, at, 14, 0.4, 0.1);
			}
		}
	}

	/** Bind everything nearby, squeeze them over time, then release them with a final hit. */
	public static final class ShadowBind extends Move {
		public static final int RISE = 6;
		public static final int SQUEEZE = 48;
		public static final double RADIUS = 7;

		private final Vec3 center;
		private final List<LivingEntity> bound = new ArrayList<>();

		public ShadowBind(ServerPlayer user, long seed) {
			super(FightSkill.SHADOW_BIND, user, null, seed);
			// Centre keeps the origin's x and z but takes the ground height found there.
			this.center = new Vec3(origin.x, ground(origin.x, origin.z, origin.y), origin.z);
		}

		@Override
		public Vec3 aim() {
			return center;
		}

		@Override
		protected void tick(int age) {
			hold();
			if (age == 0) {
				sound(SoundEvents.SCULK_SHRIEKER_SHRIEK, center, 0.8f, 1.3f);
				sound(SoundEvents.EVOKER_PREPARE_ATTACK, center, 1f, 0.7f);
			}
			if (age == RISE) {
				swing();
				sound(SoundEvents.EVOKER_FANGS_ATTACK, center, 1.4f, 0.6f);
				sound(SoundEvents.WITHER_SHOOT, center, 0.6f, 0.6f);
				// Only entities for which hit returns true at RISE go into bound and get pinned;
				// later pulses touch only this list.
				for (LivingEntity livingEntity : around(center.add(0, 1, 0), RADIUS)) {
					if (hit(livingEntity, 5, null)) {
						bound.add(livingEntity);
						pin(livingEntity);
					}
				}
				BlockState under = groundBlock(center);
				// Block-dust particles need a non-air block, so they are skipped over air.
				if (!under.isAir()) {
					particles(new BlockParticleOption(ParticleTypes.BLOCK, under), center.add(0, 0.3, 0),
							80,
							3.5,
							0.2,
							3.5,
							0.2);
				}
				particles(ParticleTypes.LARGE_SMOKE, center.add(0, 0.3, 0), 24, 3.5, 0.1, 3.5, 0.01);
			}
			// Pulses land where (age - RISE) is a multiple of 10 strictly between RISE and
			// SQUEEZE: ages 16, 26, 36 and 46, four pulses of 2 damage.
			if (age > RISE && age < SQUEEZE && (age - RISE) % 10 == 0) {
				for (LivingEntity livingEntity : bound) {
					if (hit(livingEntity, 2, null)) {
						particles(ParticleTypes.PORTAL, chest(livingEntity), 6, 0.3, 0.2);
					}
				}
				sound(SoundEvents.WARDEN_HEARTBEAT, center, 1.2f, 1.4f);
			}
			if (age == SQUEEZE) {
				// unpinAll runs before the final 6-damage hit, so the 0.55 upward knockback is
				// applied after the hold is released.
				unpinAll();
				for (LivingEntity livingEntity : bound) {
					hit(livingEntity, 6, new Vec3(0, 0.55, 0));
					particles(ParticleTypes.SQUID_INK, chest(livingEntity), 16, 0.4, 0.15);
				}
				sound(SoundEvents.EVOKER_FANGS_ATTACK, center, 1.6f, 0.9f);
				sound(SoundEvents.PLAYER_ATTACK_CRIT, center, 1f, 0.6f);
			}
		}
	}

	/** Signature: grab the target, rocket into the sky, strike at every angle, and drop for a crashing final axe. */
	public static final class EclipseBarrage extends Move {
		public static final int APPEAR = 10;
		public static final int KICK = 13;
		public static final int RISE_END = 25;
		public static final int[] STRIKES = {26, 30, 34, 38, 42, 46, 50, 54};
		public static final int ABOVE = 58;
		public static final int AXE = 62;
		public static final int LAND = 67;

		public static final double HEIGHT = 12;

		private static final double[] ELEVATION = {30, -20, 10, -35, 40, -10, 20, -30};

		private final Vec3 targetStart;
		private final Vec3 dir;
		private final Vec3 front;

		public EclipseBarrage(ServerPlayer user, LivingEntity target, long seed) {
			super(FightSkill.ECLIPSE_BARRAGE, user, target, seed);
			// Reads target.position() without a null check, so this move needs a non-null target.
			this.targetStart = target.position();
			Vec3 toT = targetStart.subtract(origin);
			Vec3 flat = new Vec3(toT.x, 0, toT.z);
			this.dir = flat.lengthSqr() > 1.0E-4 ? flat.normalize() : forward;
			face(dir);
			// Front is the standing spot on the user's side of the target, 1.2 blocks plus half
			// its width back along dir.
			this.front = freeAlong(targetStart, targetStart.subtract(dir.scale(1.2 + target.getBbWidth() * 0.5)));
		}

		/** Vertical offset of the held target at a given tick. */
		public static double lift(float age) {
			if (age <= KICK) {
				return 0;
			}
			// Ease-out cubic rise from KICK to RISE_END: at age 19, t = 0.5 and lift = 12 × (1 −
			// 0.125) = 10.5.
			if (age < RISE_END) {
				float t = (age - KICK) / (float) (RISE_END - KICK);
				return HEIGHT * (1 - (1 - t) * (1 - t) * (1 - t));
			}
			// Hovers near HEIGHT with a ±0.3 sine bob; at age 25 the sine is 0, so the rise ends
			// exactly at 12.
			if (age < AXE) {
				return HEIGHT + 0.3 * Math.sin((age - RISE_END) * 0.4);
			}
			// Quadratic fall over five ticks: at age 64, t = 0.4 and lift = 12 × 0.84 = 10.08.
			if (age < LAND) {
				float t = (age - AXE) / (float) (LAND - AXE);
				return HEIGHT * (1 - t * t);
			}
			return 0;
		}

		/** Where strike {@code index} comes from, around the suspended target. */
		public static Vec3 strikePos(Vec3 near, Vec3 dir, int index) {
			// Steps of 135° repeat only after 8 indexes (1080° = 3 × 360°), so the eight strikes
			// cover all eight 45° directions; index 0 (180°) gives px = dir.x and pz = dir.z, the
			// far side of the target.
			double angle = Math.toRadians(180 + 135 * index);
			double tilt = Math.toRadians(ELEVATION[index % ELEVATION.length]);
			// Orbit in the horizontal plane of `dir`, then tilt the chosen angle vertically (positive elevations
			// come from above, negative ones from below).
			double px = -dir.x * Math.cos(angle) + dir.z * Math.sin(angle);
			double pz = -dir.z * Math.cos(angle) - dir.x * Math.sin(angle);
			Vec3 out = new Vec3(px * Math.cos(tilt), Math.sin(tilt), pz * Math.cos(tilt));
			// The offset has unit length, so each strike point is 2.4 blocks from the held target,
			// plus 0.1 up.
			return near.add(out.scale(2.4)).add(0, 0.1, 0);
		}

		@Override
		public Vec3 aim() {
			return targetStart;
		}

		@Override
		public Vec3 extra() {
			return front;
		}

		@Override
		protected void tick(int age) {
			// Grab is the target's carried position this tick and point sits 60% of its height
			// above it, where the hits and effects go.
			Vec3 grab = targetStart.add(0, lift(age), 0);
			Vec3 point = grab.add(0, target.getBbHeight() * 0.6, 0);

			// Holding the target after the grab and carrying it along
			if (age == 0) {
				pin(target);
				blink(origin, yaw);
				sound(SoundEvents.ELDER_GUARDIAN_CURSE, origin, 0.7f, 1.4f);
			}
			// The pinned target is carried from age 14 through LAND; up to KICK the lift is 0
			// anyway.
			if (age > KICK && age <= LAND) {
				movePinned(target, grab);
			}

			// The early return means nothing below runs during the first ten ticks.
			if (age < APPEAR) {
				hold();
				if (age % 2 == 0) {
					particlesForOthers(ParticleTypes.LARGE_SMOKE, origin.add(0, 0.3, 0), 4, 0.5, 0.02);
				}
				return;
			}
			if (age == APPEAR) {
				particlesForOthers(ParticleTypes.SQUID_INK, origin.add(0, 1, 0), 20, 0.3, 0.05);
				blink(front, yaw);
				sound(SoundEvents.CHORUS_FRUIT_TELEPORT, front, 1.2f, 0.8f);
				particlesForOthers(ParticleTypes.PORTAL, front.add(0, 1, 0), 40, 0.4, 0.5);
			}
			// Initial rise
			if (age == KICK) {
				swing();
				hit(target, 6, null);
				sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, point, 1.4f, 0.6f);
				sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, point, 1.2f, 0.7f);
				particles(ParticleTypes.EXPLOSION, point, 1, 0, 0);
				particles(ParticleTypes.CLOUD, targetStart, 20, 0.6, 0.1);
			}
			if (age > KICK && age < STRIKES[0]) {
				// During the rise the user trails 2.2 blocks behind and 1.6 below the carried
				// target.
				steer(grab.subtract(dir.scale(2.2)).add(0, -1.6, 0));
			}

			// Barrage
			for (int i = 0; i < STRIKES.length; i++) {
				if (age != STRIKES[i]) {
					continue;
				}
				// Eight strikes of 4 damage, four ticks apart from 26 to 54; with the kick, axe
				// and slam the target takes 6 + 32 + 6 + 25 = 69 in total.
				Vec3 pos = strikePos(grab, dir, i);
				float_(true);
				blink(pos, yawOf(grab.subtract(pos)));
				swing();
				hit(target, 4, null);
				sound(SoundEvents.CHORUS_FRUIT_TELEPORT, pos, 0.5f, 1.6f + 0.05f * i);
				sound(i % 2 == 0 ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.PLAYER_ATTACK_KNOCKBACK,
						point,
						1f,
						0.8f + 0.07f * i);
				particles(ParticleTypes.CRIT, point, 10, 0.4, 0.4);
				particlesForOthers(ParticleTypes.SQUID_INK, pos.add(0, 1, 0), 8, 0.3, 0.05);
			}
			// Stay in place through the barrage and the fall
			if (age >= STRIKES[0] && age < LAND) {
				// From the first strike until LAND the user is held in place between blinks.
				hold();
			}

			// Axe appearing
			if (age == ABOVE) {
				// The axe position is 2.8 blocks above the target and 0.4 back toward the user's
				// side.
				Vec3 axe = grab.add(0, 2.8, 0).subtract(dir.scale(0.4));
				blink(axe, yaw);
				sound(SoundEvents.CHORUS_FRUIT_TELEPORT, axe, 1f, 0.6f);
				sound(SoundEvents.ELDER_GUARDIAN_CURSE, axe, 0.6f, 1.8f);
			}
			if (age == AXE) {
				swing();
				hit(target, 6, null);
				sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, point, 1.4f, 0.5f);
				sound(SoundEvents.WITHER_SHOOT, point, 1f, 0.6f);
			}
			if (age > AXE && age < LAND) {
				// Steering uses lift(age + 1), one tick ahead, keeping the user 2.2 above the
				// falling target.
				steer(targetStart.add(0, lift(age + 1) + 2.2, 0)
						.subtract(dir.scale(0.4)));
			}

			// Landing slam
			if (age == LAND) {
				// Floating is turned off and every pin released before the slam, so the knockback
				// of the final hits is applied after release.
				float_(false);
				unpinAll();
				Vec3 strike = targetStart;
				blink(strike.subtract(dir.scale(1.4)), yaw);
				// The target takes 25 with a 0.3 upward push; others within 4.5 blocks take 10 and
				// are pushed away from the landing point.
				hit(target, 25, new Vec3(0, 0.3, 0));
				for (LivingEntity livingEntity : around(strike.add(0, 1, 0), 4.5)) {
					if (livingEntity != target) {
						hit(livingEntity, 10, away(strike, livingEntity, 1, 0.5));
					}
				}
				sound(SoundEvents.MACE_SMASH_GROUND_HEAVY, strike, 2f, 0.7f);
				sound(SoundEvents.GENERIC_EXPLODE, strike, 1.6f, 0.7f);
				sound(SoundEvents.WITHER_SHOOT, strike, 1f, 0.5f);
				particles(ParticleTypes.EXPLOSION_EMITTER, strike.add(0, 0.5, 0), 1, 0, 0);
				particles(ParticleTypes.SQUID_INK, strike.add(0, 0.5, 0), 60, 2.5, 0.2);
				particles(ParticleTypes.LARGE_SMOKE, strike.add(0, 0.5, 0), 40, 2.5, 0.05);
				BlockState floor = groundBlock(strike);
				if (!floor.isAir()) {
					particles(new BlockParticleOption(ParticleTypes.BLOCK, floor),
							strike.add(0,
									0.3,
									0),
							180,
							3.0,
							0.3,
							3.0,
							0.4);
				}
			}
			if (age > LAND) {
				hold();
			}
		}
	}
}
