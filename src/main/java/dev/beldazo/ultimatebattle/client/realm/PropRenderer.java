/*
 * Each frame, collects the props FxManager reports for the partial tick. Each prop entity is moved
 * to its position and rotation, and the game's render dispatcher extracts a render state from it.
 * That state is then pinned to the prop's position and given full light. Its name tag, leashes,
 * outline and shadow are removed before it goes into the caller's list. Entity types whose
 * extraction throws are skipped.
 */
package dev.beldazo.ultimatebattle.client.realm;

import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.client.fx.FxManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Draws the entities of a realm through the game's own render states. Each
 *  gets a negative ID counting down from a large offset. */
public final class PropRenderer {

    /**
     * Scratch list reused across frames. It is cleared at the start of each extract, so a frame
     * never draws the previous frame's props.
     */
    private static final List<Prop> FRAME = new ArrayList<>();
    /**
     * Entity types whose extraction has thrown. It keeps the error log to one entry per type.
     */
    private static final Set<EntityType<?>> FAILED = new HashSet<>();
    /**
     * Decremented on each own call. The first call gives -1,000,000, the next -1,000,001, and so
     * on.
     */
    private static int nextId = -1_000_000;

    private PropRenderer() {}

    /** Gives the entity the next realm-owned ID and returns it. */
    public static <T extends Entity> T own(T entity) {
        entity.setId(nextId--);
        return entity;
    }

    /** Extracts a render state for every prop of this frame into the list. */
    public static void extract(float partialTick, List<EntityRenderState> into) {
        FRAME.clear();
        FxManager.props(partialTick, FRAME);
        if (FRAME.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 camera = FxManager.camera();
        for (Prop prop : FRAME) {
            prop.entity().setPos(prop.at());
            // Old and current position and rotation are set to the same values. Interpolating with
            // any partial tick then lands exactly on the prop.
            prop.entity().setOldPosAndRot(prop.at(), prop.yaw(), prop.pitch());
            prop.entity().setYRot(prop.yaw());
            prop.entity().setXRot(prop.pitch());
            if (prop.entity() instanceof LivingEntity living) {
                // Living entities keep body and head yaw, with their previous values, apart from
                // the entity yaw, so all four are set.
                living.yBodyRot = living.yBodyRotO = prop.yaw();
                living.yHeadRot = living.yHeadRotO = prop.yaw();
            }
            EntityRenderState state;
            try {
                state = minecraft.getEntityRenderDispatcher().extractEntity(prop.entity(), partialTick);
            } catch (RuntimeException failed) {
                // Set.add returns false for a type already recorded, so only its first failure is
                // logged.
                if (FAILED.add(prop.entity().getType()))
                    UltimateBattle.LOGGER.error("Prop {} cannot be drawn", prop.entity().getType(), failed);
                continue;
            }
            state.x = prop.at().x;
            state.y = prop.at().y;
            state.z = prop.at().z;
            // The position is overwritten after extraction, and the distance is measured from the
            // camera FxManager reports.
            state.distanceToCameraSq = prop.at().distanceToSqr(camera);
            state.isInvisible = false;
            // full brightness
            state.lightCoords = 15728880;
            state.outlineColor = 0;
            state.nameTag = null;
            state.scoreText = null;
            state.leashStates = null;
            state.shadowRadius = 0;
            state.shadowPieces.clear();
            if (state instanceof LivingEntityRenderState living) {
                living.bodyRot = prop.yaw();
                // The body carries the yaw, so the head angle is zero and the head faces the same
                // way as the body.
                living.yRot = 0;
                living.xRot = prop.pitch();
            }
            into.add(state);
        }
    }
}
