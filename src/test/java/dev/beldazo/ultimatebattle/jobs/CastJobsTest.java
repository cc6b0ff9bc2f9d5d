/*
 * Casts skills in full game runs and reads the target's health, the player's velocity, sounds and
 * the HUD from the reports. Most tests go through fight, which writes the style into the config
 * file before launch, spawns an iron golem on the player's x, and enters battle before running the
 * script. GOLEM pulls the golem's health out of a status report. Assertions compare that health
 * from one report to the next to tell that each hit landed.
 */
package dev.beldazo.ultimatebattle.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6, 7, 9, 10, 11 and 12: skills, the basic chain, beast form, Cipher marks, Titan's stand, Valkyrie's flap and brake. */
class CastJobsTest {
    /**
     * Group 1 is the health on the golem's status line.
     */
    static final String GOLEM = "iron_golem .* health=([\\d.]+)";

    @TempDir
    Path config;

    /** Plays {@code script} in battle as {@code style}, an iron golem {@code z} blocks ahead. */
    Game fight(String style, double z, String script) throws Exception {
        // Lancer is the second slot, so key 2 switches to it in job 7; with no other slots listed,
        // the style under test is slot 1.
        Files.writeString(config.resolve("ultimate_battle.properties"), "style=" + style + "\nslots=" + style + ",lancer\n");
        return Game.play(config, "give ultimate_battle:battle_mask\nspawn iron_golem 0.5 64 " + z + "\ntick\nkey r\ntick 5\n" + script);
    }

    @Test
    void job6BladeSkillsHitWithEffectsAndCooldowns() throws Exception {
        // Reports: 0 is the status after Z, 1 the hud, 2 the status one tick after the second Z, 3
        // the status after X and 4 the status after C.
        Game g = fight("blade", 5, """
                key z
                tick 35
                status
                hud
                key z
                tick
                status
                key x
                tick 45
                status
                key c
                tick 175
                status
                """);
        // z is the health after Iai Flash and x the health after Crescent Wave.
        double z = Game.num(g.r(0), GOLEM), x = Game.num(g.r(3), GOLEM);
        double c = g.r(4).contains("iron_golem") ? Game.num(g.r(4), GOLEM) : 0; // Thousand Cuts may kill it
        // An iron golem starts at 100, so every skill must take health off, and each one must
        // leave less than the one before.
        assertTrue(z < 100 && x < z && c < x, "golem health " + z + " " + x + " " + c);
        assertTrue(g.r(0).contains("sound server minecraft:player_attack_crit"), g.r(0));
        assertTrue(Game.has(g.r(1), "skill/iai_flash [^#]*#FF6A6A6A"), g.r(1)); // greyed while recharging
        // One tick after the refused second Z, the recharge message is still on the action bar.
        assertTrue(Game.has(g.r(2), "actionbar client \"Iai Flash is recharging - \\ds\""), g.r(2));
    }

    @Test
    void job7BasicChainAndLancerJavelin() throws Exception {
        // Four left clicks each get a status; then key 2 switches to Lancer, the player steps back
        // to z -6, and a 20-tick hold of the left button throws the javelin.
        Game g = fight("blade", 3, "click left\ntick 12\nstatus\n".repeat(4) + "key 2\ntick 5\ntp 0.5 64 -6\ntick 2\nholdleft 20\ntick 30\nstatus\n");
        // The golem's full health is the bound that the first hit must beat.
        double before = 100;
        for (int hit = 0; hit < 4; hit++) {
            double now = Game.num(g.r(hit), GOLEM);
            assertTrue(now < before, "hit " + hit + ": " + now);
            before = now;
        }
        assertTrue(g.r(4).contains("sound server minecraft:trident_throw"), g.r(4));
        assertTrue(Game.num(g.r(4), GOLEM) < before, g.r(4));
        // Starting from z -6, a positive z means the player moved forward past the golem's side of
        // the origin.
        assertTrue(Game.num(g.r(4), "player 1 Player .* pos=[-\\d.]+,[-\\d.]+,([-\\d.]+)") > 0, g.r(4)); // blinked to the lodged spear
    }

    @Test
    void job7ASprintingOpenerLandsAsTheStylesDashFinisher() throws Exception {
        // The golem is 7.5 blocks ahead; W and ctrl sprint for eight ticks before the click.
        Game g = fight("martial", 8, "key w\nkey ctrl\ntick 8\nclick left\ntick 8\nstatus\n");
        assertTrue(g.r(0).contains("sound server minecraft:player_attack_knockback ") && g.r(0).contains("health=95.00"), g.r(0)); // the flying knee
    }

