package dev.beldazo.ultimatebattle.client.beast;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;

/**
 * Per-frame beast animation state stored in a living entity's render state.
 *
 * <p>{@code burn} defaults to {@code 0} when not given.
 */
public record BeastFrame(float[] pose, float yaw, float scale, float reveal, float burn) {
	/**
	 * Four-argument form for callers with no burn value.
	 */
	public BeastFrame(float[] pose, float yaw, float scale, float reveal) {
		this(pose, yaw, scale, reveal, 0f);
	}

	/**
	 * Readers and writers of the render state must use this same key.
	 */
	public static final RenderStateDataKey<BeastFrame> KEY = RenderStateDataKey.create(() -> "ultimate_battle:beast");
}
