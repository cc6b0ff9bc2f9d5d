// Stand-in for the host (Minecraft): the item data components used here.
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;

public final class DataComponents {
    /** Forces the enchantment glint on (true) or off (false). */
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = new DataComponentType<>("enchantment_glint_override");
    /** The item model to draw instead of the item's own. */
    public static final DataComponentType<Identifier> ITEM_MODEL = new DataComponentType<>("item_model");

    private DataComponents() {}
}
