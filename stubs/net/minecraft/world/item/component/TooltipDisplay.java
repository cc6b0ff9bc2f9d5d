// Stand-in for the host (Minecraft): which tooltip parts an item stack shows (all, here).
package net.minecraft.world.item.component;

/**
 * Keeps only the whole-tooltip flag; Minecraft also holds a set of hidden components.
 */
public record TooltipDisplay(boolean hideTooltip) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
