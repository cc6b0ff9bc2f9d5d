/*
 * Draws a second, empty off-hand arm in first person for an Abyss-style avatar. It runs before the
 * item renderer draws each arm with its item, and it only adds drawing, so vanilla's own work
 * carries on unchanged. It uses the renderer's private arm-drawing method through a shadow.
 */
package dev.beldazo.ultimatebattle.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.client.BattleClient;
import dev.beldazo.ultimatebattle.client.fx.FxManager;
import dev.beldazo.ultimatebattle.client.reaper.FirstPersonRig;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the second, empty off-hand arm in first person for an Abyss avatar.
 */
@Mixin(ItemInHandRenderer.class)
abstract class FirstPersonOffArmMixin {

    /**
     * The shadow stands in for the renderer's private method; the stub body never runs and only
     * lets the class compile.
     */
    @Shadow
    private void renderPlayerArm(PoseStack poseStack, SubmitNodeCollector nodes, int light, float equipProgress,
                                 float swingProgress, HumanoidArm arm) {
        throw new AssertionError();
    }

    @Inject(method = "submitArmWithItem", at = @At("HEAD"))
    private void drawOffArm(
            AbstractClientPlayer player, float partialTicks, float pitch, InteractionHand hand, float swingProgress,
            ItemStack stack, float equipProgress, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int light,
            CallbackInfo ci
    ) {
        // Only the empty off hand, only for an Abyss avatar, and never while
        // anything hides the first-person body.
        if (hand != InteractionHand.OFF_HAND || !stack.isEmpty()) {
            // Any hand with an item, or the main hand, is left to vanilla alone.
            return;
        }
        // Nothing is drawn while the player is invisible or looking through a spyglass.
        if (player.isInvisible() || player.isScoping()) {
            return;
        }
        int id = player.getId();
        // The avatar must be in the Abyss style, must not be hidden by an effect, and the
        // first-person rig must not be active.
        if (BattleClient.style(id) != Style.ABYSS || FxManager.hidden(id, partialTicks) || FirstPersonRig.active(partialTicks)) {
            return;
        }
        // Push and pop keep the arm's transforms from leaking into vanilla's later drawing with
        // the same pose stack.
        poseStack.pushPose();
        // The opposite of the main arm is the off-hand side, so a right-handed player gets a left
        // arm.
        renderPlayerArm(poseStack, submitNodeCollector, light, equipProgress, swingProgress, player.getMainArm().getOpposite());
        poseStack.popPose();
    }
}
