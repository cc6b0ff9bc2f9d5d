/*
 * Builds the model layer for a pair of jointed, feathered wings, and exposes three parallel tables
 * describing the feathers. For each side, create() places an empty base pivot and hangs a chain of
 * three bones from it: arm, forearm and hand. Each bone is offset to the far end of the one before
 * it. Create() then attaches 45 zero-depth feather strips to those bones. Each part is named with
 * a side prefix plus a FEATHERS entry, such as l_t0 or r_sp2, and FEATHER_BONES names the same
 * parent bone that create() uses, so the tables and the mesh must be edited together. The right
 * side repeats the left with X negated and mirrored UVs.
 */
package dev.beldazo.ultimatebattle.client.valkyrie;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Direction;

/**
 * Mesh for the 45-feather folding wings. Each feather is a flat strip that
 * only renders its north and south faces and is attached to one of the wing
 * bones.
 *
 * <p>Bone hierarchy (the right wing mirrors the left with an {@code r_} prefix):
 *
 * <pre>
 *   l_base                (pivot = wing attach point)
 *     l_arm  -> l_fore -> l_hand
 *     l_arm contains l_t0..l_t3, l_m0..l_m3, l_sp0..l_sp2
 *     l_fore contains l_s0..l_s7, l_g0..l_g6, l_l0..l_l5
 *     l_hand contains l_p0..l_p7, l_c0..l_c4
 * </pre>
 */
public final class WingMesh {

    /**
     * Index i in FEATHERS, FEATHER_BONES and FLEX describes the same feather, and all three arrays
     * hold 45 entries. The ids are grouped as 4 t, 8 s, 8 p, 7 g, 5 c, 6 l, 4 m and 3 sp, which
     * matches the number of l_ and r_ children create() adds for each letter. Adding, removing or
     * reordering an id here needs the same change at the same index in the other two arrays.
     */
    public static final String[] FEATHERS = {
            "t0", "t1", "t2", "t3",
            "s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7",
            "p0", "p1", "p2", "p3", "p4", "p5", "p6", "p7",
            "g0", "g1", "g2", "g3", "g4", "g5", "g6",
            "c0", "c1", "c2", "c3", "c4",
            "l0", "l1", "l2", "l3", "l4", "l5",
            "m0", "m1", "m2", "m3",
            "sp0", "sp1", "sp2"
    };

    /**
     * Per-feather parent bone (arm, fore or hand), indexed like {@link #FEATHERS}.
     */
    public static final String[] FEATHER_BONES = {
            "arm", "arm", "arm", "arm",
            "fore", "fore", "fore", "fore", "fore", "fore", "fore", "fore",
            "hand", "hand", "hand", "hand", "hand", "hand", "hand", "hand",
            "fore", "fore", "fore", "fore", "fore", "fore", "fore",
            "hand", "hand", "hand", "hand", "hand",
            "fore", "fore", "fore", "fore", "fore", "fore",
            "arm", "arm", "arm", "arm",
            "arm", "arm", "arm"
    };

    /**
     * Per-feather flex factor, indexed like {@link #FEATHERS}.
     */
    public static final float[] FLEX = {
            0.0f, 0.0f, 0.0f, 0.0f,
            0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f,
            0.35f, 0.4429f, 0.5357f, 0.6286f, 0.7214f, 0.8143f, 0.9071f, 1.0f,
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.3f, 0.3f, 0.3f, 0.3f, 0.3f,
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f
    };

    /**
     * Every feather strip is added with depth 0, so its east, west, up and down faces would have
     * no area. Passing this set to addBox builds only the two broad faces, one facing -Z and one
     * facing +Z, so the strip can be seen from both sides.
     */
    private static final Set<Direction> FACES = EnumSet.of(Direction.NORTH, Direction.SOUTH);

    /**
     * Only static members are used, so no instance is ever needed.
     */
    private WingMesh() {}

