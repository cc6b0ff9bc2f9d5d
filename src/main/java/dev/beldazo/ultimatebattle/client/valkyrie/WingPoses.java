package dev.beldazo.ultimatebattle.client.valkyrie;

/**
 * Wing pose vectors of {@link #SIZE} values, indexed by the layout constants below. Angles are in degrees;
 * {@link #FAN} is a 0..1 blend across {@link #FANS}.
 */
public final class WingPoses {
	private WingPoses() {
	}

	// ---- pose vector layout ----
	public static final int TILT = 0;
	public static final int SWEEP = 1;
	public static final int LIFT = 2;
	public static final int ELBOW = 3;
	public static final int WRIST = 4;
	public static final int CUP = 5;
	public static final int FAN = 6;
	public static final int FLEX = 7;
	public static final int TWIST = 8;
	public static final int SIZE = 9;

	/**
	 * Each preset holds SIZE values in layout order. FAN runs from 0 (closed) to 1 (open).
	 */
	public static final float[] FOLD = {10, -22, -80, 175, -155, 0, 0, 0, 0};
	public static final float[] REST = {14, -27, -72, 40, 60, 10, 0.84f, 4, 0};
	public static final float[] UP = {20, -38, -80, 44, 40, -6, 0.95f, -10, -24};
	public static final float[] DOWN = {4, -12, 8, 6, 4, 14, 1.00f, 18, 8};
	public static final float[] SPREAD = {10, -22, -22, 8, 8, 4, 1.00f, 6, 0};
	public static final float[] SWEPT = {18, -64, -48, 100, -24, 0, 0.62f, 0, 0};
	public static final float[] DIVE = {30, -40, -80, 172, -150, 0, 0.05f, 0, 0};
	public static final float[] WRAP = {-25, 80, -50, 60, 45, 70, 0.9f, 0, 0};
	public static final float[] STRIKE = {-30, 56, -6, 4, 0, 18, 1.00f, -14, 0};
	public static final float[] FLARE = {-6, -8, -48, 12, 14, 26, 1.00f, -12, 0};

	/** Per-feather {@code {closed, open}} fan angles in {@link WingMesh#FEATHERS} order, blended by
	 *  {@link #FAN}. */
	public static final float[][] FANS = {
			{77, 16}, {79, 12}, {81, 8}, {83, 4},
			{-98, 2}, {-97.1429f, -2}, {-96.2857f, -6}, {-95.4286f, -10},
			{-94.5714f, -14}, {-93.7143f, -18}, {-92.8571f, -22}, {-92, -26},
			{57, -32}, {57.8571f, -40.2857f}, {58.7143f, -48.5714f}, {59.5714f, -56.8571f}, {60.4286f, -65.1429f},
			{61.2857f, -73.4286f}, {62.1429f, -81.7143f}, {63, -90},
			{-98, 0}, {-97, -4}, {-96, -8}, {-95, -12}, {-94, -16}, {-93, -20}, {-92, -24},
			{57, -30}, {58.5f, -40.5f}, {60, -51}, {61.5f, -61.5f}, {63, -72},
			{-98, -6}, {-96.8f, -10.8f}, {-95.6f, -15.6f}, {-94.4f, -20.4f}, {-93.2f, -25.2f}, {-92, -30},
			{77, 10}, {79, 6.6667f}, {81, 3.3333f}, {83, 0},
			{77, 34}, {80, 25}, {83, 16},
	};

	/** Linear blend between two pose vectors. */
	public static float[] lerp(float[] from, float[] to, float t) {
		// Both inputs need at least SIZE values. t is not clamped, so values outside 0..1
		// extrapolate.
		float[] out = new float[SIZE];
		for (int i = 0; i < SIZE; i++) {
			out[i] = from[i] + (to[i] - from[i]) * t;
		}
		return out;
	}
}
