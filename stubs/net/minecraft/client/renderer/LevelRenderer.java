// Stand-in for the host (Minecraft): the level's frame: extraction (camera, frustum, visible entities), then render,
// which submits the entities into the frame's collector. It draws nothing with GL itself.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector4f;

public class LevelRenderer {
    private final Minecraft minecraft;
    private final SubmitNodeStorage submitNodeStorage;
    private final LevelExtractor levelExtractor;
    private final LevelRenderState levelRenderState = new LevelRenderState();

    public LevelRenderer(Minecraft minecraft, SubmitNodeStorage submitNodeStorage) {
        this.minecraft = minecraft;
        this.submitNodeStorage = submitNodeStorage;
        this.levelExtractor = new LevelExtractor(minecraft);
    }

    /** The state extracted for the current frame. */
    public LevelRenderState levelRenderState() {
        return levelRenderState;
    }

    /** Extracts the frame: the camera (position, orientation, view and projection) and the entities in view. */
    public void extractLevel(DeltaTracker deltaTracker, Camera camera, Matrix4f projection) {
        levelRenderState.reset();
        CameraRenderState cam = levelRenderState.cameraRenderState;
        cam.pos = camera.position();
        cam.orientation.set(camera.rotation());
        cam.viewRotationMatrix.rotation(new Quaternionf(camera.rotation()).conjugate());
        cam.projectionMatrix.set(projection);
        minecraft.getEntityRenderDispatcher().prepare(cam.pos);
        Frustum frustum = new Frustum(cam.viewRotationMatrix, projection);
        frustum.prepare(cam.pos.x, cam.pos.y, cam.pos.z);
        levelExtractor.extractVisibleEntities(camera, frustum, deltaTracker, levelRenderState);
    }

    /** Renders the extracted level: here, submits its entities into the frame's collector. */
    public void render(GraphicsResourceAllocator resourceAllocator, DeltaTracker deltaTracker, boolean renderBlockOutline,
                       CameraRenderState camera, Matrix4fc modelViewMatrix, GpuBufferSlice fog, Vector4f fogColor,
                       boolean renderSky) {
        // Every argument is ignored and only entities are submitted, with no sky, terrain,
        // particles or block outline, all of which Minecraft's render also draws.
        submitEntities(new PoseStack(), levelRenderState, submitNodeStorage);
    }

    /** Submits every extracted entity at its place relative to the camera. */
    private void submitEntities(PoseStack poseStack, LevelRenderState levelState, SubmitNodeCollector collector) {
        Vec3 cam = levelState.cameraRenderState.pos;
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        for (EntityRenderState state : levelState.entityRenderStates) {
            dispatcher.submit(state, levelState.cameraRenderState, state.x - cam.x, state.y - cam.y, state.z - cam.z,
                    poseStack, collector);
        }
    }
}
