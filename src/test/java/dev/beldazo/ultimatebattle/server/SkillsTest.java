/*
 * Drives each style's skills through the server exactly as the client's payloads would, then
 * checks what came back. The checks cover hurt mobs and the effect, cooldown, mark and steer
 * payloads. Every test first enters a style through the ServerTest helpers and spawns iron golems
 * at chosen distances along z. It then casts and ticks the server long enough for the skill to
 * finish. Last, it filters the player's received payloads by type and asserts on their fields.
 */
package dev.beldazo.ultimatebattle.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.beldazo.ultimatebattle.Combo;
import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.net.CooldownPayload;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.net.MarkPayload;
import dev.beldazo.ultimatebattle.net.SteerPayload;
import java.util.List;
import java.util.stream.IntStream;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Casting skills and the basic chain, with payloads sent as the client sends them. */
class SkillsTest extends ServerTest {

    /**
     * Runs once per Style, so all three slots of every style get cast.
     */
    @ParameterizedTest
    @EnumSource(Style.class)
    void threeSkillsHitMobsWithFxAndCooldown(Style style) {
        enter(player, style);
        for (int slot = 0; slot < 3; slot++) {
            FightSkill skill = style.skill(slot);
            // The caster goes back to the same spot with yaw 0 (facing +z) before each slot,
            // because a skill may have moved it; the golem 5 blocks along +z is then straight
            // ahead.
            player.teleportTo(0.5, 64, 0.5);
            player.setYRot(0);
            LivingEntity golem = mob("iron_golem", 5);
            // Cleared so that the fx and cooldown checks below see only this slot's payloads.
            player.connection.clearReceived();
            // Only skills that lock on get the golem as a target; the rest are sent with -1.
            cast(skill, skill.lockOn() ? golem : null);
            // Waits out the skill's duration plus its preroll, with 5 spare ticks, so the whole
            // skill has played before checking.
            tick(skill.duration + skill.preroll() + 5);
            assertTrue(golem.getHealth() < golem.getMaxHealth(), skill + " hurt nothing");
            assertTrue(got(player, FxPayload.class).stream().anyMatch(f -> f.skill() == skill.ordinal()), skill + " no fx");
            // The cooldown payload must match exactly: this skill's ordinal paired with its
            // cooldown field.
            assertTrue(got(player, CooldownPayload.class).contains(new CooldownPayload(skill.ordinal(), skill.cooldown)));
            // Removed so that the next slot's fresh golem is the only one there to hit.
            golem.discard();
        }
    }

    @ParameterizedTest
    @EnumSource(Style.class)
    void basicChainLandsFourHits(Style style) {
        enter(player, style);
        LivingEntity golem = mob("iron_golem", 0);
        for (int hit = 0; hit < Combo.HITS; hit++) {
            golem.teleportTo(0.5, 64, 2.5); // lunges are the client's to move, so the mob is put back in reach
            golem.setDeltaMovement(Vec3.ZERO);
            float before = golem.getHealth();
            cast(Combo.skill(style), golem);
            // Each chain step gets 12 ticks to land before the health check and the next cast.
            tick(12);
            assertTrue(golem.getHealth() < before, "hit " + hit);
        }
        // Each chain step reports its index in the x of the fx aux vector. The list must read 0,
        // 1, 2, 3, so a step that repeats or is skipped fails, and Combo.HITS has to be 4 for it
        // to match.
        List<Integer> steps = got(player, FxPayload.class).stream()
                .filter(f -> f.skill() == Combo.skill(style).ordinal()).map(f -> (int) f.aux().x).toList();
        assertEquals(List.of(0, 1, 2, 3), steps);
    }

    @Test
    void lancerHoldAndReleaseThrowsJavelin() {
        enter(player, Style.LANCER);
        LivingEntity golem = mob("iron_golem", 12);
        cast(FightSkill.LANCER_JAVELIN, golem); // a release with nothing cocked throws nothing
        tick(2);
        // With nothing cocked, not even a javelin effect may be sent.
        assertTrue(got(player, FxPayload.class).isEmpty());
        cast(FightSkill.LANCER_CHARGE, null);
        // Holding for Combo.STAGE_2 ticks before the release is what makes the first javelin fx
        // report Combo.FULL in its aux y.
        tick(Combo.STAGE_2);
        cast(FightSkill.LANCER_JAVELIN, golem);
        // Gives the javelin 30 ticks to reach and strike a golem 12 blocks away.
        tick(30);
        assertTrue(golem.getHealth() < golem.getMaxHealth());
        List<FxPayload> javelin = got(player, FxPayload.class).stream()
                .filter(f -> f.skill() == FightSkill.LANCER_JAVELIN.ordinal()).toList();
        assertEquals(Combo.FULL, (int) javelin.getFirst().aux().y); // held to full power
        assertEquals(BasicMoves.LancerJavelin.STRUCK, (int) javelin.get(1).aux().y); // lodged in the golem
        assertTrue(player.getZ() > 8, "caster blinks to the lodged golem");
    }

    @Test
    void markDashThroughACrowdSendsTheMarkOfItsFirst64() {
        enter(player, Style.CIPHER);
        // Seventy golems stacked on one spot, more than the 64 ids the mark carries.
        List<LivingEntity> crowd = IntStream.range(0, 70).mapToObj(i -> mob("iron_golem", 5)).toList();
        cast(FightSkill.MARK_DASH, crowd.getFirst());
        tick(FightSkill.MARK_DASH.duration + FightSkill.MARK_DASH.preroll() + 5);
        MarkPayload mark = got(player, MarkPayload.class).getFirst();
        // The first mark payload must hold 64 ids, not 70, and last Marks.TICKS.
        assertEquals(List.of(64, Marks.TICKS), List.of(mark.ids().length, mark.ticks()));
    }

    @Test
    void threeRealmsSteersOnlyTowardNearbyPoints() {
        enter(player, Style.RIFT);
        cast(FightSkill.THREE_REALMS, mob("iron_golem", 5));
        tick(FightSkill.THREE_REALMS.duration + FightSkill.THREE_REALMS.preroll() + 5);
        List<SteerPayload> steers = got(player, SteerPayload.class);
        // Starts at 1 so each steer can be compared with the one before it; consecutive targets
        // must stay under 8 blocks apart unless the later one is a stop.
        for (int i = 1; i < steers.size(); i++) {
            if (!steers.get(i).stop()) { // a blink may jump; a steer heads for the next tick's point
                assertTrue(steers.get(i).to().distanceTo(steers.get(i - 1).to()) < 8, "steer " + i);
            }
        }
    }
}
