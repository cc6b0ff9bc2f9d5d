/*
 * Scripts each move of the abyssal line and of the beast form as a Move subclass driven by
 * tick(int), which branches on named tick constants. Each constructor fixes its key points once
 * from the caster's origin and the target's position (facing, landing spot, stand spot), and those
 * points never change afterwards. Each tick then either steers the caster along a path or holds
 * it, calls hit on entities gathered by around, and plays sounds and particles. The path functions
 * are public static and depend only on their arguments, and aim, extra, aux and ids expose the
 * constructor's points. AbyssalFusion ends by calling BeastMode.start and Devour calls
 * BeastMode.end, reusing BeastRevert's sound helpers.
 */
package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.PortCommon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The abyssal line: its ultimate (which shapeshifts the player via {@link BeastMode}) and the beast's
 * moveset.
 */
public final class AbyssMoves {
	/**
	 * Private constructor; the class only groups the nested Move types.
	 */
	private AbyssMoves() {}

	/**
	 * Quick claw strike: a short dash toward the target, then a raking blow around the aim point.
	 */
	public static final class RendingClaw extends Move {
		/**
		 * The lunge covers ticks 5 to 7 and the blow lands at tick 8; REACH is the radius searched
		 * around the aim point.
		 */
		public static final int LUNGE = 5, STRIKE = 8;
		public static final double REACH = 2.6;
		/**
		 * The lunge's end point, fixed in the constructor; aim and extra both derive from it.
		 */
		private final Vec3 dest;

		public RendingClaw(ServerPlayer caster, LivingEntity target, long seed) {
			super(FightSkill.RENDING_CLAW, caster, target, seed);
			if (target != null) {
				Vec3 off = target.position().subtract(origin);
				Vec3 flat = new Vec3(off.x, 0, off.z);
				// A target within 0.1 blocks horizontally (0.01 squared) would give a near-zero
				// vector to normalise, so the current forward is kept.
				Vec3 dir = flat.lengthSqr() > 1e-4 ? flat.normalize() : forward;
				face(dir);
				// The caster stops 1.5 blocks plus half the target's width short of it; for a
				// target 5 blocks away with width 0.6, stand is 1.8 and gap is 3.2.
				double stand = 1.5 + target.getBbWidth() * 0.5;
				// The gap is clamped to 0..6, so a target already inside the stand distance gives
				// no lunge at all.
				double gap = Math.min(Math.max(flat.length() - stand, 0), 6.0);
				dest = freeAlong(origin, origin.add(dir.scale(gap)));
			} else dest = freeAlong(origin, origin.add(forward.scale(3)));
		}

		@Override
		public Vec3 aim() { return dest.add(forward.scale(1.5)).add(0, 1.2, 0); }

		@Override
		public Vec3 extra() { return dest; }

		@Override
		protected void tick(int tick) {
			// Wind-up cues play once on the first tick only.
			if (tick == 0) {
				sound(SoundEvents.WARDEN_HEARTBEAT, origin, 1f, 1.3f);
				sound(SoundEvents.SCULK_BLOCK_SPREAD, origin, 1.2f, 0.6f);
				particlesForOthers(ParticleTypes.SQUID_INK, origin.add(rightOf(forward).scale(0.4)).add(0, 1.1, 0), 10, 0.15, 0.05);
			}
			if (tick >= LUNGE && tick < STRIKE) {
				// f is 1/3, 2/3 and 1 on ticks 5, 6 and 7, so the last lunge tick already reaches
				// dest; the ease 1-(1-f)^2 gives 0.556, 0.889 and 1, fast then slowing.
				float f = (tick + 1 - LUNGE) / (float) (STRIKE - LUNGE);
				steer(origin.lerp(dest, 1.0 - (1.0 - f) * (1.0 - f)));
			} else hold();

			if (tick == STRIKE) {
				// float_(false) is called on the strike tick, right after the lunge's last steer.
				float_(false);
				swing();
				Vec3 center = aim();
				// The list is copied so the target can be appended without touching around's
				// result.
				List<LivingEntity> struck = new ArrayList<>(around(center, REACH));
				// The target is struck even outside REACH when its chest is within 3.8 of the
				// centre; the contains check keeps it from being hit twice.
				if (target != null && !struck.contains(target) && chest(target).distanceTo(center) < 3.8) struck.add(target);
				for (LivingEntity victim : struck) {
					// The target takes 12 and others 8, all pushed along forward and slightly up;
					// particles appear only when hit returns true.
					if (hit(victim, victim == target ? 12 : 8, forward.scale(0.9).add(0, 0.35, 0))) {
						particles(ParticleTypes.CRIT, chest(victim), 12, 0.3, 0.4);
						particles(ParticleTypes.SQUID_INK, chest(victim), 8, 0.25, 0.08);
					}
				}
				sound(SoundEvents.WARDEN_ATTACK_IMPACT, center, 1.2f, 1.1f);
				sound(SoundEvents.PLAYER_ATTACK_SWEEP, center, 1.2f, 0.55f);
				sound(SoundEvents.PLAYER_ATTACK_CRIT, center, 0.8f, 0.7f);
				particles(ParticleTypes.SWEEP_ATTACK, center, 1, 0, 0);
			}
		}
	}

	/** A high leaping pounce that lands on the target and slows those it hits. */
	public static final class FeralPounce extends Move {
		/**
		 * The caster waits ticks 0 to 6, is airborne on ticks 7 to 16 and lands on tick 17; HEIGHT
		 * is the arc's peak and RADIUS the landing area.
		 */
		public static final int LEAP = 7, LAND = 17;
		public static final double HEIGHT = 3, RADIUS = 3.2;
		private final Vec3 dest;

