package dev.beldazo.ultimatebattle.client.anim;

import java.util.Arrays;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One frame's procedural body pose: per-limb rotations in radians plus root, knee and grip
 * fields. A NaN field leaves that part untouched.
 */
public final class BodyPose {
    /** Render-state key carrying the per-frame pose. */
    public static final RenderStateDataKey<BodyPose> KEY =
            RenderStateDataKey.create(() -> "ultimate_battle:body_pose");

    /** Flat layout: each limb occupies three consecutive rotation values starting at its index. */
    public static final int HEAD = 0;
    public static final int BODY = 3;
    public static final int R_ARM = 6;
    public static final int L_ARM = 9;
    public static final int R_LEG = 12;
    public static final int L_LEG = 15;
    /** Actor root: pitch, roll, yaw (degrees) and lift. */
    public static final int PITCH = 18;
    public static final int ROLL = 19;
    public static final int YAW = 20;
    public static final int LIFT = 21;
    public static final int FORWARD = 22;
    /**
     * Tremble amplitude: above 0, sampling adds a deterministic dither to the body and arm
     * rotations and to the root roll. Default 0.
     */
    public static final int TREMBLE = 23;
    /** Per-leg knee bend (right, left). */
    public static final int R_KNEE = 24;
    public static final int L_KNEE = 25;
    /** Held-item rotation in degrees about x, y, z; blended by slerp when both sides set it. */
    public static final int GRIP_X = 26;
    public static final int GRIP_Y = 27;
    public static final int GRIP_Z = 28;
    public static final int SLIDE = 29;

    static final int SIZE = 30;
    public static final BodyPose NEUTRAL = neutral();

    /**
     * withWeight and weighted share this array rather than copying it, so treat it as read-only.
     */
    final float[] values;
    public final float weight;

    BodyPose(float[] values, float weight) {
        this.values = values;
        this.weight = weight;
    }

    /**
     * Body, arms, legs, root and tremble are 0. Head, knees, grip and slide are NaN, so layering
     * NEUTRAL leaves those untouched.
     */
    private static BodyPose neutral() {
        float[] v = new float[SIZE];
        v[HEAD + 2] = Float.NaN;
        v[HEAD + 1] = Float.NaN;
        v[HEAD] = Float.NaN;
        v[L_KNEE] = Float.NaN;
        v[R_KNEE] = Float.NaN;
        v[SLIDE] = Float.NaN;
        v[GRIP_Z] = Float.NaN;
        v[GRIP_Y] = Float.NaN;
        v[GRIP_X] = Float.NaN;
        return new BodyPose(v, 1f);
    }

    /** A pose setting only the two arms' rotations; head, body, legs, knees and grip untouched. */
    public static BodyPose arms(float rPitch, float rYaw, float rRoll, float lPitch, float lYaw, float lRoll) {
        float[] v = new float[SIZE];
        // Indices 0–5 (head, body) and 12–17 (legs) are NaN. Root, forward and tremble stay 0, so
        // this pose does set them.
        Arrays.fill(v, 0, R_ARM, Float.NaN);
        Arrays.fill(v, R_LEG, PITCH, Float.NaN);
        v[L_KNEE] = Float.NaN;
        v[R_KNEE] = Float.NaN;
        v[SLIDE] = Float.NaN;
        v[GRIP_Z] = Float.NaN;
        v[GRIP_Y] = Float.NaN;
        v[GRIP_X] = Float.NaN;
        v[R_ARM] = rPitch;
        v[R_ARM + 1] = rYaw;
        v[R_ARM + 2] = rRoll;
        v[L_ARM] = lPitch;
        v[L_ARM + 1] = lYaw;
        v[L_ARM + 2] = lRoll;
        return new BodyPose(v, 1f);
    }

    public BodyPose withWeight(float newWeight) {
        return new BodyPose(values, newWeight);
    }

    /** Raw value at index {@code i} (see the constants). */
    public float get(int i) {
        return values[i];
    }

