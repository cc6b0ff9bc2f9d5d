// Stand-in for the host (Minecraft): an entity with id, UUID, position, rotation, velocity,
// bounding box, gravity, ground contact, fall distance and fire ticks; moved each tick against
// the level's floor.
package net.minecraft.world.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    protected static final double GRAVITY = 0.08;

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean noGravity;
    private boolean onGround;
    private boolean removed;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    protected final RandomSource random = RandomSource.create();
    public double fallDistance;
    public int tickCount;
    /** Set when the position or motion changed in a way clients must be told about. */
    public boolean needsSync;
    /** Set when the motion was changed by a hit or a push and must reach the client. */
    public boolean hurtMarked;
    public int invulnerableTime;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public Level level() { return level; }

    /** Host-side: moves the entity into another level (the level lists are updated by the caller). */
    public void setLevel(Level level) { this.level = level; }

    /** The name shown for the entity (the type id for mobs). */
    public String getScoreboardName() { return type.id(); }

    public RandomSource getRandom() { return random; }

    public DamageSources damageSources() { return level.damageSources(); }

    // ----- Position and rotation -----

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public void setXRot(float xRot) { this.xRot = Mth.clamp(xRot, -90.0F, 90.0F); }

    public float getBbWidth() { return type.width(); }

    public float getBbHeight() { return type.height(); }

    public float getEyeHeight() { return type.eyeHeight(); }

    public double getEyeY() { return y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    public AABB getBoundingBox() {
        double h = getBbWidth() / 2.0;
        return new AABB(x - h, y, z - h, x + h, y + getBbHeight(), z + h);
    }

    /** Unit vector the entity looks along, from its pitch and yaw. */
    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(getXRot(), getYRot());
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        double dx = x - pos.x, dy = y - pos.y, dz = z - pos.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Moves the entity to a point in its own level. */
    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        needsSync = true;
    }

    /**
     * Moves the entity to a point in {@code level} (coordinates and rotation given in
     * {@code relatives} are offsets from the current ones). A different level is a level change.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
            float yRot, float xRot, boolean setCamera) {
        double nx = relatives.contains(Relative.X) ? this.x + x : x;
        double ny = relatives.contains(Relative.Y) ? this.y + y : y;
        double nz = relatives.contains(Relative.Z) ? this.z + z : z;
        float ny2 = relatives.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot;
        float nx2 = relatives.contains(Relative.X_ROT) ? this.xRot + xRot : xRot;
        // Crossing levels moves this same object; Minecraft usually copies a non-player entity
        // into the new dimension and drops the old one.
        if (level != this.level) {
            ServerLevel origin = (ServerLevel) this.level;
            origin.removeEntity(this);
            setPos(nx, ny, nz);
            level.addFreshEntity(this);
            changedLevel(origin, level);
        } else {
            setPos(nx, ny, nz);
        }
        setYRot(ny2);
        setXRot(nx2);
        needsSync = true;
        return true;
    }

    /** Called after the entity moved to another level. */
    protected void changedLevel(ServerLevel origin, ServerLevel destination) {}

    // ----- Motion -----

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public void resetFallDistance() { fallDistance = 0; }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    /** The floor world has no water. */
    public boolean isInWater() { return false; }

    /**
     * Moves by {@code motion}, stopped by the level's solid blocks vertically; sets ground contact
     * and gathers fall distance. Returns the movement actually made.
     */
    public Vec3 move(Vec3 motion) {
        AABB box = getBoundingBox();
        // Only the vertical axis is collided here; Minecraft's move also stops horizontal motion
        // at blocks and steps up small ledges.
        double dy = level.collideVertical(box, motion.y);
        setPos(x + motion.x, y + dy, z + motion.z);
        boolean hitBelow = motion.y < 0 && dy > motion.y;
        onGround = hitBelow || (motion.y <= 0 && level.standsOnFloor(getBoundingBox()));
        if (dy != motion.y) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        if (onGround) {
            if (fallDistance > 0) causeFallDamage(fallDistance);
            fallDistance = 0;
        } else if (dy < 0) {
            fallDistance -= dy;
        }
        return new Vec3(motion.x, dy, motion.z);
    }

    /** Damage from a fall of {@code distance} blocks; nothing for plain entities. */
    protected void causeFallDamage(double distance) {}

    // ----- Fire -----

    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }

    /**
     * There is no fire immunity check here; in Minecraft isOnFire is false for fire-immune
     * entities.
     */
    public boolean isOnFire() { return remainingFireTicks > 0; }

    // ----- Life cycle -----

    public boolean isAlive() { return !removed; }

    public boolean isRemoved() { return removed; }

    /** Removes the entity from its level. */
    public void discard() {
        if (removed) return;
        removed = true;
        level.removeEntity(this);
    }

    /** Host-side: marks the entity removed without touching level lists (used by the levels). */
    public void setRemoved() { removed = true; }

    /** Why an entity leaves a level. */
    public enum RemovalReason { DISCARDED }

    public boolean isSpectator() { return false; }

    /** No teams exist, so nobody is allied. */
    public boolean isAlliedTo(Entity other) { return false; }

    /** One game tick: fire, then movement. */
    public void tick() {
        tickCount++;
        if (remainingFireTicks > 0) {
            if (remainingFireTicks % 20 == 0) onFireTick();
            remainingFireTicks--;
        }
    }

    /** Burn damage each second while on fire; nothing for plain entities. */
    protected void onFireTick() {}

    // ----- Client side: previous tick's place (for drawing between ticks), view, looks -----

    /** Position and rotation at the start of the current tick. */
    public double xo, yo, zo;
    public float yRotO, xRotO;

    /** Remembers the current position and rotation as the previous tick's. */
    public void setOldPosAndRot() {
        setOldPosAndRot(position(), yRot, xRot);
    }

    public void setOldPosAndRot(Vec3 pos, float yRot, float xRot) {
        xo = pos.x;
        yo = pos.y;
        zo = pos.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    /** The position {@code partialTick} of the way from the previous tick's to the current one. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, x), Mth.lerp(partialTick, yo, y), Mth.lerp(partialTick, zo, z));
    }

    public Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0, getEyeHeight(), 0);
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : Mth.rotLerp(partialTick, yRotO, yRot);
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot);
    }

    /** Unit vector the entity looks along, between ticks. */
    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    /** What eases this entity to the server's positions on the client; null when it has none. */
    public InterpolationHandler getInterpolation() { return null; }

    public void setYHeadRot(float yHeadRot) {}

    public void setYBodyRot(float yBodyRot) {}

    /** The name shown for the entity: "Iron Golem" for the type iron_golem. */
    public Component getName() {
        // Built from the type id here, whereas Minecraft returns the custom name or the type's
        // translated name.
        StringBuilder name = new StringBuilder();
        for (String word : type.id().split("_")) {
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(name.toString());
    }

    /** The stand-in's entities never swim or sleep: they stand (crouching is the sneak key's, below). */
    public Pose getPose() { return Pose.STANDING; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }

    /**
     * Reads the sneak key directly; Minecraft's isCrouching checks for the crouching pose instead.
     */
    public boolean isCrouching() { return shiftKeyDown; }

    /** The stand-in has no vehicles. */
    public boolean isPassenger() { return false; }

    /** Nothing turns entities invisible here (no invisibility effect). */
    public boolean isInvisible() { return false; }

    /** The floor world has no lava. */
    public boolean isInLava() { return false; }

    /** The floor world has no fluids, so the eyes are never in one. */
    public boolean isEyeInFluid(TagKey<Fluid> fluid) { return false; }

    public boolean isSwimming() { return false; }

    public boolean isVisuallySwimming() { return false; }

    /** Frozen solid by powder snow, which the floor world lacks. */
    public boolean isFullyFrozen() { return false; }

    /** Breath left, in ticks (it only runs down under water, which the floor world lacks). */
    public int getAirSupply() { return getMaxAirSupply(); }

    public int getMaxAirSupply() { return 300; }

    @Override
    public String toString() {
        return String.format("%s#%d(%.2f, %.2f, %.2f)", getScoreboardName(), id, x, y, z);
    }
}
