// Stand-in for the host (Minecraft): an entity attribute with its default value and allowed range.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.util.Mth;

/**
 * Holds the range itself; in Minecraft the range belongs to the subclass RangedAttribute.
 */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue, minValue, maxValue;

    public Attribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public double getDefaultValue() { return defaultValue; }

    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? minValue : Mth.clamp(value, minValue, maxValue);
    }

    @Override
    public String toString() { return descriptionId; }
}
