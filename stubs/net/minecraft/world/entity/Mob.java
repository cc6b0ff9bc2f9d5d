// Stand-in for the host (Minecraft): a mob. It has no AI: it stands still and only moves by
// physics (pushes, knockback, gravity).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Runs no goals or navigation even with setNoAi(false), unlike Minecraft.
 */
public class Mob extends LivingEntity {
    private boolean noAi;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public boolean isNoAi() { return noAi; }
}
