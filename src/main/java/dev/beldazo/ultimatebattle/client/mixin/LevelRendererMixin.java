/*
 * Hooks three points of each level render: at the start of render it stores the camera's view
 * rotation and projection in FxManager, after entities are submitted it adds swords and drones,
 * and when render returns it draws the effects. Within one frame the order is therefore capture,
 * then weapon submission, then effects. Everything drawn after the head of render can read this
 * frame's matrices from FxManager.
 */
package dev.beldazo.ultimatebattle.client.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.beldazo.ultimatebattle.client.drone.DroneRenderer;
import dev.beldazo.ultimatebattle.client.fx.FxManager;
import dev.beldazo.ultimatebattle.client.sword.SwordRenderer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Captures the view and projection, submits swords and drones after the entities, and
 *  renders the effects once the level is drawn. */
@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {

    /**
     * Runs at the head of render, so the view rotation and the projection the game renderer built
     * (with the view's turns and shake) are stored before anything drawn this frame needs them.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void captureView(GraphicsResourceAllocator resources, DeltaTracker timer,
            boolean shouldDrawOutline, CameraRenderState camera, Matrix4fc frustumMatrix,
            GpuBufferSlice fogUbo, Vector4f clearColor, boolean renderSky,
            CallbackInfo callback) {
        FxManager.captureView(camera.viewRotationMatrix);
        FxManager.captureProjection(camera.projectionMatrix);
    }

    /**
     * Runs at the tail of submitEntities so swords and drones go into the same collector as the
     * game's entities. Both take the camera position from the level state rather than from the
     * matrices captured above.
     */
    @Inject(method = "submitEntities", at = @At("TAIL"))
    private void submitWeapons(PoseStack poseStack, LevelRenderState levelState,
            SubmitNodeCollector nodes, CallbackInfo callback) {
        SwordRenderer.submit(poseStack, nodes, levelState.cameraRenderState.pos);
        DroneRenderer.submit(poseStack, nodes, levelState.cameraRenderState.pos);
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void renderEffects(GraphicsResourceAllocator resources, DeltaTracker timer,
            boolean shouldDrawOutline, CameraRenderState camera, Matrix4fc frustumMatrix,
            GpuBufferSlice fogUbo, Vector4f clearColor, boolean renderSky,
            CallbackInfo callback) {
        Minecraft minecraft = Minecraft.getInstance();
        // The flag is false when there is no level, when there is no camera entity, or when the
        // tick rate manager freezes the camera entity. Passing it to the tracker lets a frozen
        // world give the effects a different partial tick from running time.
        boolean timeGoes = minecraft.level != null && minecraft.getCameraEntity() != null
                && !minecraft.level.tickRateManager().isEntityFrozen(minecraft.getCameraEntity());
        FxManager.render(minecraft.gameRenderer.mainCamera(),
                timer.getGameTimeDeltaPartialTick(timeGoes));
    }
}
