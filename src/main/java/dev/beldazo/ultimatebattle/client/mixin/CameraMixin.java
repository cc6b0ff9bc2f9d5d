package dev.beldazo.ultimatebattle.client.mixin;

import dev.beldazo.ultimatebattle.client.BattleClient;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;
import dev.beldazo.ultimatebattle.client.cine.Director;
import dev.beldazo.ultimatebattle.client.valkyrie.ValkyrieCamera;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Three things layer on the camera:
 *
 * <ul>
 *   <li>beasts get a raised pivot, and in first person a view pushed forward;
 *   <li>the Valkyrie camera adjusts the local player's view;
 *   <li>the cinematic director's pose overrides everything while it is active.
 * </ul>
 */
@Mixin(Camera.class)
abstract class CameraMixin {
    @Shadow private Vec3 position;
    @Shadow private float xRot;
    @Shadow private float yRot;
    @Shadow private Entity entity;
    @Shadow private boolean detached;

    @Shadow protected abstract void setPosition(Vec3 pos);
    @Shadow protected abstract void setRotation(float yaw, float pitch);

    /** Height the camera is raised for a beast. */
    private static final double BEAST_LIFT = 1.3D;

    /** Raises the pivot before the first {@code move} call. */
    @Inject(method = "alignWithEntity", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Camera;move(FFF)V", ordinal = 0))
    private void ultimateBattle$beastPivot(float partialTick, CallbackInfo ci) {
        // Runs just before the first move call, so that move offsets the camera from the lifted
        // pivot.
        if (entity != null && BattleClient.beast(entity.getId())) {
            setPosition(position.add(0.0D, BEAST_LIFT, 0.0D));
        }
    }

    /** After the vanilla camera placement. */
    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void ultimateBattle$cinematic(float partialTick, CallbackInfo ci) {
        // First-person beast: lift the view and push it one block forward along the yaw.
        if (!detached && entity != null && BattleClient.beast(entity.getId())) {
            // Adds the lift plus a unit step along the yaw. Yaw 0 gives (0, 1.3, 1) and yaw 90
            // gives (-1, 1.3, 0).
            double yawRad = Math.toRadians(this.yRot);
            setPosition(position.add(
                    -Math.sin(yawRad), BEAST_LIFT, Math.cos(yawRad)));
        }

        // Valkyrie adjustments to the local player's own view.
        if (entity != null && entity == Minecraft.getInstance().player) {
            Vec3 tracked = ValkyrieCamera.adjust(position, yRot, partialTick);
            // null means no Valkyrie adjustment this frame.
            if (tracked != null) {
                setPosition(tracked);
            }
        }

        // The director's pose, when one is active, overrides the camera.
        CameraPose pose = Director.apply(position, yRot, xRot, partialTick);
        // The pose is applied after the beast and Valkyrie steps, so it replaces their results.
        if (pose != null) {
            // The threshold is squared, so 0.8 means about 0.89 blocks from the eyes.
            if (entity != null && pose.position().distanceToSqr(
                    entity.getEyePosition(partialTick)) > 0.8D) {
                // Far from the eyes: treat the camera as detached.
                detached = true;
            }
            setRotation(pose.yaw(), pose.pitch());
            setPosition(pose.position());
        }
    }

    /** The director, or else the Valkyrie camera, scales the field of view. */
    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void ultimateBattle$cinematicFov(float partialTick,
                                             CallbackInfoReturnable<Float> cir) {
        // The director takes precedence. The Valkyrie scale only applies when it differs from 1 by
        // more than 1e-4, so a scale of 1 leaves vanilla's value unchanged.
        if (Director.active()) {
            cir.setReturnValue(Director.fov(cir.getReturnValue()));
        } else if (Math.abs(ValkyrieCamera.fovScale() - 1f) > 1e-4f) {
            cir.setReturnValue(cir.getReturnValue() * ValkyrieCamera.fovScale());
        }
    }
}
