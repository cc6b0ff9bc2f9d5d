/*
 * After the level extractor collects the visible entities, the mod's clone, prop, sword and drone
 * renderers extract their own frame data with the same partial tick.
 */
package dev.beldazo.ultimatebattle.client.mixin;

import dev.beldazo.ultimatebattle.client.clone.CloneRenderer;
import dev.beldazo.ultimatebattle.client.drone.DroneRenderer;
import dev.beldazo.ultimatebattle.client.realm.PropRenderer;
import dev.beldazo.ultimatebattle.client.sword.SwordRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Extracts the mod's own renderers after the visible entities. */
@Mixin(LevelExtractor.class)
abstract class LevelExtractorMixin {

    /**
     * The parameter named partialTick is a delta tracker; each call reads the partial tick from
     * it.
     */
    @Inject(method = "extractVisibleEntities",
            at = @At("TAIL"))
    private void ultimateBattle$clones(
            Camera camera, Frustum frustum, DeltaTracker partialTick, LevelRenderState levelRenderState,
            CallbackInfo ci
    ) {
        // Clones and props append their states to the level's entity render-state list, so they
        // are drawn along with ordinary entities.
        CloneRenderer.extract(
                partialTick.getGameTimeDeltaPartialTick(true), levelRenderState.entityRenderStates);
        PropRenderer.extract(
                partialTick.getGameTimeDeltaPartialTick(true), levelRenderState.entityRenderStates);
        // Swords and drones receive only the partial tick and are not handed the shared entity
        // list.
        SwordRenderer.extract(partialTick.getGameTimeDeltaPartialTick(true));
        DroneRenderer.extract(partialTick.getGameTimeDeltaPartialTick(true));
    }
}
