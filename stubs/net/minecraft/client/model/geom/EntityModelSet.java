// Stand-in for the host (Minecraft): the mesh of each model layer, baked afresh on request.
package net.minecraft.client.model.geom;

import java.util.Map;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> layers;

    /** The game's own layers: the wide and slim player. */
    public EntityModelSet() {
        // Only the two player layers are held here, while the game's set holds a layer for every
        // entity model. Any other location throws in bakeLayer.
        this.layers = Map.of(
                ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64),
                ModelLayers.PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition layer = layers.get(location);
        if (layer == null) throw new IllegalArgumentException("No model for layer " + location);
        return layer.bakeRoot();
    }
}
