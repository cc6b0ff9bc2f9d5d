package dev.beldazo.ultimatebattle.client.mixin;

import dev.beldazo.ultimatebattle.BattleMaskItem;
import dev.beldazo.ultimatebattle.client.BattleClient;
import dev.beldazo.ultimatebattle.client.ClientState;
import dev.beldazo.ultimatebattle.client.FightClient;
import dev.beldazo.ultimatebattle.client.FightKeys;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Raw key layer while the mask is held and no screen is open: the toggle
 * key, hotbar keys as style switches, and the fight keys in battle.
 */
@Mixin(KeyboardHandler.class)
abstract class KeyboardHandlerMixin {

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void ultimateBattle$keys(long handle, int action, KeyEvent event, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Other windows, open screens, no player or no mask leave the key to vanilla.
        if (handle != mc.getWindow().handle() || mc.gui.screen() != null || mc.player == null
                || !BattleMaskItem.holds(mc.player)) {
            return;
        }
        int idx = FightKeys.which(event);
        // The toggle works outside battle as well. Only a GLFW press toggles, so releases and
        // repeats are swallowed without toggling.
        if (idx == 5) { // toggle key
            if (action == GLFW.GLFW_PRESS) {
                BattleClient.toggle();
            }
            ci.cancel();
            return;
        }
        if (!BattleClient.localInBattle()) {
            return;
        }
        // Every hotbar key is swallowed in battle. Slots 5 to 8 do nothing.
        for (int slot = 0; slot < mc.options.keyHotbarSlots.length; slot++) {
            if (mc.options.keyHotbarSlots[slot].matches(event)) {
                if (action == GLFW.GLFW_PRESS && slot < ClientState.SLOTS) { // only the first five slots pick a style
                    BattleClient.switchStyle(ClientState.slot(slot));
                }
                ci.cancel();
                return;
            }
        }
        if (mc.options.keySwapOffhand.matches(event) || mc.options.keyDrop.matches(event)) {
            ci.cancel(); // no swapping or dropping in battle
            return;
        }
        // A negative index is not a fight key and reaches vanilla. Index 5 was handled above.
        if (idx >= 0) {
            if (action == GLFW.GLFW_PRESS) {
                FightClient.press(idx);
            }
            ci.cancel();
        }
    }
}
