package dev.beldazo.ultimatebattle.client.mixin;

import dev.beldazo.ultimatebattle.client.clone.CloneRenderer;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Gives clones their own tint and a translucent render type. */
@Mixin(LivingEntityRenderer.class)
abstract class LivingCloneMixin {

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
