// Stand-in for the host (Minecraft): a player as the client sees it (its skin, its game mode as the server said).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player {
    private GameType gameMode = GameType.SURVIVAL;

    protected AbstractClientPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    /** The default wide-armed skin (the stand-in has no skin server). */
    public PlayerSkin getSkin() {
        // Minecraft instead looks up this player's skin from its entry in the connection's player
        // info.
        return PlayerSkin.DEFAULT_WIDE;
    }

    /** Host side: the game mode the server reported. */
    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }
}
