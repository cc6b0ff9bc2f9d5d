// Stand-in for the host (Minecraft): where renderers submit what to draw this frame (models, model parts, items).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Takes only models, model parts and items, where Minecraft's collector also takes shadows, name
 * tags, text, flames, leashes and custom geometry.
 */
public interface SubmitNodeCollector {
    /** A model posed from {@code state} at the current pose. {@code sprite} and {@code crumbling} may be null. */
    <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType, int lightCoords,
                         int overlayCoords, int tintColor, TextureAtlasSprite sprite, int outlineColor,
                         CrumblingOverlay crumbling);

    /** One model part (and its children) as currently posed. */
    void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords, int overlayCoords,
                         TextureAtlasSprite sprite);

    /** A resolved item model. */
    void submitItem(PoseStack poseStack, ItemDisplayContext context, int lightCoords, int overlayCoords, int outlineColor,
                    Identifier model, boolean foil);

    /** Block-breaking progress drawn over a model. */
    record CrumblingOverlay(int progress) {
    }
}
