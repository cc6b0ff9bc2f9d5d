/*
 * Builds the fixture that every server-side test drives. Each test instance gets its own server,
 * and a player joined to it with the battle mask in the main hand. Helpers push client payloads
 * straight into the player's connection, advance the server tick by tick, and read back the
 * payloads the connection recorded. Field initialisers run top to bottom, so server exists before
 * join is called for player. The static block runs before any instance field is set.
 */
package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.net.BattleRequestPayload;
import dev.beldazo.ultimatebattle.net.CastPayload;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;

/** Shared set-up: the mod joined to the host once per JVM; per test a fresh server with a masked player. */
abstract class ServerTest {
    static {
        // The null check on the mask field means initialisation runs only once per JVM, however
        // many test classes load this base.
        if (UltimateBattle.BATTLE_MASK == null) new UltimateBattle().onInitialize();
    }

    MinecraftServer server = new MinecraftServer();
    /**
     * Declared after server, so join runs against this test's own fresh server.
     */
    final ServerPlayer player = join("Tester");

    @AfterEach
    void stop() {
        server.stop();
    }

    ServerPlayer join(String name) {
        ServerPlayer p = server.joinPlayer(name);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(UltimateBattle.BATTLE_MASK));
        return p;
    }

    /** The client's R press: enter {@code style}. */
    static void enter(ServerPlayer p, Style style) {
        // The style travels as its ordinal, so the receiving side depends on the same Style order.
        p.connection.receiveFromClient(new BattleRequestPayload(true, style.ordinal()));
    }

    /** The client's cast key (or attack) for {@code skill}, locked on {@code target} or none. */
    void cast(FightSkill skill, LivingEntity target) {
        // -1 stands for no lock target; otherwise the entity's network id is sent.
        player.connection.receiveFromClient(new CastPayload(skill.ordinal(), target == null ? -1 : target.getId()));
    }

    LivingEntity mob(String type, double z) {
        // Spawns at x 0.5 and y 64, the spot SkillsTest puts the player on, so z alone sets the
        // range.
        return (LivingEntity) server.spawn(type, server.overworld(), 0.5, 64, z);
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    static <T> List<T> got(ServerPlayer p, Class<T> type) {
        // Keeps only the recorded payloads of the given type, in the order they were recorded.
        return p.connection.received().stream().filter(type::isInstance).map(type::cast).toList();
    }

    String overlay() {
        // Gives an empty string when no overlay was shown, so callers can test its text without a
        // null check.
        return player.lastOverlayMessage() == null ? "" : player.lastOverlayMessage().getString();
    }
}
