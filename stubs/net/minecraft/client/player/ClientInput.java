// Stand-in for the host (Minecraft): the player's movement input (x = strafe left, y = forward), each -1..1.
// The stand-in's input has no movement keys, so the vector stays zero.
package net.minecraft.client.player;

import net.minecraft.world.phys.Vec2;

public class ClientInput {
    private Vec2 moveVector = Vec2.ZERO;

    public Vec2 getMoveVector() {
        return moveVector;
    }
}
