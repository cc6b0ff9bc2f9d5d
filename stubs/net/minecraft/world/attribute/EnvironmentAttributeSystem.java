// Stand-in for the host (Minecraft): a level's environment values (the defaults; nothing overrides them here).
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
}
