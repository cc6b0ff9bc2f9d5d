/*
 * Changes how the local player's first-person hand is drawn by the avatar renderer, at both ends
 * of its hand-drawing method. At the start, it drops the hand completely when an effect hides the
 * local player or the first-person rig is active. Otherwise, when the local player is a beast, it
 * draws the beast arm in place of the vanilla arm. At the end, it draws a glove over the arm that
 * was drawn, if the effect manager reports claws for the local player.
 */
package dev.beldazo.ultimatebattle.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.beldazo.ultimatebattle.client.BattleClient;
import dev.beldazo.ultimatebattle.client.beast.BeastRenderer;
import dev.beldazo.ultimatebattle.client.beast.Claws;
import dev.beldazo.ultimatebattle.client.fx.FxManager;
import dev.beldazo.ultimatebattle.client.reaper.FirstPersonRig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Dresses the first-person hand in beast style. */
@Mixin(AvatarRenderer.class)
abstract class AvatarHandMixin {

    /** The beast arm replaces the vanilla arm entirely. */
    @Inject(method = "renderHand", at = @At("HEAD"), cancellable = true)
    private void ultimateBattle$beastArm(
            PoseStack poseStack, SubmitNodeCollector nodes, int light, Identifier skinTexture,
            ModelPart arm, boolean sleeve, CallbackInfo ci
    ) {
        Minecraft mc = Minecraft.getInstance();
        // One partial tick is read here and shared by both checks, so they judge the same frame.
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        if (mc.player != null && (FxManager.hidden(mc.player.getId(), partialTick)
                || FirstPersonRig.active(partialTick))) {
            // Cancelling at the start returns before anything is drawn.
            ci.cancel(); // hidden by an effect, or the first-person rig draws the body
            return;
        }
        if (!BattleClient.localBeast()) {
            return;
        }
        // The cast through Object is needed because this mixin class does not extend the renderer
        // at compile time; at runtime this is the renderer.
        PlayerModel model = (PlayerModel) ((AvatarRenderer<?>) (Object) this).getModel();
        // Resetting clears rotations left on the shared arm part by earlier posing, so the beast
        // arm starts from its rest pose.
        arm.resetPose();
        // The side is found by comparing identity with the model's right arm; any other part
        // counts as the left arm.
        BeastRenderer.submitBeastArm(poseStack, nodes, light, arm, arm == model.rightArm);
        ci.cancel();
    }

    /** The glove rides on top of either hand. */
    @Inject(method = "renderHand", at = @At("TAIL"))
    private void ultimateBattle$glove(
            PoseStack poseStack, SubmitNodeCollector nodes, int light, Identifier skinTexture,
            ModelPart arm, boolean sleeve, CallbackInfo ci
    ) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // A null result means no claws apply this frame, and then nothing extra is drawn.
        Claws claws = FxManager.claws(mc.player.getId(),
                mc.getDeltaTracker().getGameTimeDeltaPartialTick(true));
        if (claws == null) {
            return;
        }
        PlayerModel model = (PlayerModel) ((AvatarRenderer<?>) (Object) this).getModel();
        // The right or left claw is picked by the same identity test used for the beast arm.
        boolean right = arm == model.rightArm;
        BeastRenderer.submitGlove(poseStack, nodes, light, arm, right,
                right ? claws.right() : claws.left(), true);
    }
}