    private BodyPose with(int base, float... parts) {
        // Copies first, so every builder returns a new pose and leaves this one as it was. Parts
        // are written from base onward, and this pose's weight is kept.
        float[] v = Arrays.copyOf(values, SIZE);
        System.arraycopy(parts, 0, v, base, parts.length);
        return new BodyPose(v, weight);
    }

    public BodyPose head(float pitch, float yaw, float roll) {
        return with(HEAD, pitch, yaw, roll);
    }

    public BodyPose body(float pitch, float yaw, float roll) {
        return with(BODY, pitch, yaw, roll);
    }

    public BodyPose rArm(float pitch, float yaw, float roll) {
        return with(R_ARM, pitch, yaw, roll);
    }

    public BodyPose lArm(float pitch, float yaw, float roll) {
        return with(L_ARM, pitch, yaw, roll);
    }

    public BodyPose rLeg(float pitch, float yaw, float roll) {
        return with(R_LEG, pitch, yaw, roll);
    }

    public BodyPose lLeg(float pitch, float yaw, float roll) {
        return with(L_LEG, pitch, yaw, roll);
    }

    /** Actor root: pitch, roll, yaw in degrees, and lift. */
    public BodyPose root(float pitch, float roll, float yaw, float lift) {
        return with(PITCH, pitch, roll, yaw, lift);
    }

    public BodyPose forward(float px) {
        return with(FORWARD, px);
    }

    /** Per-leg knee bend. */
    public BodyPose knees(float r, float l) {
        return with(R_KNEE, r, l);
    }

    /** Held-item rotation in degrees about x, y, z, and its slide. */
    public BodyPose grip(float rx, float ry, float rz, float slide) {
        return with(GRIP_X, rx, ry, rz, slide);
    }

    public BodyPose tremble(float amount) {
        return with(TREMBLE, amount);
    }

    /**
     * The left/right mirror: swaps arms, legs and knees, and negates the second and third
     * rotation of head, body and every limb, plus the root roll and yaw.
     */
    public BodyPose mirrored() {
        float[] v = Arrays.copyOf(values, SIZE);
        // Reads always come from values, not v, so a swap never picks up a limb that was already
        // mirrored.
        for (int b : new int[] {HEAD, BODY}) {
            v[b + 1] = -values[b + 1];
            v[b + 2] = -values[b + 2];
        }
        for (int[] pair : new int[][] {{R_ARM, L_ARM}, {R_LEG, L_LEG}}) {
            for (int i = 0; i < 2; i++) {
                int src = pair[i], dst = pair[1 - i];
                v[dst] = values[src];
                v[dst + 1] = -values[src + 1];
                v[dst + 2] = -values[src + 2];
            }
        }
        // Pitch, lift, forward, tremble, grip and slide carry over unchanged.
        v[R_KNEE] = values[L_KNEE];
        v[L_KNEE] = values[R_KNEE];
        v[ROLL] = -values[ROLL];
        v[YAW] = -values[YAW];
        return new BodyPose(v, weight);
    }

    /** This pose at an overridden blend weight (the sampler's fade-in/out uses it). */
    BodyPose weighted(float newWeight) {
        return new BodyPose(values, newWeight);
    }

