// Stand-in for the host (Minecraft): render state of an entity with hands: main arm, attack swing and held items.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.SwingAnimationType;

public class ArmedEntityRenderState extends LivingEntityRenderState {
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    /** Attack swing progress 0..1 (0 when not swinging). */
    public float attackTime;
    /** How the current swing is animated. */
    public SwingAnimationType swingAnimationType = SwingAnimationType.WHACK;
    public final ItemStackRenderState rightHandItemState = new ItemStackRenderState();
    public final ItemStackRenderState leftHandItemState = new ItemStackRenderState();

    public ItemStackRenderState itemState(HumanoidArm arm) {
        return arm == HumanoidArm.RIGHT ? rightHandItemState : leftHandItemState;
    }
}
