/*
 * Lets an item block its own right-click use while its holder is in battle, and describes itself
 * with two tooltip lines. On the logical client, use reads battle state from the static
 * clientInBattle supplier, which reports false until other code assigns it. On the server it asks
 * Battle.in instead, and holds lets other code test both hands for the mask.
 */
package dev.beldazo.ultimatebattle;

import dev.beldazo.ultimatebattle.server.Battle;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public class BattleMaskItem extends Item {

    /** Client-side battle-mode check. */
    public static BooleanSupplier clientInBattle = () -> false;

    public BattleMaskItem(Properties props) {
        super(props);
    }

    /** True when the player holds a mask in either hand. */
    public static boolean holds(Player player) {
        // Checks the main hand first and the offhand only when that fails; a null player gives
        // false instead of throwing.
        return player != null && (player.getMainHandItem().getItem() instanceof BattleMaskItem
                || player.getOffhandItem().getItem() instanceof BattleMaskItem);
    }

    /**
     * Consumes the use while the player is in battle (client state on the
     * client, server battle membership on the server); passes otherwise.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The pattern match both guards the cast and short-circuits: a server-side Player that is
        // not a ServerPlayer counts as not in battle without asking Battle.
        boolean inBattle = level.isClientSide()
                ? clientInBattle.getAsBoolean()
                : player instanceof ServerPlayer sp && Battle.in(sp);
        return inBattle ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay tooltipDisplay,
            Consumer<net.minecraft.network.chat.Component> tooltipAdder, TooltipFlag flag) {
        // The count is Style.values().length, so it follows the enum. With the fifteen styles that
        // Combo's exhaustive switches cover, the line reads "15 fighting styles".
        tooltipAdder.accept(net.minecraft.network.chat.Component
                .literal(Style.values().length + " fighting styles")
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        tooltipAdder.accept(net.minecraft.network.chat.Component
                .literal("Press R to enter Battle Mode")
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
    }
}
