// Stand-in for the host (Minecraft): something a sound event can resolve to, with its weight in a random pick.
package net.minecraft.client.sounds;

import net.minecraft.util.RandomSource;

public interface Weighted<T> {
    int getWeight();

    T getSound(RandomSource random);
}
