package dev.beldazo.ultimatebattle.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.beldazo.ultimatebattle.client.BattleClient;
import dev.beldazo.ultimatebattle.client.anim.BodyPose;
import dev.beldazo.ultimatebattle.client.anim.Skeleton;
import dev.beldazo.ultimatebattle.client.anim.SwimPose;
import dev.beldazo.ultimatebattle.client.beast.BeastFrame;
import dev.beldazo.ultimatebattle.client.beast.Burn;
import dev.beldazo.ultimatebattle.client.beast.Claws;
import dev.beldazo.ultimatebattle.client.fx.FxManager;
import dev.beldazo.ultimatebattle.client.reaper.ScytheLayer;
import dev.beldazo.ultimatebattle.client.valkyrie.KneeLayer;
import dev.beldazo.ultimatebattle.client.valkyrie.WingFrame;
import dev.beldazo.ultimatebattle.client.valkyrie.WingRig;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands the mod's per-frame avatar data to the render state, and applies its root offsets in the
 *  avatar's own transform space. */
@Mixin(AvatarRenderer.class)
abstract class AvatarRotationMixin {

    /**
     * At TAIL vanilla's state is complete; every key is written each frame, null when it does not
     * apply. The full descriptor pins the Avatar overload.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;"
            + "Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V", at = @At("TAIL"))
    private void ultimateBattle$extract(
            Avatar avatar, AvatarRenderState state, float partialTick, CallbackInfo ci
    ) {
        FabricRenderState data = (FabricRenderState) state;
        int id = avatar.getId();
        BodyPose pose = FxManager.pose(id, partialTick);
        data.setData(BodyPose.KEY, pose);
        // The knees bend as far as the pose's weight blends its limbs.
        float w = pose == null ? 0f : Mth.clamp(pose.weight, 0f, 1f);
        data.setData(KneeLayer.Knees.KEY, pose == null || Float.isNaN(pose.get(BodyPose.R_KNEE)) ? null
                : new KneeLayer.Knees(w * pose.get(BodyPose.R_KNEE), w * pose.get(BodyPose.L_KNEE)));
        // The swim pose fades as a skill pose takes over; the shift replaces vanilla's swim drop.
        float keep = SwimPose.keep(id, partialTick);
        data.setData(SwimPose.SHIFT, state.isVisuallySwimming ? keep : null);
        state.isVisuallySwimming = false;
        state.swimAmount *= keep;
        data.setData(WingFrame.KEY, WingRig.frame(avatar, partialTick)); // steps the rig first
        data.setData(WingFrame.HOVER, WingRig.hover(avatar));
        data.setData(Claws.KEY, FxManager.claws(id, partialTick));
        data.setData(Burn.KEY, FxManager.burn(id, partialTick));
        data.setData(BeastFrame.KEY, FxManager.beast(id, partialTick));
        // An effect's item wins over the battle's held item, as in first person.
        ItemStack held = FxManager.heldItem(id, partialTick);
        data.setData(ScytheLayer.Hold.KEY,
                ScytheLayer.prepare(avatar, held != null ? held : BattleClient.heldItem(avatar), pose));
    }

    /**
     * The full descriptor pins the AvatarRenderState overload. At TAIL these offsets compose after
     * vanilla's rotations, so they move the body in its rotated frame.
     */
    @Inject(method = "setupRotations(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;FF)V", at = @At("TAIL"))
    private void ultimateBattle$root(
            AvatarRenderState state, PoseStack poseStack, float bodyRot, float scale, CallbackInfo ci
    ) {
        // Swimming.
        Float shift = ((FabricRenderState) state).getData(SwimPose.SHIFT);
        // Missing data reads as null, and non-positive values are skipped. A shift of 1 moves 1
        // down and 0.3 forward.
        if (shift != null && shift > 0f) {
            poseStack.translate(0.0F, -shift, 0.3F * shift); // down and forward
        }
        Float hover = ((FabricRenderState) state).getData(WingFrame.HOVER);
        if (hover != null && hover > 0f) {
            poseStack.translate(0.0F, hover, 0.0F); // lift while hovering
        }
        // Applied last, so the pose's root transform stacks on top of any swim and hover offsets.
        BodyPose pose = ((FabricRenderState) state).getData(BodyPose.KEY);
        if (pose != null) {
            Skeleton.applyRoot(poseStack, pose); // root transform of the body pose
        }
    }
}
