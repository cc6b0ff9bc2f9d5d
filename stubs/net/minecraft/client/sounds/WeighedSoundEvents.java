// Stand-in for the host (Minecraft): the variants one sound event picks from, by weight.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.util.RandomSource;

/**
 * Unlike the game's class, this has no event id or subtitle; the constructor takes nothing.
 */
public class WeighedSoundEvents implements Weighted<Sound> {
    private final List<Weighted<Sound>> list = new ArrayList<>();

    public void addSound(Weighted<Sound> variant) {
        list.add(variant);
    }

    @Override
    public int getWeight() {
        int total = 0;
        for (Weighted<Sound> variant : list) total += variant.getWeight();
        return total;
    }

    @Override
    public Sound getSound(RandomSource random) {
        int total = getWeight();
        if (list.isEmpty() || total == 0) return SoundManager.EMPTY_SOUND;
        int roll = random.nextInt(total);
        for (Weighted<Sound> variant : list) {
            roll -= variant.getWeight();
            if (roll < 0) return variant.getSound(random);
        }
        return SoundManager.EMPTY_SOUND;
    }
}
