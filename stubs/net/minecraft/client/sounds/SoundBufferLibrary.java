// Stand-in for the host (Minecraft): reads sound files from the assets on the class path and keeps their bytes.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.Identifier;

public class SoundBufferLibrary {
    private final Map<Identifier, byte[]> cache = new ConcurrentHashMap<>();

    /** Reads every sound's file in the background; files that are not in the assets are left out. */
    public CompletableFuture<?> preload(Collection<Sound> sounds) {
        List<Sound> all = List.copyOf(sounds);
        return CompletableFuture.runAsync(() -> {
            for (Sound sound : all) getBytes(sound.getPath());
        });
    }

    /** The file's bytes, or null when the assets do not have it. */
    public byte[] getBytes(Identifier path) {
        byte[] known = cache.get(path);
        if (known != null) return known;
        String resource = "assets/" + path.getNamespace() + "/" + path.getPath();
        try (InputStream in = SoundBufferLibrary.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) return null;
            byte[] bytes = in.readAllBytes();
            cache.put(path, bytes);
            return bytes;
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + resource, e);
        }
    }
}
