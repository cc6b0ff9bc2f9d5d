/*
 * Exercises the server side of Battle Mode inside the test JVM, through the server, player and
 * helpers inherited from ServerTest. enter and cast make requests for a player, tick steps the
 * server, and got lists in order the payloads of one class that a player received. Assertions
 * compare those payloads with expected records, read Battle.in and BeastMode.in, and check the
 * overlay text after refused casts. A second player, other, joins in every test so that broadcasts
 * to others can be seen.
 */
package dev.beldazo.ultimatebattle.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.net.BattleRequestPayload;
import dev.beldazo.ultimatebattle.net.BattleStatePayload;
import dev.beldazo.ultimatebattle.net.BeastPayload;
import dev.beldazo.ultimatebattle.net.CooldownPayload;
import dev.beldazo.ultimatebattle.net.FxPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Entering and leaving Battle Mode, cast refusals, blocks in battle, join sync and server stop. */
class BattleTest extends ServerTest {
    /**
     * Joined once per test instance, so every test has a second player to receive broadcasts.
     */
    final ServerPlayer other = join("Other");

    @Test
    void maskHolderEntersAndLeavesWithTheMask() {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        enter(player, Style.KI); // no mask, no battle
        // With no mask held, no battle state reaches the other player.
        assertTrue(got(other, BattleStatePayload.class).isEmpty());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(UltimateBattle.BATTLE_MASK));
        enter(player, Style.KI);
        // The state carries the player's entity id, on, and the style's ordinal; both the player
        // and the other player must get it.
        BattleStatePayload on = new BattleStatePayload(player.getId(), true, Style.KI.ordinal());
        assertEquals(on, got(player, BattleStatePayload.class).getLast());
        assertEquals(on, got(other, BattleStatePayload.class).getLast());
        assertFalse(server.overworld().takeSounds().isEmpty());
        // Dropping the mask ends battle within the next 10 ticks, and the other player is told.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        tick(10);
        assertFalse(got(other, BattleStatePayload.class).getLast().on());
        assertFalse(Battle.in(player));
    }

    @ParameterizedTest
    @ValueSource(strings = {"request", "death", "level", "disconnect"})
    void otherWaysOutOfBattle(String way) {
        enter(player, Style.BLADE);
        switch (way) {
            case "request" -> player.connection.receiveFromClient(new BattleRequestPayload(false, 0));
            case "death" -> player.kill(player.level());
            case "level" -> server.changeLevel(player, server.getLevel(Level.NETHER));
            default -> server.disconnect(player);
        }
        assertFalse(Battle.in(player));
        ServerPlayer told = way.equals("level") ? player : other; // a level change tells the new level
        // The off state still carries the style that was in use.
        assertEquals(new BattleStatePayload(player.getId(), false, Style.BLADE.ordinal()),
                got(told, BattleStatePayload.class).getLast());
    }

    @Test
    void blocksCannotBeBrokenOrHitInBattle() {
        BlockPos floor = new BlockPos(0, 63, 2);
        // Outside battle both calls succeed, which gives the baseline.
        assertTrue(server.tryBreakBlock(player, floor) && server.tryHitBlock(player, floor, Direction.UP));
        enter(player, Style.TITAN);
        assertFalse(server.tryBreakBlock(player, floor));
        assertFalse(server.tryHitBlock(player, floor, Direction.UP));
    }

    @Test
    void refusedCastsSayWhy() {
        LivingEntity golem = mob("iron_golem", 5);
        // The cast is refused first for not being in battle, before the missing target is checked.
        cast(FightSkill.THOUSAND_CUTS, golem);
        assertEquals("Enter Battle Mode first [R]", overlay());
        enter(player, Style.BLADE);
        cast(FightSkill.THOUSAND_CUTS, null);
        assertEquals("Thousand Cuts needs a target - aim your crosshair at an enemy", overlay());
        // Iai Flash starts, so Crescent Wave is refused while it runs.
        cast(FightSkill.IAI_FLASH, golem);
        cast(FightSkill.CRESCENT_WAVE, null);
        assertEquals("Your previous skill is still going", overlay());
        tick(31); // Iai Flash runs 30 ticks of its 70-tick cooldown
        // Clears what the player has received, so the checks below see only what the refused cast
        // sent.
        player.connection.clearReceived();
        cast(FightSkill.IAI_FLASH, golem);
        // 70 - 31 leaves 39 ticks, 1.95 seconds, shown as 2s.
        assertEquals("Iai Flash is recharging - 2s", overlay());
        assertEquals(new CooldownPayload(FightSkill.IAI_FLASH.ordinal(), 39), got(player, CooldownPayload.class).getLast());
        // A refused cast sends no effect payload.
        assertTrue(got(player, FxPayload.class).isEmpty());
    }

    @Test
    void joiningPlayerGetsBattleBeastAndCooldownStates() {
        enter(player, Style.ABYSS);
        cast(FightSkill.ABYSSAL_FUSION, mob("iron_golem", 5));
        // Ticks one past the cast's preroll and duration, so the beast form is on.
        tick(FightSkill.ABYSSAL_FUSION.duration + FightSkill.ABYSSAL_FUSION.preroll() + 1);
        assertTrue(BeastMode.in(player));
        ServerPlayer joiner = server.joinPlayer("Joiner");
        assertEquals(new BattleStatePayload(player.getId(), true, Style.ABYSS.ordinal()),
                got(joiner, BattleStatePayload.class).getFirst());
        assertEquals(player.getId(), got(joiner, BeastPayload.class).getFirst().entity());
        server.disconnect(player);
        ServerPlayer back = server.joinPlayer("Tester");
        // Rejoining under the same name replays the fusion's cooldown.
        assertEquals(FightSkill.ABYSSAL_FUSION.ordinal(), got(back, CooldownPayload.class).getFirst().skill());
    }

    @Test
    void serverStopClearsStates() {
        enter(player, Style.BLADE);
        cast(FightSkill.CRESCENT_WAVE, null);
        server.stop();
        // The inherited field is reassigned to a new server, and the same name then joins it.
        server = new MinecraftServer();
        ServerPlayer back = server.joinPlayer("Tester");
        assertTrue(back.connection.received().isEmpty()); // no cooldowns or battle states replayed
        assertFalse(Battle.in(back));
    }
}
