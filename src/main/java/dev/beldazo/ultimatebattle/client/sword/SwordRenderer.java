package dev.beldazo.ultimatebattle.client.sword;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.client.fx.FxManager;
import dev.beldazo.ultimatebattle.client.reaper.FirstPersonRig;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * Draws every {@link Blade} headlessly: plain item-state transforms and the vanilla item
 * pipeline, no entity rig. One blade is one oriented point, so "aim at a thing" is a single
 * {@code direction} argument.
 *
 * <p>Submission is <em>world-space</em>: {@link #submit} is handed the camera position and
 * translates every blade by its world position relative to it.
 *
 * <p>Blades are fed by {@link #extract} each frame from {@link FxManager}.
 */
public final class SwordRenderer {

    /**
     * Packed light with block and sky light both at maximum, so blades ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    /** Blades snapshotted for the current frame. */
    private static final List<Blade> FRAME = new ArrayList<>();

    private static final ItemStackRenderState plain = new ItemStackRenderState();
    private static final ItemStackRenderState glint = new ItemStackRenderState();
    /**
     * Created on the first frame that has blades, then reused for every later frame.
     */
    private static ItemStack plainStack;
    private static ItemStack glintStack;

    /** Render states for blades that carry their own item, updated each frame. */
    private static final Map<ItemStack, ItemStackRenderState> ITEMS =
            new IdentityHashMap<>();

    private SwordRenderer() {
    }

    /** Snapshot the blades at this partial tick — whether or not we're being drawn. */
    public static void extract(float partialTick) {
        // Cleared before refilling so blades from the previous frame never carry over. An empty
        // frame returns before any model resolving.
        FRAME.clear();
        FxManager.blades(partialTick, FRAME);
        if (FRAME.isEmpty()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (plainStack == null) {
            plainStack = new ItemStack(UltimateBattle.CELESTIAL_JIAN);
            glintStack = plainStack.copy();
            glintStack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
        ItemModelResolver resolver = client.getItemModelResolver();
        // Both default states are re-resolved every frame against the current level.
        resolver.updateForTopItem(plain, plainStack, ItemDisplayContext.NONE,
                client.level, null, 0);
        resolver.updateForTopItem(glint, glintStack, ItemDisplayContext.NONE,
                client.level, null, 0);
        // other weapons render through their own item's state
        for (Blade b : FRAME) {
            // A stack seen for the first time gets a fresh state. The loop below then resolves it
            // again together with every stored stack.
            if (b.item() != null && !ITEMS.containsKey(b.item())) {
                ItemStackRenderState state = new ItemStackRenderState();
                resolver.updateForTopItem(state, b.item(), ItemDisplayContext.NONE,
                        client.level, null, 0);
                ITEMS.put(b.item(), state);
            }
        }
        for (var entry : ITEMS.entrySet()) {
            resolver.updateForTopItem(entry.getValue(), entry.getKey(),
                    ItemDisplayContext.NONE, client.level, null, 0);
        }
    }

    /**
     * Draw every snapshotted blade, camera-relative — the translate relative to
     * {@code <camera>} puts each blade at its true place.
     */
    public static void submit(PoseStack poses, SubmitNodeCollector collector, Vec3 camera) {
        // the first-person rig is drawn through the same hook as the blades
        FirstPersonRig.submit(poses, collector, camera);
        // If the default model resolves empty, nothing is drawn, not even blades that carry their
        // own item.
        if (FRAME.isEmpty() || plain.isEmpty()) {
            return;
        }
        // Bounds centre of the default model, taken once per frame and shared by every default
        // blade.
        Vec3 center = plain.getModelBoundingBox().getCenter();
        for (Blade b : FRAME) {
            // Blades at or below scale 0.01 are skipped as too small to see.
            if (b.scale() <= 0.01f) {
                continue;
            }
            // Order matters: move to the camera-relative centre, then orient, then scale. Model
            // offsets that follow are in the blade's scaled local space.
            poses.pushPose();
            poses.translate(b.center().x - camera.x, b.center().y - camera.y,
                    b.center().z - camera.z);
            poses.mulPose(orient(b.dir(), b.face()));
            poses.scale(b.scale(), b.scale(), b.scale());
            if (b.item() != null) {
                // a weapon renders through its own item's model, centred on its bounds
                ItemStackRenderState istate = ITEMS.get(b.item());
                if (istate != null && !istate.isEmpty()) {
                    Vec3 ic = istate.getModelBoundingBox().getCenter();
                    poses.translate(-ic.x, -ic.y, -ic.z);
                    istate.submit(poses, collector, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0);
                }
                // Popped on this path too, so the pose stack stays balanced even when the item
                // state is missing or empty.
                poses.popPose();
                continue;
            }
            // rotate the default model 45° about Z, then recentre it on its bounds
            poses.mulPose(new Quaternionf().rotationZ((float) Math.toRadians(45)));
            // Applied before the rotation above takes effect on vertices, so the 45° turn pivots
            // about the model's bounds centre.
            poses.translate(-center.x, -center.y, -center.z);
            (b.glint() ? glint : plain).submit(poses, collector, FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, 0);
            poses.popPose();
        }
    }

    /** Orient the blade so its axis follows {@code <dir>} and {@code <face>} picks a stable roll. */
    private static Quaternionf orient(Vec3 dir, Vec3 face) {
        // dir is the blade axis; normalise defensively so a non-unit caller cannot turn the
        // basis into a scale transform
        Vec3 axis = dir.lengthSqr() < 1.0e-8 ? new Vec3(0, 1, 0) : dir.normalize();
        // face projected off the axis picks the roll; fall back to a world axis when face is
        // parallel to the blade
        Vec3 side = face.subtract(axis.scale(face.dot(axis)));
        if (side.lengthSqr() < 1.0e-6) {
            // Near-vertical axes use world X as the anchor, because projecting world Y off them
            // would leave almost nothing.
            Vec3 anchor = Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            side = anchor.subtract(axis.scale(anchor.dot(axis)));
        }
        side = side.normalize();
        // axis and side are orthonormal, so their cross product is unit length and the basis is a
        // proper rotation, as setFromNormalized requires.
        Vec3 flat = axis.cross(side);
        Matrix3f basis = new Matrix3f(
                (float) flat.x, (float) flat.y, (float) flat.z,
                (float) axis.x, (float) axis.y, (float) axis.z,
                (float) side.x, (float) side.y, (float) side.z);
        return new Quaternionf().setFromNormalized(basis);
    }
}
