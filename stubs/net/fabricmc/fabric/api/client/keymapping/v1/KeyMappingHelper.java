// Stand-in for the host (Fabric API): registers a mod's key mapping with the game's controls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MODDED = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping known : MODDED) {
            if (known.getName().equals(mapping.getName())) throw new IllegalArgumentException("Key mapping already registered: " + mapping.getName());
        }
        MODDED.add(mapping);
        return mapping;
    }
}
