// Stand-in for the host (Minecraft): the sound engine; no audio device, it keeps the buffer library and what was played.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundEngine {
    private final SoundBufferLibrary soundBuffers = new SoundBufferLibrary();
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    /** Host side: every sound played since the last {@link #clearPlayed()}. */
    public List<SoundInstance> played() {
        return played;
    }

    public void clearPlayed() {
        played.clear();
    }
}
