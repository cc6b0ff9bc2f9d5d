// Stand-in for the host (Minecraft): a player's skin: body texture and model shape.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;

/**
 * Has no cape, elytra or secure flag, unlike Minecraft's skin record.
 */
public record PlayerSkin(ClientAsset.Texture body, PlayerModelType model) {
    /** The default skin every stand-in player wears. */
    public static final PlayerSkin DEFAULT_WIDE = new PlayerSkin(
            new ClientAsset.Texture(Identifier.fromNamespaceAndPath("minecraft", "entity/player/wide/steve")), PlayerModelType.WIDE);
}
