package dev.beldazo.ultimatebattle.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.client.BattleClient;
import dev.beldazo.ultimatebattle.client.anim.BodyPose;
import dev.beldazo.ultimatebattle.client.anim.Skeleton;
import dev.beldazo.ultimatebattle.client.cine.Director;
import dev.beldazo.ultimatebattle.client.mixin.LivingRendererAccess;
import dev.beldazo.ultimatebattle.client.reaper.FirstPersonRig;
import dev.beldazo.ultimatebattle.server.Move;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Paints one aura per style around the fighters' hands, and captures each
 * fighter's hand positions from their own {@code PlayerModel} during extraction.
 */
public final class BattleAura {
    /** Hand slots per style. */
    private static final int HANDS = 8;

    /** Ring slots per style, stored after the hand slots. */
    private static final int RINGS = 4;

    /** Hand and spear world positions captured during extraction, keyed by entity id. */
    private static final Map<Integer, Fists> FISTS = new HashMap<>();

    /** A captured pose older than this is stale. */
    private static final long FRESH_NANOS = 150_000_000L;

    private record Fists(Vec3 right, Vec3 left, Vec3 spearMid, Vec3 spearTip, long at) {}

    private BattleAura() {
    }

    /**
     * Adds one aura pass per style that has visible fighters within range.
     */
    public static void passes(Frame frame, List<Pass> passes) {
        Minecraft mc = frame.minecraft();
        ClientLevel level = mc.level;
        if (level == null || BattleClient.all().isEmpty()) {
            return;
        }
        float partial = frame.partial();
        // Per style: the point buffer, and how many hand and ring slots are claimed.
        Map<Style, float[]> pointsBy = new EnumMap<>(Style.class);
        Map<Style, int[]> countsBy = new EnumMap<>(Style.class);
        for (var entry : BattleClient.all().entrySet()) {
            if (!(level.getEntity(entry.getKey()) instanceof LivingEntity fighter)) {
                continue;
            }
            if (fighter.isInvisible()
                || FxManager.hidden(fighter.getId(), partial)
                || BattleClient.beast(fighter.getId())) {
                continue;
            }
            if (fighter.position().distanceTo(frame.camera()) > 96.0) {
                continue;
            }
            Style style = entry.getValue();
            float[] points = pointsBy.computeIfAbsent(style, s -> {
                // 96 floats are 24 vec4 slots. Hands fill slots 0–7 and rings fill slots 8–11, so
                // ring data starts at index 32. Slots 12–23 are never written here and stay zero.
                float[] out = new float[96];
                // slot.w < 0 marks an unused ring slot.
                for (int i = HANDS; i < HANDS + RINGS; i++) {
                    out[i * 4 + 3] = -1.0f;
                }
                return out;
            });
            int[] held = countsBy.computeIfAbsent(style, s -> new int[2]);
            float elapsed = BattleClient.since(fighter.getId(), partial);
            // A ring appears only for the first 14 units of elapsed time, and its w is elapsed /
            // 20, so it stays under 0.7. Once a style holds four rings, further fighters of that
            // style get none.
            if (elapsed < 14.0f && held[1] < RINGS) {
                put(points, HANDS + held[1]++, fighter.getPosition(partial)
                    .subtract(frame.camera()), elapsed / 20.0f);
            }
            // These styles get rings but no hand points.
            if (style == Style.BLADE || style == Style.CELESTIAL
                || style == Style.COSMIC || style == Style.ABYSS
                || style == Style.CIPHER || style == Style.LANCER
                || style == Style.RIFT || style == Style.VALKYRIE
                || style == Style.REAPER
                || style == Style.TITAN) {
                continue;
            }
            // The w value tells the shader which path placed a hand. Posed hands get 0–1,
            // first-person rigged hands 10–11, and approximated first-person hands 20–21. Keep
            // these bands apart if the age range changes. For example, elapsed 3 gives age 0.5,
            // which is stored as 0.5, 10.5 or 20.5.
            float age = Mth.clamp(elapsed / 6.0f, 0.0f, 1.0f);
            // The local player in first person: their body sits on the camera,
            // so the hands are placed differently.
            boolean you = mc.player != null && fighter.getId() == mc.player.getId()
                && mc.options.getCameraType().isFirstPerson()
                && !Director.active()
                && !mc.gameRenderer.mainCamera().isDetached();
            if (you && FirstPersonRig.active(partial)) {
                BodyPose pose = FxManager.pose(fighter.getId(), partial);
                for (boolean right : new boolean[] {true, false}) {
                    // Each style holds at most 8 hand slots, which is four fighters' pairs. Later
                    // fighters are dropped without notice.
                    if (held[0] < HANDS) {
                        put(points, held[0]++, hand(fighter, partial, pose, right)
                            .subtract(frame.camera()), 10.0f + age);
                    }
                }
                continue;
            }
            if (you) {
                if (held[0] < HANDS) {
                    put(points, held[0]++, firstPersonHand(fighter, partial)
                        .subtract(frame.camera()), 20.0f + age);
                }
                continue;
            }
            BodyPose pose = FxManager.pose(fighter.getId(), partial);
            for (boolean right : new boolean[] {true, false}) {
                if (held[0] < HANDS) {
                    put(points, held[0]++, hand(fighter, partial, pose, right)
                        .subtract(frame.camera()), age);
                }
            }
        }
        for (var entry : pointsBy.entrySet()) {
            // Shape index the aura shader draws for each style.
            int shape = switch (entry.getKey()) {
                case Style.CIPHER, Style.LANCER, Style.RIFT,
                     Style.VALKYRIE, Style.REAPER,
                     Style.TITAN -> 0;
                case Style.BLADE -> 1;
                case Style.MARTIAL -> 2;
                case Style.KI -> 3;
                case Style.SHADOW -> 4;
                case Style.THUNDER -> 5;
                case Style.MIRAGE -> 6;
                case Style.CELESTIAL -> 7;
                case Style.COSMIC -> 8;
                case Style.ABYSS -> 10;
            };
            float[] points = entry.getValue();
            // The lambda keeps a reference to the array. The array is complete at this point
            // because all fighters were processed above.
            passes.add(new Pass("aura", u -> {
                u.f4("P0", shape, 0, 0, 0);
                u.vec4s("Pts", points);
            }));
        }
    }

