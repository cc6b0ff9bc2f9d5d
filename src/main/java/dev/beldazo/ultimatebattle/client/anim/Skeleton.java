package dev.beldazo.ultimatebattle.client.anim;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;

/**
 * Applies a {@link BodyPose} to a humanoid model: part rotations onto the model parts and the root
 * channels onto the pose stack.
 */
public final class Skeleton {

    /** Pivot height for root pitch and roll. */
    private static final float HIP_PIVOT = 0.9F;

    private Skeleton() {}

    /** Overlay any present part rotations onto the model; absent channels leave the existing rotations. */
    public static void applyParts(HumanoidModel<?> model, BodyPose pose) {
        float w = net.minecraft.util.Mth.clamp(pose.weight, 0F, 1F);
        if (w <= 0F) return;
        // Remember the body yaw before the pose so the arms can follow the change.
        float vanillaBodyY = model.body.yRot;
        // Channels run three per part: head 0, body 3, right arm 6, left arm 9, right leg 12, left
        // leg 15; root channels start at 18.
        part(model.head, pose, BodyPose.HEAD, w);
        part(model.body, pose, BodyPose.BODY, w);
        part(model.rightArm, pose, BodyPose.R_ARM, w);
        part(model.leftArm, pose, BodyPose.L_ARM, w);
        part(model.rightLeg, pose, BodyPose.R_LEG, w);
        part(model.leftLeg, pose, BodyPose.L_LEG, w);
        float by = model.body.yRot;
        // Near zero yaw the pivots keep the model's own positions; at yaw 0 these formulas would
        // give x = -5 and 5, z = 0.
        if (Math.abs(by) > 1e-4F) {
            // Arms sit 5 units off the body axis; move their pivots around with the body yaw.
            model.rightArm.x = -net.minecraft.util.Mth.cos(by) * 5F;
            model.rightArm.z = net.minecraft.util.Mth.sin(by) * 5F;
            model.leftArm.x = net.minecraft.util.Mth.cos(by) * 5F;
            model.leftArm.z = -net.minecraft.util.Mth.sin(by) * 5F;
            float d = by - vanillaBodyY;
            model.rightArm.yRot += d;
            model.leftArm.yRot += d;
        }
        // A pitched body moves the leg pivots along with its lower end.
        float p = model.body.xRot;
        // Only a body pitch set by the pose moves the legs; pitch 0.3 rad puts the leg pivots at z
        // 3.5, y 11.5, while pitch 0 gives z 0, y 12.
        if (!Float.isNaN(pose.get(BodyPose.BODY)) && Math.abs(p) > 1e-4F) {
            float z = net.minecraft.util.Mth.sin(p) * 12F;
            float y = net.minecraft.util.Mth.cos(p) * 12F;
            model.rightLeg.z = z;
            model.leftLeg.z = z;
            model.rightLeg.y = y;
            model.leftLeg.y = y;
            // ...and the shoulders shift with the pitched body.
            model.rightArm.z += net.minecraft.util.Mth.sin(p) * -1F;
            model.leftArm.z += net.minecraft.util.Mth.sin(p) * -1F;
        }
    }

    private static void part(net.minecraft.client.model.geom.ModelPart part, BodyPose pose, int base, float w) {
        float x = pose.get(base);
        // Only x is tested, so a part that sets x must also set y and z.
        if (Float.isNaN(x)) return;
        part.xRot = angleLerp(w, part.xRot, x);
        part.yRot = angleLerp(w, part.yRot, pose.get(base + 1));
        part.zRot = angleLerp(w, part.zRot, pose.get(base + 2));
    }

    /**
     * Apply the root channels as a PoseStack transform: rise and forward offset, then yaw, then pitch and
     * roll about the hip pivot.
     */
    public static void applyRoot(com.mojang.blaze3d.vertex.PoseStack ps, BodyPose pose) {
        float w = net.minecraft.util.Mth.clamp(pose.weight, 0F, 1F);
        if (w <= 0F) return;
        // Angles are wrapped before weighting, so 720 renders as 0, and 370 at weight 0.5 gives 5,
        // not 185.
        float rx = net.minecraft.util.Mth.wrapDegrees(pose.get(BodyPose.PITCH)) * w;
        float ry = net.minecraft.util.Mth.wrapDegrees(pose.get(BodyPose.ROLL)) * w;
        float rz = net.minecraft.util.Mth.wrapDegrees(pose.get(BodyPose.YAW)) * w;
        float rise = pose.get(BodyPose.LIFT) * w;
        float fwd = -(pose.get(BodyPose.FORWARD) * w);
        ps.translate(0F, rise, fwd);
        if (Math.abs(rz) > 1e-3F) ps.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-rz));
        if (Math.abs(rx) > 1e-3F || Math.abs(ry) > 1e-3F) {
            ps.translate(0F, HIP_PIVOT, 0F);
            ps.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-rx));
            ps.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(ry));
            ps.translate(0F, -HIP_PIVOT, 0F);
        }
    }

    /** Pose-blend angle lerp, shortest arc. */
    static float angleLerp(float t, float a, float b) {
        // The difference is wrapped in degrees so the blend takes the short way: a = 3.0 and b =
        // -3.0 rad differ by 343.8 degrees, which wraps to -16.2. t = 1 yields b; t = 0 yields a.
        return b + net.minecraft.util.Mth.wrapDegrees((a - b) * (180F / Mth.PI)) * (Mth.PI / 180F) * (1F - t);
    }
}
