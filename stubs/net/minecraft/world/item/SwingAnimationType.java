// Stand-in for the host (Minecraft): kinds of hand swing.
package net.minecraft.world.item;

public enum SwingAnimationType { WHACK, STAB }
