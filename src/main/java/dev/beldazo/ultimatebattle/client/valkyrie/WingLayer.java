package dev.beldazo.ultimatebattle.client.valkyrie;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Draws the wings as a player render layer, attached to the model's body bone, from the
 * {@link WingFrame} extracted into the render state.
 */
public final class WingLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

	public WingLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
		super(parent);
	}

	@Override
	public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
			AvatarRenderState state, float yRot, float xRot) {
		WingFrame frame = ((FabricRenderState) state).getData(WingFrame.KEY);
		// A state with no extracted frame draws no wings.
		if (frame == null || state.isInvisible) {
			return;
		}
		// Must pair with popPose so the body bone transform does not leak into later layers.
		pose.pushPose();
		// Parent to the model's torso bone so the wings ride the body's own animation exactly.
		getParentModel().body.translateAndRotate(pose);
		// The body's outline color is passed on so the wings are outlined with it.
		WingRenderer.submit(pose, collector, light, frame, state.outlineColor);
		pose.popPose();
	}
}
