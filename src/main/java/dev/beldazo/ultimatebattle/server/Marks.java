package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.net.MarkPayload;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Tracks which entities are currently marked and syncs new marks to nearby players.
 */
public final class Marks {
    /** Ticks a mark lasts. */
    public static final int TICKS = 120;

    /**
     * Server-wide map from entity to ticks remaining. Nothing is scoped per level or per marker.
     */
    private static final Map<LivingEntity, Integer> MARKED = new HashMap<>();
    /** Distance, in blocks, within which other players are told about a mark. */
    private static final double SYNC_RANGE = 192.0;

    private Marks() {
    }

    /** Marks the given entities, replacing the mark on anyone who had one. */
    public static void mark(ServerPlayer by, Collection<LivingEntity> victims) {
        // An empty batch sends no packet.
        if (victims.isEmpty()) {
            return;
        }
        int[] ids = new int[victims.size()];
        int i = 0;
        for (LivingEntity victim : victims) {
            // put() resets an existing mark to the full 120 instead of stacking.
            MARKED.put(victim, TICKS);
            ids[i++] = victim.getId();
        }
        MarkPayload payload = new MarkPayload(by.getId(), ids, TICKS);
        // Sent to the marking player and everyone within SYNC_RANGE of them.
        for (ServerPlayer other : by.level().players()) {
            // Distance is 3D, and only players in the marker's own level are considered.
            if (other == by || other.distanceTo(by) <= SYNC_RANGE) {
                ServerPlayNetworking.send(other, payload);
            }
        }
    }

    /** Whether the entity is currently marked. */
    public static boolean marked(LivingEntity entity) {
        // null is never marked.
        return entity != null && MARKED.containsKey(entity);
    }

    /**
     * Counts down by one per call and drops a mark on its 120th call. Dead or removed entities are
     * dropped at once. Removal goes through the iterator so the loop is not broken by the map
     * changing.
     */
    public static void tick(MinecraftServer server) {
        for (Iterator<Map.Entry<LivingEntity, Integer>> it = MARKED.entrySet().iterator(); it.hasNext();) {
            Map.Entry<LivingEntity, Integer> e = it.next();
            int left = e.getValue() - 1;
            if (left <= 0 || !e.getKey().isAlive() || e.getKey().isRemoved()) {
                it.remove();
            } else {
                e.setValue(left);
            }
        }
    }

    /** Forgets all marks. */
    public static void clear() {
        MARKED.clear();
    }
}
