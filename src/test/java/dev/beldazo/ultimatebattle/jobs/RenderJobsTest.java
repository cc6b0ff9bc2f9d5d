/*
 * Checks what the client draws, using frame and hud reports: the camera line, the effect passes
 * and the render nodes submitted for entities, layers and items. FIGHT gives the mask, puts an
 * iron golem 5.5 blocks ahead and enters battle; each test then adds its own frame, hud, key and
 * tick commands. The shake test rebuilds the camera's projection with JOML from the numbers on the
 * frame's camera line, then compares where the golem lands on screen with where the HUD drew the
 * reticle.
 */
package dev.beldazo.ultimatebattle.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 14, 15 and 16: the cutscene camera, the effect passes, the models submitted. */
class RenderJobsTest {
    static final String FIGHT = "give ultimate_battle:battle_mask\nspawn iron_golem 0.5 64 6\ntick\nkey r\ntick 5\n";

    @TempDir
    Path config;

    @Test
    void job14UltimateCutsceneCameraAndVSkips() throws Exception {
        // Reports: a frame before the cast, then a frame and a hud 30 ticks into the ultimate, a
        // frame after V skips it, and a status after a second V when no cutscene is running.
        Game g = Game.play(config, FIGHT + "frame\nkey c\ntick 30\nframe\nhud\nkey v\ntick 6\nframe\nkey v\ntick\nstatus\n");
        // 65.62 is the feet height of 64 plus the player's 1.62 eye height.
        assertTrue(g.r(0).startsWith("camera pos=0.500,65.620,0.500 yaw=0.0 pitch=0.0 ") && g.r(0).contains("detached=false"), g.r(0));
        assertTrue(g.r(1).contains("detached=true") && !g.r(1).startsWith("camera pos=0.500,65.620,0.500 "), g.r(1));
        // The black fill spans the full 427-pixel width from the top edge.
        assertTrue(Game.has(g.r(2), "hud fill 0 0 427 [\\d.]+ #FF000000") && !g.r(2).contains("skill/"), g.r(2)); // letterbox, no HUD
        assertTrue(g.r(3).contains("detached=false"), g.r(3)); // skipped: back to the player's eyes
        assertEquals(65.62, Game.num(g.r(3), "camera pos=[-\\d.]+,([-\\d.]+),"), 0.05, g.r(3));
        assertTrue(g.r(4).contains("actionbar client \"Ultimate cutscenes: OFF\""), g.r(4)); // no cutscene: V toggles
    }

    @Test
    void job14EffectShakeTurnsTheViewAndTheProjectionPlacesTheReticle() throws Exception {
        Files.writeString(config.resolve("ultimate_battle.properties"), "style=ki\n");
        // The golem stands off-centre at x 3, z 9. Reports alternate frame and hud: pair 0 comes
        // before X and pairs 2 to 8 come during the eruption, with a status at 10.
        Game g = Game.play(config, "give ultimate_battle:battle_mask\nspawn iron_golem 3 64 9\ntick\nkey r\ntick 5\nframe\nhud\n"
                + "key x\ntick 12\n" + "frame\nhud\ntick\n".repeat(4) + "status\n"); // Aura Burst erupts at 12, out of the golem's reach
        double shake = 0;
        for (int i = 0; i < 10; i += 2) {
            // The reticle's centre against the golem's anchor (60% of its 2.7 height) through the camera the frame reports.
            double[] c = Game.nums(g.r(i), "camera "), dot = Game.nums(g.r(i + 1), "#E5FFFFFF");
            // Projects the golem's anchor, taken relative to the camera, through the inverse
            // camera rotation and a perspective with the reported fov, a 427 by 240 aspect and
            // depth from 0.05 to 512.
            Vector4f p = new Matrix4f().perspective((float) Math.toRadians(c[9]), 427f / 240, 0.05f, 512f)
                    .rotate(new Quaternionf(c[5], c[6], c[7], c[8]).conjugate())
                    .transform(new Vector4f((float) (3 - c[0]), (float) (64 + 2.7 * 0.6 - c[1]), (float) (9 - c[2]), 1));
            // Maps normalized coordinates to HUD pixels: x from -1..1 onto 0..427 by (x+1)*213.5,
            // and y flipped onto 0..240 by (1-y)*120. For example, x 0 gives 213.5. The distance
            // is measured to the centre of the fill, the mean of its corners.
            double off = Math.hypot((p.x / p.w + 1) * 213.5 - (dot[0] + dot[2]) / 2, (1 - p.y / p.w) * 120 - (dot[1] + dot[3]) / 2);
            if (i == 0) assertEquals(0, off, 0.3, g.r(i) + g.r(i + 1)); // steady: exactly where the projection puts it
            else shake = Math.max(shake, off);
        }
        assertTrue(shake > 0.5, "the eruption's shake moved the reticle " + shake + " px"); // the shake turns the projection
        // The golem never moved, so any drift of the reticle came from the camera and not from the
        // target.
        assertTrue(g.r(10).contains("iron_golem dim=minecraft:overworld pos=3.000,64.000,9.000 "), g.r(10));
    }

