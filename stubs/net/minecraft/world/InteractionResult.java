// Stand-in for the host (Minecraft): the outcome of an interaction (PASS lets handling go on).
package net.minecraft.world;

public enum InteractionResult { CONSUME, FAIL, PASS }
