/*
 * Plays the whole game through Game.play for jobs 4, 5, 8, 13 and 17, typing a script and checking
 * the printed reports. Most scripts start with MASKED, so the mask is given before R is pressed.
 * Each hud, status or screen command adds one report, read back in order with r(i). Job 5 runs a
 * second game on the same @TempDir config, so it can check that the properties file the first game
 * wrote carries the chosen style into the next start.
 */
package dev.beldazo.ultimatebattle.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 4, 5, 8, 13 and 17: Battle Mode in and out, the style choice, the target lock, the battle HUD, leaving the world. */
class BattleJobsTest {
    /**
     * One tick runs after the give, before the script's own commands.
     */
    static final String MASKED = "give ultimate_battle:battle_mask\ntick\n";

    /**
     * A fresh directory for each test, passed to the child game as its config dir;
     * ultimate_battle.properties is written and read there.
     */
    @TempDir
    Path config;

    @Test
    void job4RWithTheMaskEntersAndLeavesBattle() throws Exception {
        // Reports 0 and 1 are the hud and status three ticks after the first R; reports 2 and 3
        // are the same after the second R and ten ticks.
        Game g = Game.play(config, MASKED + "key r\ntick 3\nhud\nstatus\nkey r\ntick 10\nhud\nstatus\n");
        assertTrue(g.r(0).contains("hud text+shadow \"BATTLE MODE\" "), g.r(0)); // the stamp
        assertTrue(g.r(0).contains("\"BLADE STYLE\"") && g.r(0).contains("\"BATTLE MODE  BLADE\""), g.r(0));
        // The status after entering carries the server's enter sound, and the status after leaving
        // carries the leave sound.
        assertTrue(g.r(1).contains("sound server minecraft:beacon_power_select"), g.r(1));
        // After the second R, neither the style banner nor a skill icon is drawn.
        assertFalse(g.r(2).contains("BATTLE MODE  BLADE") || g.r(2).contains("skill/iai_flash"), g.r(2));
        assertTrue(g.r(3).contains("sound server minecraft:beacon_deactivate"), g.r(3));
    }

    @Test
    void job5StyleScreenAndSlotKeysChooseStylesKeptForTheNextStart() throws Exception {
        // H opens the screen; a quick release leaves the pick to the mouse: point at Titan (top left of the ring), click.
        Game g = Game.play(config, MASKED + """
                key r
                tick 3
                key h
                tick
                key h release
                screen
                mouse 182 45
                tick
                mouse 182 45 click
                tick 8
                hud
                key 2
                tick 3
                hud
                status
                """);
        // Report 0 is the screen dump taken while the style screen is open, before the mouse
        // moves.
        assertTrue(g.r(0).startsWith("screen open StyleScreen") && g.r(0).contains("\"QUICK SELECT\""), g.r(0));
        // Report 1 is the hud after the click, once the eight ticks have run.
        assertTrue(g.r(1).contains("\"BATTLE MODE  TITAN\""), g.r(1));
        // Key 2 equips the second slot's style, which the saved list below shows as martial.
        assertTrue(g.r(2).contains("\"BATTLE MODE  MARTIAL\""), g.r(2));
        // Two switches happened, the click to Titan and key 2 to Martial, so the status must count
        // the sound twice.
        assertEquals(2, Game.count(g.r(3), "sound server minecraft:player_attack_sweep at=0.500,64.000,0.500 volume=0.60 pitch=1.60"),
                g.r(3)); // the server's style-switch sound, once per switch
        // The game wrote both choices into the config dir; the second play below must read them
        // back.
        List<String> saved = Files.readAllLines(config.resolve("ultimate_battle.properties"));
        assertTrue(saved.containsAll(List.of("style=martial", "slots=titan,martial,ki,shadow,thunder")), saved.toString());
        // A fresh game on the same config dir with no screen use, so the style and slots can only
        // come from the saved file.
        String next = Game.play(config, MASKED + "key r\ntick 3\nhud\n").r(0);
        assertTrue(next.contains("\"BATTLE MODE  MARTIAL\""), next);
        assertTrue(next.contains("hud sprite ultimate_battle:skill/style_titan 60.5 "), next); // slot 1 holds Titan
    }

