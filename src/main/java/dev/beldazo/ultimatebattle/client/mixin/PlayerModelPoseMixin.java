/*
 * Runs after the player model's own animation setup, so its changes override the vanilla pose. It
 * copies an attached body pose onto the model parts and hides both legs when the state carries
 * knee data. It then passes the finished model, state and pose to the battle aura.
 */
package dev.beldazo.ultimatebattle.client.mixin;

import dev.beldazo.ultimatebattle.client.anim.BodyPose;
import dev.beldazo.ultimatebattle.client.anim.Skeleton;
import dev.beldazo.ultimatebattle.client.fx.BattleAura;
import dev.beldazo.ultimatebattle.client.valkyrie.KneeLayer;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** After the player model is set up, applies a body pose if one is attached,
 *  hides the legs while kneeling, and hands the model to the battle aura. */
@Mixin(PlayerModel.class)
abstract class PlayerModelPoseMixin {

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
    private void ultimateBattle$pose(AvatarRenderState state, CallbackInfo callback) {
        BodyPose pose = ((FabricRenderState) state).getData(BodyPose.KEY);
        // The cast through Object is needed because the mixin class is not a model type at compile
        // time. At runtime this is the player model being set up.
        if (pose != null) Skeleton.applyParts((HumanoidModel<?>) (Object) this, pose);
        if (((FabricRenderState) state).getData(KneeLayer.Knees.KEY) != null) {
            PlayerModel model = (PlayerModel) (Object) this;
            model.rightLeg.visible = false;
            model.leftLeg.visible = false;
        }
        // The aura is called even when no pose is attached, with a null pose. It sees the model
        // after the posing and leg hiding above.
        BattleAura.capture((PlayerModel) (Object) this, state, pose);
    }
}