    /**
     * Builds a fresh MeshDefinition on every call and caches nothing. Model space follows
     * Minecraft's convention that +Y points down, which is why every feather box runs from y 0 to
     * y = length and hangs below its pivot.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        // Both base parts carry no cubes; they only place the wing roots at X ±1.8, Y 2.2 and Z
        // 2.1 from this root.
        PartDefinition root = mesh.getRoot();

        // Each arm bone is its own PartDefinition so children can chain off it.

        // === LEFT WING HIERARCHY ===
        PartDefinition lBase = root.addOrReplaceChild("l_base",
                CubeListBuilder.create(),
                PartPose.offset(1.8f, 2.2f, 2.1f));

        // The arm box starts at its pivot and runs 7 units along +X, and its zero offset puts the
        // pivot exactly on l_base. Its UV unwrap at (0,0) is 2 × (7 + 1.4) = 16.8 wide and 1.4 +
        // 2.2 = 3.6 tall, so the bone boxes stay above row v 5, where the long feathers begin.
        PartDefinition lArm = lBase.addOrReplaceChild("l_arm",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(0.0f, -1.1f, -0.7f, 7.0f, 2.2f, 1.4f),
                PartPose.offset(0, 0, 0));

        // The forearm pivot sits at x 7, the far end of the arm box, so turning l_arm carries
        // l_fore and everything under it, while l_fore turns about that joint. Its UV block starts
        // at u 18, just past the arm's 16.8.
        PartDefinition lFore = lArm.addOrReplaceChild("l_fore",
                CubeListBuilder.create()
                        .texOffs(18, 0).addBox(0.0f, -0.9f, -0.6f, 10.0f, 1.8f, 1.2f),
                PartPose.offset(7.0f, 0, 0));

        // The hand pivot sits at the end of the 10-long forearm, so in l_base space it lies at x 7
        // + 10 = 17 and the hand tip reaches 25, or 26.8 from the root. If a bone length changes,
        // the next pivot offset must change with it or the joints come apart.
        PartDefinition lHand = lFore.addOrReplaceChild("l_hand",
                CubeListBuilder.create()
                        .texOffs(42, 0).addBox(0.0f, -0.7f, -0.5f, 8.0f, 1.4f, 1.0f),
                PartPose.offset(10.0f, 0, 0));

        // Arm feathers — 4 tertials
        lArm.addOrReplaceChild("l_t0",
                CubeListBuilder.create().texOffs(54, 30).addBox(-2, 0, 0, 4, 12, 0, FACES),
                PartPose.offset(0.9f, 0, 0.06f));
        // Tertials step 1.6 along the arm (0.9, 2.5, 4.1, 5.7) and grow one unit each, from 12 to
        // 15. Within every feather group Z rises by 0.011 per feather, here from 0.06 to 0.093, so
        // overlapping 4-wide strips never lie in the same plane and cannot z-fight.
        lArm.addOrReplaceChild("l_t1",
                CubeListBuilder.create().texOffs(46, 30).addBox(-2, 0, 0, 4, 13, 0, FACES),
                PartPose.offset(2.5f, 0, 0.071f));
        lArm.addOrReplaceChild("l_t2",
                CubeListBuilder.create().texOffs(38, 30).addBox(-2, 0, 0, 4, 14, 0, FACES),
                PartPose.offset(4.1f, 0, 0.082f));
        lArm.addOrReplaceChild("l_t3",
                CubeListBuilder.create().texOffs(30, 30).addBox(-2, 0, 0, 4, 15, 0, FACES),
                PartPose.offset(5.7f, 0, 0.093f));

        // Forearm feathers — 8 secondaries
        lFore.addOrReplaceChild("l_s0",
                CubeListBuilder.create().texOffs(0, 30).addBox(-2.5f, 0, 0, 5, 16, 0, FACES),
                PartPose.offset(0.5f, 0, 0.06f));
        // Secondaries are spaced 1.28 apart, from 0.5 to 9.46, so eight 5-wide strips overlap
        // heavily across the 10-long forearm. Their lengths alternate between 16 and 17 and end at
        // 18 for s7, and their UV origins switch between row v 30 and row v 5.
        lFore.addOrReplaceChild("l_s1",
                CubeListBuilder.create().texOffs(86, 5).addBox(-2.5f, 0, 0, 5, 17, 0, FACES),
                PartPose.offset(1.78f, 0, 0.071f));
        lFore.addOrReplaceChild("l_s2",
                CubeListBuilder.create().texOffs(10, 30).addBox(-2.5f, 0, 0, 5, 16, 0, FACES),
                PartPose.offset(3.06f, 0, 0.082f));
        lFore.addOrReplaceChild("l_s3",
                CubeListBuilder.create().texOffs(96, 5).addBox(-2.5f, 0, 0, 5, 17, 0, FACES),
                PartPose.offset(4.34f, 0, 0.093f));
        lFore.addOrReplaceChild("l_s4",
                CubeListBuilder.create().texOffs(20, 30).addBox(-2.5f, 0, 0, 5, 16, 0, FACES),
                PartPose.offset(5.62f, 0, 0.104f));
        lFore.addOrReplaceChild("l_s5",
                CubeListBuilder.create().texOffs(106, 5).addBox(-2.5f, 0, 0, 5, 17, 0, FACES),
                PartPose.offset(6.9f, 0, 0.115f));
        lFore.addOrReplaceChild("l_s6",
                CubeListBuilder.create().texOffs(116, 5).addBox(-2.5f, 0, 0, 5, 17, 0, FACES),
                PartPose.offset(8.18f, 0, 0.126f));
        lFore.addOrReplaceChild("l_s7",
                CubeListBuilder.create().texOffs(66, 5).addBox(-2.5f, 0, 0, 5, 18, 0, FACES),
                PartPose.offset(9.46f, 0, 0.137f));

        // Pinion feathers — 8 primaries
        lHand.addOrReplaceChild("l_p0",
                CubeListBuilder.create().texOffs(76, 5).addBox(-2.5f, 0, 0, 5, 18, 0, FACES),
                PartPose.offset(0.4f, 0, 0.06f));
        // Primaries step 1.0 from 0.4 to 7.4 along the 8-long hand. In FLEX they rise linearly
        // from 0.35 at p0 to 1.0 at p7 in steps of 0.65 / 7 ≈ 0.0929, giving 0.4429 for p1. The
        // secondaries all have 0.25 and the primary coverts 0.3, and every other feather has 0.
        lHand.addOrReplaceChild("l_p1",
                CubeListBuilder.create().texOffs(56, 5).addBox(-2.5f, 0, 0, 5, 20, 0, FACES),
                PartPose.offset(1.4f, 0, 0.071f));
        lHand.addOrReplaceChild("l_p2",
                CubeListBuilder.create().texOffs(38, 5).addBox(-2.5f, 0, 0, 5, 22, 0, FACES),
                PartPose.offset(2.4f, 0, 0.082f));
        lHand.addOrReplaceChild("l_p3",
                CubeListBuilder.create().texOffs(20, 5).addBox(-2.5f, 0, 0, 5, 24, 0, FACES),
                PartPose.offset(3.4f, 0, 0.093f));
        // A 5 × 25 × 0 box at UV (0,5) unwraps its -Z face to u 0–5 and its +Z face to u 5–10,
        // over v 5–30. p5 starts at u 10, right where p4 ends. Row v 5 is packed edge to edge up
        // to u 126, where s6 ends (116 + 10), so widening any strip on it overlaps its neighbour's
        // texture.
        lHand.addOrReplaceChild("l_p4",
                CubeListBuilder.create().texOffs(0, 5).addBox(-2.5f, 0, 0, 5, 25, 0, FACES),
                PartPose.offset(4.4f, 0, 0.104f));
        lHand.addOrReplaceChild("l_p5",
                CubeListBuilder.create().texOffs(10, 5).addBox(-2.5f, 0, 0, 5, 25, 0, FACES),
                PartPose.offset(5.4f, 0, 0.115f));
        // p6 and p7 narrow to 4 wide and shorten to 24 and 21, so the primaries taper after the
        // 25-long p4 and p5. The box starts at -2.0 so the narrower strip stays centred on its
        // pivot.
        lHand.addOrReplaceChild("l_p6",
                CubeListBuilder.create().texOffs(30, 5).addBox(-2.0f, 0, 0, 4, 24, 0, FACES),
                PartPose.offset(6.4f, 0, 0.126f));
        lHand.addOrReplaceChild("l_p7",
                CubeListBuilder.create().texOffs(48, 5).addBox(-2.0f, 0, 0, 4, 21, 0, FACES),
                PartPose.offset(7.4f, 0, 0.137f));

        // Forearm coverts
        lFore.addOrReplaceChild("l_g0",
                CubeListBuilder.create().texOffs(20, 46).addBox(-2.5f, 0, 0, 5, 9, 0, FACES),
                PartPose.offset(0.8f, 0.5f, 0.19f));
        // Forearm coverts start 0.5 down and at Z from 0.19, a layer in front of the flight
        // feathers' 0.06–0.137 band. They step 1.4 from 0.8 to 9.2, are all 9 long, and their UVs
        // advance 10 per strip along row v 46.
        lFore.addOrReplaceChild("l_g1",
                CubeListBuilder.create().texOffs(30, 46).addBox(-2.5f, 0, 0, 5, 9, 0, FACES),
                PartPose.offset(2.2f, 0.5f, 0.201f));
        lFore.addOrReplaceChild("l_g2",
                CubeListBuilder.create().texOffs(40, 46).addBox(-2.5f, 0, 0, 5, 9, 0, FACES),
                PartPose.offset(3.6f, 0.5f, 0.212f));
        lFore.addOrReplaceChild("l_g3",
                CubeListBuilder.create().texOffs(50, 46).addBox(-2.5f, 0, 0, 5, 9, 0, FACES),
                PartPose.offset(5.0f, 0.5f, 0.223f));
        lFore.addOrReplaceChild("l_g4",
                CubeListBuilder.create().texOffs(60, 46).addBox(-2.5f, 0, 0, 5, 9, 0, FACES),
                PartPose.offset(6.4f, 0.5f, 0.234f));
        lFore.addOrReplaceChild("l_g5",
                CubeListBuilder.create().texOffs(70, 46).addBox(-2.5f, 0, 0, 5, 9, 0, FACES),
                PartPose.offset(7.8f, 0.5f, 0.245f));
        lFore.addOrReplaceChild("l_g6",
                CubeListBuilder.create().texOffs(80, 46).addBox(-2.5f, 0, 0, 5, 9, 0, FACES),
                PartPose.offset(9.2f, 0.5f, 0.256f));

        // Pinion coverts
        lHand.addOrReplaceChild("l_c0",
                CubeListBuilder.create().texOffs(82, 30).addBox(-2.5f, 0, 0, 5, 10, 0, FACES),
                PartPose.offset(0.6f, 0.4f, 0.19f));
        // Primary coverts step 1.5 from 0.6 to 6.6, at Y 0.4 and Z from 0.19, and are 10 long. c4
        // moves to row v 46 because another 10-wide unwrap after c3's 112 would end at 132, past
        // the 128-wide texture.
        lHand.addOrReplaceChild("l_c1",
                CubeListBuilder.create().texOffs(92, 30).addBox(-2.5f, 0, 0, 5, 10, 0, FACES),
                PartPose.offset(2.1f, 0.4f, 0.201f));
        lHand.addOrReplaceChild("l_c2",
                CubeListBuilder.create().texOffs(102, 30).addBox(-2.5f, 0, 0, 5, 10, 0, FACES),
                PartPose.offset(3.6f, 0.4f, 0.212f));
        lHand.addOrReplaceChild("l_c3",
                CubeListBuilder.create().texOffs(112, 30).addBox(-2.5f, 0, 0, 5, 10, 0, FACES),
                PartPose.offset(5.1f, 0.4f, 0.223f));
        lHand.addOrReplaceChild("l_c4",
                CubeListBuilder.create().texOffs(0, 46).addBox(-2.5f, 0, 0, 5, 10, 0, FACES),
                PartPose.offset(6.6f, 0.4f, 0.234f));

        // Lesser forearm coverts
        lFore.addOrReplaceChild("l_l0",
                CubeListBuilder.create().texOffs(0, 56).addBox(-2.0f, 0, 0, 4, 5, 0, FACES),
                PartPose.offset(0.6f, 0.6f, 0.32f));
        // Lesser coverts form a third layer, at Z from 0.32 and Y 0.6: six 4-by-5 strips spaced
        // 1.7 apart. Their UV origin moves 8 per strip, exactly the 2 × 4 unwrap width.
        lFore.addOrReplaceChild("l_l1",
                CubeListBuilder.create().texOffs(8, 56).addBox(-2.0f, 0, 0, 4, 5, 0, FACES),
                PartPose.offset(2.3f, 0.6f, 0.331f));
        lFore.addOrReplaceChild("l_l2",
                CubeListBuilder.create().texOffs(16, 56).addBox(-2.0f, 0, 0, 4, 5, 0, FACES),
                PartPose.offset(4.0f, 0.6f, 0.342f));
        lFore.addOrReplaceChild("l_l3",
                CubeListBuilder.create().texOffs(24, 56).addBox(-2.0f, 0, 0, 4, 5, 0, FACES),
                PartPose.offset(5.7f, 0.6f, 0.353f));
        lFore.addOrReplaceChild("l_l4",
                CubeListBuilder.create().texOffs(32, 56).addBox(-2.0f, 0, 0, 4, 5, 0, FACES),
                PartPose.offset(7.4f, 0.6f, 0.364f));
        lFore.addOrReplaceChild("l_l5",
                CubeListBuilder.create().texOffs(40, 56).addBox(-2.0f, 0, 0, 4, 5, 0, FACES),
                PartPose.offset(9.1f, 0.6f, 0.375f));

        // Arm coverts
        lArm.addOrReplaceChild("l_m0",
                CubeListBuilder.create().texOffs(90, 46).addBox(-2.0f, 0, 0, 4, 6, 0, FACES),
                PartPose.offset(0.8f, 0.7f, 0.32f));
        // Arm coverts start at the same 0.32 depth as the lesser forearm coverts, but they hang
        // from l_arm, so they follow the arm rather than the forearm. They are spaced 1.6 apart
        // and are 6 long.
        lArm.addOrReplaceChild("l_m1",
                CubeListBuilder.create().texOffs(98, 46).addBox(-2.0f, 0, 0, 4, 6, 0, FACES),
                PartPose.offset(2.4f, 0.7f, 0.331f));
        lArm.addOrReplaceChild("l_m2",
                CubeListBuilder.create().texOffs(106, 46).addBox(-2.0f, 0, 0, 4, 6, 0, FACES),
                PartPose.offset(4.0f, 0.7f, 0.342f));
        lArm.addOrReplaceChild("l_m3",
                CubeListBuilder.create().texOffs(114, 46).addBox(-2.0f, 0, 0, 4, 6, 0, FACES),
                PartPose.offset(5.6f, 0.7f, 0.353f));

        // Outermost arm feathers
        lArm.addOrReplaceChild("l_sp0",
                CubeListBuilder.create().texOffs(62, 30).addBox(-2.5f, 0, 0, 5, 12, 0, FACES),
                PartPose.offset(0.4f, 0.9f, 0.45f));
        // The sp strips form the outermost layer, at Z 0.45–0.472 and Y 0.9, and unlike the other
        // groups they get shorter moving out along the arm: 12, 11, 10.
        lArm.addOrReplaceChild("l_sp1",
                CubeListBuilder.create().texOffs(72, 30).addBox(-2.5f, 0, 0, 5, 11, 0, FACES),
                PartPose.offset(1.8f, 0.9f, 0.461f));
        lArm.addOrReplaceChild("l_sp2",
                CubeListBuilder.create().texOffs(10, 46).addBox(-2.5f, 0, 0, 5, 10, 0, FACES),
                PartPose.offset(3.2f, 0.9f, 0.472f));

        // === RIGHT WING HIERARCHY (mirror) ===
        PartDefinition rBase = root.addOrReplaceChild("r_base",
                CubeListBuilder.create(),
                PartPose.offset(-1.8f, 2.2f, 2.1f));

        // Right bones extend along -X: the box spans -7 to 0 and the next pivot sits at -7, so the
        // chain grows outward on the opposite side. mirror() is set before addBox, so this box's
        // UVs are flipped and the same texture area reads as a reflection.
        PartDefinition rArm = rBase.addOrReplaceChild("r_arm",
                CubeListBuilder.create()
                        .mirror().texOffs(0, 0).addBox(-7.0f, -1.1f, -0.7f, 7.0f, 2.2f, 1.4f),
                PartPose.offset(0, 0, 0));

        // The -7.0 pivot matches r_arm's box end, as +7.0 does on the left. Each left/right offset
        // pair must stay equal and opposite for the wings to match.
        PartDefinition rFore = rArm.addOrReplaceChild("r_fore",
                CubeListBuilder.create()
                        .mirror().texOffs(18, 0).addBox(-10.0f, -0.9f, -0.6f, 10.0f, 1.8f, 1.2f),
                PartPose.offset(-7.0f, 0, 0));

        // At -10.0, the right hand pivot sits 17 units out along -X from r_base, mirroring the
        // left hand's 17.
        PartDefinition rHand = rFore.addOrReplaceChild("r_hand",
                CubeListBuilder.create()
                        .mirror().texOffs(42, 0).addBox(-8.0f, -0.7f, -0.5f, 8.0f, 1.4f, 1.0f),
                PartPose.offset(-10.0f, 0, 0));

        // Right-side feathers match the left ones in size, with mirrored UVs
        // and mirrored X offsets along their bones.
        rArm.addOrReplaceChild("r_t0",
                CubeListBuilder.create().texOffs(54, 30).mirror().addBox(-2, 0, 0, 4, 12, 0, FACES),
                PartPose.offset(-0.9f, 0, 0.06f));
        // Feather boxes span -2.5 to 2.5 or -2 to 2, symmetric about their pivots, so only the
        // pivot X is negated and the box corners are copied unchanged. Here mirror() follows
        // texOffs, which has the same effect, because both only set builder state that addBox
        // reads.
        rArm.addOrReplaceChild("r_t1",
                CubeListBuilder.create().texOffs(46, 30).mirror().addBox(-2, 0, 0, 4, 13, 0, FACES),
                PartPose.offset(-2.5f, 0, 0.071f));
        rArm.addOrReplaceChild("r_t2",
                CubeListBuilder.create().texOffs(38, 30).mirror().addBox(-2, 0, 0, 4, 14, 0, FACES),
                PartPose.offset(-4.1f, 0, 0.082f));
        rArm.addOrReplaceChild("r_t3",
                CubeListBuilder.create().texOffs(30, 30).mirror().addBox(-2, 0, 0, 4, 15, 0, FACES),
                PartPose.offset(-5.7f, 0, 0.093f));

        rFore.addOrReplaceChild("r_s0",
                CubeListBuilder.create().texOffs(0, 30).mirror().addBox(-2.5f, 0, 0, 5, 16, 0, FACES),
                PartPose.offset(-0.5f, 0, 0.06f));
        rFore.addOrReplaceChild("r_s1",
                CubeListBuilder.create().texOffs(86, 5).mirror().addBox(-2.5f, 0, 0, 5, 17, 0, FACES),
                PartPose.offset(-1.78f, 0, 0.071f));
        rFore.addOrReplaceChild("r_s2",
                CubeListBuilder.create().texOffs(10, 30).mirror().addBox(-2.5f, 0, 0, 5, 16, 0, FACES),
                PartPose.offset(-3.06f, 0, 0.082f));
        rFore.addOrReplaceChild("r_s3",
                CubeListBuilder.create().texOffs(96, 5).mirror().addBox(-2.5f, 0, 0, 5, 17, 0, FACES),
                PartPose.offset(-4.34f, 0, 0.093f));
        rFore.addOrReplaceChild("r_s4",
                CubeListBuilder.create().texOffs(20, 30).mirror().addBox(-2.5f, 0, 0, 5, 16, 0, FACES),
                PartPose.offset(-5.62f, 0, 0.104f));
        rFore.addOrReplaceChild("r_s5",
                CubeListBuilder.create().texOffs(106, 5).mirror().addBox(-2.5f, 0, 0, 5, 17, 0, FACES),
                PartPose.offset(-6.9f, 0, 0.115f));
        rFore.addOrReplaceChild("r_s6",
                CubeListBuilder.create().texOffs(116, 5).mirror().addBox(-2.5f, 0, 0, 5, 17, 0, FACES),
                PartPose.offset(-8.18f, 0, 0.126f));
        rFore.addOrReplaceChild("r_s7",
                CubeListBuilder.create().texOffs(66, 5).mirror().addBox(-2.5f, 0, 0, 5, 18, 0, FACES),
                PartPose.offset(-9.46f, 0, 0.137f));

        // Right primaries reuse the left primaries' UV origins, so both wings sample one shared
        // set of texture rectangles. Editing a left UV without its right partner makes the two
        // wings differ.
        rHand.addOrReplaceChild("r_p0",
                CubeListBuilder.create().texOffs(76, 5).mirror().addBox(-2.5f, 0, 0, 5, 18, 0, FACES),
                PartPose.offset(-0.4f, 0, 0.06f));
        rHand.addOrReplaceChild("r_p1",
                CubeListBuilder.create().texOffs(56, 5).mirror().addBox(-2.5f, 0, 0, 5, 20, 0, FACES),
                PartPose.offset(-1.4f, 0, 0.071f));
        rHand.addOrReplaceChild("r_p2",
                CubeListBuilder.create().texOffs(38, 5).mirror().addBox(-2.5f, 0, 0, 5, 22, 0, FACES),
                PartPose.offset(-2.4f, 0, 0.082f));
        rHand.addOrReplaceChild("r_p3",
                CubeListBuilder.create().texOffs(20, 5).mirror().addBox(-2.5f, 0, 0, 5, 24, 0, FACES),
                PartPose.offset(-3.4f, 0, 0.093f));
        rHand.addOrReplaceChild("r_p4",
                CubeListBuilder.create().texOffs(0, 5).mirror().addBox(-2.5f, 0, 0, 5, 25, 0, FACES),
                PartPose.offset(-4.4f, 0, 0.104f));
        rHand.addOrReplaceChild("r_p5",
                CubeListBuilder.create().texOffs(10, 5).mirror().addBox(-2.5f, 0, 0, 5, 25, 0, FACES),
                PartPose.offset(-5.4f, 0, 0.115f));
        rHand.addOrReplaceChild("r_p6",
                CubeListBuilder.create().texOffs(30, 5).mirror().addBox(-2.0f, 0, 0, 4, 24, 0, FACES),
                PartPose.offset(-6.4f, 0, 0.126f));
        rHand.addOrReplaceChild("r_p7",
                CubeListBuilder.create().texOffs(48, 5).mirror().addBox(-2.0f, 0, 0, 4, 21, 0, FACES),
                PartPose.offset(-7.4f, 0, 0.137f));

        rFore.addOrReplaceChild("r_g0",
                CubeListBuilder.create().texOffs(20, 46).mirror().addBox(-2.5f, 0, 0, 5, 9, 0, FACES),
                PartPose.offset(-0.8f, 0.5f, 0.19f));
        rFore.addOrReplaceChild("r_g1",
                CubeListBuilder.create().texOffs(30, 46).mirror().addBox(-2.5f, 0, 0, 5, 9, 0, FACES),
                PartPose.offset(-2.2f, 0.5f, 0.201f));
        rFore.addOrReplaceChild("r_g2",
                CubeListBuilder.create().texOffs(40, 46).mirror().addBox(-2.5f, 0, 0, 5, 9, 0, FACES),
                PartPose.offset(-3.6f, 0.5f, 0.212f));
        rFore.addOrReplaceChild("r_g3",
                CubeListBuilder.create().texOffs(50, 46).mirror().addBox(-2.5f, 0, 0, 5, 9, 0, FACES),
                PartPose.offset(-5.0f, 0.5f, 0.223f));
        rFore.addOrReplaceChild("r_g4",
                CubeListBuilder.create().texOffs(60, 46).mirror().addBox(-2.5f, 0, 0, 5, 9, 0, FACES),
                PartPose.offset(-6.4f, 0.5f, 0.234f));
        rFore.addOrReplaceChild("r_g5",
                CubeListBuilder.create().texOffs(70, 46).mirror().addBox(-2.5f, 0, 0, 5, 9, 0, FACES),
                PartPose.offset(-7.8f, 0.5f, 0.245f));
        rFore.addOrReplaceChild("r_g6",
                CubeListBuilder.create().texOffs(80, 46).mirror().addBox(-2.5f, 0, 0, 5, 9, 0, FACES),
                PartPose.offset(-9.2f, 0.5f, 0.256f));

        // Right primary coverts keep the left side's Y of 0.4 and its Z depths; only X changes
        // sign, so the layering set up on the left holds here as well.
        rHand.addOrReplaceChild("r_c0",
                CubeListBuilder.create().texOffs(82, 30).mirror().addBox(-2.5f, 0, 0, 5, 10, 0, FACES),
                PartPose.offset(-0.6f, 0.4f, 0.19f));
        rHand.addOrReplaceChild("r_c1",
                CubeListBuilder.create().texOffs(92, 30).mirror().addBox(-2.5f, 0, 0, 5, 10, 0, FACES),
                PartPose.offset(-2.1f, 0.4f, 0.201f));
        rHand.addOrReplaceChild("r_c2",
                CubeListBuilder.create().texOffs(102, 30).mirror().addBox(-2.5f, 0, 0, 5, 10, 0, FACES),
                PartPose.offset(-3.6f, 0.4f, 0.212f));
        rHand.addOrReplaceChild("r_c3",
                CubeListBuilder.create().texOffs(112, 30).mirror().addBox(-2.5f, 0, 0, 5, 10, 0, FACES),
                PartPose.offset(-5.1f, 0.4f, 0.223f));
        rHand.addOrReplaceChild("r_c4",
                CubeListBuilder.create().texOffs(0, 46).mirror().addBox(-2.5f, 0, 0, 5, 10, 0, FACES),
                PartPose.offset(-6.6f, 0.4f, 0.234f));

        rFore.addOrReplaceChild("r_l0",
                CubeListBuilder.create().texOffs(0, 56).mirror().addBox(-2.0f, 0, 0, 4, 5, 0, FACES),
                PartPose.offset(-0.6f, 0.6f, 0.32f));
        rFore.addOrReplaceChild("r_l1",
                CubeListBuilder.create().texOffs(8, 56).mirror().addBox(-2.0f, 0, 0, 4, 5, 0, FACES),
                PartPose.offset(-2.3f, 0.6f, 0.331f));
        rFore.addOrReplaceChild("r_l2",
                CubeListBuilder.create().texOffs(16, 56).mirror().addBox(-2.0f, 0, 0, 4, 5, 0, FACES),
                PartPose.offset(-4.0f, 0.6f, 0.342f));
        rFore.addOrReplaceChild("r_l3",
                CubeListBuilder.create().texOffs(24, 56).mirror().addBox(-2.0f, 0, 0, 4, 5, 0, FACES),
                PartPose.offset(-5.7f, 0.6f, 0.353f));
        rFore.addOrReplaceChild("r_l4",
                CubeListBuilder.create().texOffs(32, 56).mirror().addBox(-2.0f, 0, 0, 4, 5, 0, FACES),
                PartPose.offset(-7.4f, 0.6f, 0.364f));
        rFore.addOrReplaceChild("r_l5",
                CubeListBuilder.create().texOffs(40, 56).mirror().addBox(-2.0f, 0, 0, 4, 5, 0, FACES),
                PartPose.offset(-9.1f, 0.6f, 0.375f));

        // Right arm coverts and sp strips attach to rArm, just as their left counterparts attach
        // to lArm, which matches their "arm" entries in FEATHER_BONES.
        rArm.addOrReplaceChild("r_m0",
                CubeListBuilder.create().texOffs(90, 46).mirror().addBox(-2.0f, 0, 0, 4, 6, 0, FACES),
                PartPose.offset(-0.8f, 0.7f, 0.32f));
        rArm.addOrReplaceChild("r_m1",
                CubeListBuilder.create().texOffs(98, 46).mirror().addBox(-2.0f, 0, 0, 4, 6, 0, FACES),
                PartPose.offset(-2.4f, 0.7f, 0.331f));
        rArm.addOrReplaceChild("r_m2",
                CubeListBuilder.create().texOffs(106, 46).mirror().addBox(-2.0f, 0, 0, 4, 6, 0, FACES),
                PartPose.offset(-4.0f, 0.7f, 0.342f));
        rArm.addOrReplaceChild("r_m3",
                CubeListBuilder.create().texOffs(114, 46).mirror().addBox(-2.0f, 0, 0, 4, 6, 0, FACES),
                PartPose.offset(-5.6f, 0.7f, 0.353f));

        rArm.addOrReplaceChild("r_sp0",
                CubeListBuilder.create().texOffs(62, 30).mirror().addBox(-2.5f, 0, 0, 5, 12, 0, FACES),
                PartPose.offset(-0.4f, 0.9f, 0.45f));
        rArm.addOrReplaceChild("r_sp1",
                CubeListBuilder.create().texOffs(72, 30).mirror().addBox(-2.5f, 0, 0, 5, 11, 0, FACES),
                PartPose.offset(-1.8f, 0.9f, 0.461f));
        rArm.addOrReplaceChild("r_sp2",
                CubeListBuilder.create().texOffs(10, 46).mirror().addBox(-2.5f, 0, 0, 5, 10, 0, FACES),
                PartPose.offset(-3.2f, 0.9f, 0.472f));

        // The 128 × 128 size sets the UV scale. Each row's tallest strip ends where the next row
        // begins (5 + 25 = 30, 30 + 16 = 46, 46 + 10 = 56), and the widest row ends at u 126. A
        // longer or wider feather therefore needs its UVs repacked or a larger texture size here.
        return LayerDefinition.create(mesh, 128, 128);
    }
}
