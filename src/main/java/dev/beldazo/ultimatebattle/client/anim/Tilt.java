/*
 * Carries a body tilt of pitch, roll, pivot and drop in the render state under one key; the
 * three-argument constructor sets drop to 0.
 */
package dev.beldazo.ultimatebattle.client.anim;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;

/** Body tilt carried in the render state. */
public record Tilt(float pitch, float roll, float pivot, float drop) {
    public static final RenderStateDataKey<Tilt> KEY = RenderStateDataKey.create(() -> "ultimate_battle:tilt");

    public Tilt(float pitch, float roll, float pivot) {
        this(pitch, roll, pivot, 0f);
    }
}
