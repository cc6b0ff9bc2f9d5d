/*
 * Keeps each player's current battle style on the server in a static map keyed by UUID, and pushes
 * every change to the players in the same level as BattleStatePayload messages. request validates
 * a request and then enters or switches a style, while exit and leave remove the entry; leave also
 * skips the leaving player when notifying others. syncTo replays a level's active states to one
 * player, and tick prunes entries every 10 server ticks. Having an entry in the map is what counts
 * as being in battle mode, and both exit and leave call BeastMode.end before removing it.
 */
package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.BattleMaskItem;
import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.net.BattleStatePayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Server-authoritative battle-mode state. */
public final class Battle {

    /**
     * A missing key means the player is not in battle mode. Stored values are never null, because
     * put only stores a Style taken from Style.values() or an existing entry.
     */
    private static final Map<UUID, Style> STATES = new HashMap<>();

    private Battle() {}

    public static boolean in(ServerPlayer player) {
        return STATES.containsKey(player.getUUID());
    }

    /**
     * Returns null when the player is not in battle mode, so callers have to handle null or check
     * in() first.
     */
    public static Style style(ServerPlayer player) {
        return STATES.get(player.getUUID());
    }

    /** Enter (or re-select) {@code styleIndex}, or leave when {@code on} is false. */
    public static void request(ServerPlayer player, boolean on, int styleIndex) {
        // Leaving is handled before any validation, so a spectator, a dead player or a player
        // without the mask can still exit.
        if (!on) {
            exit(player);
            return;
        }
        Style[] all = Style.values();
        // An out-of-range index, for example -1 or Style.values().length, is ignored without any
        // reply.
        if (styleIndex < 0 || styleIndex >= all.length) {
            return;
        }
        // Entering or switching requires a living non-spectator who holds the mask. Otherwise the
        // request is dropped and any existing state is left as it was.
        if (player.isSpectator() || !player.isAlive() || !BattleMaskItem.holds(player)) {
            return;
        }
        Style style = all[styleIndex];
        // This only applies when an entry already exists: a Beast Mode player who is not yet in
        // battle mode still gets the requested style.
        if (BeastMode.in(player) && STATES.containsKey(player.getUUID())) {
            style = STATES.get(player.getUUID()); // Beast mode keeps the current style
        }
        // put returns the old style. null means a fresh entry, which gets the full enter sound
        // below, while a different old style gets only the short switch cue.
        Style previous = STATES.put(player.getUUID(), style);
        // The state is broadcast even when the style did not change, such as a repeat of the same
        // index or a choice overridden by Beast Mode, but in that case no sound plays.
        broadcast(player, true, style);
        if (previous == null) {
            enterSound(player, style);
        } else if (previous != style) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.6F, 1.6F);
        }
    }

    /** Leave battle mode. */
    public static void exit(ServerPlayer player) {
        // BeastMode.end is called unconditionally and before the entry is removed, even for a
        // player who was not in battle mode.
        BeastMode.end(player, false);
        Style previous = STATES.remove(player.getUUID());
        // Only an actual removal is broadcast and played, so a repeated exit does nothing beyond
        // the BeastMode.end call.
        if (previous != null) {
            broadcast(player, false, previous);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8F, 1.5F);
        }
    }

    /** Style-specific activation flourish, heard by the player and everyone around. */
    private static void enterSound(ServerPlayer player, Style style) {
        // The position is read once so that every sound layer plays at the same spot.
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        // Shared "power activated" layer under every style.
        player.level().playSound(null, x, y, z, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 1F, 1.6F);
        player.level().playSound(null, x, y, z, SoundEvents.SCULK_CATALYST_BLOOM,
                SoundSource.PLAYERS, 1F, 1.3F);
        // Each listed style adds one to three sounds on top of the shared layer. Any other Style
        // constant falls into default and plays only the shared layer.
        switch (style) {
            case BLADE -> player.level().playSound(null, x, y, z, SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.PLAYERS, 1F, 1.4F);
            case MARTIAL -> player.level().playSound(null, x, y, z, SoundEvents.FIRECHARGE_USE,
                    SoundSource.PLAYERS, 0.8F, 1.2F);
            case KI -> player.level().playSound(null, x, y, z, SoundEvents.BEACON_ACTIVATE,
                    SoundSource.PLAYERS, 0.8F, 1.8F);
            case SHADOW -> player.level().playSound(null, x, y, z, SoundEvents.CHORUS_FRUIT_TELEPORT,
                    SoundSource.PLAYERS, 0.8F, 0.8F);
            case THUNDER -> player.level().playSound(null, x, y, z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                    SoundSource.PLAYERS, 0.8F, 1.6F);
            case MIRAGE -> player.level().playSound(null, x, y, z, SoundEvents.ILLUSIONER_MIRROR_MOVE,
                    SoundSource.PLAYERS, 1F, 1.2F);
            case CELESTIAL -> player.level().playSound(null, x, y, z, SoundEvents.BELL_BLOCK,
                    SoundSource.PLAYERS, 0.8F, 1.5F);
            case COSMIC -> player.level().playSound(null, x, y, z, SoundEvents.RESPAWN_ANCHOR_CHARGE,
                    SoundSource.PLAYERS, 0.8F, 1.4F);
            case CIPHER -> {
                player.level().playSound(null, x, y, z, SoundEvents.BEACON_ACTIVATE,
                        SoundSource.PLAYERS, 0.7F, 2.0F);
                player.level().playSound(null, x, y, z, SoundEvents.ELYTRA_FLYING,
                        SoundSource.PLAYERS, 0.3F, 2.0F);
            }
            case RIFT -> {
                player.level().playSound(null, x, y, z, SoundEvents.ENDER_EYE_LAUNCH,
                        SoundSource.PLAYERS, 1F, 0.8F);
                player.level().playSound(null, x, y, z, SoundEvents.PORTAL_TRIGGER,
                        SoundSource.PLAYERS, 0.25F, 1.8F);
            }
            case LANCER -> {
                player.level().playSound(null, x, y, z, SoundEvents.TRIDENT_RETURN,
                        SoundSource.PLAYERS, 1F, 1.2F);
                player.level().playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                        SoundSource.PLAYERS, 0.8F, 1.4F);
            }
            case REAPER -> {
                player.level().playSound(null, x, y, z, SoundEvents.PLAYER_ATTACK_SWEEP,
                        SoundSource.PLAYERS, 1F, 0.5F);
                player.level().playSound(null, x, y, z, SoundEvents.SOUL_ESCAPE.value(),
                        SoundSource.PLAYERS, 1F, 0.6F);
                player.level().playSound(null, x, y, z, SoundEvents.BELL_BLOCK,
                        SoundSource.PLAYERS, 0.4F, 0.5F);
            }
            case TITAN -> {
                player.level().playSound(null, x, y, z, SoundEvents.ANVIL_LAND,
                        SoundSource.PLAYERS, 0.6F, 0.6F);
                player.level().playSound(null, x, y, z, SoundEvents.MACE_SMASH_GROUND,
                        SoundSource.PLAYERS, 0.8F, 0.7F);
                player.level().playSound(null, x, y, z, SoundEvents.FIRECHARGE_USE,
                        SoundSource.PLAYERS, 0.5F, 0.6F);
            }
            case VALKYRIE -> {
                player.level().playSound(null, x, y, z, SoundEvents.ENDER_DRAGON_FLAP,
                        SoundSource.PLAYERS, 0.8F, 1.5F);
                player.level().playSound(null, x, y, z, SoundEvents.PHANTOM_FLAP,
                        SoundSource.PLAYERS, 1F, 1.1F);
                player.level().playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                        SoundSource.PLAYERS, 0.6F, 1.6F);
            }
            case ABYSS -> {
                player.level().playSound(null, x, y, z, SoundEvents.WARDEN_HEARTBEAT,
                        SoundSource.PLAYERS, 1F, 0.8F);
                player.level().playSound(null, x, y, z, SoundEvents.SCULK_SHRIEKER_SHRIEK,
                        SoundSource.PLAYERS, 0.4F, 0.6F);
            }
            default -> {
            }
        }
    }

    private static void broadcast(ServerPlayer player, boolean on, Style style) {
        // The ordinal is what goes on the wire, so decoding on the receiving side depends on the
        // order of the Style constants.
        BattleStatePayload payload = new BattleStatePayload(player.getId(), on, style.ordinal());
        // The recipients include the player, so their own client learns the new state too. Players
        // in other levels are not told.
        for (ServerPlayer other : player.level().players()) {
            ServerPlayNetworking.send(other, payload);
        }
    }

    /** Sends the active states of all players in the same level to one player. */
    public static void syncTo(ServerPlayer player) {
        // Only players in the receiver's own level are covered. The receiver's own active state is
        // included, because the receiver is in that list as well.
        for (ServerPlayer other : player.level().players()) {
            Style style = STATES.get(other.getUUID());
            if (style != null) {
                ServerPlayNetworking.send(player,
                        new BattleStatePayload(other.getId(), true, style.ordinal()));
            }
        }
    }

    /** Drop a leaving player's state and tell others. */
    public static void leave(ServerPlayer player) {
        // Unlike exit, this passes true to BeastMode.end and plays no sound.
        BeastMode.end(player, true);
        Style previous = STATES.remove(player.getUUID());
        if (previous != null) {
            BattleStatePayload payload = new BattleStatePayload(player.getId(), false, previous.ordinal());
            for (ServerPlayer other : player.level().players()) {
                // Only the other players in the level receive the off state; the leaving player is
                // not sent one.
                if (other != player) {
                    ServerPlayNetworking.send(other, payload);
                }
            }
        }
    }

    /** Periodic safety net: drop states whose player vanished or lost the mask. */
    public static void tick(MinecraftServer server) {
        // Runs only on every tenth server tick, for example at tick counts 0, 10 and 20, and
        // returns at once when nobody is in battle mode.
        if (server.getTickCount() % 10 != 0 || STATES.isEmpty()) {
            return;
        }
        // The loop iterates over a copy of the keys because both branches remove entries from
        // STATES, which would otherwise throw ConcurrentModificationException.
        for (UUID uuid : new ArrayList<>(STATES.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                // A player who is no longer on the server is dropped without a broadcast and
                // without calling BeastMode.end, unlike the exit path.
                STATES.remove(uuid);
            } else if (!BattleMaskItem.holds(player) || player.isSpectator()) {
                // exit ends Beast Mode, broadcasts the off state and plays the deactivate sound.
                // Dead players are not removed by this check.
                exit(player);
            }
        }
    }

    /** Wipes all states without notifying anyone. */
    public static void clear() {
        // Neither calls BeastMode nor sends any payload, so clients keep showing whatever states
        // they last received.
        STATES.clear();
    }
}
