// Stand-in for the host (Minecraft): the frame's submit collector. It draws nothing: it records each submission
// (source, kind, render type, light, tint, pose and the placed parts) for the launcher to print.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class SubmitNodeStorage implements SubmitNodeCollector {
    /**
     * One submission. {@code source} says who submitted it (an entity, a layer, the hand, the level);
     * {@code parts} holds the origin of every drawn part with boxes, in the frame's camera-relative space.
     */
    public record Node(String source, String kind, String what, RenderType renderType, Matrix4f pose, int light,
                       int overlay, int tint, int outline, List<Vector3f> parts) {
        public Vector3f origin() {
            return pose.transformPosition(new Vector3f());
        }
    }

    private final List<Node> nodes = new ArrayList<>();
    private String source = "level";

    /** Host side: names who submits next; returns the previous name so the caller can restore it. */
    public String setSource(String source) {
        String old = this.source;
        this.source = source;
        return old;
    }

    /** Host side: starts a new frame. */
    public void clear() {
        nodes.clear();
        source = "level";
    }

    /** Host side: this frame's submissions, in order. */
    public List<Node> nodes() {
        return List.copyOf(nodes);
    }

    /**
     * The sprite and crumbling overlay arguments are ignored here, unlike Minecraft, where a
     * sprite retextures the model and the crumbling overlay adds block-breaking cracks; only the
     * model's posed parts and render settings are kept.
     */
    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType, int light,
                                int overlay, int tint, TextureAtlasSprite sprite, int outline, CrumblingOverlay crumbling) {
        model.setupAnim(state);
        nodes.add(new Node(source, "model", name(model), renderType, new Matrix4f(poseStack.last().pose()), light,
                overlay, tint, outline, placed(model.root(), poseStack)));
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay,
                                TextureAtlasSprite sprite) {
        nodes.add(new Node(source, "part", part.cubes().size() + " boxes", renderType,
                new Matrix4f(poseStack.last().pose()), light, overlay, -1, 0, placed(part, poseStack)));
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext context, int light, int overlay, int outline,
                           Identifier model, boolean foil) {
        nodes.add(new Node(source, "item", model + " " + context + (foil ? " glint" : ""), null,
                new Matrix4f(poseStack.last().pose()), light, overlay, -1, outline, List.of()));
    }

    private static List<Vector3f> placed(ModelPart root, PoseStack from) {
        PoseStack stack = new PoseStack();
        stack.last().pose().set(from.last().pose());
        stack.last().normal().set(from.last().normal());
        List<Vector3f> out = new ArrayList<>();
        root.visit(stack, (part, pose) -> {
            if (!part.isEmpty()) out.add(pose.pose().transformPosition(new Vector3f()));
        });
        return out;
    }

    private static String name(Object model) {
        Class<?> type = model.getClass();
        while (type.getSimpleName().isEmpty()) type = type.getSuperclass();
        return type.getSimpleName();
    }
}
