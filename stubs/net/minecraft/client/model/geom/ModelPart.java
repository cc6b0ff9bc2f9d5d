// Stand-in for the host (Minecraft): a baked model part: boxes, a live pose (pivot in pixels, rotation in radians, scale), children.
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.BiConsumer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.Direction;

import org.joml.Quaternionf;

/**
 * Unlike the game's part, which turns its boxes into textured polygons and can render them, this
 * stub keeps only each box's grown bounds and draws nothing. visit stands in for a draw by handing
 * each visible part its pose.
 */
public final class ModelPart {
    /** A baked box in part space (pixels) with its texture placement. */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
                       int u, int v, int texWidth, int texHeight, boolean mirror, Set<Direction> faces) {
    }

    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1f;
    public float yScale = 1f;
    public float zScale = 1f;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public List<Cube> cubes() {
        return cubes;
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = pose.xScale();
        yScale = pose.yScale();
        zScale = pose.zScale();
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public boolean isEmpty() {
        return cubes.isEmpty();
    }

    /** Moves the pose stack to this part's pivot and applies its rotation (Z, then Y, then X) and scale. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0f || yRot != 0f || zRot != 0f) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1f || yScale != 1f || zScale != 1f) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }

    /** This part and all parts below it, depth first. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> out = new ArrayList<>();
        out.add(this);
        children.values().forEach(child -> out.addAll(child.getAllParts()));
        return out;
    }

    /**
     * Walks the visible parts with the pose each is drawn at (host side: what a draw would place),
     * as a part would be drawn from {@code poseStack}'s current pose.
     */
    public void visit(PoseStack poseStack, BiConsumer<ModelPart, PoseStack.Pose> visitor) {
        if (!visible) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        visitor.accept(this, poseStack.last());
        children.values().forEach(child -> child.visit(poseStack, visitor));
        poseStack.popPose();
    }
}
