// Stand-in for the host (Minecraft): renderer of a living entity: extracts body/head turn, pose, walk cycle,
// hurt and death; submits its model turned to the body, flipped into model space, then its layers.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends Model<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        state.yRot = Mth.wrapDegrees(Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - state.bodyRot);
        state.xRot = entity.getViewXRot(partialTick);
        state.walkAnimationPos = entity.walkAnimation.position(partialTick);
        state.walkAnimationSpeed = entity.walkAnimation.speed(partialTick);
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTick : 0;
        // The first half of the invulnerable time after a hit shows the red hurt tint.
        state.hasRedOverlay = entity.deathTime > 0 || entity.invulnerableTime > 10;
        state.pose = entity.getPose();
        state.isFullyFrozen = entity.isFullyFrozen();
        state.isAutoSpinAttack = entity.isAutoSpinAttack();
        // Copied from isInvisible, so translucent in submit is never true here, unlike Minecraft,
        // which asks whether the local player can see the entity.
        state.isInvisibleToPlayer = state.isInvisible;
    }

    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        if (state.hasPose(Pose.SLEEPING) && state.bedOrientation != null) {
            float eye = state.eyeHeight - 0.1F;
            poseStack.translate(-state.bedOrientation.getStepX() * eye, 0F, -state.bedOrientation.getStepZ() * eye);
        }
        poseStack.scale(state.scale, state.scale, state.scale);
        setupRotations(state, poseStack, state.bodyRot, state.scale);
        poseStack.scale(-1F, -1F, 1F);
        scale(state, poseStack);
        poseStack.translate(0F, -1.501F, 0F);
        boolean bodyVisible = !state.isInvisible;
        boolean translucent = !bodyVisible && !state.isInvisibleToPlayer;
        RenderType type = getRenderType(state, bodyVisible, translucent, state.outlineColor != 0);
        if (type != null) {
            int tint = getModelTint(state);
            if (translucent) tint = tint & 0xFFFFFF | 0x26000000;
            collector.submitModel(model, state, poseStack, type, state.lightCoords, getOverlayCoords(state, 0F),
                    tint, null, state.outlineColor, null);
        } else {
            model.setupAnim(state);
        }
        if (!state.isInvisible) {
            for (RenderLayer<S, M> layer : layers) {
                String source = collector instanceof SubmitNodeStorage storage
                        ? storage.setSource("layer " + layer.getClass().getSimpleName() + " of " + state.id) : null;
                layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
                if (source != null) ((SubmitNodeStorage) collector).setSource(source);
            }
        }
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }

    /** The model's colour multiplier, ARGB. */
    protected int getModelTint(S state) {
        return -1;
    }

    /** How the body is drawn: normally with the model's type, see-through when only the player can't see it, or
     *  just its outline while glowing; null draws nothing. */
    protected RenderType getRenderType(S state, boolean bodyVisible, boolean translucent, boolean glowing) {
        Identifier texture = getTextureLocation(state);
        if (translucent) return RenderTypes.entityTranslucent(texture);
        if (bodyVisible) return model.renderType(texture);
        return glowing ? RenderTypes.outline(texture) : null;
    }

    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlayProgress), OverlayTexture.v(state.hasRedOverlay));
    }

    /** Turns the body to its yaw; a dying body topples onto its side, an upside-down one is flipped. */
    protected void setupRotations(S state, PoseStack poseStack, float bodyRot, float scale) {
        // A sleeper is not turned to lie along its bed, and isAutoSpinAttack and isFullyFrozen
        // never move the body, unlike Minecraft, which rotates sleepers, spins the attacker and
        // shakes a frozen body.
        if (!state.hasPose(Pose.SLEEPING)) {
            poseStack.mulPose(Axis.YP.rotationDegrees(180F - bodyRot));
        }
        // Minecraft eases by the square root of (deathTime - 1) / 20 × 1.6, capped at 1, so its
        // fall completes at 13.5 ticks rather than 12.
        if (state.deathTime > 0F) {
            // Eased out over the first 12 ticks of dying.
            float fall = 1F - (float) Math.pow(1F - Math.min(1F, state.deathTime / 12F), 2);
            poseStack.mulPose(Axis.ZP.rotationDegrees(fall * 90F));
        } else if (state.isUpsideDown) {
            poseStack.translate(0F, (state.boundingBoxHeight + 0.1F) / scale, 0F);
            poseStack.mulPose(Axis.ZP.rotationDegrees(180F));
        }
    }

    /** Extra model scale, applied in model space. */
    protected void scale(S state, PoseStack poseStack) {
    }
}
