// Stand-in for the host (Minecraft): a ghast's large fireball (moves by its velocity; no explosion here).
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Extends Entity directly, not Minecraft's hurting-projectile class.
 */
public class LargeFireball extends Entity {
    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }
}
