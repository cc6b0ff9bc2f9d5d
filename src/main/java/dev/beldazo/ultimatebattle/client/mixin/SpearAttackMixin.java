/*
 * Cancels the spear's third-person attack transform on the item pose stack whenever a body pose is
 * attached to the render state. A posed arm then holds the item without that extra motion added on
 * top.
 */
package dev.beldazo.ultimatebattle.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.beldazo.ultimatebattle.client.anim.BodyPose;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.model.effects.SpearAnimations;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the spear's third-person attack item animation while a body pose
 *  is attached to the state. */
@Mixin(SpearAnimations.class)
abstract class SpearAttackMixin {

    @Inject(method = "thirdPersonAttackItem", at = @At("HEAD"), cancellable = true)
    private static void ultimateBattle$posed(ArmedEntityRenderState state, PoseStack poseStack,
            CallbackInfo callback) {
        // Only the presence of a pose is checked, not its contents. States without the data fall
        // through to the vanilla animation.
        if (((FabricRenderState) state).getData(BodyPose.KEY) != null) callback.cancel();
    }
}
