// Stand-in for the host (Minecraft): render state of a living entity: body and head turn, pose, walk cycle, hurt and death.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Pose;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    /** Head yaw relative to the body, degrees. */
    public float yRot;
    public float xRot;
    public float deathTime;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float scale = 1f;
    public boolean isUpsideDown;
    public boolean isFullyFrozen;
    public boolean isInvisibleToPlayer;
    public boolean hasRedOverlay;
    public boolean isAutoSpinAttack;
    public Pose pose = Pose.STANDING;
    public Direction bedOrientation;

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }
}
