package dev.beldazo.ultimatebattle.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.beldazo.ultimatebattle.client.anim.Tilt;
import dev.beldazo.ultimatebattle.client.beast.BeastFrame;
import dev.beldazo.ultimatebattle.client.beast.BeastRenderer;
import dev.beldazo.ultimatebattle.client.clone.CloneRenderer;
import dev.beldazo.ultimatebattle.client.fx.FxManager;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Gives clones their own tint and a translucent render type, leans bodies that effects tilt,
 *  and draws a beast-form avatar as the beast and a hidden one not at all. */
@Mixin(LivingEntityRenderer.class)
abstract class LivingCloneMixin {

    /** Any living entity, mobs included, can be leaned by an effect. */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;"
            + "Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V", at = @At("TAIL"))
    private void ultimateBattle$tilt(LivingEntity entity, LivingEntityRenderState state, float partialTick,
            CallbackInfo ci) {
        ((FabricRenderState) state).setData(Tilt.KEY, FxManager.tilt(entity.getId(), partialTick));
    }

    /**
     * After the body's turn: pitch and roll about the pivot (a fraction of the body's height), and
     * the drop lowers the body in blocks. Divided by the scale, as the stack is already scaled.
     */
    @Inject(method = "setupRotations", at = @At("TAIL"))
    private void ultimateBattle$lean(LivingEntityRenderState state, PoseStack poseStack, float bodyRot,
            float scale, CallbackInfo ci) {
        Tilt tilt = ((FabricRenderState) state).getData(Tilt.KEY);
        if (tilt == null) return;
        float pivot = tilt.pivot() * state.boundingBoxHeight / scale;
        poseStack.translate(0F, pivot - tilt.drop() / scale, 0F);
        poseStack.mulPose(Axis.XP.rotationDegrees(-tilt.pitch())); // positive pitch leans forward
        poseStack.mulPose(Axis.ZP.rotationDegrees(tilt.roll()));
        poseStack.translate(0F, -pivot, 0F);
    }

    /**
     * Cancels the whole submit for a body an effect hides (clones carry their caster's id but are
     * never hidden with it), and for a beast, which is drawn in place of the model and its layers.
     */
    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;"
            + "Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V", at = @At("HEAD"), cancellable = true)
    private void ultimateBattle$body(LivingEntityRenderState state, PoseStack poseStack, SubmitNodeCollector nodes,
            CameraRenderState camera, CallbackInfo ci) {
        BeastFrame beast = ((FabricRenderState) state).getData(BeastFrame.KEY);
        if (state instanceof AvatarRenderState avatar && !CloneRenderer.isClone(avatar) && FxManager.hidden(avatar.id,
                Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true))) {
            ci.cancel();
        } else if (beast != null) {
            BeastRenderer.submitBeast(state, beast, poseStack, nodes);
            ci.cancel();
        }
    }

    /**
     * Shadowed so a clone is drawn with the same texture this renderer would give the entity.
     */
    @Shadow
    public abstract Identifier getTextureLocation(LivingEntityRenderState state);

    /**
     * Cancels at the head so a clone's tint replaces the vanilla tint. Every other entity keeps
     * the default.
     */
    @Inject(method = "getModelTint", at = @At("HEAD"), cancellable = true)
    private void ultimateBattle$cloneTint(LivingEntityRenderState state,
            CallbackInfoReturnable<Integer> cir) {
        if (CloneRenderer.isClone(state)) cir.setReturnValue(CloneRenderer.tint(state));
    }

    /**
     * A clone always gets the translucent type on its own texture, whatever the pose and
     * visibility flags say.
     */
    @Inject(method = "getRenderType", at = @At("HEAD"), cancellable = true)
    private void ultimateBattle$cloneType(LivingEntityRenderState state, boolean hasPose,
            boolean visibleToClient, boolean visibleToSpectator,
            CallbackInfoReturnable<RenderType> cir) {
        if (CloneRenderer.isClone(state))
            cir.setReturnValue(RenderTypes.entityTranslucentCullItemTarget(getTextureLocation(state)));
    }
}