    /**
     * Blends toward {@code other} by {@code t}, first wrapping limb angles (radians) and root
     * angles (degrees) so they travel the short way; the weight blends by {@code t} too.
     */
    public BodyPose blend(BodyPose other, float t) {
        float[] v = Arrays.copyOf(values, SIZE);
        // This pose's limb angles are rewritten as other plus the wrapped difference, so lerp
        // moves at most half a turn. Example: 3.0 toward -3.0 rad differs by about 343.8°, which
        // wraps to about -16.2°. The 3.0 becomes about -3.28, and the blend stays near -π.
        for (int i = 0; i < PITCH; i++) {
            if (!Float.isNaN(v[i]) && !Float.isNaN(other.values[i])) {
                v[i] = other.values[i] + (float) Math.toRadians(
                        Mth.wrapDegrees(Math.toDegrees(v[i] - other.values[i])));
            }
        }
        // Root angles wrap in degrees so they blend through the short way, never across the ±180 seam.
        for (int i = PITCH; i <= YAW; i++) {
            // Example: 170° toward -170° differs by 340°, which wraps to -20°, so the start
            // becomes -190°. LIFT (index 21) is not wrapped.
            if (!Float.isNaN(v[i]) && !Float.isNaN(other.values[i])) {
                v[i] = other.values[i] + Mth.wrapDegrees(v[i] - other.values[i]);
            }
        }
        BodyPose a = new BodyPose(v, weight);
        // lerp resets the weight to 1, so the blended weight is reapplied here. A weight of 1
        // blended with 0.5 at t = 0.5 gives 0.75.
        return lerp(a, other, t).weighted(a.weight + (other.weight - a.weight) * t);
    }

    /**
     * Interpolates each field independently; where one side is NaN the other side's value is
     * taken, so partial poses layer.
     */
    static BodyPose lerp(BodyPose a, BodyPose b, float t) {
        float[] v = new float[SIZE];
        for (int i = 0; i < SIZE; i++) {
            float x = a.values[i], y = b.values[i];
            // If either side is NaN, the other side is taken as is. If both are NaN, the result
            // stays NaN.
            v[i] = Float.isNaN(x) || Float.isNaN(y) ? (Float.isNaN(x) ? y : x) : x + (y - x) * t;
        }
        // Grip rotation: slerp the quaternion so the Euler lanes don't mix mid-blend.
        if (!Float.isNaN(a.values[GRIP_X]) && !Float.isNaN(b.values[GRIP_X])
                && !Float.isNaN(a.values[GRIP_Y]) && !Float.isNaN(b.values[GRIP_Y])
                && !Float.isNaN(a.values[GRIP_Z]) && !Float.isNaN(b.values[GRIP_Z])) {
            // Runs only when all six grip angles are set, and overwrites the three lane values
            // written above. Slide stays lane-blended.
            slerpGrip(a.values, b.values, t, v);
        }
        // The weight here is always 1; callers set the weight afterwards.
        return new BodyPose(v, 1f);
    }

    /**
     * Slerps the grip rotation from {@code from} to {@code to}, writing the result into
     * {@code v}. Skipped when exactly one axis changes, and by more than 200°, leaving the
     * lane-by-lane values already in {@code v}.
     */
    public static void slerpGrip(float[] from, float[] to, float t, float[] v) {
        int large = 0, medium = 0;
        for (int i = GRIP_X; i <= GRIP_Z; i++) {
            float d = Math.abs(to[i] - from[i]);
            large += d > 200f ? 1 : 0;
            medium += d > 30f ? 1 : 0;
        }
        // Any difference above 200° is also above 30°, so this means one axis turns more than 200°
        // while the others stay within 30°. Such a spin keeps the lane value, which travels the
        // whole angle, whereas a slerp takes the shorter arc.
        if (large == 1 && medium == 1) {
            return;
        }
        // Converts degrees to radians (π/180).
        float k = Mth.DEG_TO_RAD;
        Quaternionf s = new Quaternionf()
                .rotationZYX(from[GRIP_Z] * k, from[GRIP_Y] * k, from[GRIP_X] * k)
                .slerp(new Quaternionf().rotationZYX(to[GRIP_Z] * k, to[GRIP_Y] * k, to[GRIP_X] * k), t);
        // The extracted angles give the blended orientation, but they can be a different triple
        // than the lane values for that same orientation.
        Vector3f e = s.getEulerAnglesZYX(new Vector3f());
        v[GRIP_X] = e.x / k;
        v[GRIP_Y] = e.y / k;
        v[GRIP_Z] = e.z / k;
    }
}
