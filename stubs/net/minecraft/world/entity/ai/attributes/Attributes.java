// Stand-in for the host (Minecraft): the attributes the mod and the host use.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = add("max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> ARMOR = add("armor", 0.0, 0.0, 30.0);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = add("armor_toughness", 0.0, 0.0, 20.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = add("attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = add("movement_speed", 0.7, 0.0, 1024.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = add("knockback_resistance", 0.0, 0.0, 1.0);
    public static final Holder<Attribute> JUMP_STRENGTH = add("jump_strength", 0.42, 0.0, 32.0);
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = add("safe_fall_distance", 3.0, -1024.0, 1024.0);
    public static final Holder<Attribute> CAMERA_DISTANCE = add("camera_distance", 4.0, 0.0, 32.0);

    private Attributes() {}

    private static Holder<Attribute> add(String name, double defaultValue, double min, double max) {
        // Direct holders, not registered as Minecraft's attributes are.
        return Holder.direct(new Attribute("attribute.name." + name, defaultValue, min, max));
    }
}
