// Stand-in for the host (Minecraft): an item type, built from Properties that carry its registry key.
package net.minecraft.world.item;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public class Item {
    private final ResourceKey<Item> id;

    /**
     * Minecraft's base use also starts eating or equipping for items with those components; here
     * it always passes.
     */
    public Item(Properties properties) {
        if (properties.id == null) throw new NullPointerException("Item id not set");
        this.id = properties.id;
    }

    /** Called when a player uses the item; plain items let the use go on. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** Adds the item's tooltip lines; plain items add none. */
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay,
            Consumer<Component> tooltipAdder, TooltipFlag flag) {
    }

    @Override public String toString() { return id.identifier().toString(); }

    /** Where a tooltip is built; the stand-in has no extra context. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    /**
     * Stack size, rarity and fire resistance are stored but Item never reads them; Minecraft turns
     * them into default components.
     */
    public static class Properties {
        ResourceKey<Item> id;
        int maxStackSize = 64;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;

        public Properties stacksTo(int max) { maxStackSize = max; return this; }
        public Properties rarity(Rarity r) { rarity = r; return this; }
        public Properties fireResistant() { fireResistant = true; return this; }
        public Properties setId(ResourceKey<Item> key) { id = key; return this; }
    }
}
