/*
 * Draws a claw glove on both avatar arms whenever a Claws value is attached to the render state,
 * and skips invisible avatars. Each glove uses its side's extension and is placed through the
 * PlayerModel arm part, so it follows the arm's current pose.
 */
package dev.beldazo.ultimatebattle.client.beast;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** The three-claw glove over each avatar arm while claw data is present. */
public final class ClawLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    public ClawLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float yaw, float pitch) {
        Claws c = ((FabricRenderState) state).getData(Claws.KEY);
        if (c == null || state.isInvisible) {
            return;
        }
        PlayerModel model = this.getParentModel();
        // firstPerson false selects the third-person branch, which bends each proximal claw by an
        // extra 14 degrees per unit of extension.
        BeastRenderer.submitGlove(pose, collector, light, model.rightArm, true, c.right(), false);
        BeastRenderer.submitGlove(pose, collector, light, model.leftArm, false, c.left(), false);
    }
}
