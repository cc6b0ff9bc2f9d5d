package dev.beldazo.ultimatebattle.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 14, 15 and 16: the cutscene camera, the effect passes, the models submitted. */
class RenderJobsTest {
    static final String FIGHT = "give ultimate_battle:battle_mask\nspawn iron_golem 0.5 64 6\ntick\nkey r\ntick 5\n";

    @TempDir
    Path config;

    @Test
    void job14UltimateCutsceneCameraAndVSkips() throws Exception {
        Game g = Game.play(config, FIGHT + "frame\nkey c\ntick 30\nframe\nhud\nkey v\ntick 6\nframe\nkey v\ntick\nstatus\n");
        assertTrue(g.r(0).startsWith("camera pos=0.500,65.620,0.500 yaw=0.0 pitch=0.0 ") && g.r(0).contains("detached=false"), g.r(0));
        assertTrue(g.r(1).contains("detached=true") && !g.r(1).startsWith("camera pos=0.500,65.620,0.500 "), g.r(1));
        assertTrue(Game.has(g.r(2), "hud fill 0 0 427 [\\d.]+ #FF000000") && !g.r(2).contains("skill/"), g.r(2)); // letterbox, no HUD
        assertTrue(g.r(3).contains("detached=false"), g.r(3)); // skipped: back to the player's eyes
        assertEquals(65.62, Game.num(g.r(3), "camera pos=[-\\d.]+,([-\\d.]+),"), 0.05, g.r(3));
        assertTrue(g.r(4).contains("actionbar client \"Ultimate cutscenes: OFF\""), g.r(4)); // no cutscene: V toggles
    }

    @Test
    void job15ACastRunsItsEffectPassesAndTheComposite() throws Exception {
        Game g = Game.play(config, FIGHT + "frame\nkey x\ntick 8\nframe\ntick 80\nframe\n");
        assertFalse(g.r(0).contains("pass blade"), g.r(0));
        assertTrue(g.r(1).contains("\npass blade\n") && g.r(1).contains("\npass bloom\npass composite\n"), g.r(1));
        assertFalse(g.r(2).contains("pass blade"), g.r(2)); // over with the effect
    }

    @Test
    void job16ClonesBladesRealmPropsWingsAndHandItemsAreSubmitted() throws Exception {
        Files.writeString(config.resolve("ultimate_battle.properties"), "style=blade\nslots=blade,mirage,celestial,rift,valkyrie\n");
        Game g = Game.play(config, FIGHT + """
                frame
                key 2
                tick 3
                key z
                tick 8
                frame
                tick 40
                key 3
                tick 3
                key z
                tick 8
                frame
                tick 60
                key 4
                tick 3
                key c
                tick 60
                frame
                tick 150
                key 5
                tick 3
                key f5
                tick
                frame
                """);
        assertTrue(g.r(0).contains("node [hand] item ultimate_battle:item/battle_katana FIRST_PERSON_RIGHT_HAND"), g.r(0));
        assertTrue(Game.count(g.r(1), "node [entity 1 minecraft:player] model PlayerModel type=entity_translucent") >= 3, g.r(1)); // clones
        assertTrue(g.r(2).contains("node [level] item ultimate_battle:item/celestial_jian "), g.r(2)); // the flying sword
        assertTrue(Game.has(g.r(3), "node \\[entity -\\d+ minecraft:ghast]"), g.r(3)); // the nether realm's props
        assertTrue(g.r(4).contains("node [layer WingLayer of 1] model WingModel"), g.r(4));
    }
}
