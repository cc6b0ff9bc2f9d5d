/*
 * Draws the beast model, a clawed forearm and a three-claw glove by submitting models to a
 * SubmitNodeCollector. Every public entry point calls init first; init bakes all models once into
 * shared static fields and builds the part chains used by joints. submitBeast and joints apply the
 * same root transform: yaw turn, scale, axis flip and offset. Because of that, joint positions
 * line up with the drawn body. Each nested Model subclass turns its state into part rotations in
 * setupAnim, and the collector draws it with those rotations.
 */
package dev.beldazo.ultimatebattle.client.beast;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders the Abyss Beast: {@link #submitBeast} draws the posed beast model, {@link #submitGlove}
 * the three-claw glove over an arm part, and {@link #submitBeastArm} a clawed forearm over a bone.
 * Models are baked lazily on first use.
 */
public final class BeastRenderer {

    /**
     * Base size, multiplied by frame.scale() in both submitBeast and joints, so the two stay
     * consistent.
     */
    public static final float SCALE = 0.92f;

    public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("ultimate_battle", "textures/entity/abyss_beast.png");
    public static final Identifier GLOW = Identifier.fromNamespaceAndPath("ultimate_battle", "textures/entity/abyss_beast_glow.png");
    public static final Identifier GLOVES = Identifier.fromNamespaceAndPath("ultimate_battle", "textures/entity/abyss_gloves.png");
    public static final Identifier GLOVES_GLOW = Identifier.fromNamespaceAndPath("ultimate_battle", "textures/entity/abyss_gloves_glow.png");

    /**
     * Packed light with block and sky light both at maximum, so the glow passes ignore world
     * lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Stays null until the first init, and init uses its null state as the only "not yet baked"
     * check.
     */
    private static BeastModel beast;
    /** Part chains from the root to each of the 56 posed parts, in pose-array order. */
    private static final ModelPart[][] PATHS = new ModelPart[56][];

    /**
     * Claw models come from a second BeastMesh bake, so they do not use the beast's own part
     * instances; side 1 or -1 mirrors their sideways claw tilt.
     */
    private static ClawModel clawRight;
    private static ClawModel clawLeft;
    private static GloveModel gloveRight;
    private static GloveModel gloveLeft;

    private BeastRenderer() {
    }

    /**
     * Lets callers bake every model ahead of the first frame instead of during it.
     */
    public static void warm() {
        init();
    }

    private static void init() {
        if (beast == null) {
            beast = new BeastModel(BeastMesh.create().bakeRoot());
            // The 56 here must match the size of PATHS and the entries in BeastMesh.PARTS.
            for (int i = 0; i < 56; i++) {
                PATHS[i] = path(beast.root(), BeastMesh.PARTS[i]);
            }
            ModelPart clawRoot = BeastMesh.create().bakeRoot();
            clawRight = new ClawModel(find(clawRoot, "forearm_r"), "_r", 1.0f);
            clawLeft = new ClawModel(find(clawRoot, "forearm_l"), "_l", -1.0f);
            // The flag passed to GloveMesh.create matches GloveModel's left flag: false gives the
            // right glove, true the left.
            gloveRight = new GloveModel(GloveMesh.create(false).bakeRoot(), false);
            gloveLeft = new GloveModel(GloveMesh.create(true).bakeRoot(), true);
        }
    }

    /** Submit the beast through the given state. */
    public static void submitBeast(LivingEntityRenderState state, BeastFrame frame, PoseStack pose, SubmitNodeCollector collector) {
        init();
        pose.pushPose();
        // Turns the model to face the entity; for example, yaw 0 gives a 180 degree turn and yaw
        // 90 gives 90.
        pose.mulPose(Axis.YP.rotationDegrees(180.0f - frame.yaw()));
        float scale = SCALE * frame.scale();
        pose.scale(scale, scale, scale);
        // Flips X and Y into model space, then shifts by 1.501. joints repeats these exact steps,
        // so any change here must also be made there.
        pose.scale(-1.0f, -1.0f, 1.0f);
        pose.translate(0.0f, -1.501f, 0.0f);
        // Clamps reveal to 0..1, so the tint and glow below stay in range.
        float reveal = Math.max(0.0f, Math.min(1.0f, frame.reveal()));
        // The body tint runs from dark to white. At reveal 0, grey(0.08) gives 20 (0x14), so the
        // tint is 0xFF141414; at reveal 1 it is 0xFFFFFFFF.
        int tint = 0xFF000000 | grey(0.08f + 0.92f * reveal);
        collector.submitModel(beast, frame, pose, RenderTypes.entityCutout(TEXTURE), state.lightCoords,
                OverlayTexture.NO_OVERLAY, tint, null, state.outlineColor, null);
        // Glow markings brighten quadratically with the reveal.
        float ignite = reveal * reveal;
        // The glow pass is skipped below 0.01, which means reveal under 0.1. At reveal 0.5, ignite
        // is 0.25 and the glow grey is 63.
        if (ignite > 0.01f) {
            collector.submitModel(beast, frame, pose, RenderTypes.eyes(GLOW), FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, 0xFF000000 | grey(ignite), null, 0, null);
        }
        // Swirling fire burn over the model.
        if (frame.burn() > 0.01f) {
            // A pivot of -0.2 centres the 1.04 enlargement on the beast's model-space height.
            Burn.submit(beast, frame, pose, collector, frame.burn(), -0.2f);
        }
        pose.popPose();
    }

    /** Submit a glove over a bare entity-model arm part (first-person hand or a player limb). */
    public static void submitGlove(PoseStack pose, SubmitNodeCollector collector, int light, ModelPart arm, boolean right, float extend, boolean firstPerson) {
        init();
        pose.pushPose();
        // Moves into the arm part's local frame, so the glove follows the arm's current rotation
        // and position.
        arm.translateAndRotate(pose);
        GloveModel model = right ? gloveRight : gloveLeft;
        GlovePose glove = new GlovePose(extend, firstPerson);
        // Tint -1 is 0xFFFFFFFF, which is opaque white and leaves the texture unchanged.
        collector.submitModel(model, glove, pose, RenderTypes.entityCutout(GLOVES),
                light, OverlayTexture.NO_OVERLAY, -1, null, 0, null);
        // Second, full-bright pass for the glow texture.
        collector.submitModel(model, glove, pose, RenderTypes.eyes(GLOVES_GLOW),
                FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1, null, 0, null);
        pose.popPose();
    }

    /** Submit the claw model onto one Beast bone. */
    public static void submitBeastArm(PoseStack pose, SubmitNodeCollector collector, int light, ModelPart bone, boolean right) {
        init();
        pose.pushPose();
        bone.translateAndRotate(pose);
        // Offset one pixel sideways and one pixel up from the bone origin.
        pose.translate((right ? -1.0f : 1.0f) / 16.0f, -0.0625f, 0.0f);
        pose.scale(0.8f, 0.8f, 0.8f);
        ClawModel model = right ? clawRight : clawLeft;
        // State 1.0 means fully extended, so ClawModel.setupAnim adds no extra curl.
        collector.submitModel(model, 1.0f, pose, RenderTypes.entityCutout(TEXTURE),
                light, OverlayTexture.NO_OVERLAY, -1, null, 0, null);
        collector.submitModel(model, 1.0f, pose, RenderTypes.eyes(GLOW),
                FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1, null, 0, null);
        pose.popPose();
    }

    /**
     * Scales v to 0..255, clamps it, and repeats it in all three colour bytes with no alpha;
     * callers OR in 0xFF000000. For example, v = 0.5 gives 127, which is 0x7F7F7F.
     */
    private static int grey(float v) {
        int c = Math.max(0, Math.min(255, (int) (v * 255.0f)));
        return c << 16 | c << 8 | c;
    }

    /** Joint origins of the posed model, relative to the entity position. */
    public static Vec3[] joints(BeastFrame frame) {
        // Uses the same root transform as submitBeast, but on a fresh PoseStack, so no push is
        // needed. Posing the model first makes each joint reflect this frame's rotations. Results
        // are in entity-local units, already turned by yaw and scaled.
        init();
        PoseStack pose = new PoseStack();
        pose.mulPose(Axis.YP.rotationDegrees(180.0f - frame.yaw()));
        float scale = SCALE * frame.scale();
        pose.scale(scale, scale, scale);
        pose.scale(-1.0f, -1.0f, 1.0f);
        pose.translate(0.0f, -1.501f, 0.0f);
        beast.setupAnim(frame);
        // Holds one origin per posed part, in the same order as the pose array.
        Vec3[] out = new Vec3[PATHS.length];
        for (int i = 0; i < PATHS.length; i++) {
            pose.pushPose();
            // top has to be applied first, because each chain in PATHS stops below the "root"
            // part.
            beast.top.translateAndRotate(pose);
            for (ModelPart part : PATHS[i]) {
                part.translateAndRotate(pose);
            }
            // Transforms the local origin through the whole chain, which gives that joint's
            // position relative to the entity.
            Vector3f origin = pose.last().pose().transformPosition(0.0f, 0.0f, 0.0f, new Vector3f());
            out[i] = new Vec3(origin.x(), origin.y(), origin.z());
            pose.popPose();
        }
        return out;
    }

    /**
     * Walks up BeastMesh.PARENTS from the part until it reaches "root", inserting at the front
     * each time. The result runs from the root side down to the part and does not include the
     * "root" part itself.
     */
    private static ModelPart[] path(ModelPart root, String part) {
        List<ModelPart> parts = new ArrayList<>();
        String name = part;
        while (!name.equals("root")) {
            parts.add(0, find(root, name));
            name = BeastMesh.PARENTS[BeastAnim.index(name)];
        }
        return parts.toArray(new ModelPart[0]);
    }

    /**
     * Resolves a part by recursing up its parents to root.getChild("root"), then descending one
     * getChild per level. A name missing from the mesh fails inside getChild.
     */
    static ModelPart find(ModelPart root, String part) {
        int index = BeastAnim.index(part);
        String parent = BeastMesh.PARENTS[index];
        ModelPart parentPart = parent.equals("root") ? root.getChild("root") : find(root, parent);
        return parentPart.getChild(part);
    }

    /** Beast model: 56 part rotations from the pose array, then the root row. */
    static final class BeastModel extends Model<BeastFrame> {

        /**
         * The "root" child; it takes the whole-body offset and rotation from the pose array's last
         * row.
         */
        private final ModelPart top;
        private final ModelPart[] parts = new ModelPart[56];

        BeastModel(ModelPart root) {
            super(root, RenderTypes::entityCutout);
            this.top = root.getChild("root");
            for (int i = 0; i < this.parts.length; i++) {
                this.parts[i] = find(root, BeastMesh.PARTS[i]);
            }
        }

        @Override
        public void setupAnim(BeastFrame state) {
            super.setupAnim(state);
            float[] pose = state.pose();
            for (int i = 0; i < this.parts.length; i++) {
                ModelPart part = this.parts[i];
                part.xRot += (float) Math.toRadians(pose[i * 3]);
                part.yRot += (float) Math.toRadians(pose[i * 3 + 1]);
                part.zRot += (float) Math.toRadians(pose[i * 3 + 2]);
            }
            // 168 is 56 parts times 3 angles, the start of the root row.
            int root = 168;
            // Root offsets are added as they are, in model units; only the two root angles are
            // converted from degrees.
            this.top.x += pose[root];
            this.top.y += pose[root + 1];
            this.top.z += pose[root + 2];
            this.top.xRot += (float) Math.toRadians(pose[root + 3]);
            this.top.yRot += (float) Math.toRadians(pose[root + 4]);
        }
    }

    /** Glove blend; extend is clamped to [0, 1.2]. */
    record GlovePose(float extend, boolean firstPerson) {
    }

    /** Three-claw glove, each claw a chain of three parts. */
    static final class GloveModel extends Model<GlovePose> {

        /**
         * Fixed first-person claw angles, in degrees.
         */
        private static final float FP_ROOT_X = -115.0f;
        private static final float FP_ROOT_Z = -15.0f;
        private static final float[] FP_BENDS = {-25.0f, -30.0f};

        private final ModelPart[] claws = new ModelPart[3];
        /**
         * For each claw, holds its middle and tip segments; claws holds the proximal one.
         */
        private final ModelPart[][] joints = new ModelPart[3][2];
        private final float side;

        GloveModel(ModelPart root, boolean left) {
            super(root, RenderTypes::entityCutout);
            // side mirrors the first-person sideways tilt: -15 degrees for the right glove and +15
            // for the left.
            this.side = left ? -1.0f : 1.0f;
            ModelPart glove = root.getChild("glove");
            for (int i = 0; i < 3; i++) {
                this.claws[i] = glove.getChild("claw" + i + "_0");
                this.joints[i][0] = this.claws[i].getChild("claw" + i + "_1");
                this.joints[i][1] = this.joints[i][0].getChild("claw" + i + "_2");
            }
        }

        @Override
        public void setupAnim(GlovePose state) {
            super.setupAnim(state);
            // Clamps extend to 0..1.2.
            float x = Math.max(0.0f, Math.min(1.2f, state.extend()));
            for (int i = 0; i < 3; i++) {
                ModelPart proximal = this.claws[i];
                // Stretches the proximal segment lengthwise. x = 0 gives 1.0, x = 1 gives 1.75,
                // and x = 1.2 gives 1.9.
                proximal.yScale = 1.0f + 0.75f * x;
                if (state.firstPerson()) {
                    // Fixed dual-bend pose, mirrored by side.
                    proximal.xRot = (float) Math.toRadians(FP_ROOT_X + 14.0f * x);
                    proximal.zRot = (float) Math.toRadians(FP_ROOT_Z * this.side);
                    for (int j = 0; j < 2; j++) {
                        this.joints[i][j].xRot = (float) Math.toRadians(FP_BENDS[j]);
                    }
                } else {
                    // Third person bends from the mesh's rest angle instead, so x = 1 tips the
                    // claw a further -14 degrees.
                    proximal.xRot -= (float) Math.toRadians(14.0f * x);
                }
            }
        }
    }

    /** A forearm with its three three-part claws. */
    static final class ClawModel extends Model<Float> {

        /**
         * Claw angles in degrees: the root angle and tilt, then the middle and tip bends.
         */
        private static final float ROOT_X = -120.0f;
        private static final float ROOT_Z = -20.0f;
        private static final float[] BENDS = {-25.0f, -30.0f};

        private final ModelPart forearm;
        /**
         * Nine parts, three per claw (a, b, c): the proximal segment at 3k, then the middle, then
         * the tip.
         */
        private final ModelPart[] claws = new ModelPart[9];
        private final float side;

        ClawModel(ModelPart forearm, String suffix, float side) {
            // The forearm is the model root, so only it and its children are drawn.
            super(forearm, RenderTypes::entityCutout);
            this.forearm = forearm;
            this.side = side;
            ModelPart hand = forearm.getChild("hand" + suffix);
            int i = 0;
            for (String letter : new String[]{"a", "b", "c"}) {
                ModelPart prox = hand.getChild("claw_" + letter + suffix);
                ModelPart mid = prox.getChild("claw_" + letter + "2" + suffix);
                this.claws[i] = prox;
                this.claws[i + 1] = mid;
                this.claws[i + 2] = mid.getChild("claw_" + letter + "3" + suffix);
                i += 3;
            }
        }

        @Override
        public void setupAnim(Float extend) {
            super.setupAnim(extend);
            // Zeroing the forearm's offset and rotation places it exactly at the bone transform
            // the caller applied, rather than at its mesh position.
            this.forearm.x = 0.0f;
            this.forearm.y = 0.0f;
            this.forearm.z = 0.0f;
            this.forearm.xRot = 0.0f;
            this.forearm.yRot = 0.0f;
            this.forearm.zRot = 0.0f;
            // Curl amount: extend 1 or more gives 0, and extend 0 gives 1. At 1, each root goes to
            // -170 degrees and each middle segment to -65.
            float x = 1.0f - Math.min(1.0f, extend);
            // Curl the claws further the less they are extended.
            for (int i = 0; i < 9; i += 3) {
                this.claws[i].xRot = (float) Math.toRadians(ROOT_X - 50.0f * x);
                this.claws[i].zRot = (float) Math.toRadians(ROOT_Z * this.side);
                this.claws[i + 1].xRot = (float) Math.toRadians(BENDS[0] - 40.0f * x);
                // The tip bend stays fixed at -30 degrees whatever the extension.
                this.claws[i + 2].xRot = (float) Math.toRadians(BENDS[1]);
            }
        }
    }
}
