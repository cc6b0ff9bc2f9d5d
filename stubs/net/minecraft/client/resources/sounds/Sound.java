// Stand-in for the host (Minecraft): one variant of a sound event: a file (or another event) with its weight.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.Weighted;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/**
 * Unlike the game's Sound, this one carries no volume, pitch, preload flag or attenuation
 * distance; only location, weight, type and streaming.
 */
public class Sound implements Weighted<Sound> {
    private final Identifier location;
    private final int weight;
    private final Type type;
    private final boolean stream;

    public Sound(Identifier location, int weight, Type type, boolean stream) {
        this.location = location;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
    }

    public Identifier getLocation() {
        return location;
    }

    /** The file: {@code <namespace>:sounds/<path>.ogg}. */
    public Identifier getPath() {
        return Identifier.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public Sound getSound(RandomSource random) {
        return this;
    }

    public Type getType() {
        return type;
    }

    public boolean shouldStream() {
        return stream;
    }

    public enum Type {
        FILE, SOUND_EVENT
    }
}
