// Stand-in for the host (Minecraft): whether tooltips show advanced details.
package net.minecraft.world.item;

public interface TooltipFlag {
    /**
     * No ADVANCED flag here, unlike Minecraft.
     */
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
