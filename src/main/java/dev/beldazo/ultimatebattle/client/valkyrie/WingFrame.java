package dev.beldazo.ultimatebattle.client.valkyrie;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;

/**
 * One frame of wing state, extracted into the render state and used as the wing model's state.
 *
 * @param left    pose values for the left wing, in {@link WingPoses} layout
 * @param right   pose values for the right wing
 * @param flutter flutter amount (drives per-feather jitter in the model)
 * @param time    animation time, for the flutter phase
 * @param scale   overall wing scale
 */
public record WingFrame(float[] left, float[] right, float flutter, float time, float scale) {

	/** Render-state key for the wing frame. */
	public static final RenderStateDataKey<WingFrame> KEY =
			RenderStateDataKey.create(() -> "ultimate_battle:wings");

	/** Render-state key for the hover value. */
	public static final RenderStateDataKey<Float> HOVER =
			RenderStateDataKey.create(() -> "ultimate_battle:hover");
}
