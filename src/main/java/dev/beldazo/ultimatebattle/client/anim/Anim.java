package dev.beldazo.ultimatebattle.client.anim;

import java.util.ArrayList;
import java.util.List;

/**
 * A body animation built from keyframes: absolute poses at seconds-since-play, blended with the
 * easing approaching each key.
 */
public final class Anim {
    public enum Ease {
        LINEAR,
        SMOOTH,
        /** Accelerating in. */
        IN,
        /** Decelerating out. */
        OUT,
        SNAP,
        BACK,
        HOLD;

        float apply(float t) {
            t = Math.max(0f, Math.min(1f, t));
            return switch (this) {
                case LINEAR -> t;
                case SMOOTH -> t * t * (3f - 2f * t);
                case IN -> t * t * t;
                case OUT -> 1f - (1f - t) * (1f - t) * (1f - t);
                // strong power easing: front-loads the motion, then glides in
                case SNAP -> 1f - (float) Math.pow(1f - t, 5);
                case BACK -> {
                    float k = 1.9f;
                    // At t = 0 this gives 1 - 2.9 + 1.9 = 0. k = 1.9 overshoots further than the
                    // 1.6 in Ui.easeOutBack.
                    yield 1f + (k + 1f) * (float) Math.pow(t - 1f, 3) + k * (float) Math.pow(t - 1f, 2);
                }
                // Stays on the previous pose for the whole segment, then jumps once the key's time
                // is reached.
                case HOLD -> t < 1f ? 0f : 1f;
            };
        }
    }

    private record Key(float t, BodyPose pose, Ease ease) {}

    private final List<Key> keys = new ArrayList<>();
    private float fadeIn = 2f;
    private float fadeOut = 8f;
    private float end = Float.MAX_VALUE;

    /** Appends a keyframe at {@code t} seconds; {@code ease} blends into this key from the previous. */
    public Anim key(float t, BodyPose pose, Ease ease) {
        keys.add(new Key(t, pose, ease));
        return this;
    }

    public Anim key(float t, BodyPose pose) {
        return key(t, pose, Ease.SMOOTH);
    }

    /** Holds the last pose unchanged until {@code t}. */
    public Anim hold(float t) {
        // Needs at least one key, because getLast throws on an empty list.
        return key(t, keys.getLast().pose, Ease.LINEAR);
    }

    /**
     * Fades out over {@code fadeOut} seconds ending at {@code end}; past {@code end} the
     * animation yields no pose.
     */
    public Anim end(float end, float fadeOut) {
        this.end = end;
        this.fadeOut = fadeOut;
        return this;
    }

    public Anim fadeIn(float fadeIn) {
        this.fadeIn = fadeIn;
        return this;
    }

    /** The pose at {@code t} seconds-since-play, or null before the start, once finished, or with no keys. */
    public BodyPose sample(float t) {
        if (keys.isEmpty() || t < 0 || t > end) {
            return null;
        }
        Key lower = keys.getFirst();
        BodyPose lowerPose = lower.pose;
        BodyPose blended = lowerPose;
        // Keys are expected in ascending time order. The scan stops at the first key later than t.
        for (int i = 1; i < keys.size(); i++) {
            Key upper = keys.get(i);
            // Before the first key's time, local is negative and the ease clamps it to 0, which
            // gives the first pose. Past the last key, the last pose holds.
            if (t < upper.t) {
                // The 0.001 floor keeps two keys at the same time from dividing by zero.
                float local = (t - lower.t) / Math.max(upper.t - lower.t, 0.001f);
                blended = BodyPose.lerp(lowerPose, upper.pose, upper.ease.apply(local));
                break;
            }
            lower = upper;
            lowerPose = upper.pose;
            blended = upper.pose;
        }
        BodyPose a = blended;
        // Tremble: a deterministic sine dither over the body and arm rotations, phased by t;
        // 0 (default) leaves the pose untouched.
        float tremble = a.get(BodyPose.TREMBLE);
        if (tremble > 0) {
            float[] v = a.values.clone();
            // Indices 3–11 cover the body and both arms. Every third value (roll) gets half the
            // dither.
            for (int i = BodyPose.BODY; i < BodyPose.R_LEG; i++) {
                v[i] += tremble * (float) Math.sin(t * 9.7f + i * 2.1f) * (i % 3 == 2 ? 0.5f : 1f);
            }
            v[BodyPose.ROLL] += tremble * 25f * (float) Math.sin(t * 11.3f); // a twitch of body roll
            a = new BodyPose(v, 1f);
        }
        // The weight is the lower of the fade-in and fade-out ramps. Example: fadeIn 2 at t = 1
        // gives 0.5; end 10 with fadeOut 8 at t = 6 gives 1 - smooth(0.5) = 0.5.
        float w = Math.min(fadeIn <= 0 ? 1f : smooth(t / fadeIn),
                end == Float.MAX_VALUE ? 1f : 1f - smooth((t - (end - fadeOut)) / fadeOut));
        return a.weighted(w);
    }

    private static float smooth(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }
}
