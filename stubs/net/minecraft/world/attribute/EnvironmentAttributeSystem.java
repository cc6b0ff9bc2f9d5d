// Stand-in for the host (Minecraft): a level's environment values; per-level overrides, else defaults.
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.phys.Vec3;

public class EnvironmentAttributeSystem {
    private final Map<EnvironmentAttribute<?>, Object> values = new HashMap<>();

    /** The value at {@code pos}; the stand-in's values do not vary with position. */
    @SuppressWarnings("unchecked")
    public <V> V getValue(EnvironmentAttribute<V> attribute, Vec3 pos) {
        return (V) values.getOrDefault(attribute, attribute.defaultValue());
    }

    /** Host-side: sets this level's value of {@code attribute}. */
    public <V> void set(EnvironmentAttribute<V> attribute, V value) {
        values.put(attribute, value);
    }
}
