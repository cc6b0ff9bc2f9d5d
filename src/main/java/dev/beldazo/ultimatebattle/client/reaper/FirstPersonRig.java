package dev.beldazo.ultimatebattle.client.reaper;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.beldazo.ultimatebattle.client.BattleClient;
import dev.beldazo.ultimatebattle.client.anim.BodyPose;
import dev.beldazo.ultimatebattle.client.beast.BeastRenderer;
import dev.beldazo.ultimatebattle.client.fx.FxManager;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Draws the local player's arms, gloves and held item in first person from the live body pose.
 * The arms use the translucent skin render type; nothing else of the body is drawn. */
public final class FirstPersonRig {
    /**
     * Only static members are used, so the constructor is private.
     */
    private FirstPersonRig() {
    }

    /**
     * Time on the BattleClient.now clock when a hand was last in view. It starts far in the past,
     * so an empty-handed rig stays off until a hand is first seen.
     */
    private static float seenAt = -1000f;

    /** Whether the player is upright: not swimming, elytra-flying, riptide-spinning or sleeping. */
    public static boolean upright(LocalPlayer p, float partialTick) {
        return p.getSwimAmount(partialTick) <= 0f && !p.isFallFlying() && !p.isAutoSpinAttack() && !p.isSleeping();
    }

    /** Whether the rig replaces the first-person arms: the local player has a style, is not a beast,
     * views in first person with a skill pose that isn't hidden, and is upright. With a held item it
     * is always on; empty-handed it stays on while a hand was in view within the last second. */
    public static boolean active(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // The null check on p comes first because every later test reads p.getId().
        if (p == null || BattleClient.style(p.getId()) == null || BattleClient.localBeast() || !FxManager.localView()
                || !mc.options.getCameraType().isFirstPerson() || mc.gameRenderer.mainCamera().isDetached()
                || FxManager.skillPose(p.getId(), partialTick) == null || FxManager.hidden(p.getId(), partialTick)
                || !upright(p, partialTick)) {
            return false;
        }
        ItemStack real = FxManager.heldItem(p.getId(), partialTick);
        if (real == null) {
            real = BattleClient.heldItem(p);
        }
        if (real != null && !real.isEmpty()) {
            // The rig draws the held item at the right hand, so it stays on.
            return true;
        }
        // now and seenAt share the BattleClient.now clock, so their difference is in the same
        // units as the one-second hold.
        float now = BattleClient.now(partialTick);
        if (handsInView(mc, p, partialTick)) {
            seenAt = now;
        }
        // Empty-handed: hold the overlay for up to a second after a hand was last seen.
        return now - seenAt < 1.0f;
    }

    /** Projects both palms of the live pose through the camera and reports whether either lies
     * inside the view, at least 0.15 in front of the eye. */
    private static boolean handsInView(Minecraft mc, LocalPlayer p, float partialTick) {
        dev.beldazo.ultimatebattle.client.anim.BodyPose bp = FxManager.pose(p.getId(), partialTick);
        if (bp == null) {
            return false;
        }
        Camera cam = mc.gameRenderer.mainCamera();
        Vec3 e = cam.position();
        org.joml.Vector3fc f = cam.forwardVector();
        Vec3 F = new Vec3(f.x(), f.y(), f.z());
        // Right = forward × world up. Looking straight up or down makes this vanish, so world X is
        // used instead.
        Vec3 rawRight = F.cross(new Vec3(0, 1, 0));
        Vec3 R = rawRight.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : rawRight.normalize();
        Vec3 U = R.cross(F).normalize();
        // Tangent of half the vertical FOV. At 70° this is about 0.700; a 1920x1080 window gives
        // tanH about 1.245. The height is floored at 1 so a minimised window cannot divide by
        // zero.
        double tanV = Math.tan(Math.toRadians(mc.options.fov().get()) * 0.5);
        double tanH = tanV * mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());

