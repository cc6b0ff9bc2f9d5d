/*
 * Mod entry point that registers this mod's particle types, items and network payload types, then
 * hooks server-side Fabric events into `Battle`, `Fighting`, `Marks` and `BeastMode`. Client
 * packets reach `Battle.request` and `Fighting.request`. Joins, disconnects, deaths and dimension
 * changes keep each player's battle state consistent and resynced. At the end of every server
 * tick, the four systems advance in a fixed order, and their static state is cleared when the
 * server stops. All registration happens inside `onInitialize`, so the item fields stay null until
 * Fabric calls it.
 */
package dev.beldazo.ultimatebattle;

import dev.beldazo.ultimatebattle.net.BattleRequestPayload;
import dev.beldazo.ultimatebattle.net.BattleStatePayload;
import dev.beldazo.ultimatebattle.net.BeastPayload;
import dev.beldazo.ultimatebattle.net.CastPayload;
import dev.beldazo.ultimatebattle.net.CooldownPayload;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.net.MarkPayload;
import dev.beldazo.ultimatebattle.net.SteerPayload;
import dev.beldazo.ultimatebattle.server.Battle;
import dev.beldazo.ultimatebattle.server.BeastMode;
import dev.beldazo.ultimatebattle.server.Fighting;
import dev.beldazo.ultimatebattle.server.Marks;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UltimateBattle implements ModInitializer {
    public static final String MOD_ID = "ultimate_battle";
    /**
     * The logger is created under a fixed name rather than under `MOD_ID`.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("Star Battle");

    /**
     * Each key is used twice: once as the registry key and once in `setId`, so the item's
     * properties carry the same id the item is registered under. Changing one use without the
     * other makes them disagree.
     */
    public static final ResourceKey<Item> BATTLE_MASK_KEY = ResourceKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "battle_mask"));
    /**
     * Stays null until `onInitialize` assigns it. Code that runs before initialization must not
     * read any of these item fields.
     */
    public static Item BATTLE_MASK;

    public static final ResourceKey<Item> BATTLE_KATANA_KEY = ResourceKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "battle_katana"));
    public static Item BATTLE_KATANA;

    public static final ResourceKey<Item> CELESTIAL_JIAN_KEY = ResourceKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "celestial_jian"));
    public static Item CELESTIAL_JIAN;

    public static final ResourceKey<Item> SINGULARITY_STAFF_KEY = ResourceKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "singularity_staff"));
    public static Item SINGULARITY_STAFF;

    public static final ResourceKey<Item> CIPHER_DAGGER_KEY = ResourceKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "cipher_dagger"));
    public static Item CIPHER_DAGGER;

    public static final ResourceKey<Item> LANCER_SPEAR_KEY = ResourceKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "lancer_spear"));
    public static Item LANCER_SPEAR;

    public static final ResourceKey<Item> RIFT_SHARD_KEY = ResourceKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "rift_shard"));
    public static Item RIFT_SHARD;

    public static final ResourceKey<Item> VALKYR_BLADE_KEY = ResourceKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "valkyr_blade"));
    public static Item VALKYR_BLADE;

    public static final ResourceKey<Item> VALKYRIE_FEATHER_KEY = ResourceKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "valkyrie_feather"));
    public static Item VALKYRIE_FEATHER;

    public static final ResourceKey<Item> GRAVE_SCYTHE_KEY = ResourceKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "grave_scythe"));
    public static Item GRAVE_SCYTHE;

    public static final ResourceKey<Item> TITAN_CLEAVER_KEY = ResourceKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "titan_cleaver"));
    public static Item TITAN_CLEAVER;

    /**
     * Both particle types are built when the class loads, with `true` as Fabric's always-spawn
     * flag. They only become usable by id once `onInitialize` registers them.
     */
    public static final SimpleParticleType FEATHER =
            FabricParticleTypes.simple(true);

    public static final SimpleParticleType VIOLET_FLAME =
            FabricParticleTypes.simple(true);

    @Override
    public void onInitialize() {
        // Each particle type is registered under its own path in this mod's namespace, and these
        // ids are the names other code uses to refer to them.
        Registry.register(
                BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath(MOD_ID, "violet_flame"),
                VIOLET_FLAME);

        Registry.register(
                BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath(MOD_ID, "feather"),
                FEATHER);

        // The mask is the only item built as its own subclass, `BattleMaskItem`, and the only one
        // marked fire resistant. Every item here stacks to one and has epic rarity.
        BATTLE_MASK = Registry.register(
                BuiltInRegistries.ITEM, BATTLE_MASK_KEY,
                new BattleMaskItem(new Item.Properties()
                        .stacksTo(1)
                        .rarity(Rarity.EPIC)
                        .fireResistant()
                        .setId(BATTLE_MASK_KEY)));

        // The weapon items below are plain `Item` instances, so nothing registered here gives them
        // behaviour of their own.
        BATTLE_KATANA = Registry.register(
                BuiltInRegistries.ITEM, BATTLE_KATANA_KEY,
                new Item(new Item.Properties()
                        .stacksTo(1)
                        .rarity(Rarity.EPIC)
                        .setId(BATTLE_KATANA_KEY)));

        CELESTIAL_JIAN = Registry.register(
                BuiltInRegistries.ITEM, CELESTIAL_JIAN_KEY,
                new Item(new Item.Properties()
                        .stacksTo(1)
                        .rarity(Rarity.EPIC)
                        .setId(CELESTIAL_JIAN_KEY)));

        SINGULARITY_STAFF = Registry.register(
                BuiltInRegistries.ITEM, SINGULARITY_STAFF_KEY,
                new Item(new Item.Properties()
                        .stacksTo(1)
                        .rarity(Rarity.EPIC)
                        .setId(SINGULARITY_STAFF_KEY)));

        CIPHER_DAGGER = Registry.register(
                BuiltInRegistries.ITEM, CIPHER_DAGGER_KEY,
                new Item(new Item.Properties()
                        .stacksTo(1)
                        .rarity(Rarity.EPIC)
                        .setId(CIPHER_DAGGER_KEY)));

        LANCER_SPEAR = Registry.register(
                BuiltInRegistries.ITEM, LANCER_SPEAR_KEY,
                new Item(new Item.Properties()
                        .stacksTo(1)
                        .rarity(Rarity.EPIC)
                        .setId(LANCER_SPEAR_KEY)));

        RIFT_SHARD = Registry.register(
                BuiltInRegistries.ITEM, RIFT_SHARD_KEY,
                new Item(new Item.Properties()
                        .stacksTo(1)
                        .rarity(Rarity.EPIC)
                        .setId(RIFT_SHARD_KEY)));

        VALKYR_BLADE = Registry.register(
                BuiltInRegistries.ITEM, VALKYR_BLADE_KEY,
                new Item(new Item.Properties()
                        .stacksTo(1)
                        .rarity(Rarity.EPIC)
                        .setId(VALKYR_BLADE_KEY)));

        VALKYRIE_FEATHER = Registry.register(
                BuiltInRegistries.ITEM, VALKYRIE_FEATHER_KEY,
                new Item(new Item.Properties()
                        .stacksTo(1)
                        .rarity(Rarity.EPIC)
                        .setId(VALKYRIE_FEATHER_KEY)));

        GRAVE_SCYTHE = Registry.register(
                BuiltInRegistries.ITEM, GRAVE_SCYTHE_KEY,
                new Item(new Item.Properties()
                        .stacksTo(1)
                        .rarity(Rarity.EPIC)
                        .setId(GRAVE_SCYTHE_KEY)));

        TITAN_CLEAVER = Registry.register(
                BuiltInRegistries.ITEM, TITAN_CLEAVER_KEY,
                new Item(new Item.Properties()
                        .stacksTo(1)
                        .rarity(Rarity.EPIC)
                        .setId(TITAN_CLEAVER_KEY)));

        // Only the battle mask is added to the vanilla combat tab. None of the weapon items
        // registered above is placed in any creative tab here.
        CreativeModeTabEvents
                .modifyOutputEvent(ResourceKey.create(
                        Registries.CREATIVE_MODE_TAB,
                        Identifier.withDefaultNamespace("combat")))
                .register(output ->
                        output.accept(BATTLE_MASK)
                );

        // Direction matters for each payload type. `CastPayload` and `BattleRequestPayload` go
        // from client to server, while fx, cooldown, battle state, steer, beast and mark payloads
        // go from server to client. All types are registered here before the receivers below are
        // attached.
        PayloadTypeRegistry.serverboundPlay().register(CastPayload.TYPE, CastPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FxPayload.TYPE, FxPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CooldownPayload.TYPE, CooldownPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BattleRequestPayload.TYPE, BattleRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BattleStatePayload.TYPE, BattleStatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SteerPayload.TYPE, SteerPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BeastPayload.TYPE, BeastPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MarkPayload.TYPE, MarkPayload.CODEC);

        // Runs only on the server, only for a `ServerPlayer` attacking a `LivingEntity`, and
        // passes the victim to `Fighting.droneAssist`. It always returns `PASS`, so the normal
        // attack still goes ahead.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (!level.isClientSide() && player instanceof ServerPlayer sp
                    && entity instanceof LivingEntity victim) {
                Fighting.droneAssist(sp, victim);
            }
            return InteractionResult.PASS;
        });
        // Players in a battle can neither break nor hit blocks.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, entity) ->
                !(player instanceof ServerPlayer sp && Battle.in(sp)));
        // Returning `FAIL` cancels the block hit for a player in a battle. On the client side the
        // check falls through to `PASS`, so only the server enforces the rule.
        AttackBlockCallback.EVENT.register((player, level, hand, pos, dir) ->
                !level.isClientSide() && player instanceof ServerPlayer sp && Battle.in(sp)
                        ? InteractionResult.FAIL : InteractionResult.PASS);

        // Each receiver hands the sending player and the decoded packet fields straight to the
        // server logic. Validation of the requested style, skill or target is left to
        // `Battle.request` and `Fighting.request`.
        ServerPlayNetworking.registerGlobalReceiver(BattleRequestPayload.TYPE, (packet, ctx) ->
                Battle.request(ctx.player(), packet.on(), packet.style()));
        ServerPlayNetworking.registerGlobalReceiver(CastPayload.TYPE, (packet, ctx) ->
                Fighting.request(ctx.player(), packet.skill(), packet.target()));
        // A joining player is sent the current fighting, battle and beast state, in that order, so
        // the client starts from the server's view.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            Fighting.syncAll(handler.getPlayer());
            Battle.syncTo(handler.getPlayer());
            BeastMode.syncTo(handler.getPlayer());
        });
        // A disconnect calls `Battle.leave`, while death and dimension change below call
        // `Battle.exit`.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                Battle.leave(handler.getPlayer()));
        // Only player deaths end a battle. Other living entities dying are ignored here.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer sp) {
                Battle.exit(sp);
            }
        });
        // After a level change, the player is taken out of any battle first and then resynced, so
        // the client sees the state after the exit.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
            Battle.exit(player);
            Battle.syncTo(player);
        });
        // All four handlers run at the end of every server tick, in the order they are registered:
        // `Battle`, then `Fighting`, then `Marks`, then `BeastMode`.
        ServerTickEvents.END_SERVER_TICK.register(Battle::tick);
        ServerTickEvents.END_SERVER_TICK.register(Fighting::tick);
        ServerTickEvents.END_SERVER_TICK.register(Marks::tick);
        ServerTickEvents.END_SERVER_TICK.register(BeastMode::tick);
        // Static state in `Fighting`, `Battle` and `BeastMode` is cleared on shutdown, so stale
        // state does not carry into the next server started in the same process. `Marks` is not
        // cleared here.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            Fighting.clear();
            Battle.clear();
            BeastMode.clear();
        });

        // The startup line reports how many styles and skills are defined, taken from the two
        // enums' `values()` lengths.
        LOGGER.info("Star Battle ready: {} styles, {} skills. Modded by Corvin Ashdale",
                Style.values().length, FightSkill.values().length);
    }
}
