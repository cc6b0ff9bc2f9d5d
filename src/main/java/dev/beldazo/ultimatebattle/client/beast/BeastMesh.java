/*
 * Builds the layer definition for a large clawed two-legged model on a 256x256 texture. create()
 * starts from a bone-only root and adds each bone through part(), which looks the parent up in a
 * name map local to that call and attaches the new child. The same tree is published as two
 * index-aligned arrays, PARTS and PARENTS, whose 56 entries name the children and parents in the
 * order create() adds them. Right and left limbs share texture regions: the left boxes are
 * mirrored, and their x offsets and yaw and roll signs are flipped.
 */
package dev.beldazo.ultimatebattle.client.beast;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** 256x256 entity mesh; PARTS[i] hangs under PARENTS[i]. */
public final class BeastMesh {
    /**
     * Bone names in the order create() adds them. Root is absent because it only ever appears as a
     * parent. Entry i pairs with PARENTS[i], so reordering or inserting a name means changing both
     * arrays in step.
     */
    public static final String[] PARTS = {
            "hips", "waist", "chest", "spine_a", "spine_b", "spine_c", "core", "neck", "head", "jaw", "horn_r", "horn_l", "horn_tip",
            "shoulder_r", "shoulder_l", "shoulder_spike_r", "shoulder_spike_l", "shoulder_spike2_r", "shoulder_spike2_l",
            "arm_r", "arm_l", "forearm_r", "forearm_l", "hand_r", "hand_l",
            "claw_a_r", "claw_a_l", "claw_a2_r", "claw_a2_l", "claw_a3_r", "claw_a3_l",
            "claw_b_r", "claw_b_l", "claw_b2_r", "claw_b2_l", "claw_b3_r", "claw_b3_l",
            "claw_c_r", "claw_c_l", "claw_c2_r", "claw_c2_l", "claw_c3_r", "claw_c3_l",
            "thigh_r", "thigh_l", "shin_r", "shin_l", "foot_r", "foot_l", "toes_r", "toes_l",
            "tail_a", "tail_b", "tail_c", "tail_d", "tail_e"
    };

    /**
     * Parent of the PARTS entry at the same index, for example PARENTS[12] = horn_r for PARTS[12]
     * = horn_tip. Each parent is root or an earlier PARTS entry, which is the same order create()
     * needs so that every parent exists before its children.
     */
    public static final String[] PARENTS = {
            "root", "hips", "waist", "chest", "chest", "waist", "chest", "chest", "neck", "head", "head", "head", "horn_r",
            "chest", "chest", "shoulder_r", "shoulder_l", "shoulder_r", "shoulder_l",
            "chest", "chest", "arm_r", "arm_l", "forearm_r", "forearm_l", "hand_r", "hand_l",
            "claw_a_r", "claw_a_l", "claw_a2_r", "claw_a2_l", "hand_r", "hand_l",
            "claw_b_r", "claw_b_l", "claw_b2_r", "claw_b2_l", "hand_r", "hand_l",
            "claw_c_r", "claw_c_l", "claw_c2_r", "claw_c2_l", "hips", "hips", "thigh_r", "thigh_l", "shin_r", "shin_l",
            "foot_r", "foot_l", "hips", "tail_a", "tail_b", "tail_c", "tail_d"
    };
    /**
     * Only static members are used, so the class is not instantiated.
     */
    private BeastMesh() {
    }

