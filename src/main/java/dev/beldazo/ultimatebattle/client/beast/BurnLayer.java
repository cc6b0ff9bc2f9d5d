/*
 * Adds the burn swirl over the player avatar. It reads the value stored under Burn.KEY on the
 * render state. When that value is present, above 0.01, and the avatar is visible, it submits
 * Burn's enlarged extra pass on the parent PlayerModel.
 */
package dev.beldazo.ultimatebattle.client.beast;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** The swirling-fire burn over the avatar model. */
public final class BurnLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    public BurnLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float yaw, float pitch) {
        Float burn = ((FabricRenderState) state).getData(Burn.KEY);
        // The 0.01 cutoff matches the beast's own burn threshold.
        if (burn == null || burn <= 0.01f || state.isInvisible) {
            return;
        }
        // The 0.75 pivot centres the 1.04 enlargement at that model-space height on the avatar;
        // the beast uses -0.2.
        Burn.submit(this.getParentModel(), state, pose, collector, burn, 0.75f);
    }
}
