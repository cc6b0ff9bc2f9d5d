// Stand-in for the host (Minecraft): resolves sound events to their files and plays sound instances.
// The stand-in ships no sound index, so each event resolves to one file named after it.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(Identifier.fromNamespaceAndPath("minecraft", "empty"), 1, Sound.Type.FILE, false);
    public static final Sound INTENTIONALLY_EMPTY_SOUND = new Sound(Identifier.fromNamespaceAndPath("minecraft", "intentionally_empty"), 1,
            Sound.Type.FILE, false);

    private final SoundEngine soundEngine = new SoundEngine();
    private final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();

    public WeighedSoundEvents getSoundEvent(Identifier location) {
        // Never gives null here, where Minecraft returns null for an event missing from its sound
        // index.
        return registry.computeIfAbsent(location, id -> {
            WeighedSoundEvents events = new WeighedSoundEvents();
            events.addSound(new Sound(id, 1, Sound.Type.FILE, false));
            return events;
        });
    }

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    /** Host side: the engine (what was played). */
    public SoundEngine engine() {
        return soundEngine;
    }
}
