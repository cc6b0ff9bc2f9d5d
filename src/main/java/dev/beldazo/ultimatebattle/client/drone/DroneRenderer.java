/*
 * Each frame, extract() rebuilds FRAME from DroneClient and FxManager. submit() then poses and
 * queues one shared DroneModel per drone: a cutout pass with the body texture and, for drones with
 * glow, an emissive eyes pass with the glow texture tinted grey by the glow strength. The model is
 * baked on first use from mesh(), through warm() or submit(). FRAME is shared static state, so
 * extract must run before submit within the same frame.
 */
package dev.beldazo.ultimatebattle.client.drone;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.beldazo.ultimatebattle.client.fx.FxManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Draws every {@link Drone}: the Cipher fighters' own drones from {@link DroneClient} and the ones
 * effects put out ({@link FxManager#drones}). Like the blades, drones are snapshotted by
 * {@link #extract} and submitted world-space, relative to the camera, by {@link #submit}.
 */
public final class DroneRenderer {

    /**
     * Both textures live in the ultimate_battle namespace and follow the 32x32 layout that mesh()
     * assumes.
     */
    public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("ultimate_battle", "textures/entity/drone.png");
    public static final Identifier GLOW = Identifier.fromNamespaceAndPath("ultimate_battle", "textures/entity/drone_glow.png");

    /** Drones ignore world lighting, as blades do. */
    private static final int FULL_BRIGHT = 0xF000F0;

    /** Drones snapshotted for the current frame. */
    private static final List<Drone> FRAME = new ArrayList<>();

    /**
     * Stays null until warm() bakes it. A single instance serves every drone, and each submit
     * hands it that Drone as its state.
     */
    private static DroneModel model;

    private DroneRenderer() {
    }

    /** Bakes the model ahead of its first use. */
    public static void warm() {
        if (model == null) {
            model = new DroneModel(mesh().bakeRoot());
        }
    }

    /** Snapshot the drones at this partial tick. */
    public static void extract(float partialTick) {
        // Clears first, so drones that are gone since the last frame aren't drawn again.
        FRAME.clear();
        DroneClient.drones(partialTick, FRAME);
        FxManager.drones(partialTick, FRAME);
    }

    /** Draw every snapshotted drone, camera-relative, then its glow. */
    public static void submit(PoseStack poses, SubmitNodeCollector collector, Vec3 camera) {
        // With nothing to draw, baking the model is skipped.
        if (FRAME.isEmpty()) {
            return;
        }
        warm();
        for (Drone d : FRAME) {
            // A scale at or below 0.01 is treated as invisible, as for a drone shrunk to nothing.
            if (d.scale() <= 0.01f) {
                continue;
            }
            poses.pushPose();
            // The pose stack is camera-relative, so the offset is the world position minus the
            // camera.
            poses.translate(d.center().x - camera.x, d.center().y - camera.y, d.center().z - camera.z);
            // The model's nose is +z: yaw turns it as an entity's yRot does, pitch tips it down.
            poses.mulPose(Axis.YP.rotationDegrees(-d.yaw()));
            // Recoil adds to the pitch only here, so it tips the body while Drone.nose() keeps the
            // unrecoiled direction.
            poses.mulPose(Axis.XP.rotationDegrees(d.pitch() + d.recoil()));
            poses.scale(d.scale(), d.scale(), d.scale());
            // Colour -1 is opaque white, which leaves the texture untinted. FULL_BRIGHT makes the
            // pass ignore world lighting.
            collector.submitModel(model, d, poses, RenderTypes.entityCutout(TEXTURE), FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, -1, null, 0, null);
            if (d.glow() > 0.01f) {
                // Turns glow into a grey tint clamped to 0..255. For example, glow 0.5 gives c =
                // 127 and a colour of 0xFF7F7F7F.
                int c = Math.max(0, Math.min(255, (int) (d.glow() * 255.0f)));
                // Redraws the same pose with the emissive eyes type, so the glow texture adds
                // light over the body in proportion to the tint.
                collector.submitModel(model, d, poses, RenderTypes.eyes(GLOW), FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, 0xFF000000 | c << 16 | c << 8 | c, null, 0, null);
            }
            // Popping once per drone keeps transforms from piling up across drones.
            poses.popPose();
        }
    }

    /**
     * 32x32 mesh centred on the origin, nose toward +z, +y up: a body with a lens at the nose and a
     * fin on each side (the right fin toward -x, the drone's right at yaw 0).
     */
    private static LayerDefinition mesh() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The body box spans z -4..4 and the lens runs from z 4 to 5, so the nose points to +z,
        // 5/16 of a block ahead at scale 1.
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3, -2, -4, 6, 4, 8)
                .texOffs(0, 12).addBox(-1.5f, -1, 4, 3, 2, 1), PartPose.ZERO);
        // Each fin pivots on the body's side at x -3 or 3, so zRot hinges it at its root. The
        // right fin reaches from -5 to 0 out from its pivot, and the left one mirrors it from 0 to
        // 5.
        root.addOrReplaceChild("fin_r", CubeListBuilder.create()
                .texOffs(8, 12).addBox(-5, -0.5f, -2, 5, 1, 4), PartPose.offset(-3, 0, 0));
        root.addOrReplaceChild("fin_l", CubeListBuilder.create()
                .texOffs(8, 12).mirror().addBox(0, -0.5f, -2, 5, 1, 4), PartPose.offset(3, 0, 0));
        return LayerDefinition.create(mesh, 32, 32);
    }

    /** The drone posed from a {@link Drone}: its fins droop when folded, level when spread. */
    static final class DroneModel extends Model<Drone> {

        private final ModelPart finRight;
        private final ModelPart finLeft;

        DroneModel(ModelPart root) {
            super(root, RenderTypes::entityCutout);
            // These child names must match the ones given in mesh(), or the parts can't be found.
            this.finRight = root.getChild("fin_r");
            this.finLeft = root.getChild("fin_l");
        }

        @Override
        public void setupAnim(Drone drone) {
            super.setupAnim(drone);
            // Folded, each fin hangs about 34° below level.
            float fold = 0.6f * (1.0f - Math.max(0.0f, Math.min(1.0f, drone.blend())));
            // The signs are opposite because the fins stick out on opposite sides of x, so the
            // same droop mirrors on each side.
            this.finRight.zRot = fold;
            this.finLeft.zRot = -fold;
        }
    }
}
