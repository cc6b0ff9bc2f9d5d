// Stand-in for the host (Minecraft): the player this client controls; it moves itself each client tick, by the keys held.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends AbstractClientPlayer {
    public ClientInput input = new ClientInput();
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, String name) {
        super(level, name);
        this.minecraft = minecraft;
    }

    /**
     * Host side: the keys held sneak (Shift), sprint (Ctrl while moving forward, 1.3 as fast) and jump (Space on
     * the ground); the move vector pushes the player along its facing, at its speed on the ground and 0.02
     * (0.026 sprinting) in the air. Then it moves.
     */
    @Override
    public void tick() {
        Options options = minecraft.options;
        setShiftKeyDown(options.keyShift.isDown());
        input.tick(options, isShiftKeyDown());
        Vec2 move = input.getMoveVector();
        if (move.y <= 0 || isShiftKeyDown()) setSprinting(false);
        else if (options.keySprint.isDown()) setSprinting(true);
        Vec3 v = getDeltaMovement();
        if (options.keyJump.isDown() && onGround()) v = new Vec3(v.x, Math.max(getAttributeValue(Attributes.JUMP_STRENGTH), v.y), v.z);
        float speed = onGround() ? (float) getAttributeValue(Attributes.MOVEMENT_SPEED) * (isSprinting() ? 1.3F : 1.0F)
                : isSprinting() ? 0.026F : 0.02F;
        Vec3 forward = Vec3.directionFromRotation(0, getYRot()), left = new Vec3(forward.z, 0, -forward.x);
        setDeltaMovement(v.add(forward.scale(move.y * speed)).add(left.scale(move.x * speed)));
        super.tick();
    }

    /** Shows {@code message} above the hotbar. */
    public void sendOverlayMessage(Component message) {
        minecraft.gui.setOverlayMessage(message, false);
    }
}
