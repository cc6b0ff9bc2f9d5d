// Stand-in for the host (Minecraft): collects the boxes of one model part with their texture offsets.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;

public class CubeListBuilder {
    /** One box: corner, size, growth, texture offset, mirroring and the faces it has. */
    public record CubeDefinition(float x, float y, float z, float w, float h, float d, CubeDeformation grow,
                                 int u, int v, boolean mirror, Set<Direction> faces) {
    }

    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int u;
    private int v;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    /**
     * Once set, mirroring stays on for every later box of this builder. The stub has no way to
     * turn it back off, where the game's builder also offers mirror(false).
     */
    public CubeListBuilder mirror() {
        this.mirror = true;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        return addBox(x, y, z, w, h, d, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        cubes.add(new CubeDefinition(x, y, z, w, h, d, grow, u, v, mirror, EnumSet.allOf(Direction.class)));
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, Set<Direction> faces) {
        cubes.add(new CubeDefinition(x, y, z, w, h, d, CubeDeformation.NONE, u, v, mirror, EnumSet.copyOf(faces)));
        return this;
    }

    public List<CubeDefinition> getCubes() {
        return List.copyOf(cubes);
    }
}
