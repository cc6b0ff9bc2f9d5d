// Stand-in for the host (Minecraft): render state of a player-like avatar: its skin and which overlay parts show.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    public PlayerSkin skin = PlayerSkin.DEFAULT_WIDE;
    public boolean showHat = true;
    public boolean showJacket = true;
    public boolean showLeftSleeve = true;
    public boolean showRightSleeve = true;
    public boolean showLeftPants = true;
    public boolean showRightPants = true;
    /** Shoulder parrots (variant); none in the stand-in's world. */
    public Object parrotOnLeftShoulder;
    public Object parrotOnRightShoulder;
}
