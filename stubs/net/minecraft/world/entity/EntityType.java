// Stand-in for the host (Minecraft): an entity type: id, body size, eye height, base attribute
// values and a factory.
package net.minecraft.world.entity;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final String id;
    private final float width, height, eyeHeight;
    private final EntityFactory<T> factory;
    private final Map<Holder<Attribute>, Double> baseValues;

    public EntityType(String id, float width, float height, float eyeHeight, EntityFactory<T> factory,
            Map<Holder<Attribute>, Double> baseValues) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.factory = factory;
        this.baseValues = baseValues;
    }

    public String id() { return id; }

    public float width() { return width; }

    public float height() { return height; }

    public float eyeHeight() { return eyeHeight; }

    /** Base attribute values that differ from the attribute defaults. */
    public Map<Holder<Attribute>, Double> baseValues() { return baseValues; }

    /** A new entity of this type in {@code level}, not yet added to it. */
    public T create(Level level) {
        return factory.create(this, level);
    }

    @Override
    public String toString() { return "minecraft:" + id; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
