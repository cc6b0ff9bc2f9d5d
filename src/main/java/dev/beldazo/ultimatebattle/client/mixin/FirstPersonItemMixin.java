package dev.beldazo.ultimatebattle.client.mixin;

import dev.beldazo.ultimatebattle.BattleMaskItem;
import dev.beldazo.ultimatebattle.client.BattleClient;
import dev.beldazo.ultimatebattle.client.fx.FxManager;
import dev.beldazo.ultimatebattle.client.reaper.FirstPersonRig;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/** Replaces the mask in the first-person hand with the battle's held item. */
@Mixin(ItemInHandRenderer.class)
abstract class FirstPersonItemMixin {

    /**
     * Rewrites the item argument (index 5) of {@code submitArmWithItem} for
     * the hand holding the mask.
     */
    @ModifyArgs(method = "submitHandsWithItems", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;submitArmWithItem("
                    + "Lnet/minecraft/client/player/AbstractClientPlayer;FFLnet/minecraft/world/"
                    + "InteractionHand;FLnet/minecraft/world/item/ItemStack;FLcom/mojang/blaze3d/"
                    + "vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;I)V"))
    private void replaceHeldItem(Args args) {
        // Indices follow the submitArmWithItem parameters: 0 player, 1 partial tick, 3 hand, 5
        // item.
        AbstractClientPlayer player = args.get(0);
        float partialTick = args.get(1);
        InteractionHand hand = args.get(3);
        // A hidden avatar shows an empty hand.
        if (FxManager.hidden(player.getId(), partialTick)) {
            // Hiding empties both hands, whatever they hold.
            args.set(5, ItemStack.EMPTY);
            return;
        }
        // The mask hand is the main hand when it holds a mask, otherwise the off hand.
        boolean isMaskHand = hand == (player.getMainHandItem().getItem()
                instanceof BattleMaskItem
                    ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
        // The second check drops the off hand when it does not actually hold a mask either.
        if (!isMaskHand || !(player.getItemInHand(hand).getItem() instanceof BattleMaskItem)) {
            return; // not the mask hand: leave vanilla's item
        }
        // An effect's item takes priority over the battle's held item.
        ItemStack stack = FxManager.heldItem(player.getId(), partialTick);
        // When neither source gives an item, the vanilla stack stays in place.
        if (stack == null) {
            stack = BattleClient.heldItem(player);
        }
        if (stack != null) {
            // While the first-person rig is active the hand stays empty.
            args.set(5, FirstPersonRig.active(partialTick) ? ItemStack.EMPTY : stack);
        }
    }
}
