// Stand-in for the host (Minecraft): the integrated server: two levels (overworld and nether),
// the player list, ticks on demand, and the host-side actions the launcher and tests drive
// (join, leave, stop, spawn, level change, block break/hit and entity attack attempts).
package net.minecraft.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private int tickCount;
    private boolean running = true;

    /** Host-side: a server with its overworld and nether levels. */
    public MinecraftServer() {
        // Only these two levels exist, so getLevel with any other key, such as the end's, gives
        // null; Minecraft's server also has the end.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return Collections.unmodifiableCollection(levels.values()); }

    public PlayerList getPlayerList() { return playerList; }

    public int getTickCount() { return tickCount; }

    public boolean isRunning() { return running; }

    /** One server tick: the count goes up, every level ticks its entities, then END_SERVER_TICK fires. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        // Throws once stop() has run; Minecraft's tickServer has no such check.
        if (!running) throw new IllegalStateException("server stopped");
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Host-side: one server tick. */
    public void tick() {
        tickServer(() -> true);
    }

    // ----- Host-side actions -----

    /** Host-side: a player named {@code name} joins at the overworld spawn (0.5, 64, 0.5); JOIN fires. */
    public ServerPlayer joinPlayer(String name) {
        ServerLevel level = overworld();
        ServerPlayer player = new ServerPlayer(this, level, name);
        player.setPos(0.5, Level.FLOOR_TOP, 0.5);
        player.setOnGround(true);
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this, player);
        level.addFreshEntity(player);
        playerList.add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, connection.sender(), this);
        return player;
    }

    /** Host-side: the player leaves; DISCONNECT fires, then the player leaves its level and the list. */
    public void disconnect(ServerPlayer player) {
        if (!playerList.getPlayers().contains(player)) return;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, this);
        player.connection.close();
        playerList.remove(player);
        player.level().removeEntity(player);
        player.setRemoved();
    }

    /** Host-side: stops the server: SERVER_STOPPING fires, then every player is disconnected. */
    public void stop() {
        if (!running) return;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer p : List.copyOf(playerList.getPlayers())) disconnect(p);
        running = false;
    }

    /** Host-side: spawns an entity of type {@code typeId} (e.g. "zombie") at a point; null for an unknown type. */
    public Entity spawn(String typeId, ServerLevel level, double x, double y, double z) {
        EntityType<?> type = EntityTypes.byId(typeId);
        if (type == null || type == EntityTypes.PLAYER) return null;
        Entity entity = type.create(level);
        entity.setPos(x, y, z);
        entity.setOnGround(level.standsOnFloor(entity.getBoundingBox()));
        level.addFreshEntity(entity);
        return entity;
    }

    /** Host-side: moves the player to {@code destination} at the same coordinates (AFTER_PLAYER_CHANGE_LEVEL fires). */
    public void changeLevel(ServerPlayer player, ServerLevel destination) {
        player.teleportTo(destination, player.getX(), player.getY(), player.getZ(), Set.of(),
                player.getYRot(), player.getXRot(), false);
    }

    /**
     * Host-side: the player tries to break the block at {@code pos}; PlayerBlockBreakEvents.BEFORE
     * decides. Returns whether it was allowed (the flat floor itself never changes).
     */
    public boolean tryBreakBlock(ServerPlayer player, BlockPos pos) {
        return PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(player.level(), player, pos,
                player.level().getBlockState(pos), null);
    }

    /** Host-side: the player hits (starts mining) a block face; AttackBlockCallback decides. Returns whether it went ahead. */
    public boolean tryHitBlock(ServerPlayer player, BlockPos pos, Direction face) {
        return AttackBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, pos, face)
                == InteractionResult.PASS;
    }

    /**
     * Host-side: the player attacks {@code target}: AttackEntityCallback first; on PASS the plain
     * attack (Player.attack) follows. Returns whether the attack went ahead.
     */
    public boolean attackEntity(ServerPlayer player, Entity target) {
        InteractionResult r = AttackEntityCallback.EVENT.invoker().interact(player, player.level(),
                InteractionHand.MAIN_HAND, target, null);
        if (r != InteractionResult.PASS) return false;
        player.attack(target);
        return true;
    }
}
