/*
 * Builds the baked-layer definition for the claw glove: one cuff box over the end of the arm, with
 * three claws of three segments each hung under it. Each segment is a child of the one before, so
 * rotating a segment carries the rest of its claw with it. The left glove comes from the same
 * build, with the x offsets negated and the textures mirrored.
 */
package dev.beldazo.ultimatebattle.client.beast;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * 32x32 mesh of the three-claw glove, in the space of a player arm part (+y runs down the arm to
 * the hand at y 10). {@code glove} is the cuff; each claw is {@code clawN_0 -> clawN_1 -> clawN_2},
 * every segment hanging along +y from the end of the one before.
 */
public final class GloveMesh {
    /** Segment lengths, proximal to tip. */
    private static final float[] LENGTHS = {3, 3, 2};

    private GloveMesh() {
    }

    /** The right glove, or the left one mirrored across x. */
    public static LayerDefinition create(boolean left) {
        MeshDefinition mesh = new MeshDefinition();
        // The player's right arm box spans x -3..1 and the left one -1..3, so x flips with the side.
        float side = left ? -1.0f : 1.0f;
        CubeListBuilder cuff = CubeListBuilder.create().texOffs(0, 0);
        if (left) {
            cuff.mirror();
        }
        // The cuff is 5 wide, one wider than the arm box and centred on it (right: -3.5..1.5
        // around the arm's centre at x -1). It covers y 6 to 11 over the hand end.
        PartDefinition glove = mesh.getRoot().addOrReplaceChild("glove",
                cuff.addBox(left ? -1.5f : -3.5f, 6, -2.5f, 5, 5, 5), PartPose.ZERO);
        for (int n = 0; n < 3; n++) {
            // Claws sit side by side over the knuckles, at the front (-z) of the hand's end, and
            // each later segment bends a little further forward.
            PartDefinition part = glove;
            for (int s = 0; s < 3; s++) {
                // Segments 0, 1 and 2 take u 0, 4 and 8 on row v 10, so all three claws share the
                // same three texture strips.
                CubeListBuilder cube = CubeListBuilder.create().texOffs(s * 4, 10);
                if (left) {
                    cube.mirror();
                }
                // The root segment x is side times (-1 + (n-1)*1.2), which gives -2.2, -1 and 0.2
                // for the right glove, spaced 1.2 apart around the arm centre. Later segments
                // start at the tip of their parent, LENGTHS[s-1] down, tilted -0.2 rad about x.
                PartPose pose = s == 0
                        ? PartPose.offsetAndRotation(side * (-1.0f + (n - 1) * 1.2f), 10, -1.5f, 0, 0, 0)
                        : PartPose.offsetAndRotation(0, LENGTHS[s - 1], 0, -0.2f, 0, 0);
                // Names must stay unique, because addOrReplaceChild replaces by name. Reassigning
                // part nests the next segment under this one.
                part = part.addOrReplaceChild("claw" + n + "_" + s,
                        cube.addBox(-0.5f, 0, -0.5f, 1, LENGTHS[s], 1), pose);
            }
        }
        // The 32x32 texture size must match the layout the texOffs values assume.
        return LayerDefinition.create(mesh, 32, 32);
    }
}
