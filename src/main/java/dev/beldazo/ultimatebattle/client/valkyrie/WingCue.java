package dev.beldazo.ultimatebattle.client.valkyrie;

/**
 * The wing target handed to {@link WingRig}.
 *
 * @param left   the left wing's pose, in {@link WingPoses} layout
 * @param right  the right wing's pose
 * @param flap   how much flapping motion rides on top of the pose
 * @param hz     flap cycles per second
 * @param weight weight of this cue
 * @param snap   fraction of the ease to skip
 */
public record WingCue(float[] left, float[] right, float flap, float hz, float weight, float snap) {

	/** One pose for both wings, full weight and snap. */
	public static WingCue of(float[] pose, float flap, float hz) {
		// Both wings share the same array.
		return new WingCue(pose, pose, flap, hz, 1f, 1f);
	}

	/**
	 * Copy with only the weight replaced; the pose arrays are shared, not copied.
	 */
	public WingCue weighted(float newWeight) {
		return new WingCue(left, right, flap, hz, newWeight, snap);
	}

	/**
	 * Copy with only the snap replaced; the pose arrays are shared.
	 */
	public WingCue snapped(float newSnap) {
		return new WingCue(left, right, flap, hz, weight, newSnap);
	}
}