    @Test
    void job5StyleScreenKeysPickTheSlotAimAndEquip() throws Exception {
        // A quick tap of H keeps the screen open: 5 then up selects slot 4, right aims past Blade at Martial, enter equips.
        Game g = Game.play(config, MASKED + "key r\ntick 3\nkey h\ntick\nkey h release\n"
                + "key 5\ntick\nkey up\ntick\nkey right\ntick\nscreen\nkey enter\ntick 8\nhud\n");
        // The screen is dumped after the slot, up and right keys and before enter, so it shows the
        // aim, not the result.
        assertTrue(g.r(0).contains("screen text \"SLOT 4\"") && g.r(0).contains("\"MARTIAL\""), g.r(0));
        assertTrue(g.r(1).contains("\"BATTLE MODE  MARTIAL\""), g.r(1));
        List<String> saved = Files.readAllLines(config.resolve("ultimate_battle.properties"));
        // Enter writes martial both as the current style and as the fourth entry of the slot list.
        assertTrue(saved.containsAll(List.of("style=martial", "slots=blade,shadow,ki,martial,thunder")), saved.toString());
    }

    @Test
    void job8ReticleFollowsTheTargetAndHintOutsideBattle() throws Exception {
        // No MASKED here, because the first hud must be drawn with the mask held but before any
        // tick in battle, next to a zombie 4.5 blocks ahead.
        Game g = Game.play(config, """
                give ultimate_battle:battle_mask
                spawn zombie 0.5 64 5
                tick
                hud
                key r
                tick 3
                hud
                tp 3.5 64 0.5
                tick 2
                hud
                """);
        assertTrue(g.r(0).contains("hud text \"R\" ") && g.r(0).contains("\"BATTLE MODE\""), g.r(0)); // the key hint
        assertFalse(g.r(0).contains("LOCK"), g.r(0));
        // Matches the reticle's fill line; group 1 is its first x, which Game.num reads as the
        // horizontal position.
        String dot = "hud fill ([\\d.]+) [\\d.]+ [\\d.]+ [\\d.]+ #E5FFFFFF";
        // 213.5 is half of the 427-pixel HUD width, and the tolerance is 3 pixels.
        assertEquals(213.5, Game.num(g.r(1), dot), 3, g.r(1)); // the zombie straight ahead: screen centre
        assertTrue(g.r(1).contains("\"LOCK  Zombie  4m\""), g.r(1));
        assertTrue(Game.num(g.r(2), dot) > 300, g.r(2)); // the player stepped left: the zombie is to the right
    }

    @Test
    void job13BattleHudReplacesVanillaBarsAndHidesBehindTheStyleScreen() throws Exception {
        Game g = Game.play(config, MASKED + "hud\nkey r\ntick 3\nhud\nkey h\ntick\nhud\n");
        // Outside battle the vanilla health bar and hotbar sprites are drawn.
        assertTrue(g.r(0).contains("minecraft:hud/health_bar") && g.r(0).contains("minecraft:hud/hotbar"), g.r(0));
        String battle = g.r(1);
        // Each skill icon, the heart and food sprites, the icons of other slot styles and the key
        // hint must appear in the battle HUD.
        for (String part : new String[] {"skill/iai_flash", "skill/crescent_wave", "skill/thousand_cuts", "hud/heart/full",
                "hud/food_full", "skill/style_martial", "skill/style_thunder", "\"[H] Menu   [R] Exit\""}) {
            assertTrue(battle.contains(part), part + " missing in\n" + battle);
        }
        // In battle the vanilla bars must be gone.
        assertFalse(battle.contains("minecraft:hud/health_bar") || battle.contains("minecraft:hud/hotbar"), battle);
        assertEquals("", g.r(2)); // behind the style screen nothing of the HUD is drawn
    }

    @Test
    void job17DisconnectClearsTheClient() throws Exception {
        Game g = Game.play(config, """
                give ultimate_battle:battle_mask
                spawn iron_golem 0.5 64 5
                tick
                key r
                tick 5
                key z
                tick 3
                hud
                disconnect
                tick
                hud
                status
                connect
                give ultimate_battle:battle_mask
                tick
                hud
                key r
                tick 3
                hud
                """);
        assertTrue(Game.has(g.r(0), "skill/iai_flash [^#]*#FF6A6A6A"), g.r(0)); // Z recharging
        // The hud right after disconnect draws nothing, with no world connected.
        assertEquals("", g.r(1));
        // Report 2 is the status after disconnect, and it prints the disconnected line.
        assertTrue(g.r(2).contains("\ndisconnected\n"), g.r(2));
        assertTrue(g.r(3).contains("\"BATTLE MODE\"") && !g.r(3).contains("BATTLE MODE  BLADE"), g.r(3)); // the new server: not in battle
        assertTrue(Game.has(g.r(4), "skill/iai_flash [^#]*#FFFFFFFF"), g.r(4)); // no cooldown carried over
    }
}
