// Stand-in for the host (Minecraft): the player's movement input (x = strafe left, y = forward), each -1..1,
// made each tick from the movement keys held.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.phys.Vec2;

public class ClientInput {
    private Vec2 moveVector = Vec2.ZERO;

    public Vec2 getMoveVector() {
        return moveVector;
    }

    /** Host side: W/A/S/D held make the vector (a diagonal no longer than a straight line), 0.3 as long while sneaking. */
    public void tick(Options options, boolean sneaking) {
        float x = (options.keyLeft.isDown() ? 1 : 0) - (options.keyRight.isDown() ? 1 : 0);
        float y = (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0);
        float scale = (sneaking ? 0.3F : 1.0F) / Math.max(1.0F, (float) Math.sqrt(x * x + y * y));
        moveVector = new Vec2(x * scale, y * scale);
    }
}
