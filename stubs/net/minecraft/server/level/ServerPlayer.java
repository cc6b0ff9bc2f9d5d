// Stand-in for the host (Minecraft): a player on the server: game mode, connection, action-bar
// messages (recorded), level changes; it moves only as its client says.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    /**
     * Stays SURVIVAL, as nothing here changes it, unlike Minecraft's ServerPlayer, which has
     * setGameMode.
     */
    private GameType gameMode = GameType.SURVIVAL;
    private Component lastOverlayMessage;

    /** A player with an offline-mode UUID derived from {@code name}. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    public MinecraftServer getServer() { return server; }

    public GameType gameMode() { return gameMode; }

    @Override
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    /** Shows {@code message} above the hotbar (recorded: see lastOverlayMessage). */
    public void sendOverlayMessage(Component message) {
        lastOverlayMessage = message;
    }

    /** Host-side: the last action-bar message sent to this player, or null. */
    public Component lastOverlayMessage() { return lastOverlayMessage; }

    /** The server doesn't move a player: its position and motion come from its client (ClientPacketListener.sendMovement). */
    @Override
    protected void travel() {}

    @Override
    protected void changedLevel(ServerLevel origin, ServerLevel destination) {
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(this, origin, destination);
    }
}
