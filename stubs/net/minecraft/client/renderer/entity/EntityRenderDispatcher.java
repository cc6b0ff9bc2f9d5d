// Stand-in for the host (Minecraft): picks each entity's renderer, extracts render states and submits them.
// Players get the wide or slim avatar renderer by skin; any other living entity gets a box of its size.
package net.minecraft.client.renderer.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.phys.Vec3;

public class EntityRenderDispatcher {
    private final EntityRendererProvider.Context context;
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final Map<PlayerModelType, AvatarRenderer<?>> avatarRenderers = new EnumMap<>(PlayerModelType.class);
    private Vec3 cameraPosition = Vec3.ZERO;

    public EntityRenderDispatcher(Minecraft minecraft, EntityModelSet models, ItemModelResolver itemModelResolver) {
        this.context = new EntityRendererProvider.Context(this, models, itemModelResolver);
    }

    /**
     * Host side (the game's resource reload): builds the two player renderers afresh and forgets the others,
     * which are built again on first use. Fabric's layer callback runs for every living renderer built.
     */
    public void onResourceManagerReload() {
        // Unlike Minecraft, which builds a renderer for every registered entity type on reload,
        // only the two player renderers are built here, and every other type gets a box renderer
        // from create the first time it is looked up.
        renderers.clear();
        avatarRenderers.put(PlayerModelType.WIDE, withLayers(EntityTypes.PLAYER, new AvatarRenderer<>(context, false)));
        avatarRenderers.put(PlayerModelType.SLIM, withLayers(EntityTypes.PLAYER, new AvatarRenderer<>(context, true)));
    }

    /** Where the camera is this frame, for distances. */
    public void prepare(Vec3 cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public double distanceToSqr(Vec3 pos) {
        return pos.distanceToSqr(cameraPosition);
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderer<? super E, ?> getRenderer(E entity) {
        if (avatarRenderers.isEmpty()) onResourceManagerReload();
        if (entity instanceof Avatar) {
            PlayerModelType type = entity instanceof AbstractClientPlayer player ? player.getSkin().model() : PlayerModelType.WIDE;
            return (EntityRenderer<? super E, ?>) avatarRenderers.get(type);
        }
        return (EntityRenderer<? super E, ?>) renderers.computeIfAbsent(entity.getType(), type -> create(entity));
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> EntityRenderer<?, ? super S> getRenderer(S state) {
        if (avatarRenderers.isEmpty()) onResourceManagerReload();
        if (state instanceof AvatarRenderState avatar) {
            return (EntityRenderer<?, ? super S>) avatarRenderers.get(avatar.skin.model());
        }
        return (EntityRenderer<?, ? super S>) renderers.get(state.entityType);
    }

    /** The entity's render state for this frame, from its renderer. */
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        return getRenderer(entity).createRenderState(entity, partialTick);
    }

    /** Submits {@code state} at ({@code x}, {@code y}, {@code z}) relative to the camera. */
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
                                                     PoseStack poseStack, SubmitNodeCollector collector) {
        // Unlike Minecraft, whose dispatcher also submits the entity's fire and shadow here, only
        // what the renderer itself submits is recorded, tagged with the entity's id and type.
        EntityRenderer<?, ? super S> renderer = getRenderer(state);
        if (renderer == null) return;
        Vec3 offset = renderer.getRenderOffset(state);
        String source = collector instanceof SubmitNodeStorage storage
                ? storage.setSource("entity " + state.id + " " + state.entityType) : null;
        poseStack.pushPose();
        poseStack.translate(x + offset.x, y + offset.y, z + offset.z);
        renderer.submit(state, poseStack, collector, camera);
        poseStack.popPose();
        if (source != null) ((SubmitNodeStorage) collector).setSource(source);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private EntityRenderer<?, ?> create(Entity entity) {
        EntityType<?> type = entity.getType();
        // Every non-player type is drawn as one box the size of its hitbox, textured by its id,
        // where Minecraft uses the renderer registered for that type.
        Identifier texture = Identifier.withDefaultNamespace("textures/entity/" + type.id() + ".png");
        BoxModel box = new BoxModel(type.width(), type.height(), entity instanceof LivingEntity);
        if (entity instanceof LivingEntity) {
            return withLayers((EntityType) type, new LivingEntityRenderer<LivingEntity, LivingEntityRenderState, BoxModel>(context, box, type.width() / 2) {
                @Override
                public LivingEntityRenderState createRenderState() {
                    return new LivingEntityRenderState();
                }

                @Override
                public Identifier getTextureLocation(LivingEntityRenderState state) {
                    return texture;
                }
            });
        }
        return new EntityRenderer<Entity, EntityRenderState>(context) {
            @Override
            public EntityRenderState createRenderState() {
                return new EntityRenderState();
            }

            @Override
            public void submit(EntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
                collector.submitModel(box, state, poseStack, box.renderType(texture), state.lightCoords,
                        OverlayTexture.NO_OVERLAY, -1, null, state.outlineColor, null);
            }
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <R extends LivingEntityRenderer<?, ?, ?>> R withLayers(EntityType<? extends LivingEntity> type, R renderer) {
        LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderers(type, renderer,
                new LivingEntityRenderLayerRegistrationCallback.RegistrationHelper() {
                    @Override
                    public <S extends EntityRenderState> void register(RenderLayer<S, ?> layer) {
                        ((LivingEntityRenderer) renderer).addLayer(layer);
                    }
                }, context);
        return renderer;
    }

    /** One box the size of the entity; in model space (y down from 1.5 above the feet) for living entities. */
    private static final class BoxModel extends Model<Object> {
        BoxModel(float width, float height, boolean modelSpace) {
            super(mesh(width * 16, height * 16, modelSpace), RenderTypes::entityCutout);
        }

        private static net.minecraft.client.model.geom.ModelPart mesh(float w, float h, boolean modelSpace) {
            MeshDefinition mesh = new MeshDefinition();
            mesh.getRoot().addOrReplaceChild("body", CubeListBuilder.create().addBox(-w / 2, modelSpace ? 24 - h : 0, -w / 2, w, h, w),
                    PartPose.ZERO);
            return LayerDefinition.create(mesh, 64, 64).bakeRoot();
        }
    }
}