        PoseStack ps = new PoseStack();
        Vec3 pos = p.getPosition(partialTick);
        // Relative to the camera position, so the palm ends up in eye-relative coordinates.
        ps.translate(pos.x - e.x, pos.y - e.y, pos.z - e.z);
        armsBase(ps, p, bp, partialTick);
        float w = net.minecraft.util.Mth.clamp(bp.weight, 0f, 1f);
        float swing = or0(bp.get(BodyPose.BODY + 1)) * w;
        float recoil = Float.isNaN(bp.get(BodyPose.BODY)) ? 0f : bp.get(BodyPose.BODY) * w;
        for (int ai = 0; ai < 2; ai++) {
            ps.pushPose();
            armAt(ps, bp, ai, w, swing, recoil, ai == 0 /*right*/ ? 5f : 5f);
            // The palm sits 10/16 along the arm's local Y axis.
            org.joml.Vector3f hp = ps.last().pose().transformPosition(new org.joml.Vector3f(0, 10f / 16f, 0));
            Vec3 rel = new Vec3(hp.x(), hp.y(), hp.z());
            double d = rel.dot(F);
            // Perspective test on a shrunken frustum. The palm must be at least 0.15 in front, at
            // most 72% of the half-height below centre, 95% above, and 85% of the half-width to
            // either side.
            if (d > 0.15 && rel.dot(U) / d > -tanV * 0.72 && rel.dot(U) / d < tanV * 0.95
                    && Math.abs(rel.dot(R) / d) < tanH * 0.85) {
                ps.popPose();
                return true;
            }
            ps.popPose();
        }
        return false;
    }

    // Player model root: body yaw, skeleton root, flip, scale, and drop the model 1.501 to its standing origin.
    private static void armsBase(PoseStack ps, LocalPlayer p, dev.beldazo.ultimatebattle.client.anim.BodyPose bp,
            float partialTick) {
        // Body yaw is interpolated between ticks so the arms follow the rendered body, not the
        // last tick.
        float bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, p.yBodyRotO, p.yBodyRot);
        ps.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180f - bodyYaw));
        dev.beldazo.ultimatebattle.client.anim.Skeleton.applyRoot(ps, bp);
        // Flips X and Y into model space, where Y points down.
        ps.scale(-1f, -1f, 1f);
        ps.scale(0.9375f, 0.9375f, 0.9375f);              // the 15/16 player model scale
        ps.translate(0f, -1.501f, 0f);                       // origin → standing feet
    }

    // One arm: moves to its shoulder pivot and applies its pose rotation.
    private static void armAt(PoseStack ps, dev.beldazo.ultimatebattle.client.anim.BodyPose bp, int ai, float w,
            float swing, float recoil, float armLenUnused) {
        // Right arm uses pose channels 6–8 and sits at side -1. Left arm uses 9–11 and sits at
        // side +1.
        boolean right = ai == 0;
        int base = right ? BodyPose.R_ARM : BodyPose.L_ARM;
        float side = right ? -1f : 1f;
        float px, pz;
        // Swing turns the 5-pixel shoulder offset around the body axis. Swing 0 gives px = ±5/16 =
        // ±0.3125 and pz = 0.
        if (Math.abs(swing) > 0.0001f) {
            float x = side * Mth.cos(swing) * 5.0f;
            float z = -side * Mth.sin(swing) * 5.0f;
            px = x / 16.0f; pz = z / 16.0f;
        } else {
            px = side * 5.0f / 16.0f; pz = 0f;
        }
        if (Math.abs(recoil) > 0.0001f) {
            // Recoil pushes the pivot backward by at most one pixel (sin ≤ 1, divided by 16).
            pz += Mth.sin(recoil) * -1.0f / 16.0f;
        }
        // Swing is added to the yaw so the arm turns with the torso. NaN channels count as 0.
        float rx = or0(bp.get(base)) * w, ry = or0(bp.get(base + 1)) * w + swing, rz = or0(bp.get(base + 2)) * w;
        // 0.125 is the 2-pixel shoulder height below the model origin.
        ps.translate(px, 0.125f, pz);
        ps.mulPose(new org.joml.Quaternionf().rotationZYX(rz, ry, rx));
    }

    private static final net.minecraft.client.renderer.item.ItemStackRenderState ITEM =
            new net.minecraft.client.renderer.item.ItemStackRenderState();

    private static net.minecraft.client.model.geom.ModelPart[] wide;
    private static net.minecraft.client.model.geom.ModelPart[] slim;
    private static net.minecraft.client.model.geom.PartPose[] widePose;
    private static net.minecraft.client.model.geom.PartPose[] slimPose;

    private static void init() {
        // Bakes once. Later calls return at once.
        if (wide != null) {
            return;
        }
        net.minecraft.client.model.geom.EntityModelSet set = Minecraft.getInstance().getEntityModels();
        net.minecraft.client.model.geom.ModelPart playerW = set.bakeLayer(net.minecraft.client.model.geom.ModelLayers.PLAYER);
        net.minecraft.client.model.geom.ModelPart playerS = set.bakeLayer(net.minecraft.client.model.geom.ModelLayers.PLAYER_SLIM);
        wide = new net.minecraft.client.model.geom.ModelPart[] { playerW.getChild("right_arm"),
                playerW.getChild("left_arm") };
        slim = new net.minecraft.client.model.geom.ModelPart[] { playerS.getChild("right_arm"),
                playerS.getChild("left_arm") };
        // Initial poses are kept before the parts are zeroed below, because submit reads the
        // shoulder pivots from them.
        widePose = new net.minecraft.client.model.geom.PartPose[] { wide[0].getInitialPose(),
                wide[1].getInitialPose() };
        slimPose = new net.minecraft.client.model.geom.PartPose[] { slim[0].getInitialPose(),
                slim[1].getInitialPose() };
        // The pose stack supplies position and rotation, so the parts themselves are zeroed.
        for (net.minecraft.client.model.geom.ModelPart part : new net.minecraft.client.model.geom.ModelPart[] {
                wide[0], wide[1], slim[0], slim[1] }) {
            part.setPos(0f, 0f, 0f);
            part.setRotation(0f, 0f, 0f);
        }
    }

    /**
     * Distance from the eye (origin) to the nearest point of the segment from elbow to palm.
     */
    private static float nearEye(org.joml.Vector3f elbow, org.joml.Vector3f palm) {
        org.joml.Vector3f ep = new org.joml.Vector3f(palm).sub(elbow);
        // Projects the origin onto the segment and clamps to its ends. A degenerate segment falls
        // back to the elbow. Example: elbow (0,0,1), palm (0,0,2) gives t = -1, clamped to 0,
        // distance 1.
        float t = ep.lengthSquared() < 1.0e-8f
                ? 0f
                : net.minecraft.util.Mth.clamp(-elbow.dot(ep) / ep.lengthSquared(), 0f, 1f);
        return new org.joml.Vector3f(elbow).add(ep.mul(t)).length();
    }

    private static float or0(float v) {
        return Float.isNaN(v) ? 0f : v;
    }

    public static void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, Vec3 camera) {
        Minecraft mc = Minecraft.getInstance();
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        // active() returns false when mc.player is null, so p is non-null below.
        if (!active(partialTick)) {
            return;
        }
        LocalPlayer p = mc.player;
        dev.beldazo.ultimatebattle.client.anim.BodyPose bp = FxManager.pose(p.getId(), partialTick);
        if (bp == null) {
            return;
        }
        // Must run before arms and pivots are read.
        init();
        PlayerSkin skin = p.getSkin();
        // Slim skins use the slim arm parts and their own pivots.
        boolean slimArms = skin.model() == PlayerModelType.SLIM;
        net.minecraft.client.model.geom.ModelPart[] arms = slimArms ? slim : wide;
        net.minecraft.client.model.geom.PartPose[] pivots = slimArms ? slimPose : widePose;
        RenderType type = RenderTypes.entityTranslucent(skin.body().texturePath());
        int light = LightCoordsUtil.getLightCoords(mc.level, BlockPos.containing(p.getEyePosition(partialTick)));
        Vec3 pos = p.getPosition(partialTick);
        float bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, p.yBodyRotO, p.yBodyRot);
        float w = net.minecraft.util.Mth.clamp(bp.weight, 0f, 1f);

        poseStack.pushPose();
        // Repeats the armsBase chain, starting from the camera-relative stack.
        poseStack.translate(pos.x - camera.x, pos.y - camera.y, pos.z - camera.z);
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - bodyYaw));
        dev.beldazo.ultimatebattle.client.anim.Skeleton.applyRoot(poseStack, bp);
        poseStack.scale(-1f, -1f, 1f);
        poseStack.scale(0.9375f, 0.9375f, 0.9375f);         // the 15/16 player model scale
        poseStack.translate(0f, -1.501f, 0f);                // origin → standing feet, model coords

        // The held item is drawn inside the right-arm loop so it follows the animated arm: the
        // scythe/cleaver presentation, or a plain held item. Its model is resolved only when present.
        float swing = or0(bp.get(BodyPose.BODY + 1)) * w;
        float recoil = Float.isNaN(bp.get(BodyPose.BODY)) ? 0f : bp.get(BodyPose.BODY) * w;
        // The FxManager-supplied item overrides the player's own held item.
        net.minecraft.world.item.ItemStack real = FxManager.heldItem(p.getId(), partialTick);
        if (real == null) {
            real = BattleClient.heldItem(p);
        }
        ScytheLayer.Spec scytheSpec = ScytheLayer.spec(real);           // Grave Scythe / Titan's Cleaver.
        boolean scythe = scytheSpec != null;
        boolean heldItem = !scythe && real != null && !real.isEmpty();  // a plain held item
        if (scythe) {
            // Scythe models resolve with no display transform, since toHand places them. A plain
            // item uses the third-person right-hand transform.
            mc.getItemModelResolver().updateForTopItem(ITEM, real,
                    net.minecraft.world.item.ItemDisplayContext.NONE, mc.level, p, p.getId());
        } else if (heldItem) {
            mc.getItemModelResolver().updateForTopItem(ITEM, real,
                    net.minecraft.world.item.ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, mc.level, p, p.getId());
        }
        dev.beldazo.ultimatebattle.client.beast.Claws claws = FxManager.claws(p.getId(), partialTick);

        // Per arm: move to the pivot (shifted by swing and recoil), then apply the arm's rotation.
        for (int ai = 0; ai < 2; ai++) {
            boolean right = ai == 0;
            int base = right ? BodyPose.R_ARM : BodyPose.L_ARM;
            float side = right ? -1f : 1f;
            float px, pz;
            if (Math.abs(swing) > 0.0001f) {
                float x = side * Mth.cos(swing) * 5.0f;
                float z = -side * Mth.sin(swing) * 5.0f;
                px = x / 16.0f; pz = z / 16.0f;
            } else {
                // Without swing, the pivot comes from the model's initial pose, in pixels.
                px = pivots[ai].x() / 16.0f; pz = pivots[ai].z() / 16.0f;
            }
            if (Math.abs(recoil) > 0.0001f) {
                pz += Mth.sin(recoil) * -1.0f / 16.0f;
            }
            float rx = or0(bp.get(base)) * w, ry = or0(bp.get(base + 1)) * w + swing, rz = or0(bp.get(base + 2)) * w;
            poseStack.pushPose();
            poseStack.translate(px, pivots[ai].y() / 16.0f, pz);
            poseStack.mulPose(new org.joml.Quaternionf().rotationZYX(rz, ry, rx));
            // Elbow at arm-local (0,0,0), palm at (0,10/16,0).
            org.joml.Matrix4f mats = poseStack.last().pose();
            org.joml.Vector3f elbow = mats.transformPosition(new org.joml.Vector3f(0f, 0f, 0f));
            org.joml.Vector3f palm = mats.transformPosition(new org.joml.Vector3f(0f, 10f / 16f, 0f));
            // Skip the arm (and its glove) when its elbow-to-palm segment passes close to the eye.
            if (nearEye(elbow, palm) > 0.28f) {
                nodeCollector.submitModelPart(arms[ai], poseStack, type, light, OverlayTexture.NO_OVERLAY, null);
                if (claws != null) {
                    BeastRenderer.submitGlove(poseStack, nodeCollector, light, arms[ai], right,
                            right ? claws.right() : claws.left(), false);
                }
            }
            // The item is drawn even when the arm is skipped, and inside the arm's push so it
            // inherits the arm transform. ITEM.isEmpty() guards a model that did not resolve.
            if (right && scythe && !ITEM.isEmpty()) {
                // The scythe/cleaver at the hand with its blended grip.
                ScytheLayer.toHand(poseStack, ScytheLayer.grip(bp, scytheSpec), ITEM, scytheSpec);
                ITEM.submit(poseStack, nodeCollector, light, OverlayTexture.NO_OVERLAY, 0);
            } else if (right && heldItem && !ITEM.isEmpty()) {
                // A plain held item at the right hand, placed with the third-person right-hand transform.
                poseStack.translate(slimArms ? 0.03125f : 0f, 0.0f, 0.0f);
                poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-90f));
                poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180f));
                // Offsets of 1, 2 and -10 pixels from the wrist after the rotations.
                poseStack.translate(0.0625f, 0.125f, -0.625f);
                ITEM.submit(poseStack, nodeCollector, light, OverlayTexture.NO_OVERLAY, 0);
            }
            // Popped per arm, so the left arm starts again from the body root.
            poseStack.popPose();
        }
        poseStack.popPose();
    }
}
