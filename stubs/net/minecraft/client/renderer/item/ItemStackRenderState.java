// Stand-in for the host (Minecraft): an item resolved for drawing: its model, display context, glint and model bounds.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;

public class ItemStackRenderState {
    /** A flat generated item model: one 16x16 sprite one texel thick, centred in its block. */
    private static final AABB GENERATED_BOUNDS = new AABB(0, 0, 7.5 / 16, 1, 1, 8.5 / 16);

    ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    Identifier model;
    boolean foil;
    /**
     * Never set from a model here, so every item reports the flat generated bounds; Minecraft
     * takes them from the item's model.
     */
    AABB bounds = GENERATED_BOUNDS;

    public boolean isEmpty() {
        return model == null;
    }

    public void clear() {
        model = null;
        foil = false;
        displayContext = ItemDisplayContext.NONE;
        bounds = GENERATED_BOUNDS;
    }

    public AABB getModelBoundingBox() {
        return bounds;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        if (isEmpty()) return;
        collector.submitItem(poseStack, displayContext, light, overlay, outlineColor, model, foil);
    }
}
