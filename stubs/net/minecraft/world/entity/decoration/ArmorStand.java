// Stand-in for the host (Minecraft): an armour stand, a living entity that is not a mob.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    /** A marker stand has no body; the stand-in's stands are never markers. */
    public boolean isMarker() { return false; }
}
