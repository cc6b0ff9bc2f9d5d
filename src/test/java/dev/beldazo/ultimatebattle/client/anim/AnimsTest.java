/*
 * Samples two skill clips over time and checks their poses.
 */
package dev.beldazo.ultimatebattle.client.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.beldazo.ultimatebattle.FightSkill;
import org.junit.jupiter.api.Test;

/** Skill clips keep the body near the ground and play to the effect's end. */
class AnimsTest {

    @Test
    void valhallaLiftStaysWithinABlock() {
        Anim clip = ValkyrieAnims.valhalla();
        // Steps every half tick up to and including the skill's duration. Samples that return null
        // are skipped.
        for (float t = 0; t <= FightSkill.VALHALLA_ASCENSION.duration; t += 0.5f) {
            BodyPose pose = clip.sample(t);
            // The LIFT value must stay under one block either way.
            if (pose != null) assertTrue(Math.abs(pose.get(BodyPose.LIFT)) < 1, "lift at " + t);
        }
    }

    @Test
    void threeRealmsPlaysItsDiveAndSlam() {
        Anim clip = Anims.threeRealms();
        // At ticks 156, 168 and 180 the clip must be at its full weight of 1.
        for (float t : new float[] {156, 168, 180}) assertEquals(1f, clip.sample(t).weight, 1e-3f, "weight at " + t);
    }
}
