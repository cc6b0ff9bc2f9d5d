// Stand-in for the host (Minecraft): armour damage reduction.
package net.minecraft.world.damagesource;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public final class CombatRules {
    private CombatRules() {}

    /**
     * Damage left after armour: the effective armour is armour minus damage / (2 + toughness / 4),
     * kept between 20% of the armour and 20 points; each point takes 4% off.
     */
    public static float getDamageAfterAbsorb(LivingEntity victim, float damage, DamageSource source, float armor,
            float toughness) {
        float toughnessFactor = 2.0F + toughness / 4.0F;
        float effective = Mth.clamp(armor - damage / toughnessFactor, armor * 0.2F, 20.0F);
        // The weapon's enchantments never change the armour share here (Minecraft consults them),
        // and victim and source are ignored.
        return damage * (1.0F - effective / 25.0F);
    }
}
