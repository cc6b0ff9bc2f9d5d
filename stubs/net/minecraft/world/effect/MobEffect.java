// Stand-in for the host (Minecraft): a mob effect, optionally carrying an attribute modifier per level.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final String name;
    private Holder<Attribute> attribute;
    private Identifier modifierId;
    private double amountPerLevel;
    private AttributeModifier.Operation operation;

    public MobEffect(String name) {
        this.name = name;
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, Identifier id, double amountPerLevel,
            AttributeModifier.Operation operation) {
        // Holds a single modifier, so a second call replaces the first; Minecraft's MobEffect
        // keeps every modifier added.
        this.attribute = attribute;
        this.modifierId = id;
        this.amountPerLevel = amountPerLevel;
        this.operation = operation;
        return this;
    }

    /** Applies this effect's attribute modifier at {@code amplifier}. */
    public void addModifiers(AttributeMap attributes, int amplifier) {
        if (attribute == null) return;
        AttributeInstance inst = attributes.getInstance(attribute);
        inst.removeModifier(modifierId);
        inst.addTransientModifier(new AttributeModifier(modifierId, amountPerLevel * (amplifier + 1), operation));
    }

    public void removeModifiers(AttributeMap attributes) {
        if (attribute != null) attributes.getInstance(attribute).removeModifier(modifierId);
    }

    @Override
    public String toString() { return name; }
}
