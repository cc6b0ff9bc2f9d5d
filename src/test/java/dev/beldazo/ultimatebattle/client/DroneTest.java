/*
 * Drives FxManager and DroneClient tick by tick on a joined client to check the drone's motion.
 * Each aimed tick's centre must equal the previous centre lerped toward the aim's station at the
 * aim's rate. During a shot the nose must line up on the target. With no station the drone sits at
 * home facing as its caster, and it jumps home after a far teleport. Styles other than Cipher must
 * give no drone at all.
 */
package dev.beldazo.ultimatebattle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.client.drone.Drone;
import dev.beldazo.ultimatebattle.client.drone.DroneAim;
import dev.beldazo.ultimatebattle.client.drone.DroneClient;
import dev.beldazo.ultimatebattle.client.fx.FxManager;
import dev.beldazo.ultimatebattle.net.BattleStatePayload;
import dev.beldazo.ultimatebattle.net.FxPayload;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Cipher drone: out at its effect's station, nose on its target, else home on its caster's shoulder. */
class DroneTest extends ClientTest {
    /**
     * JUnit makes a fresh instance for each test method, so each test joins its own server with
     * its own player.
     */
    final LocalPlayer p = join().player;

    @AfterEach
    void clear() {
        // Clears all three static stores, so one test's effects and drones can't reach the next.
        FxManager.clear();
        BattleClient.clear();
        DroneClient.clear();
    }

    void fighter(Style style) {
        // Marks the player as in battle with the given style, sent as its ordinal.
        BattleClient.apply(new BattleStatePayload(p.getId(), true, style.ordinal()));
    }

    /** One client tick of the effects and drones, in FightClient's order; the drone after it. */
    Drone tick() {
        FxManager.tick(mc);
        DroneClient.tick(mc);
        // Partial 1 returns exactly the current tick's state.
        return DroneClient.of(p.getId(), 1f);
    }

    static void near(Vec3 want, Vec3 got) {
        // The tolerance is 1e-3 blocks.
        assertTrue(want.distanceTo(got) < 1e-3, want + " != " + got);
    }

    @Test
    void fliesToItsAimsStationAtItsRate() {
        fighter(Style.CIPHER);
        Vec3 o = p.position();
        FxManager.start(new FxPayload(FightSkill.ORBITAL_LOCK.ordinal(), p.getId(), -1, o, o.add(0, 0, 6), o, o,
                p.getYRot(), 1L, new int[0]));
        Drone d = tick();
        int aimed = 0;
        for (int i = 0; i < 80; i++) {
            Vec3 from = d.center();
            FxManager.tick(mc);
            // The aim is read between FxManager.tick and DroneClient.tick, so it is the same aim
            // that step() uses this tick.
            DroneAim aim = FxManager.droneAim(p.getId());
            DroneClient.tick(mc);
            d = DroneClient.of(p.getId(), 1f);
            if (aim == null) continue;
            aimed++;
            // Checks step's formula exactly. This holds only while the drone stays within 32
            // blocks of home, so that no jump to home occurs.
            near(from.lerp(aim.station(), aim.rate()), d.center());
        }
        // Requires more than 40 of the 80 ticks to be aimed, and the last centre to be over 17
        // blocks above the start.
        assertTrue(aimed > 40 && d.center().y > o.y + 17, "the drone reached the sky station");
    }

    @Test
    void nosesAtItsTargetAndRidesHomeWithoutAStationOnlyForCipher() {
        fighter(Style.BLADE);
        // As a Blade fighter the player has no drone tracked, so of() returns null.
        assertNull(tick());
        fighter(Style.CIPHER);
        tick();
        Vec3 o = p.position();
        int id = server.spawn("zombie", server.overworld(), o.x + 3, o.y, o.z + 4).getId();
        mc.getConnection().handleWorld();
        Entity zombie = mc.level.getEntity(id);
        p.setPos(o.add(-4, 0, 0)); // walks off: the drone follows across the zombie's line
        p.setYRot(40);
        FxManager.start(new FxPayload(FightSkill.DRONE_SHOT.ordinal(), p.getId(), id, o, o, o, o, 40, 1L, new int[0]));
        Drone d = null;
        int aimed = 0;
        for (int i = 0; i < 30; i++) {
            d = tick();
            if (FxManager.droneAim(p.getId()) == null) continue;
            aimed++;
            Vec3 c = d.center();
            // Casts a ray from the centre through the nose, 100 times the nose offset long, which
            // must cross the zombie's box.
            assertTrue(zombie.getBoundingBox().clip(c, c.add(d.nose().subtract(c).scale(100))).isPresent(), "nose on the zombie");
        }
        assertTrue(aimed > 4);
        // By the 30th tick the shot's aim has ended and the drone has eased back to its shoulder,
        // within 1e-3.
        near(DroneClient.home(p, 1f), d.center());
        // 40 is the yaw set above with setYRot.
        assertEquals(40, d.yaw(), 1e-3); // without a look point, along the caster's facing
        // 100 blocks is past the 32-block limit, so step starts from home. With no station the
        // goal is home as well, so the centre lands exactly on it.
        p.setPos(p.position().add(100, 0, 0)); // a teleport: the drone jumps home at once
        Vec3 c = tick().center();
        near(DroneClient.home(p, 1f), c);
        assertTrue(c.distanceTo(p.position()) < 3, "on its caster's shoulder");
        fighter(Style.KI);
        // Switching to Ki makes the next tick prune the drone, so of() returns null.
        assertNull(tick());
    }
}
