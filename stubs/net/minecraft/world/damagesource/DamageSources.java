// Stand-in for the host (Minecraft): factory of the damage sources used.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Unlike the game, which looks up each damage type in the level's registries, this builds each
 * source straight from a name.
 */
public class DamageSources {
    public DamageSource playerAttack(Player player) { return new DamageSource("player", player, player, false, false); }

    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource("mob", mob, mob, false, false); }

    public DamageSource fall() { return new DamageSource("fall", null, null, true, false); }

    public DamageSource onFire() { return new DamageSource("onFire", null, null, true, false); }

    public DamageSource generic() { return new DamageSource("generic", null, null, false, false); }

    public DamageSource genericKill() { return new DamageSource("genericKill", null, null, true, true); }
}
