package dev.beldazo.ultimatebattle.client.beast;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * The burn effect as a swirling energy pass over an already submitted model, slightly enlarged
 * about a given height.
 */
public final class Burn {

    public static final RenderStateDataKey<Float> KEY = RenderStateDataKey.create(() -> "ultimate_battle:burn");

    public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("ultimate_battle", "textures/entity/abyss_burn.png");

    private static final int FULL_BRIGHT = 0xF000F0;

    private Burn() {
    }

    /**
     * Submit the swirl as a second model pass. {@code pivotY} is the model-space height the
     * 1.04 enlargement is centred on; the swirl scrolls with wall-clock time.
     */
    public static <S> void submit(Model<? super S> model, S state, PoseStack pose, SubmitNodeCollector collector, float burn, float pivotY) {
        // The phase is counted in 50 ms steps and wraps every 1000 s, which keeps the float
        // precise. At the wrap the phase is 20000, and 20000 × 0.035 is a whole number, so the
        // scroll does not jump; one scroll cycle takes about 1.43 s.
        float phase = (System.nanoTime() % 1_000_000_000_000L) / 5.0E7F;
        // Burn strength becomes a grey tint capped at 60%; for example, burn 1 gives 153 per
        // channel.
        int alpha = Math.max(0, Math.min(255, (int) (burn * 0.6f * 255.0f)));
        pose.pushPose();
        // Translating before and after the scale centres the 1.04 enlargement on pivotY
        // instead of on the model origin.
        pose.translate(0.0f, pivotY, 0.0f);
        pose.scale(1.04f, 1.04f, 1.04f);
        pose.translate(0.0f, -pivotY, 0.0f);
        collector.submitModel(model, state, pose, RenderTypes.energySwirl(TEXTURE, 0.0f, -(phase * 0.035f % 1.0f)),
                FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFF000000 | alpha << 16 | alpha << 8 | alpha, null, 0, null);
        pose.popPose();
    }
}
