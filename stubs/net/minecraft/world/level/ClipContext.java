// Stand-in for the host (Minecraft): a ray (from, to) for Level.clip, with which blocks and fluids stop it.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {
    private final Vec3 from, to;

    /**
     * Block, fluid and entity are dropped, so a clip never depends on them, unlike Minecraft,
     * which keeps them to pick shapes.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
    }

    /** A ray asked for without an entity (shapes here do not depend on who asks). */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext context) {
        this(from, to, block, fluid, (Entity) null);
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    /** Which block shape stops the ray; every solid block of the floor is a full cube for all of them. */
    public enum Block { COLLIDER, OUTLINE, VISUAL }

    /** Which fluids stop the ray; the floor world has none. */
    public enum Fluid { NONE, ANY }
}
