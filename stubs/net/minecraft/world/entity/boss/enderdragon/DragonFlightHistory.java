// Stand-in for the host (Minecraft): the ender dragon's recent heights and yaws, which its renderer bends the neck and tail by.
package net.minecraft.world.entity.boss.enderdragon;

public class DragonFlightHistory {
    public record Sample(double y, float yRot) {
    }

    private static final int LENGTH = 64;
    private final Sample[] samples = new Sample[LENGTH];
    private int head = -1;

    public void record(double y, float yRot) {
        Sample sample = new Sample(y, yRot);
        if (head < 0) java.util.Arrays.fill(samples, sample);
        head = (head + 1) % LENGTH;
        samples[head] = sample;
    }
}
