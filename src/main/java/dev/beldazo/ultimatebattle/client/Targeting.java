package dev.beldazo.ultimatebattle.client;

import dev.beldazo.ultimatebattle.BattleMaskItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

/**
 * The entity the player is locked onto while holding the battle mask,
 * picked again every tick.
 */
public final class Targeting {
    private static LivingEntity locked;
    private static final double BEAST_RANGE = 24.0;
    private static final double BEAST_NEAR = 8.0;

    private Targeting() {
    }

    /** What is locked this tick, still alive and still here. */
    public static LivingEntity current() {
        // The lock is kept between ticks, so an entity that has died or been removed since is
        // filtered out here.
        return locked != null && locked.isAlive() && !locked.isRemoved() ? locked : null;
    }

    public static void tick(Minecraft minecraft) {
        var player = minecraft.player;
        // The lock is cleared as soon as the mask is not held, so taking it up again starts fresh.
        if (player == null || minecraft.level == null || !BattleMaskItem.holds(player)) {
            locked = null;
            return;
        }
        locked = find(minecraft, player);
    }

    /** Whatever stands inside a cone in front of her, nearest and most aligned. */
    private static LivingEntity find(Minecraft minecraft, LocalPlayer player) {
        if (BattleClient.localBeast()) {
            return findAsBeast(minecraft, player);
        }
        var eye = player.getEyePosition();
        var look = player.getLookAngle();
        double range = 40.0;
        double cosine = 0.945; // a cone about nineteen degrees a side
        // Looser cone for the target that is already locked.
        double keptCosine = 0.86;
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        var crosshair = minecraft.crosshairPickEntity;
        // The query box is a cube around the player. The 40-block sphere from the eyes is checked
        // per candidate.
        var candidates = minecraft.level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(range),
                entity -> entity != player
                        && entity.isAlive()
                        && !entity.isSpectator()
                        && !(entity instanceof ArmorStand stand && stand.isMarker()));
        for (var candidate : candidates) {
            // Aimed at 60% of the entity's height.
            var aim = candidate.position().add(0, candidate.getBbHeight() * 0.6, 0);
            var toAim = aim.subtract(eye);
            double distance = toAim.length();
            // Distances under 0.01 are skipped before dividing by the distance.
            if (distance > range || distance < 0.01) {
                continue;
            }
            double alignment = toAim.scale(1.0 / distance).dot(look);
            // Sticky: the locked target keeps a wider cone, so the lock does
            // not flip between close candidates from tick to tick.
            boolean kept = candidate == locked;
            // Cone cosines: 0.945 is about 19°, 0.8 within 6 blocks is about 37°, and 0.86 for the
            // kept lock is about 31°. The crosshair entity passes at any angle.
            if (alignment < (kept ? keptCosine : distance < 6 ? 0.8 : cosine)
                    && candidate != crosshair) {
                continue;
            }
            // Line of sight from the eyes (block collider only).
            var sight = minecraft.level.clip(new net.minecraft.world.level.ClipContext(
                    eye, aim,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, player));
            // Cover counts only if a block is hit more than 0.6 short of the aim point, so blocks
            // right at the target do not hide it.
            if (sight.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                    && sight.getLocation().distanceTo(eye) < distance - 0.6) {
                continue;
            }
            // Alignment dominates, distance breaks ties; the locked target
            // and the crosshair entity get a bonus.
            double score = (1.0 - alignment) * 60.0 + distance * 0.03
                    - (kept ? 0.6 : 0.0) - (candidate == crosshair ? 1.0 : 0.0);
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Targeting while playing the beast: the cone follows the camera when it
     * is detached, and cover is checked from above the player's feet. When
     * nothing is in the cone, the nearest entity close by and roughly ahead
     * is taken instead.
     */
    private static LivingEntity findAsBeast(Minecraft minecraft, LocalPlayer player) {
        var camera = minecraft.gameRenderer.mainCamera();
        var eye = camera.isDetached() ? camera.position() : player.getEyePosition();
        var forward = camera.forwardVector();
        var look = camera.isDetached()
                ? new Vec3(forward.x(), forward.y(), forward.z()).normalize()
                : player.getLookAngle();
        // Cover and distance are measured from 1.8 above the feet.
        var sightFrom = player.position().add(0, 1.8, 0);
        var flatRaw = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves no horizontal look, so the yaw direction is used
        // instead.
        var flatLook = flatRaw.lengthSqr() < 1.0e-6
                ? Vec3.directionFromRotation(0, player.getYRot())
                : flatRaw.normalize();

        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        LivingEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        var candidates = minecraft.level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(BEAST_RANGE),
                entity -> entity != player
                        && entity.isAlive()
                        && !entity.isSpectator()
                        && !(entity instanceof ArmorStand));
        for (var candidate : candidates) {
            var aim = candidate.position().add(0, candidate.getBbHeight() * 0.6, 0);
            double distance = aim.distanceTo(sightFrom);
            if (distance > BEAST_RANGE) {
                continue;
            }
            // Cover is checked from the player, not from the camera.
            var sight = minecraft.level.clip(new net.minecraft.world.level.ClipContext(
                    sightFrom, aim,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, player));
            if (sight.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                    && sight.getLocation().distanceTo(sightFrom) < distance - 0.6) {
                continue;
            }
            var toAim = aim.subtract(eye);
            double toAimLength = toAim.length();
            double alignment = toAimLength < 0.01 ? 1.0 : toAim.scale(1.0 / toAimLength).dot(look);
            boolean kept = candidate == locked;
            // Wider cone up close and for the locked target, narrower further out.
            if (alignment >= (kept ? 0.8 : distance < BEAST_NEAR ? 0.7 : 0.9)) {
                // Each 0.01 of alignment costs 0.4, as much as 8 blocks. The lock bonus of 0.8
                // equals 0.02 of alignment.
                double score = (1.0 - alignment) * 40.0 + distance * 0.05 - (kept ? 0.8 : 0.0);
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
            var lineFlat = new Vec3(
                    candidate.position().subtract(player.position()).x, 0,
                    candidate.position().subtract(player.position()).z);
            // Fallback: the closest candidate within BEAST_NEAR whose flat direction is within
            // about 84° of the flat look, or less than one block away horizontally. It has already
            // passed the cover check.
            if (distance < BEAST_NEAR
                    && (lineFlat.lengthSqr() < 1.0
                            || lineFlat.normalize().dot(flatLook) > 0.1)
                    && distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        // A cone pick always wins. The fallback is used only when the cone found nothing.
        return best != null ? best : nearest;
    }
}
