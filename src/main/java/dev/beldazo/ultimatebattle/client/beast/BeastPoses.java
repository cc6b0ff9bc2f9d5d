/*
 * Holds the beast's pose table and the keyframe clips that index into it. Each BeastAnim.Clip
 * takes three parallel arrays of equal length: key times, row numbers of POSES and one easing mode
 * per key. Clips refer to rows only by index, so moving a row in POSES means renumbering every
 * clip that uses it. LAG holds one entry for each of the 56 parts a row covers. Clips that start
 * and end on the rest row 0 blend out of and back into the idle pose.
 */
package dev.beldazo.ultimatebattle.client.beast;

/**
 * The beast's key poses and the clips that play them. A pose row holds 173 values: the x, y and z
 * rotation in degrees of each of the 56 parts in {@link BeastMesh#PARTS} order, then the root
 * offset x, y, z (model units) and the root x and y rotation, all added over the mesh's own pose.
 * Clip times are in ticks.
 *
 * <p>Rows by index: 0 rest; 1, 2, 5 walk (right foot out, passing, left foot out); 3, 4 main-hand
 * swipe wind-up and strike; 6, 7, 8 run (right reach, gather, left reach); 9 to 13 opener (hunch,
 * rise, roar, x-slash wind-up, x-slash); 14 rising, 15 falling, 16 landing; 17 to 22 ravage (wind-up
 * and blow, three times); 23 to 26 crater pounce (crouch, leap, dive, impact); 27 to 31 devour
 * (pounce, pin, rip, throw, roar); 32 crouch; 33, 34 off-hand swipe wind-up and strike.
 */
public final class BeastPoses {
	/**
	 * Only static tables live here, so the class is never instantiated.
	 */
	private BeastPoses() {
	}

	/**
	 * Short aliases keep the easing arrays readable: S is BeastAnim.SMOOTH and N is
	 * BeastAnim.SNAP, one of them per key, lined up with the times and rows above them.
	 */
	private static final int S = BeastAnim.SMOOTH;
	private static final int N = BeastAnim.SNAP;

	/**
	 * Every row is still the rest pose (all zero): the posing is art still to come.
	 */
	public static final float[][] POSES = new float[35][173];

	/**
	 * Per-part lag in ticks; 0 (no lag) for every part, so sample() never re-evaluates a clip.
	 */
	public static final float[] LAG = new float[56];

	/** 20-tick stride loops, sampled at the same phase and blended. */
	public static final BeastAnim.Clip WALK = new BeastAnim.Clip(
			new float[]{0, 5, 10, 15, 20}, new int[]{1, 2, 5, 2, 1}, new int[]{S, S, S, S, S});
	/**
	 * Uses the same 20-tick loop as WALK, over the run rows 6, 7, 8, 7, 6. The first and last keys
	 * share a row, so tick 20 meets tick 0 without a jump when the clip wraps.
	 */
	public static final BeastAnim.Clip RUN = new BeastAnim.Clip(
			new float[]{0, 5, 10, 15, 20}, new int[]{6, 7, 8, 7, 6}, new int[]{S, S, S, S, S});

	/** Abyssal Fusion from the fuse (16): roar 26 to 44, dash 50, arrive 56, x-slash 62, end 80. */
	public static final BeastAnim.Clip OPENER = new BeastAnim.Clip(
			new float[]{16, 22, 26, 44, 50, 56, 62, 80},
			new int[]{9, 10, 11, 11, 6, 12, 13, 0},
			new int[]{S, S, N, S, S, S, N, S});

	/**
	 * Devour: pounce 6, tackle 10, rips 16 / 21 / 26 / 31, grab 36, throw 39, leap 42, catch 50,
	 * dive 55, slam 60, roar 70 to 84, shrink 88 to the turn at 96.
	 */
	public static final BeastAnim.Clip DEVOUR = new BeastAnim.Clip(
			new float[]{0, 6, 10, 13.5f, 16, 18.5f, 21, 23.5f, 26, 28.5f, 31, 36, 39, 42, 50, 55, 60, 70, 84, 88, 96},
			new int[]{23, 27, 28, 28, 29, 28, 29, 28, 29, 28, 29, 28, 30, 24, 7, 25, 26, 31, 31, 32, 32},
			new int[]{S, S, N, S, N, S, N, S, N, S, N, S, N, S, S, S, N, S, S, S, S});

	/** Ravage over its 28 ticks: blows at 6, 13 and the heavy one at 22. */
	public static final BeastAnim.Clip RAVAGE = new BeastAnim.Clip(
			new float[]{0, 3, 6, 10, 13, 18, 22, 28},
			new int[]{0, 17, 18, 19, 20, 21, 22, 0},
			new int[]{S, S, N, S, N, S, N, S});

	/** Crater Pounce over its 32 ticks: leap at 6, land at 20. */
	public static final BeastAnim.Clip CRATER = new BeastAnim.Clip(
			new float[]{0, 6, 9, 16, 20, 32},
			new int[]{0, 23, 24, 25, 26, 0},
			new int[]{S, S, N, S, N, S});
}