    @Test
    void job9AbyssalFusionGivesTheBeastFormForFifteenSeconds() throws Exception {
        // After C and 110 ticks the beast form is on; 300 more ticks are fifteen seconds at twenty
        // ticks a second, so the second status and hud come after it has ended.
        Game g = fight("abyss", 5, "key c\ntick 110\nstatus\nhud\ntick 300\nstatus\nhud\n");
        assertTrue(Game.has(g.r(0), "\neffect 1 resistance amplifier=0 duration=\\d+ hidden\n"), g.r(0));
        assertTrue(g.r(0).contains("ultimate_battle:beast_speed") && g.r(0).contains("ultimate_battle:beast_knockback"), g.r(0));
        // The regex allows 10.0 to 15.9 seconds, because some of the form has already run by the
        // time the hud is drawn.
        assertTrue(Game.has(g.r(1), "\"BEAST MODE  1[0-5]\\.\\ds\"") && g.r(1).contains("skill/ravage"), g.r(1));
        assertFalse(g.r(2).contains("ultimate_battle:beast_") || g.r(3).contains("BEAST MODE"), g.r(2) + g.r(3));
    }

    @Test
    void job10CipherCutMarksTheTarget() throws Exception {
        // Hud before the cast; then Z, and look 180 0 turns the view round before the second hud
        // and the frame.
        Game g = fight("cipher", 6, "hud\nkey z\ntick 40\nlook 180 0\ntick 3\nhud\nframe\n");
        String dot = "#FFFFD8D8"; // the mark's centre dot
        assertFalse(g.r(0).contains(dot), g.r(0));
        // At least ten lines in the flare colour, counted per line.
        assertTrue(g.r(1).contains(dot) && Game.count(g.r(1), "#CCFF2A3A") >= 10, g.r(1)); // dot, side flares, frame corners
        assertTrue(g.r(2).contains("[level] model DroneModel"), g.r(2)); // the drone at the fighter's shoulder
    }

    @Test
    void job11TitanTakesLessDamageAndNoKnockbackDuringAMove() throws Exception {
        // Only the style is written, so slots keep whatever the game uses when none are saved.
        Files.writeString(config.resolve("ultimate_battle.properties"), "style=titan\n");
        // hit is a reporting command, so the reports are hit, status, hit, status; the 20 ticks
        // before Z come between the two blows.
        Game g = Game.play(config, "give ultimate_battle:battle_mask\nspawn zombie 0.5 64 3\ntick\nkey r\ntick 5\n"
                + "hit 10\nstatus\ntick 20\nkey z\ntick 5\nhit 10\nstatus\n");
        // With no move running, a 10-point blow leaves health at 10.
        assertTrue(g.r(0).contains("health=10.0"), g.r(0));
        assertTrue(g.r(1).contains("vel=0.000,0.361,-0.400"), g.r(1)); // knocked back from the zombie
        assertTrue(g.r(2).contains("health=3.0"), g.r(2)); // 10 less 30%
        // The only velocity left is gravity's -0.078 downward step after one tick; both horizontal
        // parts are zero, so there is no knockback.
        assertTrue(g.r(3).contains(" vel=0.000,-0.078,0.000 "), g.r(3));
    }

    @Test
    void job12ValkyrieFlapsOnceInTheAir() throws Exception {
        Files.writeString(config.resolve("ultimate_battle.properties"), "style=valkyrie\n");
        // From y 100 the player falls with shift held for 20 ticks, then releases shift for four
        // ticks; W and space flap once, and a second space press after a release must not flap
        // again.
        Game g = Game.play(config, "give ultimate_battle:battle_mask\ntick\nkey r\ntick 5\ntp 0.5 100 0.5\nkey shift\ntick 20\nstatus\n"
                + "key shift release\ntick 4\nstatus\nkey w\nkey space\ntick\nstatus\nkey space release\ntick\nkey space\ntick\nstatus\n");
        // vy captures the vertical velocity and vz the z velocity from the player's status line.
        String vy = "player 1 Player .* vel=[-\\d.]+,([-\\d.]+),", vz = "player 1 Player .* vel=[-\\d.]+,[-\\d.]+,([-\\d.]+)";
        assertTrue(Game.num(g.r(0), vy) < -1, g.r(0)); // sneaking: no brake
        assertEquals(-0.2, Game.num(g.r(1), vy), 0.05, g.r(1)); // braked
        assertTrue(Game.num(g.r(2), vy) > 0.5 && Game.num(g.r(2), vz) > 0.15, g.r(2)); // forward held: the flap pushes forward
        String both = g.r(2) + g.r(3);
        // Counted across both statuses, so the second space press in the same air stay must add no
        // flap.
        assertEquals(1, Game.count(both, "sound client minecraft:ender_dragon_flap"), both); // once per air stay
        assertTrue(both.contains("sound server minecraft:ender_dragon_flap"), both); // the server ran the WING_FLAP cast
    }
}
