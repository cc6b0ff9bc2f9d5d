/*
 * Lets outside code call the living renderer's protected setupRotations and scale. A pose stack
 * can then be turned and scaled for a render state the same way the renderer does before it draws
 * the model.
 */
package dev.beldazo.ultimatebattle.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokers for the living entity renderer's rotation and scale setup. */
@Mixin(LivingEntityRenderer.class)
public interface LivingRendererAccess {
    @Invoker("setupRotations")
    void ultimateBattle$setupRotations(LivingEntityRenderState state, PoseStack poseStack,
            float bodyRot, float entityScale);
    @Invoker("scale")
    void ultimateBattle$scale(LivingEntityRenderState state, PoseStack poseStack);
}
