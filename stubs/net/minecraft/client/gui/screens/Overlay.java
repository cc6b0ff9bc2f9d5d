// Stand-in for the host (Minecraft): a loading overlay drawn over everything (the stand-in shows none).
package net.minecraft.client.gui.screens;

/**
 * This class is empty here; the game's overlay declares the drawing its subclasses implement.
 */
public abstract class Overlay {
}
