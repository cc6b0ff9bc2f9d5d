// Stand-in for the host (Minecraft): the view: placed at the camera entity's eyes each frame,
// pulled back behind it (or in front, mirrored) in third person by its camera distance, stopped short of blocks.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    /** How far the third-person camera sits from the eyes of an entity without a camera-distance attribute. */
    private static final float THIRD_PERSON_DISTANCE = 4.0F;

    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private Entity entity;
    private boolean detached;
    private boolean mirrored;
    private boolean initialized;
    private Level level;
    private float fov;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(1, 0, 0);

    /** Host side: one frame's camera update for {@code entity} seen from the given view. */
    public void setup(Level level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        this.mirrored = mirrored;
        this.initialized = true;
        alignWithEntity(partialTick);
        this.fov = calculateFov(partialTick);
    }

    /** Puts the camera at the entity's eyes, turned as it looks; third person pulls it back. */
    public void alignWithEntity(float partialTick) {
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(entity.getEyePosition(partialTick));
        if (detached) {
            if (mirrored) setRotation(yRot + 180.0F, -xRot);
            move(-getMaxZoom(entity instanceof LivingEntity living
                    ? (float) living.getAttributeValue(Attributes.CAMERA_DISTANCE) : THIRD_PERSON_DISTANCE), 0.0F, 0.0F);
        }
    }

    /** The field of view in degrees. */
    public float calculateFov(float partialTick) {
        // Only the FOV option is used here, with no speed or underwater change; Minecraft applies
        // those changes to the field of view it renders with.
        return Minecraft.getInstance().options.fov().get().floatValue();
    }

    /** How far back the camera can go before a block is in the way. */
    private float getMaxZoom(float distance) {
        // This stub casts a single ray from the eyes and stops 0.1 short of the hit. Minecraft
        // instead traces eight rays from the corners of a small box round the eyes and keeps the
        // shortest distance.
        Vec3 back = position.add(-forwards.x() * distance, -forwards.y() * distance, -forwards.z() * distance);
        HitResult hit = level.clip(new ClipContext(position, back, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (hit.getType() == HitResult.Type.MISS) return distance;
        return (float) Math.max(0.0, hit.getLocation().distanceTo(position) - 0.1);
    }

    /** Moves along the view: {@code zoom} forwards, {@code dy} up, {@code dx} to the left. */
    protected void move(float zoom, float dy, float dx) {
        setPosition(position.add(
                forwards.x() * zoom + up.x() * dy + left.x() * dx,
                forwards.y() * zoom + up.y() * dy + left.y() * dx,
                forwards.z() * zoom + up.z() * dy + left.z() * dx));
    }

    protected void setRotation(float yaw, float pitch) {
        this.yRot = yaw;
        this.xRot = pitch;
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        forwards.set(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
        up.set(-Math.sin(y) * Math.sin(p), Math.cos(p), Math.cos(y) * Math.sin(p));
        left.set(Math.cos(y), 0, Math.sin(y));
        rotation.rotationYXZ((float) Math.PI - (float) y, (float) -p, 0.0F);
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    public Vec3 position() {
        return position;
    }

    /** The view's rotation: it turns (0, 0, -1) onto the forward direction. */
    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3fc forwardVector() {
        return forwards;
    }

    public Entity entity() {
        return entity;
    }

    public boolean isDetached() {
        return detached;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Host side: the field of view worked out in the last update. */
    public float fov() {
        return fov;
    }
}
