package dev.beldazo.ultimatebattle.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.beldazo.ultimatebattle.client.FightClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the main-hand item back over the shoulder while the local player
 * charges, mirrored by arm side.
 */
@Mixin(ItemInHandRenderer.class)
abstract class FirstPersonSpearMixin {

    /**
     * At TAIL this builds on vanilla's arm transform for the same arm.
     */
    @Inject(method = "applyItemArmTransform", at = @At("TAIL"))
    private void ultimateBattle$drawBack(
            PoseStack poseStack, HumanoidArm arm, float equipProgress, CallbackInfo ci
    ) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || arm != mc.player.getMainArm()) {
            return; // off hand: no lift
        }
        float charged = FightClient.chargeTicks(mc.getDeltaTracker().getGameTimeDeltaPartialTick(true));
        // A negative value means no charge is in progress.
        if (charged < 0) {
            return;
        }
        // side mirrors the x offset and the Y and Z turns for a left main arm.
        float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
        // Full after 4 ticks. At 2 ticks settle is 0.5, and eased it becomes 0.75.
        float settle = Mth.clamp(charged / 4f, 0f, 1f);
        settle = 1f - (1f - settle) * (1f - settle); // ease-out: up fast, settle soft
        poseStack.translate(side * -0.5f * settle, 0.7f * settle, 0.1f * settle);
        // Raise and turn the item over the shoulder; all angles eased by settle.
        poseStack.mulPose(Axis.XP.rotationDegrees(-55f * settle));
        poseStack.mulPose(Axis.YP.rotationDegrees(side * 35.3f * settle));
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * -9.785f * settle));
        // At 10 ticks aim is 0.5, which pulls back 0.1 and stretches z to 1.1.
        float aim = Mth.clamp(charged / 20f, 0f, 1f); // full charge after 20 ticks
        // Slight tremble once fully charged.
        if (charged >= 20f) {
            // Amplitude is 0.006, and the phase advances 1.3 radians per tick.
            poseStack.translate(0D, Mth.sin(charged * 1.3f) * 0.006f, 0D);
        }
        // Pull back and stretch with the charge.
        poseStack.translate(0f, 0f, aim * 0.2f);
        poseStack.scale(1f, 1f, 1f + aim * 0.2f);
        // Turns the item back after the stretch, eased by settle.
        poseStack.mulPose(Axis.YN.rotationDegrees(side * 45f * settle));
    }
}
