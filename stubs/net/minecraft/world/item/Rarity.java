// Stand-in for the host (Minecraft): how rare an item is.
package net.minecraft.world.item;

/**
 * Only two of Minecraft's four rarities.
 */
public enum Rarity { COMMON, EPIC }
