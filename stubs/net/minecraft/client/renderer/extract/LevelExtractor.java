// Stand-in for the host (Minecraft): extracts the level's visible entities into the frame's render state.
package net.minecraft.client.renderer.extract;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class LevelExtractor {
    private final Minecraft minecraft;

    public LevelExtractor(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Adds a render state for every entity in view; the camera's own entity only when the camera is detached. */
    public void extractVisibleEntities(Camera camera, Frustum frustum, DeltaTracker deltaTracker, LevelRenderState state) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        Vec3 cam = camera.position();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == camera.entity() && !camera.isDetached()) continue;
            if (!dispatcher.getRenderer(entity).shouldRender(entity, frustum, cam.x, cam.y, cam.z)) continue;
            float partialTick = deltaTracker.getGameTimeDeltaPartialTick(!level.tickRateManager().isEntityFrozen(entity));
            state.entityRenderStates.add(dispatcher.extractEntity(entity, partialTick));
        }
    }
}
