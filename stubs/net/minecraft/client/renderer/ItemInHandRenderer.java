// Stand-in for the host (Minecraft): the first-person hands: each hand's item (or the bare main arm) placed
// before the camera, lowered while equipping and moved by the attack swing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private final Minecraft minecraft;
    private final ItemStackRenderState item = new ItemStackRenderState();

    public ItemInHandRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Both hands of {@code player}: the main hand, then the off hand. */
    public void submitHandsWithItems(float partialTick, PoseStack poseStack, SubmitNodeCollector collector,
                                     LocalPlayer player, int light) {
        float attack = player.getAttackAnim(partialTick);
        InteractionHand swinging = player.swingingArm == null ? InteractionHand.MAIN_HAND : player.swingingArm;
        float pitch = player.getViewXRot(partialTick);
        // Equip progress is always zero here, so items never dip, where Minecraft eases it from
        // the hand heights it tracks each tick.
        this.submitArmWithItem(player, partialTick, pitch, InteractionHand.MAIN_HAND,
                swinging == InteractionHand.MAIN_HAND ? attack : 0F, player.getMainHandItem(), 0F, poseStack, collector, light);
        this.submitArmWithItem(player, partialTick, pitch, InteractionHand.OFF_HAND,
                swinging == InteractionHand.OFF_HAND ? attack : 0F, player.getOffhandItem(), 0F, poseStack, collector, light);
    }

    /** One hand: the bare arm for an empty main hand, else its item at the arm's place. */
    private void submitArmWithItem(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand,
                                   float swingProgress, ItemStack stack, float equipProgress, PoseStack poseStack,
                                   SubmitNodeCollector collector, int light) {
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        poseStack.pushPose();
        if (stack.isEmpty()) {
            if (hand == InteractionHand.MAIN_HAND && !player.isInvisible()) {
                renderPlayerArm(poseStack, collector, light, equipProgress, swingProgress, arm);
            }
        } else {
            float side = arm == HumanoidArm.RIGHT ? 1F : -1F;
            // The swing pushes the item forward, up and inward, tipping it down at the peak.
            float reach = Mth.sin(swingProgress * Mth.PI);
            poseStack.translate(side * -0.3F * reach, 0.15F * reach, -0.25F * reach);
            applyItemArmTransform(poseStack, arm, equipProgress);
            poseStack.mulPose(Axis.XP.rotationDegrees(-60F * reach));
            minecraft.getItemModelResolver().updateForTopItem(item, stack, arm == HumanoidArm.RIGHT
                    ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                    player.level(), player, player.getId());
            item.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
        }
        poseStack.popPose();
    }

    /** Places a held item at the lower corner of the view on the arm's side, lower while equipping. */
    private void applyItemArmTransform(PoseStack poseStack, HumanoidArm arm, float equipProgress) {
        float side = arm == HumanoidArm.RIGHT ? 1F : -1F;
        // Minecraft places the item at 0.56 to the side, 0.52 down and 0.72 forward.
        poseStack.translate(side * 0.5F, -0.5F - equipProgress * 0.6F, -0.75F);
    }

    /** The bare arm reaching in from the lower corner, moved by the swing. */
    private void renderPlayerArm(PoseStack poseStack, SubmitNodeCollector collector, int light, float equipProgress,
                                 float swingProgress, HumanoidArm arm) {
        boolean right = arm != HumanoidArm.LEFT;
        float side = right ? 1F : -1F;
        float reach = Mth.sin(swingProgress * Mth.PI);
        // Shoulder below and beside the eye; the arm (which hangs along +y) is tipped forward into view,
        // turned a little inward, and thrust forward and up by the swing.
        poseStack.translate(side * (0.55F - 0.2F * reach), -0.65F - equipProgress * 0.6F + 0.2F * reach, 0.15F - 0.3F * reach);
        poseStack.mulPose(Axis.XP.rotationDegrees(-80F - 20F * reach));
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * 10F));
        AbstractClientPlayer player = minecraft.player;
        if (!(minecraft.getEntityRenderDispatcher().getRenderer(player) instanceof AvatarRenderer<?> renderer)) return;
        Identifier skin = player.getSkin().body().texturePath();
        if (right) renderer.renderRightHand(poseStack, collector, light, skin, true);
        else renderer.renderLeftHand(poseStack, collector, light, skin, true);
    }
}
