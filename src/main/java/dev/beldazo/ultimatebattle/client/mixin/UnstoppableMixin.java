/*
 * For living entities that Fighting reports as unstoppable, scales incoming server damage by
 * Fighting.UNSTOPPABLE_TAKEN and cancels knockback. Both checks run at method entry.
 */
package dev.beldazo.ultimatebattle.client.mixin;

import dev.beldazo.ultimatebattle.server.Fighting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** An unstoppable entity takes 30% less damage and ignores knockback. */
@Mixin(LivingEntity.class)
abstract class UnstoppableMixin {

    @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true)
    private float ultimateBattle$lessDamage(float damage, ServerLevel level, DamageSource source) {
        // Rewrites the damage argument itself, so the rest of hurtServer works with the reduced
        // amount.
        return Fighting.unstoppable((LivingEntity) (Object) this) ? damage * Fighting.UNSTOPPABLE_TAKEN : damage;
    }

    @Inject(method = "knockback(DDDLnet/minecraft/world/damagesource/DamageSource;FZ)V", at = @At("HEAD"), cancellable = true)
    private void ultimateBattle$standFirm(double dx, double dy, double dz, DamageSource source,
            float strength, boolean gravity, CallbackInfo callback) {
        // Knockback is cancelled whatever its strength, direction or source.
        if (Fighting.unstoppable((LivingEntity) (Object) this)) callback.cancel();
    }
}