		public FeralPounce(ServerPlayer caster, LivingEntity target, long seed) {
			super(FightSkill.FERAL_POUNCE, caster, target, seed);
			Vec3 want;
			if (target != null) {
				Vec3 off = target.position().subtract(origin);
				Vec3 flat = new Vec3(off.x, 0, off.z);
				Vec3 dir = flat.lengthSqr() > 1e-4 ? flat.normalize() : forward;
				face(dir);
				// The landing stops 1.2 plus half the target's width short, clamped to 0..12;
				// without a target the leap goes 8 blocks forward.
				double gap = Math.min(Math.max(flat.length() - 1.2 - target.getBbWidth() * 0.5, 0), 12.0);
				want = origin.add(dir.scale(gap));
			} else want = origin.add(forward.scale(8));
			// The free-path check runs half a block above the ground line, and the result is then
			// dropped onto the ground found below that spot.
			Vec3 spot = freeAlong(origin.add(0, 0.5, 0), want.add(0, 0.5, 0));
			dest = new Vec3(spot.x, ground(spot.x, spot.z, spot.y), spot.z);
		}

		/** Leap path: a straight slide toward the landing plus a parabolic rise peaking at {@link #HEIGHT}. */
		public static Vec3 arc(Vec3 from, Vec3 to, float age) {
			// f runs from 0 at LEAP to 1 at LAND and is clamped outside; 4f(1-f) is 0 at both ends
			// and 1 at f = 0.5, so at age 12 the caster is halfway along and 3 blocks up.
			float f = Mth.clamp((age - LEAP) / (float) (LAND - LEAP), 0, 1);
			return from.lerp(to, f).add(0, HEIGHT * 4 * f * (1 - f), 0);
		}

		@Override
		public Vec3 aim() { return dest.add(forward.scale(1.1)).add(0, 1f, 0); }

		@Override
		public Vec3 extra() { return dest; }

