package dev.beldazo.ultimatebattle.client.valkyrie;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/**
 * Draws two-segment legs with a bendable knee on each of the player's legs when knee data is
 * attached to the render state.
 *
 * <p>Each leg is a thigh with a nested shin, both with a pants overlay, textured from the
 * player's skin with the vanilla leg mapping.
 */
public final class KneeLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /**
     * Shin bend per leg, used directly as the shin's xRot. If no Knees value is attached, the
     * layer draws nothing.
     */
    public record Knees(float right, float left) {
        public static final RenderStateDataKey<Knees> KEY =
                RenderStateDataKey.create(() -> "ultimate_battle:knees");
    }

    /**
     * Per-leg animation input passed to submitModel and read back in LegModel.setupAnim.
     */
    private record Bend(float knee, boolean pants) {
    }

    /** Lazily baked leg models, one per side. */
    private static LegModel right;
    private static LegModel left;

    public KneeLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    /** Bake the leg models once. */
    private static void init() {
        // Only right is checked, because both models are always assigned together.
        if (right == null) {
            // Texture offsets follow the vanilla 64x64 skin layout. The right leg uses (0,16) with
            // pants at (0,32); the left leg uses (16,48) with pants at (0,48).
            right = new LegModel(leg(0, 16, 0, 32).bakeRoot());
            left = new LegModel(leg(16, 48, 0, 48).bakeRoot());
        }
    }

    /** Builds one leg from the skin texture offsets of the leg and its pants overlay. */
    private static LayerDefinition leg(int u, int v, int pantsU, int pantsV) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition part = mesh.getRoot();
        // the pants overlay is inflated by 0.25, as on the vanilla player model
        CubeDeformation grow = new CubeDeformation(0.25F);
        // Thigh and shin are each 6 tall, adding up to the 12 of a vanilla leg. The shin samples
        // its texture 6 pixels lower than the thigh.
        PartDefinition thigh = part.addOrReplaceChild("thigh", CubeListBuilder.create()
                .texOffs(u, v).addBox(-2, 0, -2, 4, 6, 4), PartPose.ZERO);
        thigh.addOrReplaceChild("thigh_pants", CubeListBuilder.create()
                .texOffs(pantsU, pantsV).addBox(-2, 0, -2, 4, 6, 4, grow), PartPose.ZERO);
        // The shin pivots at y = 6, the bottom of the thigh, so its xRot bends at the knee.
        PartDefinition shin = thigh.addOrReplaceChild("shin", CubeListBuilder.create()
                .texOffs(u, v + 6).addBox(-2, 0, -2, 4, 6, 4), PartPose.offset(0, 6, 0));
        shin.addOrReplaceChild("shin_pants", CubeListBuilder.create()
                .texOffs(pantsU, pantsV + 6).addBox(-2, 0, -2, 4, 6, 4, grow), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
                       AvatarRenderState state, float bodyYRot, float xRot) {
        Knees knees = ((FabricRenderState) state).getData(Knees.KEY);
        // Invisible players get no knees, matching the other body layers.
        if (knees == null || state.isInvisible) {
            return;
        }
        init();
        PlayerModel parent = getParentModel();
        RenderType type = RenderTypes.entityTranslucent(state.skin.body().texturePath());
        // Overlay coordinates carry the hurt and death tint, with no extra white flash.
        int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0F);
        pose.pushPose();
        // The vanilla leg's pivot and rotation are applied first, so the jointed leg follows the
        // normal walk swing. Push and pop keep each leg's transform separate.
        parent.rightLeg.translateAndRotate(pose);
        // A colour of -1 means every ARGB channel is at full, so the skin is not tinted.
        collector.submitModel(right, new Bend(knees.right(), state.showRightPants),
                pose, type, light, overlay, -1, null, state.outlineColor, null);
        pose.popPose();
        pose.pushPose();
        parent.leftLeg.translateAndRotate(pose);
        collector.submitModel(left, new Bend(knees.left(), state.showLeftPants),
                pose, type, light, overlay, -1, null, state.outlineColor, null);
        pose.popPose();
    }

    /** One leg: a thigh with a nested shin, each with a pants overlay. */
    private static final class LegModel extends Model<Bend> {
        private final ModelPart shin;
        private final ModelPart thighPants;
        private final ModelPart shinPants;

        LegModel(ModelPart root) {
            super(root, RenderTypes::entityTranslucent);
            ModelPart thigh = root.getChild("thigh");
            thighPants = thigh.getChild("thigh_pants");
            shin = thigh.getChild("shin");
            shinPants = shin.getChild("shin_pants");
        }

        @Override
        public void setupAnim(Bend state) {
            super.setupAnim(state);
            shin.xRot = state.knee();
            // pants overlays follow the player's pants visibility for this leg
            thighPants.visible = state.pants();
            shinPants.visible = state.pants();
        }
    }
}