    /**
     * Each call builds a fresh mesh, since both the MeshDefinition and the name map are local to
     * the call.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        // Maps a bone name to its PartDefinition so part() can find a parent by name. A parent
        // must be stored before any child that names it, or p.get returns null and the chained
        // call throws NullPointerException.
        Map<String, PartDefinition> p = new HashMap<>();
        // Root adds no cubes, and its offset of 24 moves the origin down because model y grows
        // downward. Hips at y -30 therefore sit at 24 - 30 = -6 in mesh space.
        p.put("root", mesh.getRoot().addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offset(0, 24, 0)));
        part(p, "hips", "root", CubeListBuilder.create().texOffs(122, 30).addBox(-7, -3, -5, 14, 7, 10), PartPose.offsetAndRotation(0, -30, 0, 0, 0, 0));
        // Rotations are in radians and stack on the parent's. Here .34907 is 20 degrees, and chest
        // adds .31416 (18 degrees), so the chest pitches 38 degrees relative to the hips.
        part(p, "waist", "hips", CubeListBuilder.create().texOffs(0, 30).addBox(-7, -10, -5, 14, 10, 10).texOffs(88, 64).addBox(-5, -9, -6, 10, 8, 1), PartPose.offsetAndRotation(0, -3, 0, .34907f, 0, 0));
        part(p, "chest", "waist", CubeListBuilder.create().texOffs(0, 0).addBox(-12, -15, -8, 24, 15, 15).texOffs(110, 64).addBox(-10, -14, -9, 20, 8, 1).texOffs(190, 30).addBox(-9, -17, -5, 18, 2, 12), PartPose.offsetAndRotation(0, -9, 0, .31416f, 0, 0));
        part(p, "spine_a", "chest", CubeListBuilder.create().texOffs(224, 64).addBox(-1, -6, -1, 2, 6, 2), PartPose.offsetAndRotation(0, -16, 2, -.69813f, 0, 0));
        part(p, "spine_b", "chest", CubeListBuilder.create().texOffs(16, 74).addBox(-1, -5, -1, 2, 5, 2), PartPose.offsetAndRotation(0, -14, 6, -.87266f, 0, 0));
        part(p, "spine_c", "waist", CubeListBuilder.create().texOffs(82, 74).addBox(-1, -4, -1, 2, 4, 2), PartPose.offsetAndRotation(0, -8, 5, -1.0472f, 0, 0));
        part(p, "core", "chest", CubeListBuilder.create().texOffs(24, 74).addBox(-3, -3, -1, 6, 6, 1), PartPose.offsetAndRotation(0, -10, -9, 0, 0, 0));
        part(p, "neck", "chest", CubeListBuilder.create().texOffs(92, 50).addBox(-4, -3, -5, 8, 6, 6), PartPose.offsetAndRotation(0, -12, -7, -0.13963f, 0, 0));
        // Neck at -8 degrees and head at -22 degrees pitch back against the chest, leaving the
        // head at 38 - 8 - 22 = 8 degrees relative to the hips.
        part(p, "head", "neck", CubeListBuilder.create().texOffs(48, 30).addBox(-6, -8, -9, 12, 9, 11).texOffs(38, 74).addBox(-7, -9, -10, 14, 3, 4).texOffs(152, 64).addBox(-4, -3, -14, 8, 4, 5).texOffs(216, 50).addBox(-5, -10, -7, 10, 2, 8), PartPose.offsetAndRotation(0, 0, -4, -0.38397f, 0, 0));
        part(p, "jaw", "head", CubeListBuilder.create().texOffs(120, 50).addBox(-4, 0, -10, 8, 3, 9).texOffs(120, 74).addBox(-3, -2, -10, 1, 2, 1).texOffs(124, 74).addBox(2, -2, -10, 1, 2, 1), PartPose.offsetAndRotation(0, 1, -4, 0, 0, 0));
        part(p, "horn_r", "head", CubeListBuilder.create().texOffs(0, 64).addBox(-2, -2, 0, 3, 3, 7), PartPose.offsetAndRotation(-5, -8, -4, 0.5236f, -0.34907f, 0));
        // The left horn reuses the right horn's texture region through mirror(). Its box spans x
        // -1..2 against -2..1 on the right, and its x offset and yaw change sign, so the pair is
        // symmetric about x = 0.
        part(p, "horn_l", "head", CubeListBuilder.create().texOffs(0,64).mirror().addBox(-1, -2, 0, 3, 3, 7), PartPose.offsetAndRotation(5, -8, -4, 0.5236f, 0.34907f, 0));
        // The tip pivots at z 7, the far end of horn_r's 7-deep box, and sits half a unit in on x
        // and y so the 2x2 tip centres on the 3x3 horn at -0.5.
        part(p, "horn_tip", "horn_r", CubeListBuilder.create().texOffs(232, 64).addBox(-1, -1, 0, 2, 2, 6), PartPose.offsetAndRotation(-0.5f, -0.5f, 7, 0.43633f, 0, 0));
        part(p, "shoulder_r", "chest", CubeListBuilder.create().texOffs(118, 0).addBox(-9, -7, -7, 11, 10, 14), PartPose.offsetAndRotation(-12, -12, -1, 0, 0, 0));
        // Mirrored shoulder: the right box's x range -9..2 becomes -2..9 here, and the offset is
        // 12 against -12.
        part(p, "shoulder_l", "chest", CubeListBuilder.create().texOffs(118, 0).mirror().addBox(-2, -7, -7, 11, 10, 14), PartPose.offsetAndRotation(12, -12, -1, 0, 0, 0));
        part(p, "shoulder_spike_r", "shoulder_r", CubeListBuilder.create().texOffs(20, 64).addBox(-1.5f, -7, -1.5f, 3, 7, 3), PartPose.offsetAndRotation(-5, -7, -1, -.26180f, 0, -.61087f));
        part(p, "shoulder_spike_l", "shoulder_l", CubeListBuilder.create().texOffs(20, 64).mirror().addBox(-1.5f, -7, -1.5f, 3, 7, 3), PartPose.offsetAndRotation(5, -7, -1, -.26180f, 0, .61087f));
        part(p, "shoulder_spike2_r", "shoulder_r", CubeListBuilder.create().texOffs(74, 74).addBox(-1, -5, -1, 2, 5, 2), PartPose.offsetAndRotation(-4, -7, 4, -.69813f, 0, -.34907f));
        part(p, "shoulder_spike2_l", "shoulder_l", CubeListBuilder.create().texOffs(74, 74).mirror().addBox(-1, -5, -1, 2, 5, 2), PartPose.offsetAndRotation(4, -7, 4, -.69813f, 0, .34907f));

        // The arm box runs y -2..14, so forearm's offset of 14 places the elbow pivot at the arm's
        // lower end. Offset equals the parent box's end in the same way for hands (15), claw
        // segments (7), shins and feet (12) and tail links.
        part(p, "arm_r", "chest", CubeListBuilder.create().texOffs(168, 0).addBox(-4, -2, -4, 8, 16, 8), PartPose.offsetAndRotation(-14, -10, 0, -0.48869f, 0, 0.17453f));
        // Roll is negated against arm_r (-.17453 against .17453, 10 degrees), so the two arms
        // splay symmetrically.
        part(p, "arm_l", "chest", CubeListBuilder.create().texOffs(168, 0).mirror().addBox(-4, -2, -4, 8, 16, 8), PartPose.offsetAndRotation(14, -10, 0, -0.48869f, 0, -0.17453f));
        part(p, "forearm_r", "arm_r", CubeListBuilder.create().texOffs(78, 0).addBox(-5, 0, -5, 10, 15, 10).texOffs(154, 50).addBox(-1, 3, 5, 2, 9, 3), PartPose.offsetAndRotation(0, 14, 0, -.43633f, 0, 0));
        part(p, "forearm_l", "arm_l", CubeListBuilder.create().texOffs(78, 0).mirror().addBox(-5, 0, -5, 10, 15, 10).texOffs(154, 50).mirror().addBox(-1, 3, 5, 2, 9, 3), PartPose.offsetAndRotation(0, 14, 0, -.43633f, 0, 0));
        part(p, "hand_r", "forearm_r", CubeListBuilder.create().texOffs(0, 50).addBox(-5, 0, -5, 10, 5, 9), PartPose.offsetAndRotation(0, 15, 0, -.17453f, 0, 0));
        part(p, "hand_l", "forearm_l", CubeListBuilder.create().texOffs(0, 50).mirror().addBox(-5, 0, -5, 10, 5, 9), PartPose.offsetAndRotation(0, 15, 0, -.17453f, 0, 0));
        // Three claws fan out from each hand: a at x -3.5 yawed 12 degrees, b centred with no yaw,
        // and c at x 3.5 yawed -12 degrees. The left hand swaps these signs.
        part(p, "claw_a_r", "hand_r", CubeListBuilder.create().texOffs(32, 64).addBox(-1.5f, 0, -1.5f, 3, 7, 3), PartPose.offsetAndRotation(-3.5f, 4, -4, .61087f, .20944f, 0));
        part(p, "claw_a_l", "hand_l", CubeListBuilder.create().texOffs(32, 64).mirror().addBox(-1.5f, 0, -1.5f, 3, 7, 3), PartPose.offsetAndRotation(3.5f, 4, -4, .61087f, -.20944f, 0));
        // Each claw segment pivots at the tip of the one above and adds 25 degrees (.43633), so a
        // full claw curls 35 + 25 + 25 = 85 degrees relative to the hand.
        part(p, "claw_a2_r", "claw_a_r", CubeListBuilder.create().texOffs(178, 64).addBox(-1, 0, -1, 2, 7, 2), PartPose.offsetAndRotation(0, 7, 0, .43633f, 0, 0));
        part(p, "claw_a2_l", "claw_a_l", CubeListBuilder.create().texOffs(178, 64).mirror().addBox(-1, 0, -1, 2, 7, 2), PartPose.offsetAndRotation(0, 7, 0, .43633f, 0, 0));
        part(p, "claw_a3_r", "claw_a2_r", CubeListBuilder.create().texOffs(90, 74).addBox(-.5f, 0, -.5f, 1, 5, 1), PartPose.offsetAndRotation(0, 7, 0, .43633f, 0, 0));
        part(p, "claw_a3_l", "claw_a2_l", CubeListBuilder.create().texOffs(90, 74).mirror().addBox(-.5f, 0, -.5f, 1, 5, 1), PartPose.offsetAndRotation(0, 7, 0, .43633f, 0, 0));
        part(p, "claw_b_r", "hand_r", CubeListBuilder.create().texOffs(44, 64).addBox(-1.5f, 0, -1.5f, 3, 7, 3), PartPose.offsetAndRotation(0, 4, -4, .61087f, 0, 0));
        part(p, "claw_b_l", "hand_l", CubeListBuilder.create().texOffs(44, 64).mirror().addBox(-1.5f, 0, -1.5f, 3, 7, 3), PartPose.offsetAndRotation(0, 4, -4, .61087f, 0, 0));
        part(p, "claw_b2_r", "claw_b_r", CubeListBuilder.create().texOffs(186, 64).addBox(-1, 0, -1, 2, 7, 2), PartPose.offsetAndRotation(0, 7, 0, .43633f, 0, 0));
        part(p, "claw_b2_l", "claw_b_l", CubeListBuilder.create().texOffs(186, 64).mirror().addBox(-1, 0, -1, 2, 7, 2), PartPose.offsetAndRotation(0, 7, 0, .43633f, 0, 0));
        part(p, "claw_b3_r", "claw_b2_r", CubeListBuilder.create().texOffs(94, 74).addBox(-.5f, 0, -.5f, 1, 5, 1), PartPose.offsetAndRotation(0, 7, 0, .43633f, 0, 0));
        part(p, "claw_b3_l", "claw_b2_l", CubeListBuilder.create().texOffs(94, 74).mirror().addBox(-.5f, 0, -.5f, 1, 5, 1), PartPose.offsetAndRotation(0, 7, 0, .43633f, 0, 0));
        part(p, "claw_c_r", "hand_r", CubeListBuilder.create().texOffs(56, 64).addBox(-1.5f, 0, -1.5f, 3, 7, 3), PartPose.offsetAndRotation(3.5f, 4, -4, .61087f, -.20944f, 0));
        part(p, "claw_c_l", "hand_l", CubeListBuilder.create().texOffs(56, 64).mirror().addBox(-1.5f, 0, -1.5f, 3, 7, 3), PartPose.offsetAndRotation(-3.5f, 4, -4, .61087f, .20944f, 0));
        part(p, "claw_c2_r", "claw_c_r", CubeListBuilder.create().texOffs(194, 64).addBox(-1, 0, -1, 2, 7, 2), PartPose.offsetAndRotation(0, 7, 0, .43633f, 0, 0));
        part(p, "claw_c2_l", "claw_c_l", CubeListBuilder.create().texOffs(194, 64).mirror().addBox(-1, 0, -1, 2, 7, 2), PartPose.offsetAndRotation(0, 7, 0, .43633f, 0, 0));
        part(p, "claw_c3_r", "claw_c2_r", CubeListBuilder.create().texOffs(98, 74).addBox(-.5f, 0, -.5f, 1, 5, 1), PartPose.offsetAndRotation(0, 7, 0, .43633f, 0, 0));
        part(p, "claw_c3_l", "claw_c2_l", CubeListBuilder.create().texOffs(98, 74).mirror().addBox(-.5f, 0, -.5f, 1, 5, 1), PartPose.offsetAndRotation(0, 7, 0, .43633f, 0, 0));

        // Leg pitches chain so the toes end level with the hips' frame: thigh -35, shin +75
        // (1.309), foot -25 and toes -15 degrees sum to 0.
        part(p, "thigh_r", "hips", CubeListBuilder.create().texOffs(200, 0).addBox(-4.5f, -1, -4.5f, 9, 13, 9).texOffs(202, 64).addBox(-3, 1, -5.5f, 6, 8, 1), PartPose.offsetAndRotation(-5, 0, 0, -.61087f, 0, 0));
        part(p, "thigh_l", "hips", CubeListBuilder.create().texOffs(200, 0).mirror().addBox(-4.5f, -1, -4.5f, 9, 13, 9).texOffs(202, 64).mirror().addBox(-3, 1, -5.5f, 6, 8, 1), PartPose.offsetAndRotation(5, 0, 0, -.61087f, 0, 0));
        // The thigh box runs y -1..12, so the shin's offset of 12 puts the knee pivot at its lower
        // end.
        part(p, "shin_r", "thigh_r", CubeListBuilder.create().texOffs(94, 30).addBox(-3.5f, 0, -3.5f, 7, 12, 7).texOffs(216, 64).addBox(-1, 2, 3.5f, 2, 7, 2), PartPose.offsetAndRotation(0, 12, 0, 1.309f, 0, 0));
        part(p, "shin_l", "thigh_l", CubeListBuilder.create().texOffs(94, 30).mirror().addBox(-3.5f, 0, -3.5f, 7, 12, 7).texOffs(216, 64).mirror().addBox(-1, 2, 3.5f, 2, 7, 2), PartPose.offsetAndRotation(0, 12, 0, 1.309f, 0, 0));
        part(p, "foot_r", "shin_r", CubeListBuilder.create().texOffs(170, 30).addBox(-2.5f, 0, -2.5f, 5, 10, 5), PartPose.offsetAndRotation(0, 12, 0, -.43633f, 0, 0));
        part(p, "foot_l", "shin_l", CubeListBuilder.create().texOffs(170, 30).mirror().addBox(-2.5f, 0, -2.5f, 5, 10, 5), PartPose.offsetAndRotation(0, 12, 0, -.43633f, 0, 0));
        part(p, "toes_r", "foot_r", CubeListBuilder.create().texOffs(164, 50).addBox(-3.5f, 0, -8, 7, 3, 8).texOffs(102, 74).addBox(-3, 1, -10, 1, 2, 2).texOffs(108, 74).addBox(-0.5f, 1, -10, 1, 2, 2).texOffs(114, 74).addBox(2, 1, -10, 1, 2, 2), PartPose.offsetAndRotation(0, 9, 1, -.26180f, 0, 0));
        // The left toe boxes list their three x positions in reverse order (2, -0.5, -3) compared
        // with toes_r. This way each texture offset lands on the mirror image of its right-hand
        // toe.
        part(p, "toes_l", "foot_l", CubeListBuilder.create().texOffs(164, 50).mirror().addBox(-3.5f, 0, -8, 7, 3, 8).texOffs(102, 74).mirror().addBox(2, 1, -10, 1, 2, 2).texOffs(108, 74).mirror().addBox(-0.5f, 1, -10, 1, 2, 2).texOffs(114, 74).mirror().addBox(-3, 1, -10, 1, 2, 2), PartPose.offsetAndRotation(0, 9, 1, -.26180f, 0, 0));

        // The tail root starts at z 5, the back face of the hips box (z -5..5). The links then
        // pivot at 8, 8, 7 and 7, each matching the previous link's depth. Their pitches of -25,
        // -8, -8, -6 and -6 degrees add up to -53 degrees at the tip.
        part(p, "tail_a", "hips", CubeListBuilder.create().texOffs(38, 50).addBox(-3, -3, 0, 6, 6, 8), PartPose.offsetAndRotation(0, -1, 5, -.43633f, 0, 0));
        part(p, "tail_b", "tail_a", CubeListBuilder.create().texOffs(66, 50).addBox(-2.5f, -2.5f, 0, 5, 5, 8), PartPose.offsetAndRotation(0, 0, 8, -.13963f, 0, 0));
        part(p, "tail_c", "tail_b", CubeListBuilder.create().texOffs(194, 50).addBox(-2, -2, 0, 4, 4, 7), PartPose.offsetAndRotation(0, 0, 8, -.13963f, 0, 0));
        part(p, "tail_d", "tail_c", CubeListBuilder.create().texOffs(68, 64).addBox(-1.5f, -1.5f, 0, 3, 3, 7), PartPose.offsetAndRotation(0, 0, 7, -.10472f, 0, 0));
        part(p, "tail_e", "tail_d", CubeListBuilder.create().texOffs(0, 74).addBox(-1, -1, 0, 2, 2, 6), PartPose.offsetAndRotation(0, 0, 7, -.10472f, 0, 0));

        // 256 by 256 is the texture size that the texOffs coordinates above are laid out against.
        return LayerDefinition.create(mesh, 256, 256);
    }

    /**
     * Adds one bone under an already built parent and records it under its own name. If a name
     * repeats, addOrReplaceChild replaces that child under the parent and the map entry is
     * overwritten, so later children naming it attach to the newer definition.
     */
    private static void part(Map<String, PartDefinition> p, String name, String parent, CubeListBuilder cube, PartPose pose) {
        p.put(name, p.get(parent).addOrReplaceChild(name, cube, pose));
    }
}
