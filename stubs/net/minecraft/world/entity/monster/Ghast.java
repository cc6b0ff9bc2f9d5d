// Stand-in for the host (Minecraft): a ghast (no AI).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Ghast extends Mob {
    private boolean charging;

    public Ghast(EntityType<? extends Ghast> type, Level level) {
        super(type, level);
    }

    /** Whether it opens its mouth to shoot. */
    public void setCharging(boolean charging) {
        this.charging = charging;
    }
}
