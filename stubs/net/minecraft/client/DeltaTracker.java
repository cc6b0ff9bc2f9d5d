// Stand-in for the host (Minecraft): how far the frame is between two game ticks.
package net.minecraft.client;

/**
 * Only the partial-tick getter here; Minecraft's DeltaTracker also gives the game-time and
 * real-time tick deltas.
 */
public interface DeltaTracker {
    /**
     * The partial tick (0..1) of this frame; with {@code runsNormally} false (game time stopped for
     * the caller) the value the game time stopped at.
     */
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The host's tracker: the launcher gives it each frame's partial tick. */
    final class Timer implements DeltaTracker {
        private float partialTick;
        private float stoppedPartialTick;

        /** Host side: this frame's partial tick; while the game is paused the stopped value stays put. */
        public void update(float partialTick, boolean paused) {
            this.partialTick = partialTick;
            if (!paused) stoppedPartialTick = partialTick;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return runsNormally ? partialTick : stoppedPartialTick;
        }
    }
}
