// Stand-in for the host (Minecraft): resolves an item stack into a render state: its item model and glint.
package net.minecraft.client.renderer.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    /**
     * Fills {@code state} for {@code stack} shown in {@code context}. The model is named after the stack's item
     * model component, else after the item ({@code ns:item/path}); every model is a flat generated one.
     */
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
                                 Level level, LivingEntity owner, int seed) {
        state.clear();
        if (stack.isEmpty()) return;
        Identifier id = stack.get(DataComponents.ITEM_MODEL);
        if (id == null) id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return;
        state.model = Identifier.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath());
        state.displayContext = context;
        // Only the glint override component is checked, so an enchanted stack without it gets no
        // glint, unlike Minecraft, where enchantment also gives glint.
        state.foil = Boolean.TRUE.equals(stack.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
    }

    /** Resolves the item an entity holds, as shown from its hand. */
    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, LivingEntity entity) {
        updateForTopItem(state, stack, context, entity.level(), entity, entity.getId());
    }
}
