package dev.beldazo.ultimatebattle.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.beldazo.ultimatebattle.client.anim.BodyPose;
import dev.beldazo.ultimatebattle.client.anim.Skeleton;
import dev.beldazo.ultimatebattle.client.anim.SwimPose;
import dev.beldazo.ultimatebattle.client.valkyrie.WingFrame;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies the mod's root offsets in the avatar's own transform space. */
@Mixin(AvatarRenderer.class)
abstract class AvatarRotationMixin {

    /**
     * The full descriptor pins the AvatarRenderState overload. At TAIL these offsets compose after
     * vanilla's rotations, so they move the body in its rotated frame.
     */
    @Inject(method = "setupRotations(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;FF)V", at = @At("TAIL"))
    private void ultimateBattle$root(
            AvatarRenderState state, PoseStack poseStack, float bodyRot, float scale, CallbackInfo ci
    ) {
        // Swimming.
        Float shift = ((FabricRenderState) state).getData(SwimPose.SHIFT);
        // Missing data reads as null, and non-positive values are skipped. A shift of 1 moves 1
        // down and 0.3 forward.
        if (shift != null && shift > 0f) {
            poseStack.translate(0.0F, -shift, 0.3F * shift); // down and forward
        }
        Float hover = ((FabricRenderState) state).getData(WingFrame.HOVER);
        if (hover != null && hover > 0f) {
            poseStack.translate(0.0F, hover, 0.0F); // lift while hovering
        }
        // Applied last, so the pose's root transform stacks on top of any swim and hover offsets.
        BodyPose pose = ((FabricRenderState) state).getData(BodyPose.KEY);
        if (pose != null) {
            Skeleton.applyRoot(poseStack, pose); // root transform of the body pose
        }
    }
}
