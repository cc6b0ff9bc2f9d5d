// Stand-in for the host (Minecraft): runs a frame's world part: the level (extract, render) and the first-person
// hands, all submitted into one recording collector; keeps the main camera and the main render target.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class GameRenderer {
    /** Near and far planes of the projection, in blocks. */
    private static final float NEAR = 0.05F;
    /**
     * A fixed far plane, where Minecraft derives it from the render distance.
     */
    private static final float FAR = 512F;

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private final LevelRenderer levelRenderer;
    private final ItemInHandRenderer itemInHandRenderer;
    private RenderTarget mainRenderTarget;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.levelRenderer = new LevelRenderer(minecraft, submitNodeStorage);
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft);
        this.mainRenderTarget = new RenderTarget(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight(), null, null);
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    /** Host side: the launcher's main render target, with its real GL color and depth textures. */
    public void setMainRenderTarget(RenderTarget target) {
        this.mainRenderTarget = target;
    }

    public LevelRenderer levelRenderer() {
        return levelRenderer;
    }

    /** Host side: what the last frame submitted. */
    public SubmitNodeStorage submitNodeStorage() {
        return submitNodeStorage;
    }

    /** Perspective for a vertical field of view in degrees, at the window's aspect. */
    public Matrix4f getProjectionMatrix(float fov) {
        float aspect = (float) minecraft.getWindow().getWidth() / Math.max(1, minecraft.getWindow().getHeight());
        return new Matrix4f().perspective(fov * ((float) Math.PI / 180F), aspect, NEAR, FAR);
    }

    /**
     * A frame's world part, after the camera was placed for it ({@code Minecraft.updateCamera}): starts a new
     * record of submissions, then renders the level and the hands if {@code renderLevel} and a level is loaded.
     */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        submitNodeStorage.clear();
        if (renderLevel && minecraft.level != null && mainCamera.isInitialized()) renderLevel(deltaTracker);
    }

    private void renderLevel(DeltaTracker deltaTracker) {
        Matrix4f projection = getProjectionMatrix(mainCamera.fov());
        // The view's own turns go on a pose stack that is multiplied into the projection.
        PoseStack view = new PoseStack();
        bobHurt(levelRenderer.levelRenderState().cameraRenderState, view);
        projection.mul(view.last().pose());
        levelRenderer.extractLevel(deltaTracker, mainCamera, projection);
        CameraRenderState camera = levelRenderer.levelRenderState().cameraRenderState;
        // Passes an empty fog slice, a black fog color and no block outline, where Minecraft
        // passes the fog renderer's buffer and color and its outline setting.
        levelRenderer.render(GraphicsResourceAllocator.UNPOOLED, deltaTracker, false, camera, camera.viewRotationMatrix,
                new GpuBufferSlice(0, 0, 0), new Vector4f(0F, 0F, 0F, 1F), true);
        renderItemInHand(deltaTracker.getGameTimeDeltaPartialTick(true));
    }

    /** Where the view's turns start; the stand-in's view has no hurt tilt, so it adds none. */
    private void bobHurt(CameraRenderState camera, PoseStack poseStack) {
    }

    /** The first-person hands, when the view is the player's own eyes. */
    private void renderItemInHand(float partialTick) {
        LocalPlayer player = minecraft.player;
        if (player == null || mainCamera.isDetached() || mainCamera.entity() != player
                || !minecraft.options.getCameraType().isFirstPerson()) return;
        String source = submitNodeStorage.setSource("hand");
        int light = LightCoordsUtil.getLightCoords(minecraft.level, BlockPos.containing(player.getEyePosition(partialTick)));
        itemInHandRenderer.submitHandsWithItems(partialTick, new PoseStack(), submitNodeStorage, player, light);
        submitNodeStorage.setSource(source);
    }
}
