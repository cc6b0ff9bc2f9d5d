// Stand-in for the host (Minecraft): text colours and styles.
package net.minecraft;

/**
 * Only five values here; Minecraft's ChatFormatting also has the other colours, the text styles
 * and RESET.
 */
public enum ChatFormatting { DARK_PURPLE, GOLD, DARK_GRAY, GRAY, RED }
