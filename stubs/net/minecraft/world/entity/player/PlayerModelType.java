// Stand-in for the host (Minecraft): the two player model shapes (arm width).
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM, WIDE
}
