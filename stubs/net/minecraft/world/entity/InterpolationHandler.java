// Stand-in for the host (Minecraft): eases a client-side entity to the position and rotation the
// server last sent, over a few client ticks.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class InterpolationHandler {
    /** Ticks a server move is spread over. */
    private static final int STEPS = 3;

    private final Entity entity;
    private Vec3 target;
    private float yRot;
    private float xRot;
    private int steps;

    public InterpolationHandler(Entity entity) {
        this.entity = entity;
    }

    /** Starts easing toward a new server position. */
    public void interpolateTo(Vec3 position, float yRot, float xRot) {
        this.target = position;
        this.yRot = yRot;
        this.xRot = xRot;
        this.steps = STEPS;
    }

    /** One client tick: moves a share of the remaining way. */
    public void interpolate() {
        if (steps <= 0) return;
        double t = 1.0 / steps;
        entity.setPos(entity.position().lerp(target, t));
        entity.setYRot(entity.getYRot() + net.minecraft.util.Mth.wrapDegrees(yRot - entity.getYRot()) * (float) t);
        entity.setXRot(entity.getXRot() + (xRot - entity.getXRot()) * (float) t);
        steps--;
    }

    /** Drops the pending move; the entity stays where it is. */
    public void cancel() {
        steps = 0;
    }
}