		@Override
		protected void tick(int tick) {
			if (tick == 0) {
				sound(SoundEvents.WARDEN_HEARTBEAT, origin, 1f, 1.1f);
				sound(SoundEvents.WARDEN_ANGRY, origin, 0.7f, 1.4f);
			}
			// Before LEAP the caster is held and the rest of the tick is skipped.
			if (tick < LEAP) {
				hold();
				return;
			}
			if (tick == LEAP) {
				sound(SoundEvents.RAVAGER_ROAR, origin, 0.8f, 1.5f);
				sound(SoundEvents.PLAYER_ATTACK_SWEEP, origin, 0.9f, 0.6f);
				particlesForOthers(ParticleTypes.SQUID_INK, origin.add(0, 0.3, 0), 16, 0.4, 0.06);
			}
			if (tick < LAND) {
				// Passing tick+1 makes tick 16 use age 17, which gives f = 1, so the caster is at
				// dest when the landing tick runs.
				steer(arc(origin, dest, tick + 1));
				return;
			}
			if (tick == LAND) {
				float_(false);
				// The landing snaps the caster exactly onto dest at the current yaw.
				blink(dest, yaw);
				swing(InteractionHand.MAIN_HAND);
				swing(InteractionHand.OFF_HAND);
				Vec3 slam = aim();
				List<LivingEntity> struck = new ArrayList<>(around(slam, RADIUS));
				// A live target is added when within RADIUS + 3 (6.2 blocks) of the landing spot.
				if (target != null && !struck.contains(target) && target.isAlive()
						&& target.position().distanceTo(dest) < RADIUS + 3) struck.add(target);
				for (LivingEntity victim : struck) {
					if (hit(victim, victim == target ? 14 : 9, away(dest, victim, 0.8, 0.4))) {
						// Slowness lasts 60 ticks at amplifier 2 (level III) and names the caster
						// as its source.
						victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 2), caster);
						particles(ParticleTypes.CRIT, chest(victim), 14, 0.3, 0.4);
						particles(ParticleTypes.SQUID_INK, chest(victim), 10, 0.3, 0.1);
					}
				}
				sound(SoundEvents.WARDEN_ATTACK_IMPACT, slam, 1.4f, 0.8f);
				sound(SoundEvents.MACE_SMASH_GROUND, dest, 1.2f, 0.8f);
				sound(SoundEvents.PLAYER_ATTACK_SWEEP, slam, 1.2f, 0.5f);
				particles(ParticleTypes.SWEEP_ATTACK, slam, 2, 0.4, 0);
				// Block dust is only spawned when the block under dest is not air.
				BlockState groundBlock = groundBlock(dest);
				if (!groundBlock.isAir())
					particles(new BlockParticleOption(ParticleTypes.BLOCK, groundBlock), dest.add(0, 0.2, 0), 60, 1.2, 0.1, 1.2, 0.25);
			}
			// Reached only at and after LAND, so the caster is held on every later tick.
			hold();
		}
	}

	/**
	 * The abyssal ultimate: pins the target, fuses and roars, dashes in for an X-slash, then enters
	 * {@link BeastMode}.
	 */
	public static final class AbyssalFusion extends Move {
		/**
		 * Fuse on ticks 0 to 15, burst at 16, roar at 26 with clicks until 43, dash on 50 to 55
		 * arriving at 56, X-slash at 62 and the change to beast at 80.
		 */
		public static final int FUSE = 16, ROAR = 26, ROAR_END = 44, DASH = 50, ARRIVE = 56, XSLASH = 62, END = 80;
		public static final double STAND = 2.6, ROAR_RADIUS = 9;
		private final Vec3 targetStart, dir, front;

		public AbyssalFusion(ServerPlayer caster, LivingEntity target, long seed) {
			super(FightSkill.ABYSSAL_FUSION, caster, target, seed);
			// The target is read here and in tick without a null check, so this move needs a
			// target.
			targetStart = target.position();
			Vec3 off = targetStart.subtract(origin);
			Vec3 flat = new Vec3(off.x, 0, off.z);
			dir = flat.lengthSqr() > 1e-4 ? flat.normalize() : forward;
			face(dir);
			// front sits STAND plus half the target's width back from the target toward the
			// caster, cut short by freeAlong when blocked.
			front = freeAlong(targetStart, targetStart.subtract(dir.scale(STAND + target.getBbWidth() * 0.5)));
		}

		/** Caster path: in place until {@link #DASH}, then an eased hop to the target's front that arrives at {@link #ARRIVE}. */
		public static Vec3 casterPos(Vec3 from, Vec3 to, float age) {
			// Ticks 50 to 55 steer with age tick+1, so tick 55 uses age 56 and lands exactly on
			// to.
			if (age < DASH) return from;
			if (age < ARRIVE) {
				float f = (age - DASH) / (float) (ARRIVE - DASH);
				// s is the smoothstep 3f^2 - 2f^3, so the hop starts and ends slowly; at age 53, f
				// and s are both 0.5.
				float s = f * f * (3 - 2 * f);
				// The added 4.8 f(1-f) lifts the hop by 1.2 blocks at its midpoint and is 0 at
				// both ends.
				return from.lerp(to, s).add(0, 4.8 * f * (1 - f), 0);
			}
			return to;
		}

		@Override
		public Vec3 aim() { return targetStart; }

		@Override
		public Vec3 extra() { return front; }

		@Override
		protected void tick(int tick) {
			// tc uses the target's position at cast, raised to 60% of its height.
			Vec3 tc = targetStart.add(0, target.getBbHeight() * 0.6, 0);
			if (tick == 0) {
				// Tick 0 pins the target and snaps the caster onto its origin.
				pin(target);
				blink(origin, yaw);
				sound(SoundEvents.WARDEN_HEARTBEAT, origin, 1.4f, 0.9f);
			}

			// Fuse: heartbeats and ink while held in place, then the emerge burst.
			if (tick < FUSE) {
				hold();
				// Heartbeat pitch rises with the tick: 1.08, 1.23 and 1.32.
				if (tick == 6 || tick == 11 || tick == 14) sound(SoundEvents.WARDEN_HEARTBEAT, origin, 1.4f, 0.9f + tick * 0.03f);
				// Ink puffs every third tick of the fuse: ticks 0, 3, 6, 9, 12 and 15.
				if (tick % 3 == 0) particlesForOthers(ParticleTypes.SQUID_INK, origin.add(0, 1.2, 0), 2, 0.25, 0.04);
				// During the fuse the tick ends here, so none of the later phases run.
				return;
			} else if (tick == FUSE) {
				sound(SoundEvents.WARDEN_EMERGE, origin, 1.6f, 0.8f);
				sound(SoundEvents.GENERIC_EXPLODE, origin, 0.8f, 0.6f);
				sound(SoundEvents.SCULK_SHRIEKER_SHRIEK, origin, 1f, 0.5f);
				particles(ParticleTypes.SQUID_INK, origin.add(0, 1.5, 0), 16, 0.9, 0.12);
				particles(ParticleTypes.LARGE_SMOKE, origin.add(0, 1, 0), 24, 1.0, 0.04);
			}

			// Roar: damages everything around and knocks back all but the target.
			if (tick == ROAR) {
				sound(SoundEvents.WARDEN_ROAR, origin, 2.5f, 0.75f);
				sound(SoundEvents.ENDER_DRAGON_GROWL, origin, 1.4f, 0.6f);
				sound(SoundEvents.RAVAGER_ROAR, origin, 1.2f, 0.5f);
				// Everyone within ROAR_RADIUS is hit; the target takes 3 with null knockback, the
				// rest 4 pushed away from the origin.
				for (LivingEntity v : around(origin.add(0, 1, 0), ROAR_RADIUS))
					hit(v, v == target ? 3 : 4, v == target ? null : away(origin, v, 1.2, 0.35));
				particles(ParticleTypes.SONIC_BOOM, origin.add(dir.scale(2)).add(0, 2.6, 0), 1, 0, 0);
			}
			// Tendril clicks at ticks 32 and 38.
			if (tick > ROAR && tick < ROAR_END && (tick - ROAR) % 6 == 0)
				sound(SoundEvents.WARDEN_TENDRIL_CLICKS, origin, 1f, 0.6f);

			// Dash: a hop to the spot in front of the target.
			if (tick >= DASH && tick < ARRIVE) steer(casterPos(origin, front, tick + 1));
			else hold();
			if (tick == DASH) sound(SoundEvents.RAVAGER_ROAR, origin, 1f, 1f);
			if (tick == ARRIVE) {
				float_(false);
				sound(SoundEvents.WARDEN_STEP, front, 2f, 0.6f);
			}

			// X-slash: releases the target and strikes it and those around it.
			if (tick == XSLASH) {
				// The pin is released on the same tick the final blows land.
				unpinAll();
				// The target takes 14 pushed along the dash direction, then anyone else within 3.2
				// of tc takes 9 pushed away from front.
				hit(target, 14, dir.scale(1.2).add(0, 0.5, 0));
				for (LivingEntity v : around(tc, 3.2))
					if (v != target) hit(v, 9, away(front, v, 1.0, 0.4));
				sound(SoundEvents.WARDEN_ATTACK_IMPACT, tc, 1.8f, 0.7f);
				sound(SoundEvents.PLAYER_ATTACK_SWEEP, tc, 1.4f, 0.5f);
				sound(SoundEvents.PLAYER_ATTACK_CRIT, tc, 1.2f, 0.6f);
				particles(ParticleTypes.SWEEP_ATTACK, tc, 2, 0.4, 0);
				particles(ParticleTypes.CRIT, tc, 18, 0.4, 0.5);
			}

			// Transformation into the beast.
			if (tick == END) {
				// At END the caster enters beast form.
				BeastMode.start(caster);
				sound(SoundEvents.WARDEN_ANGRY, front, 1.4f, 0.7f);
			}
		}
	}

	/**
	 * Three advancing blows; the last one is wider and heavier.
	 */
	public static final class Ravage extends Move {
		/**
		 * Blow ticks; the caster pauses two ticks after each blow before easing into the next.
		 */
		public static final int[] HITS = {6, 13, 22};
		public static final double STEP = 1.2;
		/**
		 * Extra distance the first blow covers beyond STEP, which closes the gap to the target.
		 */
		private final double approach;

		public Ravage(ServerPlayer caster, LivingEntity target, long seed) {
			super(FightSkill.RAVAGE, caster, target, seed);
			double want = 0;
			if (target != null) {
				Vec3 off = target.position().subtract(origin);
				Vec3 flat = new Vec3(off.x, 0, off.z);
				// The caster only turns toward a target that is not directly on top of it;
				// otherwise forward is kept.
				if (flat.lengthSqr() > 1e-4) face(flat.normalize());
				// Desired approach: horizontal distance minus 3 minus half the target's width,
				// clamped to 0..10; with no target it is 0.
				want = Math.min(Math.max(flat.length() - 3.0 - target.getBbWidth() * 0.5, 0), 10.0);
			}
			// The free path is checked over the approach plus all three steps, then the steps are
			// taken back off; with want 4 and a block 5 blocks ahead the approach is 1.4, and
			// under 3.6 free it is 0.
			approach = Math.max(0, freeAlong(origin, origin.add(forward.scale(want + 3 * STEP))).distanceTo(origin) - 3 * STEP);
		}

		/** Caster position over time: eases one {@link #STEP} into each blow (the first also covers the approach), pausing two ticks after each. */
		public static Vec3 pos(Vec3 origin, Vec3 dir, double run, float age) {
			// credited is the distance covered by earlier blows, stamp the age at which the
			// current segment starts.
			double credited = 0;
			float stamp = 0;
			for (int i = 0; i < HITS.length; i++) {
				// Segment i ends STEP further on, plus run for the first; with run 0 the ends are
				// 1.2, 2.4 and 3.6.
				double until = credited + STEP + (i == 0 ? run : 0);
				if (age < HITS[i]) {
					// From HITS[i-1] to HITS[i-1]+2 this clamps to 0, giving the pause; at age 10
					// with run 0 f is 0.4, the smoothstep 0.352, so the caster is 1.622 out.
					float f = Mth.clamp((age - stamp) / (HITS[i] - stamp), 0, 1);
					return origin.add(dir.scale(credited + (until - credited) * (f * f * (3 - 2 * f))));
				}
				credited = until;
				// The next segment only starts two ticks after this blow.
				stamp = HITS[i] + 2;
			}
			// After the last blow the caster stays at the full distance, 3.6 plus run.
			return origin.add(dir.scale(credited));
		}

		/** The blow's point: the swing pos pushed out to the centre of its sweep. */
		public static Vec3 blow(Vec3 origin, Vec3 dir, double run, int blowIndex) {
			// The blow point is 2.5 ahead of the caster's position at that blow's tick, 1.6 up for
			// the first two and 0.9 for the last.
			return pos(origin, dir, run, HITS[blowIndex]).add(dir.scale(2.5)).add(0, blowIndex == 2 ? 0.9 : 1.6, 0);
		}

		@Override
		public Vec3 aim() { return blow(origin, forward, approach, 2); }

		/**
		 * The approach travels in the x component; y and z are unused.
		 */
		@Override
		public Vec3 aux() { return new Vec3(approach, 0, 0); }

		@Override
		protected void tick(int tick) {
			// Steering with tick+1 runs through tick 22, the last blow; from tick 23 on the caster
			// is held.
			if (tick < HITS[2] + 1) steer(pos(origin, forward, approach, tick + 1));
			else {
				float_(false);
				hold();
			}

			if (tick == 0) sound(SoundEvents.RAVAGER_ROAR, origin, 0.9f, 1.2f);
			for (int i = 0; i < HITS.length; i++) {
				if (tick == HITS[i]) {
					Vec3 point = blow(origin, forward, approach, i);
					boolean last = i == HITS.length - 1;
					// The last blow searches 3.6 and the others 3.2.
					List<LivingEntity> struck = new ArrayList<>(around(point, last ? 3.6 : 3.2));
					// A live target is added when its chest is within 5 of the blow point or it is
					// within 5.5 of the caster.
					if (target != null && !struck.contains(target) && target.isAlive()
							&& (chest(target).distanceTo(point) < 5 || target.distanceTo(caster) < 5.5)) struck.add(target);
					// The last blow deals 10 with a stronger lift, the first two 6 each.
					for (LivingEntity victim : struck)
						if (hit(victim, last ? 10 : 6, last ? forward.scale(1.1).add(0, 0.45, 0) : forward.scale(0.45).add(0, 0.2, 0)))
							particles(ParticleTypes.CRIT, chest(victim), 10, 0.3, 0.4);
					// Impact pitch is 0.9 and 1.0 for the first two blows and 0.6 for the last.
					sound(SoundEvents.WARDEN_ATTACK_IMPACT, point, 1.3f, last ? 0.6f : 0.9f + 0.1f * i);
					sound(SoundEvents.PLAYER_ATTACK_SWEEP, point, 1.1f, 0.55f);
					if (last) sound(SoundEvents.MACE_SMASH_GROUND, point, 1.2f, 0.7f);
					particles(ParticleTypes.SWEEP_ATTACK, point, 1, 0, 0);
				}
			}
		}
	}

	/** A high leap onto the target that ends in a ground slam around the landing spot. */
	public static final class CraterPounce extends Move {
		/**
		 * Held on ticks 0 to 5, airborne on 6 to 19, slam at 20; peak 5 blocks, slam radius 5.5.
		 */
		public static final int LEAP = 6, LAND = 20;
		public static final double HEIGHT = 5, RADIUS = 5.5;
		private final Vec3 dest;

		public CraterPounce(ServerPlayer caster, LivingEntity target, long seed) {
			super(FightSkill.CRATER_POUNCE, caster, target, seed);
			Vec3 want;
			if (target != null) {
				Vec3 off = target.position().subtract(origin);
				Vec3 flat = new Vec3(off.x, 0, off.z);
				Vec3 dir = flat.lengthSqr() > 1e-4 ? flat.normalize() : forward;
				face(dir);
				// The landing stops 2.2 plus half the target's width short, clamped to 0..14;
				// without a target the leap goes 10 blocks.
				double gap = Math.min(Math.max(flat.length() - 2.2 - target.getBbWidth() * 0.5, 0), 14.0);
				want = origin.add(dir.scale(gap));
			} else want = origin.add(forward.scale(10));
			// The free path runs half a block up, and the landing is then dropped onto the ground
			// found below.
			Vec3 spot = freeAlong(origin.add(0, 0.5, 0), want.add(0, 0.5, 0));
			dest = new Vec3(spot.x, ground(spot.x, spot.z, spot.y), spot.z);
		}

		/** Leap path: a straight slide toward the landing plus a parabolic rise peaking at {@link #HEIGHT}. */
		public static Vec3 arc(Vec3 from, Vec3 to, float age) {
			// At age 13, f is 0.5 and the caster is 5 blocks above the midpoint.
			float f = Mth.clamp((age - LEAP) / (float) (LAND - LEAP), 0, 1);
			return from.lerp(to, f).add(0, HEIGHT * 4 * f * (1 - f), 0);
		}

		@Override
		public Vec3 aim() { return dest; }

		@Override
		public Vec3 extra() { return dest; }

		@Override
		protected void tick(int tick) {
			if (tick < LEAP) {
				hold();
				return;
			}
			if (tick == LEAP) {
				sound(SoundEvents.WARDEN_ROAR, origin, 1f, 1.4f);
				sound(SoundEvents.RAVAGER_STEP, origin, 1.6f, 0.6f);
			}
			if (tick < LAND) {
				steer(arc(origin, dest, tick + 1));
				return;
			}
			if (tick == LAND) {
				float_(false);
				blink(dest, yaw);
				// The slam centre is one block above the landing spot.
				Vec3 slam = dest.add(0, 1.0, 0);
				List<LivingEntity> struck = new ArrayList<>(around(slam, RADIUS));
				// The caster has just been snapped to dest, so the target is added when within 7
				// blocks of the landing.
				if (target != null && !struck.contains(target) && target.distanceTo(caster) < RADIUS + 1.5) struck.add(target);
				// Every victim takes 12, pushed away from dest with a strong upward share.
				for (LivingEntity victim : struck)
					if (hit(victim, 12, away(dest, victim, 0.6, 0.8)))
						particles(ParticleTypes.CRIT, chest(victim), 10, 0.3, 0.4);
				sound(SoundEvents.MACE_SMASH_GROUND_HEAVY, dest, 2f, 0.7f);
				sound(SoundEvents.WARDEN_ATTACK_IMPACT, dest, 1.6f, 0.6f);
				sound(SoundEvents.GENERIC_EXPLODE, dest, 0.9f, 0.7f);
				particles(ParticleTypes.EXPLOSION, dest.add(0, 0.5, 0), 3, 1.2, 0);
				// Block dust only when the block under dest is not air.
				BlockState groundBlock = groundBlock(dest);
				if (!groundBlock.isAir())
					particles(new BlockParticleOption(ParticleTypes.BLOCK, groundBlock), dest.add(0, 0.2, 0), 140, 2.4, 0.15, 2.4, 0.35);
			}
			hold();
		}
	}

	/**
	 * The beast's grab sequence: a pounce that tackles the target, four rips, a toss straight up, a
	 * leaping catch with a spin and a slam into the ground; afterwards the beast roars and turns back
	 * into human form.
	 */
	public static final class Devour extends Move {
		/**
		 * Pounce starts at tick 6, and the tackle lands at 10.
		 */
		public static final int POUNCE = 6, TACKLE = 10;
		/**
		 * Four rips, five ticks apart.
		 */
		public static final int[] RIPS = {16, 21, 26, 31};
		/**
		 * Grab 36, throw 39, caster leap 42, catch at the top 50, dive 55, slam 60.
		 */
		public static final int GRAB = 36, THROW = 39, LEAP = 42, CATCH = 50, DIVE = 55, SLAM = 60;
		/**
		 * After the slam: roar at 70, shrink cue at 88, the change back at 96.
		 */
		public static final int ROAR = 70, ROAR_END = 84, SHRINK = 88, TURN = 96, HUMAN = 106;
		public static final double REACH = 2.5;
		/** How far ahead of and how high above the caster a held target is carried; HEIGHT is the default toss height. */
		public static final double HOLD_FWD = 2.35, HOLD_UP = 3.3, HEIGHT = 8, SLAM_RADIUS = 6;
		/**
		 * start is where the target stood; down is its ground spot; front is where the caster
		 * stands; dir is the horizontal direction toward the target.
		 */
		private final Vec3 start, down, front, dir;
		/**
		 * height is the toss height fitted under any ceiling; half is half the target's height.
		 */
		private final double height, half;

		public Devour(ServerPlayer caster, LivingEntity target, long seed) {
			super(FightSkill.DEVOUR, caster, target, seed);
			// The target is used without a null check, so this move needs one.
			start = target.position();

			Vec3 off = start.subtract(origin);
			Vec3 flat = new Vec3(off.x, 0, off.z);
			dir = flat.lengthSqr() > 1e-4 ? flat.normalize() : forward;
			face(dir);
			// The target is pushed 0.8 blocks (REACH - 1.7) along dir, cut short by freeAlong.
			Vec3 flushed = freeAlong(start, start.add(dir.scale(REACH - 1.7)));
			Vec3 spot = flushed.add(0, 0.5, 0);
			// The floor is searched from half a block up, within 3.0 blocks.
			Vec3 floor = floorUnder(spot, 3.0);
			// When floorUnder gives back the same spot instance, no floor is taken and flushed is
			// used as is.
			down = floor == spot ? flushed : floor;
			// The caster stands REACH behind down, toward where it came from.
			front = freeAlong(down, down.subtract(dir.scale(REACH)));
			half = target.getBbHeight() * 0.5;

			// A collider ray from 1 to 14 blocks above down measures the headroom for the toss.
			BlockHitResult sky = level.clip(new ClipContext(down.add(0, 1, 0), down.add(0, 14, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
			// Clearance is the ceiling distance (14 if open) minus half minus 2.2; with a ceiling
			// 10 above and half 0.9 it is 6.9.
			double clearance = (sky.getType() == HitResult.Type.BLOCK ? sky.getLocation().y - down.y : 14) - half - 2.2;
			// The toss height is clamped to 2.5..8, so open sky gives 8.
			height = Mth.clamp(clearance, 2.5, HEIGHT);
		}

		/** One full yaw turn, eased, between {@link #CATCH} and {@link #DIVE}. */
		public static float spin(float age) {
			// At age 52.5, f is 0.5 and the turn is 180 degrees; the smoothstep reaches 360 at
			// DIVE.
			float f = Mth.clamp((age - CATCH) / (float) (DIVE - CATCH), 0, 1);
			return 360f * f * f * (3 - 2 * f);
		}

		/** The caster's spot at the top of the leap, placed so the held target is at the toss height above {@code down}. */
		public static Vec3 catchAt(Vec3 down, Vec3 dir, double height, double half) {
			// With the caster here, held puts the target's feet exactly height above down, since
			// HOLD_UP and half cancel; when yaw faces dir it is also straight above down.
			return down.add(0, height + half - HOLD_UP, 0).subtract(dir.scale(HOLD_FWD));
		}

		/** The beast's full journey: in place -> tackle -> rips -> leap to the top -> spin -> dive back down. */
		public static Vec3 casterPos(Vec3 origin, Vec3 front, Vec3 top, float age) {
			if (age < POUNCE) return origin;
			// Tackle: ease-in f^2 from origin to front over ticks 6 to 9.
			if (age < TACKLE) {
				float f = (age - POUNCE) / (float) (TACKLE - POUNCE);
				return origin.lerp(front, f * f);
			}
			if (age < LEAP) return front;
			// Leap: ease-out from front to top over ticks 42 to 49, arriving at CATCH.
			if (age < CATCH) {
				float f = (age - LEAP) / (float) (CATCH - LEAP);
				float ease = 1 - (1 - f) * (1 - f);
				return new Vec3(Mth.lerp(ease, front.x, top.x), Mth.lerp(ease, front.y, top.y), Mth.lerp(ease, front.z, top.z));
			}
			// During the spin the caster rises by 0.35 f(2-f), reaching 0.35 at DIVE.
			if (age < DIVE) {
				float f = (age - CATCH) / (float) (DIVE - CATCH);
				return top.add(0, 0.35 * f * (2 - f), 0);
			}
			// the slam - the dive back down
			if (age < SLAM) {
				// The dive eases in (f^2) from 0.35 above top back to front, reaching it at SLAM.
				float f = (age - DIVE) / (float) (SLAM - DIVE);
				return top.add(0, 0.35, 0).lerp(front, f * f);
			}
			return front;
		}

		/** The target's position over time: dragged in by the tackle, held through the rips, tossed up, carried through the spin and slammed down. */
		public static Vec3 targetPos(Vec3 start, Vec3 down, Vec3 top, Vec3 dir, float yaw, double height, double half, float age) {
			// The target stays at start until the tackle.
			if (age < TACKLE) return start;
			// It is dragged to down with ease-out over the three ticks after the tackle.
			if (age < TACKLE + 3) {
				float f = (age - TACKLE) / 3f;
				return start.lerp(down, f * (2 - f));
			}
			// Held at down through all four rips.
			if (age < GRAB) return down;
			Vec3 liftoff = down.add(0, 0.3, 0);
			// Lifted 0.3 blocks over the three ticks from GRAB to THROW.
			if (age < THROW) return down.lerp(liftoff, (age - GRAB) / 3f);
			// The toss rises with ease-out to height above down at CATCH, the same height
			// catchAt's hold gives, so the hand-over has no jump.
			if (age < CATCH) {
				float f = (age - THROW) / (float) (CATCH - THROW);
				float ease = 1 - (1 - f) * (1 - f);
				return liftoff.add(0, (height - 0.3) * ease, 0);
			}
			// held is the caster's spot at the top of the leap.
			Vec3 held = catchAt(down, dir, height, half);
			// For these ages casterPos uses only its third argument, giving the caster's rising
			// spot; the target is carried around it as the yaw spins.
			if (age < DIVE) return held(casterPos(top, top, held, age), yaw + spin(age), half);
			// the slam - carried back down to the ground
			if (age < SLAM) {
				float f = (age - DIVE) / (float) (SLAM - DIVE);
				// The target starts from its held spot with the spin finished and eases in (f^2)
				// to down at SLAM.
				return held(held.add(0, 0.35, 0), yaw, half).lerp(down, f * f);
			}
			return down;
		}

		/** Where a target held by a caster at {@code casterPos} sits: {@link #HOLD_FWD} ahead and {@link #HOLD_UP} up, less {@code half}. */
		public static Vec3 held(Vec3 casterPos, float yaw, double half) {
			// The target sits HOLD_FWD along the yaw's facing and HOLD_UP minus half above the
			// caster.
			return casterPos.add(forwardOf(yaw).scale(HOLD_FWD)).add(0, HOLD_UP - half, 0);
		}

		/**
		 * Recomputed from the final fields, so it always matches the value used in targetPos.
		 */
		private Vec3 top() { return catchAt(down, dir, height, half); }

		private Vec3 targetAt(float age) { return targetPos(start, down, front, dir, yaw, height, half, age); }

		@Override
		public Vec3 aim() { return down; }

		@Override
		public Vec3 extra() { return front; }

		@Override
		public Vec3 aux() { return start; }

		/**
		 * The toss height is sent as the only id.
		 */
		@Override
		public int[] ids() { return new int[] {encode(height)}; }

		/** The toss height in thousandths, encoded as a negative id. */
		public static int encode(double height) { return -1 - (int) Math.round(height * 1000); }

		/**
		 * Height 6.9 encodes to -6901 and decodes back to 6.9; the -1 keeps even height 0
		 * negative, and an empty array or non-negative first id falls back to HEIGHT.
		 */
		public static double decode(int[] ids) { return ids.length > 0 && ids[0] < 0 ? (-1 - ids[0]) / 1000.0 : HEIGHT; }

		@Override
		protected void tick(int tick) {
			// tc is the target's centre on its path at this tick.
			Vec3 tc = targetAt(tick).add(0, half, 0);
			if (tick == 0) {
				pin(target);
				sound(SoundEvents.WARDEN_ANGRY, origin, 1.6f, 0.6f);
			}

			// The caster moves during the pounce and the leap/dive; it snaps to the front spot at the tackle
			// and the slam and holds otherwise.
			if ((tick >= POUNCE && tick < TACKLE) || (tick >= LEAP && tick < SLAM)) steer(casterPos(origin, front, top(), tick + 1));
			else {
				// At the tackle and the slam the caster is snapped onto front, where casterPos
				// also places it at those ages.
				if (tick == TACKLE || tick == SLAM) {
					float_(false);
					blink(front, yaw);
				}
				hold();
			}
			// The pinned target follows its path from the tackle through the slam.
			if (tick >= TACKLE && tick <= SLAM) movePinned(target, targetAt(tick + 1));

			// pounce
			if (tick == POUNCE) {
				sound(SoundEvents.RAVAGER_ROAR, origin, 1.4f, 0.8f);
				BasicMoves.dust(this, origin, 16, 0.8, 0.12);
			}
			// tackle
			if (tick == TACKLE) {
				// Every hit on the target passes null knockback; only bystanders at the slam are
				// pushed.
				hit(target, 4, null);
				sound(SoundEvents.WARDEN_ATTACK_IMPACT, tc, 1.6f, 0.6f);
				sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, tc, 1.2f, 0.6f);
				sound(SoundEvents.MACE_SMASH_GROUND_HEAVY, down, 1f, 1.1f);
				BasicMoves.dust(this, down, 40, 1.2, 0.18);
			}
			// Rips deal 3, 3, 3 and 4, with sound pitches rising per rip.
			for (int i = 0; i < RIPS.length; i++) if (tick == RIPS[i]) {
				boolean finale = i == RIPS.length - 1;
				hit(target, finale ? 4 : 3, null);
				sound(SoundEvents.WARDEN_ATTACK_IMPACT, tc, 1.2f, 0.75f + 0.08f * i);
				sound(SoundEvents.PLAYER_ATTACK_SWEEP, tc, 1f, 0.6f + 0.1f * i);
				sound(SoundEvents.ZOGLIN_ATTACK, tc, 0.8f, 0.7f + 0.05f * i);
				BasicMoves.dust(this, down, finale ? 24 : 12, 0.7, 0.14);
			}
			if (tick == RIPS[1]) sound(SoundEvents.WARDEN_ANGRY, front, 1.4f, 0.8f);
			if (tick == GRAB) sound(SoundEvents.WARDEN_ATTACK_IMPACT, tc, 1f, 0.5f);

			// the toss
			if (tick == THROW) {
				hit(target, 3, null);
				sound(SoundEvents.WIND_CHARGE_BURST, tc, 1.4f, 0.6f);
				sound(SoundEvents.RAVAGER_ATTACK, tc, 1.2f, 0.7f);
				BasicMoves.dust(this, down, 24, 1.0, 0.2);
			}
			if (tick == LEAP) {
				sound(SoundEvents.RAVAGER_ROAR, front, 1.8f, 0.7f);
				sound(SoundEvents.MACE_SMASH_AIR, front, 1.4f, 0.6f);
				BasicMoves.dust(this, front, 50, 1.5, 0.25);
			}
			if (tick == CATCH) {
				hit(target, 3, null);
				sound(SoundEvents.WARDEN_ATTACK_IMPACT, tc, 1.6f, 0.7f);
				sound(SoundEvents.ENDER_DRAGON_FLAP, tc, 1.4f, 0.6f);
			}
			if (tick == DIVE) {
				sound(SoundEvents.WARDEN_SONIC_CHARGE, tc, 1.6f, 1.2f);
				sound(SoundEvents.TRIDENT_RIPTIDE_3, tc, 1.4f, 0.6f);
			}
			// the slam: heavy damage to the target and a blast around the landing spot
			if (tick == SLAM) {
				// The slam deals 30 to the target and 12 to others within SLAM_RADIUS, pushed away
				// from down.
				hit(target, 30, null);
				for (LivingEntity v : around(down.add(0, 1, 0), SLAM_RADIUS))
					if (v != target) hit(v, 12, away(down, v, 1.6, 0.7));
				sound(SoundEvents.MACE_SMASH_GROUND_HEAVY, down, 3f, 0.5f);
				sound(SoundEvents.GENERIC_EXPLODE, down, 2.2f, 0.55f);
				sound(SoundEvents.WARDEN_SONIC_BOOM, down, 1.6f, 0.6f);
				sound(SoundEvents.WARDEN_ATTACK_IMPACT, down, 2f, 0.45f);
				particles(ParticleTypes.EXPLOSION_EMITTER, down.add(0, 0.5, 0), 1, 0, 0);
				particles(ParticleTypes.LARGE_SMOKE, down.add(0, 0.5, 0), 30, 2.5, 0.06);
				BlockState groundBlock = groundBlock(down);
				if (!groundBlock.isAir())
					particles(new BlockParticleOption(ParticleTypes.BLOCK, groundBlock), down.add(0, 0.3, 0), 260, 3.2, 0.3, 3.2, 0.5);
			}
			// the target is released some time after the slam
			if (tick == SLAM + 20) unpinAll();

			// afterwards: a roar, then the shrink and the turn back into human form
			if (tick == ROAR) {
				sound(SoundEvents.WARDEN_ROAR, front, 2.6f, 0.75f);
				sound(SoundEvents.ENDER_DRAGON_GROWL, front, 1.3f, 0.6f);
			}
			// The shrink and turn cues are the same ones BeastRevert plays.
			if (tick == SHRINK) BeastRevert.shrinkSounds(this, front);
			if (tick == TURN) {
				// The beast form ends at TURN.
				BeastMode.end(caster, true);
				BeastRevert.turnSounds(this, front);
			}
		}
	}

	/** Reverting from beast form: the shrink and turn sound cues. */
	public static final class BeastRevert extends Move {
		/**
		 * The turn cue plays 8 ticks after the shrink cue.
		 */
		public static final int TURN = 8;

		/**
		 * This move has no target.
		 */
		public BeastRevert(ServerPlayer caster, long seed) { super(FightSkill.BEAST_REVERT, caster, null, seed); }

		/**
		 * Static and package-private so Devour can play the same cues through its own Move.
		 */
		static void shrinkSounds(Move move, Vec3 at) {
			move.sound(SoundEvents.SCULK_CATALYST_BLOOM, at, 1.2f, 0.6f);
			move.sound(SoundEvents.WARDEN_DIG, at, 1f, 1.4f);
		}

		static void turnSounds(Move move, Vec3 at) {
			move.sound(SoundEvents.AMETHYST_BLOCK_CHIME, at, 1.4f, 0.6f);
			move.sound(SoundEvents.TRIDENT_RIPTIDE_1, at, 1f, 0.8f);
			move.sound(SoundEvents.WARDEN_HEARTBEAT, at, 1.2f, 1.2f);
		}

		@Override
		public Vec3 aim() { return origin; }

		@Override
		protected void tick(int tick) {
			// Cues play at the caster's current position, not its origin.
			if (tick == 0) shrinkSounds(this, caster.position());
			if (tick == TURN) turnSounds(this, caster.position());
		}
	}

	/**
	 * The beast's basic swipe with either paw, with a short lunge toward a target that is out of reach.
	 */
	public static final class BeastSwipe extends Move {
		/**
		 * The swipe lands at tick 3; REACH is both the hit radius and twice the sweep centre's
		 * offset.
		 */
		public static final int HIT = 3;
		public static final double REACH = 5.2;
		/**
		 * Upper bound on the lunge distance.
		 */
		private static final double LUNGE = 2.4;
		private final Vec3 end;
		/**
		 * lunge is true when the end point moved; left picks the paw and the skill.
		 */
		private final boolean lunge, left;

		public BeastSwipe(ServerPlayer caster, LivingEntity target, long seed, boolean left) {
			super(left ? FightSkill.BEAST_SWIPE_LEFT : FightSkill.BEAST_SWIPE, caster, target, seed);
			this.left = left;
			Vec3 point = origin;
			if (target != null) {
				Vec3 off = target.position().subtract(origin);
				Vec3 flat = new Vec3(off.x, 0, off.z);
				if (flat.lengthSqr() > 1e-4) {
					face(flat.normalize());
					// The gap is the distance minus half REACH (2.6) minus half the width, clamped
					// to 0..2.4; a target 4.5 away with width 0.6 gives 1.6.
					double gap = Math.min(Math.max(flat.length() - REACH * 0.5 - target.getBbWidth() * 0.5, 0), LUNGE);
					// Gaps of 0.2 or less do not lunge.
					if (gap > 0.2) point = freeAlong(origin, origin.add(forward.scale(gap)));
				}
			} else face(caster.getLookAngle());
			end = point;
			// The lunge only counts when end moved more than 0.2 blocks (0.04 squared).
			lunge = end.distanceToSqr(origin) > 0.04;
		}

		/**
		 * The sweep centre is half REACH ahead of the point and 1.7 up.
		 */
		public static Vec3 center(Vec3 point, Vec3 dir) { return point.add(dir.scale(REACH * 0.5)).add(0, 1.7, 0); }

		@Override
		public Vec3 aim() { return center(end, forward); }

		@Override
		public Vec3 extra() { return end; }

		/**
		 * x is 1 for the left paw and -1 for the right.
		 */
		@Override
		public Vec3 aux() { return new Vec3(left ? 1 : -1, 0, 0); }

		@Override
		protected void tick(int tick) {
			// Tick 0 swings the off hand for the left paw and the main hand otherwise.
			if (tick == 0) PortCommon.swing(caster, left ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
			// The ease-out f(2-f) gives 0.556, 0.889 and 1 on ticks 0 to 2; the early return means
			// the hit tick is only reached afterwards.
			if (lunge && tick < HIT) {
				float f = (tick + 1) / (float) HIT;
				steer(origin.lerp(end, f * (2 - f)));
				return;
			}
			if (tick == HIT) {
				if (lunge) float_(false);
				// The hit uses the caster's live position, not the planned end point.
				Vec3 c = caster.position();
				Vec3 sweep = center(c, forward);
				List<LivingEntity> struck = new ArrayList<>();
				for (LivingEntity victim : around(c.add(0, 1.5, 0), REACH)) {
					Vec3 d = victim.position().subtract(c);
					Vec3 flat = new Vec3(d.x, 0, d.z);
					// A victim counts if within 1.6 horizontally or within about 75.5 degrees of
					// forward (dot above 0.25).
					if (flat.length() < 1.6 || flat.normalize().dot(forward) > 0.25) struck.add(victim);
				}
				// A live target outside the cone is added when within 6.2 blocks of the caster.
				if (target != null && !struck.contains(target) && target.isAlive() && target.distanceTo(caster) < REACH + 1)
					struck.add(target);
				// Each victim takes 7, pushed along forward.
				for (LivingEntity victim : struck)
					if (hit(victim, 7, forward.scale(0.55).add(0, 0.25, 0)))
						particles(ParticleTypes.CRIT, chest(victim), 8, 0.3, 0.3);
				particles(ParticleTypes.SWEEP_ATTACK, sweep, 1, 0, 0);
				sound(SoundEvents.PLAYER_ATTACK_SWEEP, sweep, 1f, 0.6f);
				// A miss plays a quiet high-pitched impact, a hit a loud low strong-attack sound.
				sound(struck.isEmpty() ? SoundEvents.WARDEN_ATTACK_IMPACT : SoundEvents.PLAYER_ATTACK_STRONG, sweep,
						struck.isEmpty() ? 0.4f : 1.1f, struck.isEmpty() ? 1.5f : 0.6f);
				if (!struck.isEmpty()) sound(SoundEvents.WARDEN_ATTACK_IMPACT, sweep, 1f, 1.1f);
			}
		}
	}

	/** The beast's stomp: a point-blank quake around the caster. */
	public static final class BeastStomp extends Move {
		/**
		 * Radius of the quake around the caster.
		 */
		public static final double RADIUS = 4.5;

		public BeastStomp(ServerPlayer caster, long seed) { super(FightSkill.BEAST_STOMP, caster, null, seed); }

		@Override
		public Vec3 aim() { return origin; }

		@Override
		protected void tick(int tick) {
			// All effects happen on the first tick; later ticks do nothing.
			if (tick != 0) return;
			// Everyone within RADIUS of a point 0.8 above the origin takes 6, pushed away from the
			// origin.
			for (LivingEntity victim : around(origin.add(0, 0.8, 0), RADIUS))
				hit(victim, 6, away(origin, victim, 0.9, 0.5));
			sound(SoundEvents.MACE_SMASH_GROUND, origin, 1.4f, 0.6f);
			sound(SoundEvents.WARDEN_STEP, origin, 2f, 0.5f);
			BlockState groundBlock = groundBlock(origin);
			if (!groundBlock.isAir())
				particles(new BlockParticleOption(ParticleTypes.BLOCK, groundBlock), origin.add(0, 0.2, 0), 70, 1.8, 0.1, 1.8, 0.25);
		}
	}
}
