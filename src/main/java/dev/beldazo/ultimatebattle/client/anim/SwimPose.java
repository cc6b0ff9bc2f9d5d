package dev.beldazo.ultimatebattle.client.anim;

import dev.beldazo.ultimatebattle.client.fx.FxManager;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.util.Mth;

/**
 * Hands the swim pose over to a running skill pose.
 */
public final class SwimPose {
    /** Render-state slot for the swim shift value. */
    public static final RenderStateDataKey<Float> SHIFT = RenderStateDataKey.create(() -> "ultimate_battle:swim_shift");

    private SwimPose() {}

    /**
     * How much of the swim pose is kept: one minus the running skill pose's
     * weight, or 1 when no skill pose runs.
     */
    public static float keep(int entityId, float pt) {
        BodyPose p = FxManager.skillPose(entityId, pt);
        // The clamp keeps the result in 0..1 for any weight; weight 0.3 keeps 0.7.
        return p == null ? 1f : 1f - Mth.clamp(p.weight, 0f, 1f);
    }
}
