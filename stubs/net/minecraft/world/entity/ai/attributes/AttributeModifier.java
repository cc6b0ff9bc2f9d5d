// Stand-in for the host (Minecraft): a named change to an attribute value.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
    public enum Operation {
        /** Added to the base value. */
        ADD_VALUE,
        /** Base (after additions) times the amount, added. */
        ADD_MULTIPLIED_BASE,
        /** The running value multiplied by (1 + amount). */
        ADD_MULTIPLIED_TOTAL
    }
}
