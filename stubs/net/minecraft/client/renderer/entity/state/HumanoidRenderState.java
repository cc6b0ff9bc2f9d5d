// Stand-in for the host (Minecraft): render state of a humanoid: crouching, swimming, gliding, riding, using an item.
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends ArmedEntityRenderState {
    public boolean isCrouching;
    public boolean isFallFlying;
    public boolean isVisuallySwimming;
    public float swimAmount;
    public boolean isPassenger;
    public boolean isUsingItem;
    public float ticksUsingItem;
}
