// Stand-in for the host (Minecraft): the ender dragon (used as a prop here: no AI).
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob {
    public final DragonFlightHistory flightHistory = new DragonFlightHistory();
    /** Wing beat phase now and a tick ago. */
    public float flapTime;
    public float oFlapTime;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
    }
}
