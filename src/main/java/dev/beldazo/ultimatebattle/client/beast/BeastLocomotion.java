package dev.beldazo.ultimatebattle.client.beast;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/**
 * Chooses and blends the keyframed clips, per entity.
 *
 * <p>State is keyed by entity id, so each entity advances its own smoothed blends. Walk and run
 * are sampled at the same phase and blended.
 */
public final class BeastLocomotion {
	private static final float STRIDE = 1.0604453f;

	private static final int HEAD = BeastAnim.index("head");
	private static final int NECK = BeastAnim.index("neck");

	private static final int[] LOWER = {
			BeastAnim.index("thigh_r"), BeastAnim.index("thigh_l"), BeastAnim.index("shin_r"),
			BeastAnim.index("shin_l"), BeastAnim.index("foot_r"), BeastAnim.index("foot_l"),
			BeastAnim.index("toes_r"), BeastAnim.index("toes_l")
	};

	/**
	 * One entry per entity id seen; entries stay until forget removes them.
	 */
	private static final Map<Integer, State> STATES = new HashMap<>();

	private static final class State {
		float last = -1f;
		float run;
		float air;
		int airSince;
		boolean wasAir;
		float landAt = -100f;
	}

	private BeastLocomotion() {
	}

	public static float[] pose(LivingEntity entity, float partialTick) {
		float now = entity.tickCount + partialTick;
		State state = STATES.computeIfAbsent(entity.getId(), id -> new State());
		if (now < state.last - 2f) {
			// Time went backwards; start the blend fresh rather than easing in.
			state = new State();
			STATES.put(entity.getId(), state);
		}
		// The first frame uses a one-tick step. Clamping to 0..2 keeps a stall from snapping the
		// blends.
		float dt = state.last < 0f ? 1f : Mth.clamp(now - state.last, 0f, 2f);
		state.last = now;

		boolean air = !entity.onGround() && !entity.isInWater();
		// A landing only counts after more than five ticks in the air, so small hops get no
		// crouch.
		if (air) {
			if (!state.wasAir) {
				state.airSince = entity.tickCount;
			}
		} else if (state.wasAir && entity.tickCount - state.airSince > 5) {
			state.landAt = now;
		}
		state.wasAir = air;

		// Each frame closes a fraction of the gap: at dt 1, run moves 25% and air 35% toward its
		// target.
		state.run += ((entity.isSprinting() ? 1f : 0f) - state.run) * Math.min(1f, dt * 0.25f);
		state.air += ((air ? 1f : 0f) - state.air) * Math.min(1f, dt * 0.35f);

		// Walk speed of 0.02 or less gives 0, and 0.27 or more gives 1; 0.145 maps to 0.5.
		float speed = smooth(Mth.clamp((entity.walkAnimation.speed(partialTick) - 0.02f) / 0.25f, 0f, 1f));
		float distance = entity.walkAnimation.position(partialTick) * STRIDE;
		// Wraps into [0, 20), negative values included: 23.5 gives 3.5 and -1 gives 19.
		float phase = distance - (float) Math.floor(distance / 20f) * 20f;

		float[] pose = BeastAnim.rest(now);
		if (speed > 0.001f) {
			float[] stride = BeastAnim.mix(
					BeastAnim.sample(BeastPoses.WALK, phase),
					BeastAnim.sample(BeastPoses.RUN, phase),
					state.run);
			// The air weight fades the stride out while airborne.
			pose = BeastAnim.mix(pose, stride, speed * (1f - state.air));
		}

		if (state.air > 0.001f) {
			// Upward motion above 0.02 per tick picks pose 14; anything else picks 15.
			boolean ascending = entity.getY() - entity.yo > 0.02;
			float[] airPose = BeastAnim.rest(now);
			BeastAnim.add(airPose, ascending ? 14 : 15, 1f);
			pose = BeastAnim.mix(pose, airPose, state.air);
		}

		float sinceLand = now - state.landAt;
		// Weight rises linearly to 1 over two ticks, then falls by smoothstep over twelve; at
		// eight ticks it is 0.5.
		if (sinceLand >= 0f && sinceLand < 14f) {
			// Quick crouch, longer settle back.
			float weight = sinceLand < 2f ? sinceLand / 2f : 1f - smooth((sinceLand - 2f) / 12f);
			float[] landing = BeastAnim.rest(now);
			BeastAnim.add(landing, 16, 1f);
			pose = BeastAnim.mix(pose, landing, weight);
		}

		InteractionHand swinging = entity.swingingArm;
		swing(pose, entity.getAttackAnim(partialTick),
				swinging != null && swinging == InteractionHand.OFF_HAND);
		look(pose, entity, partialTick);
		return pose;
	}

	/**
	 * The attack swing, layered over the locomotion pose rather than played instead of it. The
	 * lower body is left to the locomotion; the off hand uses its own poses.
	 */
	private static void swing(float[] pose, float progress, boolean offHand) {
		// Progress outside the open range (0, 1) leaves the pose untouched.
		if (progress <= 0f || progress >= 1f) {
			return;
		}
		// Ramp in on the wind-up pose, drive out to the strike, then ease back out.
		float weight;
		float extension;
		// At progress 0.375 the extension is 0.9375, so the strike lands early in its quarter.
		if (progress < 0.25f) {
			extension = 0f;
			weight = progress / 0.25f;
		} else if (progress < 0.5f) {
			weight = 1f;
			extension = 1f - (float) Math.pow(1f - (progress - 0.25f) / 0.25f, 4);
		} else {
			extension = 1f;
			weight = 1f - smooth((progress - 0.5f) / 0.5f);
		}

		float[] wind = BeastPoses.POSES[offHand ? 33 : 3];
		float[] strike = BeastPoses.POSES[offHand ? 34 : 4];
		// 168 covers 56 parts of three values. The 0.85 factor caps the pull, so the locomotion
		// still shows through at full weight.
		for (int i = 0; i < 168; i++) {
			if (lower(i / 3)) {
				continue;
			}
			float target = wind[i] + (strike[i] - wind[i]) * extension;
			pose[i] += (target - pose[i]) * weight * 0.85f;
		}
	}

	private static boolean lower(int part) {
		for (int candidate : LOWER) {
			if (candidate == part) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Head and neck follow the view direction, expressed as offsets on top of the clip.
	 */
	private static void look(float[] pose, LivingEntity entity, float partialTick) {
		float body = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float head = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		// Head yaw is taken relative to the body, wrapped, then clamped to ±60. The neck takes 0.4
		// and the head 0.6, so 60 splits into 24 and 36.
		float yaw = Mth.clamp(Mth.wrapDegrees(head - body), -60f, 60f);
		float pitch = Mth.clamp(entity.getViewXRot(partialTick), -50f, 60f);

		pose[NECK * 3 + 1] += yaw * 0.4f;
		pose[HEAD * 3 + 1] += yaw * 0.6f;
		pose[NECK * 3] += pitch * 0.3f;
		pose[HEAD * 3] += pitch * 0.6f;
	}

	/**
	 * Interpolated body yaw for the whole-body turn.
	 */
	public static float yaw(LivingEntity entity, float partialTick) {
		// Same body interpolation that look uses.
		return Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
	}

	private static float smooth(float value) {
		float clamped = Mth.clamp(value, 0f, 1f);
		return clamped * clamped * (3f - 2f * clamped);
	}

	/**
	 * Without this call, the entity's smoothed state stays in the map.
	 */
	public static void forget(int entityId) {
		STATES.remove(entityId);
	}

	/** Forgets every entity, as when leaving the world. */
	public static void clear() {
		STATES.clear();
	}
}
