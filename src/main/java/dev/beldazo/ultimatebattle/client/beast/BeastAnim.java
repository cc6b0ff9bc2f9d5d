package dev.beldazo.ultimatebattle.client.beast;

/**
 * Keyframed playback with lag-stacked overlapping action.
 *
 * <p>Between keys the value follows a Hermite spline using a Catmull-Rom-style tangent
 * ({@code 0.25 * (post - pre)}), with the keyframe's own easing bending the time between the two
 * keys.
 *
 * <p>When a part declares lag, the whole clip is evaluated a second time, delayed by that amount,
 * and the lagging part is copied back in.
 */
public final class BeastAnim {
	public static final int SMOOTH = 0;
	public static final int SNAP = 1;
	public static final int HOLD = 2;

	private BeastAnim() {
	}

	/**
	 * Resolved once at class load; a name missing from BeastMesh.PARTS throws here and fails class
	 * initialisation.
	 */
	private static final int CHEST = index("chest");
	private static final int SHOULDER_R = index("shoulder_r");
	private static final int SHOULDER_L = index("shoulder_l");

	/**
	 * @param times time of each key
	 * @param poses pose index at each key
	 * @param eases easing applied between the previous key and this one
	 */
	public record Clip(float[] times, int[] poses, int[] eases) {
		/**
		 * A clip needs at least one key; its length is the time of the final key.
		 */
		public float length() {
			return this.times[this.times.length - 1];
		}
	}

	static int index(String name) {
		for (int index = 0; index < BeastMesh.PARTS.length; index++) {
			if (BeastMesh.PARTS[index].equals(name)) {
				return index;
			}
		}
		throw new IllegalArgumentException(name);
	}

	/**
	 * Neighbouring parts with equal lag share one delayed evaluation, since only the previous lag
	 * is cached. A delayed time before the first key clamps to the first pose.
	 */
	public static float[] sample(Clip clip, float ticks) {
		float[] pose = keyed(clip, ticks);
		float lastLag = 0f;
		float[] lagged = pose;
		for (int part = 0; part < 56; part++) {
			float lag = BeastPoses.LAG[part];
			if (lag <= 0f) {
				continue;
			}
			if (lag != lastLag) {
				lagged = keyed(clip, ticks - lag);
				lastLag = lag;
			}
			System.arraycopy(lagged, part * 3, pose, part * 3, 3);
		}
		// Breathing is applied after the lag copy, so it is never delayed.
		stance(pose, ticks);
		return pose;
	}

	/**
	 * @return a fresh pose array with the idle breathing applied, for layers to add into
	 */
	public static float[] rest(float ticks) {
		float[] pose = new float[173];
		stance(pose, ticks);
		return pose;
	}

	/**
	 * Breathing on the chest with a matching shoulder settle.
	 */
	private static void stance(float[] pose, float ticks) {
		float breathe = (float) Math.sin(ticks * 0.16f);
		pose[CHEST * 3] -= 1.5f * breathe;
		pose[SHOULDER_R * 3 + 2] += 1.2f * breathe;
		pose[SHOULDER_L * 3 + 2] -= 1.2f * breathe;
	}

	/**
	 * Weight 0 copies base and 1 copies over; weights outside 0..1 extrapolate. Both inputs need
	 * at least 173 entries.
	 */
	public static float[] mix(float[] base, float[] over, float weight) {
		float[] result = new float[173];
		for (int i = 0; i < result.length; i++) {
			result[i] = base[i] + (over[i] - base[i]) * weight;
		}
		return result;
	}

	/**
	 * Adds a pose on top, scaled by the given weight.
	 */
	public static void add(float[] pose, int poseIndex, float weight) {
		float[] source = BeastPoses.POSES[poseIndex];
		for (int i = 0; i < pose.length; i++) {
			pose[i] += source[i] * weight;
		}
	}

	private static float[] keyed(Clip clip, float ticks) {
		float[] times = clip.times;
		int count = times.length;
		if (ticks <= times[0]) {
			return BeastPoses.POSES[clip.poses[0]].clone();
		}
		if (ticks >= times[count - 1]) {
			return BeastPoses.POSES[clip.poses[count - 1]].clone();
		}
		// ticks lies strictly inside the clip here, so key ends in 0..count-2 and key+1 is valid.
		// Non-decreasing times keep the divisor non-zero.
		int key = 0;
		for (int i = 0; i < count - 1; i++) {
			if (times[i] <= ticks) {
				key = i;
			}
		}
		int easing = clip.eases[key + 1];
		float delta = (ticks - times[key]) / (times[key + 1] - times[key]);
		float eased = ease(easing, delta);
		// At the clip ends the outer neighbour clamps to the segment's own key, which flattens
		// that tangent.
		float[] p0 = BeastPoses.POSES[clip.poses[Math.max(key - 1, 0)]];
		float[] p1 = BeastPoses.POSES[clip.poses[key]];
		float[] p2 = BeastPoses.POSES[clip.poses[key + 1]];
		float[] p3 = BeastPoses.POSES[clip.poses[Math.min(key + 2, count - 1)]];
		float[] pose = new float[173];
		for (int i = 0; i < pose.length; i++) {
			pose[i] = hermite(p0[i], p1[i], p2[i], p3[i], eased, easing);
		}
		return pose;
	}

	private static float ease(int easing, float delta) {
		return switch (easing) {
			// SNAP is a quartic ease-out, so delta 0.5 gives 0.9375; the default smoothstep gives
			// 0.5.
			case SNAP -> 1f - (float) Math.pow(1f - delta, 4);
			case HOLD -> delta;
			default -> delta * delta * (3f - 2f * delta);
		};
	}

	private static float hermite(float p0, float p1, float p2, float p3, float t, int easing) {
		// HOLD skips the spline and interpolates straight from p1 to p2.
		if (easing == HOLD) {
			return p1 + (p2 - p1) * t;
		}
		float m1 = 0.25f * (p2 - p0);
		float m2 = 0.25f * (p3 - p1);
		float t2 = t * t;
		float t3 = t2 * t;
		return (2f * t3 - 3f * t2 + 1f) * p1
				+ (t3 - 2f * t2 + t) * m1
				+ (-2f * t3 + 3f * t2) * p2
				+ (t3 - t2) * m2;
	}
}