    @Test
    void job15ACastRunsItsEffectPassesAndTheComposite() throws Exception {
        // Reports: a frame before X, one eight ticks into the cast, and one 80 ticks later.
        Game g = Game.play(config, FIGHT + "frame\nkey x\ntick 8\nframe\ntick 80\nframe\n");
        assertFalse(g.r(0).contains("pass blade"), g.r(0));
        // The blade pass must appear, with bloom followed directly by composite.
        assertTrue(g.r(1).contains("\npass blade\n") && g.r(1).contains("\npass bloom\npass composite\n"), g.r(1));
        assertFalse(g.r(2).contains("pass blade"), g.r(2)); // over with the effect
    }

    @Test
    void job16ClonesBladesRealmPropsWingsAndHandItemsAreSubmitted() throws Exception {
        // Keys 2 to 5 then equip Mirage, Celestial, Rift and Valkyrie, in slot order.
        Files.writeString(config.resolve("ultimate_battle.properties"), "style=blade\nslots=blade,mirage,celestial,rift,valkyrie\n");
        // Frames: 0 at the start, 1 during Mirage's Z, 2 during Celestial's Z, 3 sixty ticks into
        // Rift's C, and 4 after Valkyrie with F5 switching the camera view.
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
        // At least three translucent player models are drawn, counted line by line.
        assertTrue(Game.count(g.r(1), "node [entity 1 minecraft:player] model PlayerModel type=entity_translucent") >= 3, g.r(1)); // clones
        assertTrue(g.r(2).contains("node [level] item ultimate_battle:item/celestial_jian "), g.r(2)); // the flying sword
        // The regex asks for an entity node with a negative id and the ghast type.
        assertTrue(Game.has(g.r(3), "node \\[entity -\\d+ minecraft:ghast]"), g.r(3)); // the nether realm's props
        assertTrue(g.r(4).contains("node [layer WingLayer of 1] model WingModel"), g.r(4));
    }

    @Test
    void job16ACastPosesTheBodyAndItsLayersAndAHitLeansTheStruck() throws Exception {
        // Titan sits in slot 2, so key 2 switches to it for the final punch.
        Files.writeString(config.resolve("ultimate_battle.properties"), "style=blade\nslots=blade,titan\n");
        // The golem is moved to z 4. Frames come before Crescent Wave, eight ticks into it, and
        // seven ticks after a Titan left click made from z 9.
        Game g = Game.play(config, FIGHT.replace("64 6", "64 4")
                + "key f5\ntick\nframe\nkey x\ntick 8\nframe\ntick 80\nkey 2\ntp 0.5 64 9\ntick 5\nclick left\ntick 7\nframe\n");
        String body = "[entity 1 minecraft:player] model PlayerModel", hand = "[layer ItemInHandLayer of 1]";
        assertNotEquals(Game.line(g.r(0), body), Game.line(g.r(1), body)); // Crescent Wave's pose against the stance
        assertNotEquals(Game.line(g.r(0), hand), Game.line(g.r(1), hand));
        // Group 1 is the x of the golem's model position.
        String golemX = "iron_golem] model BoxModel \\S+ at=([-\\d.]+),"; // straight ahead: x 0 unless leaned
        // An exact 0: any lean would move it.
        assertEquals(0, Game.num(g.r(0), golemX), g.r(0));
        assertTrue(Math.abs(Game.num(g.r(2), golemX)) > 0.03, g.r(2)); // Titan's punch rolls its head
    }

    @Test
    void job16AbyssalFusionDrawsTheBeastInPlaceOfThePlayerUntilTheRevert() throws Exception {
        Files.writeString(config.resolve("ultimate_battle.properties"), "style=abyss\n");
        // Reports: a frame before C, one 110 ticks in with the form on, and one twelve ticks after
        // R leaves battle.
        Game g = Game.play(config, FIGHT + "key f5\ntick\nframe\nkey c\ntick 110\nframe\nkey r\ntick 12\nframe\n");
        String player = "[entity 1 minecraft:player] model ";
        assertTrue(g.r(0).contains(player + "PlayerModel") && !g.r(0).contains("BeastModel"), g.r(0));
        assertTrue(g.r(1).contains(player + "BeastModel"), g.r(1));
        assertFalse(g.r(1).contains(player + "PlayerModel") || g.r(1).contains(" of 1] "), g.r(1)); // nor its layers
        // Left battle while the fusion's effect lingers: the revert's end is the beast's end.
        assertTrue(g.r(2).contains(player + "PlayerModel") && !g.r(2).contains("BeastModel"), g.r(2));
    }
}
