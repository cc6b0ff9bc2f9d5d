// Stand-in for the host (Minecraft): spear motions; in third person the held spear thrusts out along its shaft
// and draws back over the attack swing.
package net.minecraft.client.model.effects;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.util.Mth;

public final class SpearAnimations {
    private SpearAnimations() {
    }

    /** Moves the held item (already in hand space) along its thrust for the state's attack progress. */
    public static void thirdPersonAttackItem(ArmedEntityRenderState state, PoseStack poseStack) {
        float t = state.attackTime;
        if (t <= 0F) return;
        // Out fast over the first third, back slowly over the rest.
        float reach = t < 1F / 3 ? Mth.sin(t * 1.5F * Mth.PI) : Mth.cos((t - 1F / 3) * 0.75F * Mth.PI);
        poseStack.translate(0F, 0F, -0.6F * reach);
    }
}
