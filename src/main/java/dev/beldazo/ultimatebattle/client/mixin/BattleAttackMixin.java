package dev.beldazo.ultimatebattle.client.mixin;

import dev.beldazo.ultimatebattle.client.BattleClient;
import dev.beldazo.ultimatebattle.client.FightClient;
import dev.beldazo.ultimatebattle.client.fx.FxManager;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes the left click to the battle attack and the right click to the
 * beast's claw, skipping vanilla attack and use handling when they take it;
 * a resource reload rebuilds the effect shaders.
 */
@Mixin(Minecraft.class)
abstract class BattleAttackMixin {

    /** The descriptor pins the public overload, so one reload drops the programs once. */
    @Inject(method = "reloadResourcePacks()Ljava/util/concurrent/CompletableFuture;", at = @At("HEAD"))
    private void ultimateBattle$reload(CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        FxManager.reloadShaders();
    }

    /**
     * The beast swipe is checked first, so it wins over the battle click. Setting a return value
     * also cancels vanilla's attack.
     */
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void ultimateBattle$leftClick(CallbackInfoReturnable<Boolean> cir) {
        Minecraft mc = (Minecraft) (Object) this;
        if (FightClient.beastSwipe(mc, true)) {
            cir.setReturnValue(false);
            return;
        }
        if (FightClient.battleClick(mc)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void ultimateBattle$leftHeld(boolean pressed, CallbackInfo ci) {
        Minecraft mc = (Minecraft) (Object) this;
        // Only a pressed button can swipe. A released one falls through to the battle handling.
        if (pressed && FightClient.beastSwipe(mc, true)) {
            ci.cancel(); // the beast swipes instead of mining
        } else if (BattleClient.localInBattle()) {
            // Not pressed while the key is still down and no screen is open still counts as held.
            if (!pressed && (!mc.options.keyAttack.isDown() || mc.gui.screen() != null)) {
                // Released, or a screen is open.
                FightClient.basicReleased(mc);
            } else {
                // Held.
                FightClient.basicHeld(mc);
            }
            // Cancels in both branches whenever the player is in battle.
            ci.cancel(); // no vanilla attack or block breaking in battle
        }
    }

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void ultimateBattle$rightClaw(CallbackInfo ci) {
        // false selects the right-click claw, as true selects the left-click swipe above.
        if (FightClient.beastSwipe((Minecraft) (Object) this, false)) {
            ci.cancel(); // the claw takes the right click
        }
    }
}
