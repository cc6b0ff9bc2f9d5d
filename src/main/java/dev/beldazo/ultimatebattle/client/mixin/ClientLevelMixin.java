/*
 * Hooks the start of ClientLevel.removeEntity, so BeastLocomotion drops its per-id state for every
 * entity that leaves the client level.
 */
package dev.beldazo.ultimatebattle.client.mixin;

import dev.beldazo.ultimatebattle.client.beast.BeastLocomotion;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forgets an entity's beast locomotion when it leaves the client level. */
@Mixin(ClientLevel.class)
abstract class ClientLevelMixin {

    /**
     * HEAD runs before vanilla's removal. The removal reason isn't consulted, so every kind of
     * removal forgets the entity.
     */
    @Inject(method = "removeEntity", at = @At("HEAD"))
    private void ultimateBattle$forget(int id, Entity.RemovalReason reason, CallbackInfo ci) {
        BeastLocomotion.forget(id);
    }
}
