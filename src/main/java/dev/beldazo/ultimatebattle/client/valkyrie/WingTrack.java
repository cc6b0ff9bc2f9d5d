package dev.beldazo.ultimatebattle.client.valkyrie;

import java.util.ArrayList;
import java.util.List;

/**
 * A cue timeline: keyframed joint poses plus flap/frequency targets, sampled into a {@link WingCue}.
 */
public final class WingTrack {

    /**
     * Keys must be added in ascending t; sample relies on that order.
     */
    private record Key(float t, float[] left, float[] right, float flap, float hz, float snap) {}

    private final List<Key> keys = new ArrayList<>();

    public WingTrack key(float t, float[] pose, float flap, float hz) {
        return key(t, pose, pose, flap, hz, 1f);
    }

    public WingTrack key(float t, float[] left, float[] right, float flap, float hz) {
        return key(t, left, right, flap, hz, 1f);
    }

    public WingTrack key(float t, float[] left, float[] right, float flap, float hz, float snap) {
        keys.add(new Key(t, left, right, flap, hz, snap));
        return this;
    }

    /** Hold the last pose until {@code t} (a dwell). */
    public WingTrack hold(float t) {
        // Needs an earlier key; on an empty track getLast throws.
        var k = keys.getLast();
        return key(t, k.left, k.right, k.flap, k.hz, k.snap);
    }

    /** The cue to apply at age {@code t}, or null before the first keyframe or after {@code end}. */
    public WingCue sample(float t, float end) {
        if (keys.isEmpty() || t < keys.getFirst().t || t > end) return null;
        var a = keys.getFirst();
        for (int i = 1; i < keys.size(); i++) {
            var b = keys.get(i);
            if (t < b.t) {
                // Only a span with b.t above t reaches this point, so equal key times never divide
                // by zero. Of duplicate times, the later key wins.
                float u = (t - a.t) / Math.max(b.t - a.t, 1e-3f);
                u = u * u * (3 - 2 * u); // smoothstep: keyframes flow into each other
                return new WingCue(WingPoses.lerp(a.left, b.left, u), WingPoses.lerp(a.right, b.right, u),
                        a.flap + (b.flap - a.flap) * u, a.hz + (b.hz - a.hz) * u, 1f,
                        a.snap + (b.snap - a.snap) * u);
            }
            a = b;
        }
        // Between the last key and end, the last key is held.
        return new WingCue(a.left, a.right, a.flap, a.hz, 1f, a.snap);
    }
}
