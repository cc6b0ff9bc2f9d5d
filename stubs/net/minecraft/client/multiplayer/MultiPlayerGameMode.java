// Stand-in for the host (Minecraft): the client's side of attacking, mining and using items; each
// action is tried on the client (Fabric's client-side callbacks) and then sent on to the server.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Minecraft sends each of these actions to the server as a packet, while this stub calls the
 * integrated server's player and methods directly.
 */
public class MultiPlayerGameMode {
    /** Mining progress a bare hand makes on stone (the floor's only block) per tick: hardness 1.5, no harvest, so 150 ticks. */
    private static final float HAND_ON_STONE = 1.0F / 150.0F;

    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private BlockPos destroyBlockPos;
    private float destroyProgress;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** Whether the player can take damage in its game mode (survival and adventure). */
    public boolean canHurtPlayer() {
        return !minecraft.player.isCreative() && !minecraft.player.isSpectator();
    }

    public void attack(Player player, Entity target) {
        if (AttackEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, target,
                new EntityHitResult(target)) != InteractionResult.PASS) return;
        Entity serverTarget = connection.serverEntity(target);
        if (serverTarget != null) connection.serverPlayer().getServer().attackEntity(connection.serverPlayer(), serverTarget);
    }

    /** The first hit on a block face; returns whether mining started. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        Player player = minecraft.player;
        if (AttackBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, pos, face)
                != InteractionResult.PASS) return false;
        ServerPlayer serverPlayer = connection.serverPlayer();
        if (!serverPlayer.getServer().tryHitBlock(serverPlayer, pos, face)) return false;
        destroyBlockPos = pos;
        destroyProgress = 0.0F;
        return true;
    }

    /** Mining on while the attack is held; once the block is worn through the server is asked to break it. */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (!pos.equals(destroyBlockPos)) return startDestroyBlock(pos, face);
        // Progress grows by a fixed step whatever the block or held tool, so any block breaks on
        // the 150th call; Minecraft takes each tick's step from the block state's destroy progress
        // for the player.
        destroyProgress += HAND_ON_STONE;
        if (destroyProgress >= 1.0F) {
            ServerPlayer serverPlayer = connection.serverPlayer();
            serverPlayer.getServer().tryBreakBlock(serverPlayer, pos);
            stopDestroyBlock();
        }
        return true;
    }

    public void stopDestroyBlock() {
        destroyBlockPos = null;
        destroyProgress = 0.0F;
    }

    /** Uses the item in {@code hand}: the client's item use first, then the server's. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        InteractionResult result = player.getItemInHand(hand).getItem().use(player.level(), player, hand);
        ServerPlayer serverPlayer = connection.serverPlayer();
        serverPlayer.getItemInHand(hand).getItem().use(serverPlayer.level(), serverPlayer, hand);
        return result;
    }
}
