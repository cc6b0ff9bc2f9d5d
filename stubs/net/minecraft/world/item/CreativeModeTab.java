// Stand-in for the host (Minecraft): a creative inventory tab, named by a key of Registries.CREATIVE_MODE_TAB.
package net.minecraft.world.item;

/**
 * Empty: holds no title, icon or items, unlike Minecraft's tab.
 */
public class CreativeModeTab {
}
