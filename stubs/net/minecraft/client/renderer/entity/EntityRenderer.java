// Stand-in for the host (Minecraft): turns an entity into a render state (extract) and submits it (submit).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /** Whether any of the entity's box is in view. */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Only the frustum test is made, unlike Minecraft, which first drops entities beyond their
        // render distance.
        return frustum.isVisible(entity.getBoundingBox().inflate(0.5));
    }

    /**
     * Fills only these fields, unlike Minecraft, which also extracts name tag, outline colour and
     * shadow pieces, so those are never set here.
     */
    public void extractRenderState(T entity, S state, float partialTick) {
        Vec3 pos = entity.getPosition(partialTick);
        state.entityType = entity.getType();
        state.id = entity.getId();
        state.x = pos.x;
        state.y = pos.y;
        state.z = pos.z;
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
        state.distanceToCameraSq = entityRenderDispatcher.distanceToSqr(pos);
        state.isInvisible = entity.isInvisible();
        state.displayFireAnimation = entity.isOnFire();
        state.lightCoords = LightCoordsUtil.getLightCoords(entity.level(), BlockPos.containing(pos.x, pos.y + entity.getEyeHeight(), pos.z));
        state.shadowRadius = shadowRadius;
    }

    /** Offset of the drawn entity from its position. */
    public Vec3 getRenderOffset(S state) {
        return Vec3.ZERO;
    }

    /** Submits what the entity draws, at the pose stack's current place (the entity position). */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
