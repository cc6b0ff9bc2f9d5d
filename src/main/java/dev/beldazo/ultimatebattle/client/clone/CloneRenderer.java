package dev.beldazo.ultimatebattle.client.clone;

import dev.beldazo.ultimatebattle.client.anim.BodyPose;
import dev.beldazo.ultimatebattle.client.fx.FxManager;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

/**
 * Draws clones as player models.
 *
 * <p>We build the vanilla {@link AvatarRenderState} for the caster, then strip it to a plain
 * standing model, attach the clone's {@link BodyPose} and tint the whole thing translucent.</p>
 *
 * <p>Clones whose caster is not a loaded {@link Avatar} on the client are skipped.</p>
 */
public final class CloneRenderer {
    /**
     * A state counts as a clone only while this key holds a value, which isClone() checks.
     */
    public static final RenderStateDataKey<Integer> TINT = RenderStateDataKey.create(() -> "ultimate_battle:clone_tint");

    /**
     * RGB only; dress() adds the alpha byte above it.
     */
    private static final int JADE = 0x8CFFDC;

    private CloneRenderer() {
    }

    /** Whether {@code state} is a render state built for a clone. */
    public static boolean isClone(Object state) {
        return state instanceof FabricRenderState frs && frs.getData(TINT) != null;
    }

    /** The tint of {@code state}, or opaque white for a real entity. */
    public static int tint(Object state) {
        // Casts without checking, so callers must pass a FabricRenderState; -1 is 0xFFFFFFFF,
        // opaque white.
        final var tint = ((FabricRenderState) state).getData(TINT);
        return tint == null ? -1 : tint;
    }

    /**
     * Adds a render state for every visible clone to {@code out}.
     *
     * @param partialTick the frame's interpolation
     */
    public static void extract(float partialTick, List<EntityRenderState> out) {
        final var clones = FxManager.clones(partialTick);
        if (clones.isEmpty()) return;

        final var mc = Minecraft.getInstance();
        final var level = mc.level;
        if (level == null) return;

        final var camera = FxManager.camera();
        for (final var clone : clones) {
            // Fade out clones close to the camera.
            final var dist = clone.feet().add(0, 1, 0).distanceTo(camera);
            // Measured from one block above the feet: invisible within 1 block of the camera, full
            // from 2.8; at 1.9 it is half of the clone's alpha.
            final var fade = clone.alpha() * (float) Mth.clamp((dist - 1) / 1.8, 0, 1);
            // Skips near-invisible clones before any entity lookup.
            if (fade <= 0.02F) continue;

            final var entity = level.getEntity(clone.caster());
            if (!(entity instanceof Avatar)) continue;

            // The caster's state is the base; dress() then overwrites position, pose and animation
            // so none of the caster's own shows.
            final var rs = mc.getEntityRenderDispatcher().extractEntity(entity, partialTick);
            if (!(rs instanceof AvatarRenderState avatar)) continue;

            dress(avatar, clone, fade, camera);
            out.add(avatar);
        }
    }

    private static void dress(AvatarRenderState s, Clone clone, float fade, Vec3 camera) {
        // Clone-specific state.
        s.x = clone.feet().x;
        s.y = clone.feet().y;
        s.z = clone.feet().z;
        // Measured from the clone's feet, not the caster's.
        s.distanceToCameraSq = clone.feet().distanceToSqr(camera);
        s.bodyRot = clone.yaw();
        // Zero head rotation keeps the head in line with bodyRot.
        s.yRot = 0;
        s.xRot = 0;
        s.isInvisible = false;
        s.isInvisibleToPlayer = false;
        s.isDiscrete = false;
        s.displayFireAnimation = false;

        // Full brightness.
        s.lightCoords = 0x00F000F0;
        s.outlineColor = 0;

        // No name tag, score, leash or shadow.
        s.nameTag = null;
        s.scoreText = null;
        s.leashStates = null;
        s.shadowRadius = 0;
        s.shadowPieces.clear();

        // Render as plainly standing, without the caster's own animation state.
        s.pose = Pose.STANDING;
        s.deathTime = 0;
        s.hasRedOverlay = false;
        s.isFullyFrozen = false;
        s.isAutoSpinAttack = false;
        s.isUpsideDown = false;

        s.walkAnimationPos = 0;
        s.walkAnimationSpeed = 0;
        s.attackTime = 0;
        s.isCrouching = false;
        s.isFallFlying = false;
        s.isVisuallySwimming = false;
        s.swimAmount = 0;
        s.isPassenger = false;
        s.isUsingItem = false;
        s.ticksUsingItem = 0;

        // The shoulder parrots belong to the caster.
        s.parrotOnLeftShoulder = null;
        s.parrotOnRightShoulder = null;

        final var frs = (FabricRenderState) s;
        frs.setData(BodyPose.KEY, clone.pose());
        // fade 0.5 gives alpha 127 and tint 0x7F8CFFDC.
        final var alpha = Mth.clamp((int) (fade * 255), 0, 255);
        frs.setData(TINT, (alpha << 24) | JADE);
    }
}
