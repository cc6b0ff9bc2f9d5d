/*
 * Injects FxManager's camera shake at the start of GameRenderer.bobHurt, so the shake goes into
 * the same view pose stack as the hurt tilt.
 */
package dev.beldazo.ultimatebattle.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.beldazo.ultimatebattle.client.fx.FxManager;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Rolls and shakes the 3D view with the effects. */
@Mixin(GameRenderer.class)
abstract class GameRendererMixin {

    /**
     * The hurt tilt starts the view's pose stack, which the game multiplies into the projection, so
     * the level, the effect passes and the captured projection all take the shake.
     */
    @Inject(method = "bobHurt", at = @At("HEAD"))
    private void ultimateBattle$shake(CameraRenderState camera, PoseStack poseStack, CallbackInfo ci) {
        // Runs before vanilla's tilt code, so the shake transform comes first in the stack. The
        // injection doesn't cancel, so the hurt bob still applies after it.
        FxManager.applyShake(poseStack);
    }
}