    private static void put(float[] out, int slot, Vec3 vec, float age) {
        out[slot * 4] = (float) vec.x;
        out[slot * 4 + 1] = (float) vec.y;
        out[slot * 4 + 2] = (float) vec.z;
        out[slot * 4 + 3] = age;
    }

    /**
     * Records a fighter's hands and spear from the posed model, if the render
     * state matches the entity's current position.
     */
    public static void capture(PlayerModel model, AvatarRenderState state, BodyPose pose) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !BattleClient.in(state.id)) {
            return;
        }
        Entity entity = mc.level.getEntity(state.id);
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        // Skip render states that don't belong to where the entity is now.
        if (entity == null
            || entity.getPosition(partial).distanceToSqr(state.x, state.y, state.z) > 0.25) {
            return;
        }
        // spear and each fist call body() separately. translateAndRotate changes the stack, so
        // each point needs a fresh one.
        Vec3[] spear = spear(model.rightArm, state, pose);
        FISTS.put(state.id, new Fists(fist(model.rightArm, state, pose, -1.0f),
            fist(model.leftArm, state, pose, 1.0f), spear[0], spear[1],
            System.nanoTime()));
    }

    /**
     * The spear's midpoint and tip, following the held-item transform on the arm.
     */
    private static Vec3[] spear(ModelPart arm, AvatarRenderState state, BodyPose pose) {
        PoseStack body = body(state, pose);
        arm.translateAndRotate(body);
        // PoseStack operations compose in order, so reordering any of these lines moves the spear.
        // The radians in the quaternion are 5°, 270° and -40°.
        body.mulPose(Axis.XP.rotationDegrees(-90.0f));
        body.mulPose(Axis.YP.rotationDegrees(180.0f));
        body.translate(0.0625f, 0.125f, -0.625f);
        body.translate(0.0f, 0.125f, 0.125f);
        body.mulPose(new Quaternionf().rotationXYZ(0.08726646f, 4.712389f, -0.6981317f));
        body.scale(1.7f, 1.7f, 0.85f);
        var matrix = body.last().pose();
        Vector3f centre = matrix.transformPosition(new Vector3f(-0.316f, 0.316f, 0.0f));
        Vector3f tip = matrix.transformPosition(new Vector3f(-0.49f, 0.49f, 0.0f));
        return new Vec3[] {new Vec3(centre.x, centre.y, centre.z),
            new Vec3(tip.x, tip.y, tip.z)};
    }

    private static PoseStack body(AvatarRenderState state, BodyPose pose) {
        PoseStack body = new PoseStack();
        // Mirror what the renderer does before it calls setupRotations, so the
        // arm lands where it was drawn.
        AvatarRenderer render = (AvatarRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(state);
        Vec3 offset = render == null ? Vec3.ZERO : render.getRenderOffset(state);
        body.translate((float) (state.x + offset.x), (float) (state.y + offset.y),
            (float) (state.z + offset.z));
        if (state.hasPose(Pose.SLEEPING) && state.bedOrientation != null) {
            // Sleeping bodies are shifted along the bed, as the renderer does.
            float eyeOff = state.eyeHeight - 0.1f;
            body.translate(-state.bedOrientation.getStepX() * eyeOff, 0.0f,
                -state.bedOrientation.getStepZ() * eyeOff);
        }
        body.scale(state.scale, state.scale, state.scale);
        if (render instanceof LivingRendererAccess living) {
            living.ultimateBattle$setupRotations(state, body, state.bodyRot, state.scale);
            // This y and z flip, together with the shift of -1.501 below, match the living
            // renderer's move into model space, where y points down.
            body.scale(-1.0f, -1.0f, 1.0f);
            living.ultimateBattle$scale(state, body);
        } else {
            body.mulPose(Axis.YP.rotationDegrees(180.0f - state.bodyRot));
            if (pose != null) {
                Skeleton.applyRoot(body, pose);
            }
            body.scale(-1.0f, -1.0f, 1.0f);
            // 0.9375 is 15/16.
            body.scale(0.9375f, 0.9375f, 0.9375f);
        }
        body.translate(0.0f, -1.501f, 0.0f);
        return body;
    }

    /**
     * The spear's midpoint and tip for one fighter if captured within
     * {@link #FRESH_NANOS}, else {@code null}.
     */
    public static Vec3[] spear(int id) {
        var fists = FISTS.get(id);
        // nanoTime differences stay correct across wraparound. 150 ms of staleness means the
        // caller falls back or gets null.
        return fists == null || System.nanoTime() - fists.at > FRESH_NANOS
            ? null : new Vec3[] {fists.spearMid, fists.spearTip};
    }

    /**
     * The point {@code (offset / 16, 0.59375)} of {@code part}, mapped through
     * the posed body.
     */
    private static Vec3 fist(ModelPart part, AvatarRenderState state, BodyPose pose, float offset) {
        PoseStack body = body(state, pose);
        part.translateAndRotate(body);
        Vector3f hand = body.last().pose().transformPosition(
            new Vector3f(offset / 16.0f, 0.59375f, 0.0f));
        return new Vec3(hand.x, hand.y, hand.z);
    }

    /**
     * The captured hand if it's fresh, else {@code null}.
     */
    private static Vec3 captured(int id, boolean right) {
        var fists = FISTS.get(id);
        return fists == null || System.nanoTime() - fists.at > FRESH_NANOS
            ? null : right ? fists.right : fists.left;
    }

    /**
     * Approximates the local player's main hand in world space from the view
     * direction and the attack swing.
     */
    private static Vec3 firstPersonHand(LivingEntity player, float partial) {
        Vec3 eye = player.getEyePosition(partial);
        Vec3 look = player.getViewVector(partial);
        Vec3 across = look.cross(new Vec3(0, 1, 0));
        // When looking straight up or down, the cross product with up is nearly zero, so this
        // falls back to the x axis to avoid normalizing a zero vector.
        across = across.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : across.normalize();
        Vec3 up = across.cross(look).normalize();
        boolean right = player.getMainArm() == HumanoidArm.RIGHT;
        float swing = player.getAttackAnim(partial);
        // With no swing, the hand sits 0.62 ahead, 0.42 to the side and 0.38 down. At swing 0.25,
        // arc is 0.5, so across0 is -0.3, down is 0 and away is about 0.875.
        float arc = Mth.sqrt(swing);
        double across0 = -0.3 * Mth.sin(arc * Mth.PI);
        double down = 0.4 * Mth.sin(arc * Mth.TWO_PI);
        double away = 0.62 + 0.4 * Mth.sin(swing * Mth.PI) * 0.9;
        return eye
            .add(look.scale(away))
            .add(across.scale((0.42 + across0 * 0.9) * (right ? 1 : -1)))
            .add(up.scale(-0.38 + down * 0.6));
    }

    /**
     * A fighter's hand: the captured position if fresh, else estimated from the
     * body's yaw and pose.
     */
    static Vec3 hand(LivingEntity living, float partial, BodyPose pose, boolean right) {
        Vec3 captured = captured(living.getId(), right);
        if (captured != null) {
            return captured;
        }
        Vec3 feet = living.getPosition(partial);
        // rotLerp takes the short way around the 360° wrap.
        Vec3 facing = Move.forwardOf(Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot));
        Vec3 side = Move.rightOf(facing);
        float strike = pose == null ? 0.0f : Mth.clamp(pose.weight, 0.0f, 1.0f);
        // Right uses channels 6 and 8 and left uses 9 and 11. Channel 21 is shared by both.
        int slot = right ? 6 : 9;
        float dip = channel(pose, slot) * strike;
        float plane = channel(pose, slot + 2) * strike;
        float lift = channel(pose, 21) * strike;
        // Arm of length 10 pixels swung from the shoulder.
        double side0 = -10.0 * Math.cos(dip) * Math.sin(plane);
        double deep  = 10.0 * Math.cos(dip) * Math.cos(plane);
        double drop  = 10.0 * Math.sin(dip);
        return origin(feet, side, lift, right)
            .add(side.scale(-side0 / 16.0))
            .add(new Vec3(0.0, -deep / 16.0, 0.0))
            .add(facing.scale(-drop / 16.0));
    }

    private static float channel(BodyPose pose, int slot) {
        // NaN collapses the same way null does.
        return pose == null || Float.isNaN(pose.get(slot)) ? 0.0f : pose.get(slot);
    }

    /**
     * The shoulder: 1.375 blocks up plus {@code lift}, and 5 pixels to the side.
     */
    private static Vec3 origin(Vec3 feet, Vec3 side, float lift, boolean right) {
        double lateral = right ? 5.0 : -5.0;
        // 5 * 0.0625 puts the shoulder 0.3125 blocks to the side.
        return feet.add(0.0, 1.375 + lift, 0.0).add(side.scale(lateral * 0.0625));
    }
}
