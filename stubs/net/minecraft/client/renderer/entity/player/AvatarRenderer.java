// Stand-in for the host (Minecraft): renderer of players (avatars): the player model in the avatar's skin, its held
// items, swim and glide turns, and the first-person hands.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class AvatarRenderer<T extends Avatar> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
    private final ItemModelResolver itemModelResolver;

    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER)), 0.5F);
        this.itemModelResolver = context.getItemModelResolver();
        // Only the held-item layer is added, unlike Minecraft, which also gives players armour,
        // cape, elytra, stuck arrows, parrots and other layers.
        addLayer(new ItemInHandLayer<>(this));
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(T avatar, AvatarRenderState state, float partialTick) {
        super.extractRenderState(avatar, state, partialTick);
        state.skin = avatar instanceof AbstractClientPlayer player ? player.getSkin() : PlayerSkin.DEFAULT_WIDE;
        state.mainArm = avatar.getMainArm();
        state.attackTime = avatar.getAttackAnim(partialTick);
        state.isCrouching = avatar.isCrouching();
        state.isFallFlying = avatar.isFallFlying();
        state.isVisuallySwimming = avatar.isVisuallySwimming();
        state.swimAmount = avatar.getSwimAmount(partialTick);
        state.isPassenger = avatar.isPassenger();
        state.isUsingItem = avatar.isUsingItem();
        boolean rightMain = state.mainArm == HumanoidArm.RIGHT;
        ItemStack right = avatar.getItemInHand(rightMain ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
        ItemStack left = avatar.getItemInHand(rightMain ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        itemModelResolver.updateForLiving(state.rightHandItemState, right, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, avatar);
        itemModelResolver.updateForLiving(state.leftHandItemState, left, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, avatar);
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }

    /** A crouching avatar is drawn two pixels lower. */
    @Override
    public Vec3 getRenderOffset(AvatarRenderState state) {
        return state.isCrouching ? new Vec3(0, state.scale * -2F / 16F, 0) : Vec3.ZERO;
    }

    /** The player model is drawn at 15/16 size. */
    @Override
    protected void scale(AvatarRenderState state, PoseStack poseStack) {
        poseStack.scale(0.9375F, 0.9375F, 0.9375F);
    }

    /** Besides the body turn: a swimmer or glider lies forward along its pitch. */
    @Override
    protected void setupRotations(AvatarRenderState state, PoseStack poseStack, float bodyRot, float scale) {
        super.setupRotations(state, poseStack, bodyRot, scale);
        if (state.isFallFlying) {
            // The full tilt applies at once and with no roll into turns, unlike Minecraft, which
            // eases the tilt in over the first ticks of gliding.
            poseStack.mulPose(Axis.XP.rotationDegrees(-90F - state.xRot));
        } else if (state.swimAmount > 0F) {
            // Minecraft tilts by -90 - xRot only while in water and by a flat -90 otherwise; here
            // the pitch is always used.
            poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(state.swimAmount, 0F, -90F - state.xRot)));
            if (state.isVisuallySwimming) poseStack.translate(0F, -1F, 0.3F);
        }
    }

    public void renderRightHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skinTexture, boolean sleeve) {
        renderHand(poseStack, collector, light, skinTexture, getModel().rightArm, sleeve);
    }

    public void renderLeftHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skinTexture, boolean sleeve) {
        renderHand(poseStack, collector, light, skinTexture, getModel().leftArm, sleeve);
    }

    /** One first-person arm in its rest pose, sleeve overlay shown or not. */
    private void renderHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skinTexture,
                            ModelPart arm, boolean sleeve) {
        PlayerModel model = getModel();
        arm.resetPose();
        arm.visible = true;
        (arm == model.rightArm ? model.rightSleeve : model.leftSleeve).visible = sleeve;
        collector.submitModelPart(arm, poseStack, RenderTypes.entityTranslucent(skinTexture), light,
                OverlayTexture.NO_OVERLAY, null);
    }
}
