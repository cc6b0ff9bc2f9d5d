package dev.beldazo.ultimatebattle.client.reaper;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.client.anim.BodyPose;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * Render layer that draws the Grave Scythe or Titan's Cleaver in the avatar's right hand, from the
 * {@link Hold} data attached to the avatar render state. The geometry of each item comes from its
 * {@link Spec}.
 */
public final class ScytheLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /** Blade geometry of a held item: butt and head points (pixel coordinates on a 64 grid mapped
     * to model space), scale, default grip carry and the base rotation derived from the butt-to-head
     * direction. */
    public record Spec(float buttX, float buttY, float headX, float headY, float scale, float[] carry,
                       Quaternionf base) {
        /**
         * Maps a 64-pixel grid to model units centred on 0, with Y flipped. The scythe butt (7,57)
         * becomes (-0.390625, -0.390625) and its head (49,12) becomes (0.265625, 0.3125).
         */
        static Spec of(float bx, float by, float hx, float hy, float s, float[] carry) {
            float buttX = bx / 64.0f - 0.5f, buttY = 0.5f - by / 64.0f;
            float headX = hx / 64.0f - 0.5f, headY = 0.5f - hy / 64.0f;
            return new Spec(buttX, buttY, headX, headY, s, carry,
                    ScytheLayer.base(headX - buttX, headY - buttY));
        }
    }

    /**
     * gx, gy and gz are grip angles in degrees. slide is the fraction of the way from butt to head
     * that sits in the hand.
     */
    public record Hold(ItemStackRenderState item, Spec spec, float gx, float gy, float gz,
            float slide) {
        public static final RenderStateDataKey<Hold> KEY = RenderStateDataKey.create(() -> "ultimate_battle:scythe");
    }

    /**
     * carry is {gx, gy, gz in degrees, slide}.
     */
    public static final Spec SCYTHE = Spec.of(7f, 57f, 49f, 12f, ScytheLayer.SCALE,
            new float[] { 77f, -2.5f, 170f, 0.10f });
    public static final Spec CLEAVER = Spec.of(5.5f, 58.5f, 59f, 5f, 2.0f,
            new float[] { 69.4f, 11.7f, -179.8f, 0.12f });
    public static final float SCALE = 2.3f;

    public ScytheLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    /** The presentation a stack draws with, or {@code null} for any other item. */
    public static Spec spec(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        if (stack.is(UltimateBattle.GRAVE_SCYTHE)) return SCYTHE;
        if (stack.is(UltimateBattle.TITAN_CLEAVER)) return CLEAVER;
        return null;
    }

    /** Base rotation built from the normalized butt-to-head direction (lx, ly). */
    private static Quaternionf base(float lx, float ly) {
        // Butt and head must differ, or m is 0 and the division yields NaN.
        float m = (float) Math.sqrt(lx * lx + ly * ly);
        lx /= m; ly /= m;
        float ux = -ly, uy = lx;
        float ax = 0f, ay = -ux, az = -lx;
        float bx = 0f, by = -uy, bz = -ly;
        // The columns are a, b and a × b. a and b are orthogonal unit vectors, so this is a proper
        // rotation, as setFromNormalized requires.
        Matrix3f r = new Matrix3f(ax, ay, az, bx, by, bz, ay * bz - az * by, az * bx - ax * bz,
                ax * by - ay * bx);
        return new Quaternionf().setFromNormalized(r);
    }

    /**
     * One render state per entity id, so avatars never share resolved models. An entry is removed
     * once its entity holds a non-spec item, or by clear().
     */
    private static final Map<Integer, ItemStackRenderState> STATES = new HashMap<>();

    /**
     * Resolves the held item's render state for the entity and its grip. Returns null and drops the
     * cached state when the stack has no {@link Spec}.
     */
    public static Hold prepare(LivingEntity player, ItemStack stack, dev.beldazo.ultimatebattle.client.anim.BodyPose bp) {
        Spec spec = spec(stack);
        if (spec == null) {
            STATES.remove(player.getId());
            return null;
        }
        ItemStackRenderState state = STATES.computeIfAbsent(player.getId(), id -> new ItemStackRenderState());
        Minecraft mc = Minecraft.getInstance();
        mc.getItemModelResolver().updateForTopItem(state, stack,
                ItemDisplayContext.NONE, mc.level, player, player.getId());
        float[] m = grip(bp, spec);
        return new Hold(state, spec, m[0], m[1], m[2], m[3]);
    }

    /**
     * The hand grip {@code {gx, gy, gz, slide}}: the spec's carry blended toward the pose's held-item
     * channels by the pose weight. Missing channels fall back to the carry; when all three angles are
     * present the rotation is slerped instead of lerped. Returns the plain carry when {@code bp} is null.
     */
    public static float[] grip(dev.beldazo.ultimatebattle.client.anim.BodyPose bp, Spec spec) {
        float[] carry = spec.carry();
        float[] out = carry.clone();
        if (bp == null) return out;
        float w = Math.max(0f, Math.min(1f, bp.weight));
        // Sized 30 so the grip values sit at their BodyPose indices 26–29 for slerpGrip.
        float[] rawA = new float[30], rawB = new float[30];
        float[] target = new float[30];
        boolean haveGrip = true;
        for (int i = 0; i < 4; i++) {
            float channel = bp.get(BodyPose.GRIP_X + i);          // the held-item channel
            // The slide channel always counts as present, so only the three angles decide whether
            // to slerp.
            boolean has = !Float.isNaN(channel) || i == 3;
            haveGrip &= has;
            rawA[BodyPose.GRIP_X + i] = carry[i];
            float target0 = Float.isNaN(channel) ? carry[i] : channel;
            target[BodyPose.GRIP_X + i] = target0;
            // Example: carry 77, target 97, w 0.5 gives 87.
            out[i] = carry[i] + (target0 - carry[i]) * w;                 // fallback: plain per-component
            rawB[BodyPose.GRIP_X + i] = out[i];
        }
        if (haveGrip) {
            // The slerp replaces only the three angles. Slide keeps its linear blend.
            BodyPose.slerpGrip(rawA, target, w, rawB);
            out[0] = rawB[BodyPose.GRIP_X]; out[1] = rawB[BodyPose.GRIP_Y]; out[2] = rawB[BodyPose.GRIP_Z];
        }
        return out;
    }

    // Grip rotation → base rotation → scale → slide along butt-to-head → recentre on the model bounds.
    static void toHand(PoseStack ps, float[] m, ItemStackRenderState item, Spec sp) {
        // Degrees to radians.
        float d = Mth.DEG_TO_RAD;
        // Shoulder pivot to hand: -1 pixel in X, 10 pixels along the arm.
        ps.translate(-0.0625f, 0.625f, 0f);
        ps.mulPose(new Quaternionf().rotationZYX(m[2] * d, m[1] * d, m[0] * d));
        ps.mulPose(sp.base());
        ps.scale(sp.scale(), sp.scale(), sp.scale());
        float ax = sp.buttX() + (sp.headX() - sp.buttX()) * m[3];
        float ay = sp.buttY() + (sp.headY() - sp.buttY()) * m[3];
        // Moves the slide point to the origin so that point of the blade sits in the hand.
        ps.translate(-ax, -ay, 0f);
        AABB b = item.getModelBoundingBox();
        // Recentres on the model's bounding box, in the already scaled and rotated space.
        ps.translate(-b.getCenter().x, -b.getCenter().y, -b.getCenter().z);
    }

    public static void clear() {
        STATES.clear();
    }

    @Override
    public void submit(PoseStack ps, SubmitNodeCollector queue, int light,
                       AvatarRenderState state, float yRot, float xRot) {
        Hold p = ((FabricRenderState) state).getData(Hold.KEY);
        // Nothing is drawn for invisible avatars or an item that did not resolve.
        if (p == null || state.isInvisible || p.item().isEmpty()) return;

        ps.pushPose();
        getParentModel().rightArm.translateAndRotate(ps);     // right-hand attachment
        toHand(ps, new float[] { p.gx(), p.gy(), p.gz(), p.slide() }, p.item(), p.spec());
        // Drawn with the avatar's outline colour.
        p.item().submit(ps, queue, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
        ps.popPose();
    }
}
