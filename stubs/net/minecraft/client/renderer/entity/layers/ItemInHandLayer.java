// Stand-in for the host (Minecraft): draws the items a humanoid holds, at the end of each arm.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.effects.SpearAnimations;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.SwingAnimationType;

public class ItemInHandLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {
    public ItemInHandLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        submitArmWithItem(state, HumanoidArm.RIGHT, poseStack, collector, light);
        submitArmWithItem(state, HumanoidArm.LEFT, poseStack, collector, light);
    }

    private void submitArmWithItem(S state, HumanoidArm arm, PoseStack poseStack, SubmitNodeCollector collector, int light) {
        ItemStackRenderState item = state.itemState(arm);
        if (item.isEmpty()) return;
        boolean left = arm == HumanoidArm.LEFT;
        poseStack.pushPose();
        (left ? getParentModel().leftArm : getParentModel().rightArm).translateAndRotate(poseStack);
        // From the shoulder pivot to the palm, item pointing forward.
        poseStack.mulPose(Axis.XP.rotationDegrees(-90F));
        poseStack.mulPose(Axis.YP.rotationDegrees(180F));
        poseStack.translate((left ? -1F : 1F) / 16F, 0.125F, -0.625F);
        if (arm == state.mainArm && state.swingAnimationType == SwingAnimationType.STAB) {
            SpearAnimations.thirdPersonAttackItem(state, poseStack);
        }
        item.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
        poseStack.popPose();
    }
}
