// Stand-in for the host (Minecraft): an entity's attribute instances, made on first use.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, Double> baseValues;
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    /** {@code baseValues}: the entity type's base values that differ from the attribute defaults. */
    public AttributeMap(Map<Holder<Attribute>, Double> baseValues) {
        this.baseValues = baseValues;
    }

    /**
     * Makes an instance for any attribute; Minecraft's map gives null for an attribute the entity
     * type lacks.
     */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.computeIfAbsent(attribute, a ->
                new AttributeInstance(a, baseValues.getOrDefault(a, a.value().getDefaultValue())));
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance inst = instances.get(attribute);
        return inst != null ? inst.getValue() : baseValues.getOrDefault(attribute, attribute.value().getDefaultValue());
    }

    /** Host-side: the attributes used so far. */
    public Collection<AttributeInstance> instances() { return Collections.unmodifiableCollection(instances.values()); }
}
