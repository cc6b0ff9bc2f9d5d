// Stand-in for the host (Minecraft): the humanoid body (head, body, arms, legs) posed from a humanoid render state:
// head turn, walk swing, crouch and the attack swing of the main arm.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

public class HumanoidModel<T extends HumanoidRenderState> extends Model<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        super(root, RenderTypes::entityCutoutCull);
        this.head = root.getChild("head");
        this.hat = head.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /** The 64x64 skin layout: head 8 cubed on the neck, 12-tall body, arms and legs. */
    public static MeshDefinition createMesh(CubeDeformation grow, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition head = root.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8, grow), PartPose.offset(0, yOffset, 0));
        head.addOrReplaceChild("hat",
                CubeListBuilder.create().texOffs(32, 0).addBox(-4, -8, -4, 8, 8, 8, grow.extend(0.5F)), PartPose.ZERO);
        root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(16, 16).addBox(-4, 0, -2, 8, 12, 4, grow), PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(40, 16).addBox(-3, -2, -2, 4, 12, 4, grow), PartPose.offset(-5, 2 + yOffset, 0));
        root.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(40, 16).mirror().addBox(-1, -2, -2, 4, 12, 4, grow), PartPose.offset(5, 2 + yOffset, 0));
        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create().texOffs(0, 16).addBox(-2, 0, -2, 4, 12, 4, grow), PartPose.offset(-1.9F, 12 + yOffset, 0));
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create().texOffs(0, 16).mirror().addBox(-2, 0, -2, 4, 12, 4, grow), PartPose.offset(1.9F, 12 + yOffset, 0));
        return mesh;
    }

    @Override
    public void setupAnim(T state) {
        super.setupAnim(state);
        head.yRot = state.yRot * Mth.DEG_TO_RAD;
        head.xRot = state.isFallFlying || state.swimAmount > 0 ? -Mth.PI / 4 : state.xRot * Mth.DEG_TO_RAD;
        // Walking: arms and legs swing in opposite phase, as far as the walk speed says.
        float phase = state.walkAnimationPos * 0.66F;
        float speed = Math.min(1F, state.walkAnimationSpeed);
        // The arms only swing for walking here. The game's humanoid model also poses them for what
        // the hands hold (a bow, a crossbow, blocking and the like) and bobs them gently while
        // idle.
        rightArm.xRot = Mth.cos(phase + Mth.PI) * speed;
        leftArm.xRot = Mth.cos(phase) * speed;
        rightLeg.xRot = Mth.cos(phase) * 1.4F * speed;
        leftLeg.xRot = Mth.cos(phase + Mth.PI) * 1.4F * speed;
        if (state.isPassenger) {
            rightArm.xRot -= Mth.PI / 5;
            leftArm.xRot -= Mth.PI / 5;
            rightLeg.xRot = leftLeg.xRot = -1.4F;
            rightLeg.yRot = Mth.PI / 10;
            leftLeg.yRot = -Mth.PI / 10;
        }
        if (state.attackTime > 0) {
            // The main arm swings down and across while the body twists into the blow.
            ModelPart arm = state.mainArm == HumanoidArm.LEFT ? leftArm : rightArm;
            float side = state.mainArm == HumanoidArm.LEFT ? -1F : 1F;
            float swing = Mth.sin(state.attackTime * Mth.PI);
            body.yRot = Mth.sin((float) Math.sqrt(state.attackTime) * Mth.TWO_PI) * 0.2F * side;
            arm.xRot -= swing * 1.2F + 0.3F * swing;
            arm.yRot += body.yRot * 2F;
            arm.zRot += Mth.sin(state.attackTime * Mth.PI) * -0.4F * side;
        }
        if (state.isCrouching) {
            body.xRot = 0.5F;
            rightArm.xRot += 0.4F;
            leftArm.xRot += 0.4F;
            rightLeg.z = leftLeg.z = 4F;
            rightLeg.y = leftLeg.y = 12.2F;
            // These lines set fixed heights, where the game's model adds its crouch offsets to the
            // baked pose. The two agree only for the plain layout: slim arms baked at y 2.5 end at
            // 5.2 here rather than at 2.5 + 3.2 = 5.7.
            head.y = 4.2F;
            body.y = 3.2F;
            rightArm.y = leftArm.y = 5.2F;
        }
    }
}
