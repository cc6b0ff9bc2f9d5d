// Stand-in for the host (Minecraft): a player: abilities, game mode checks, a plain melee attack.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;

public abstract class Player extends Avatar {
    private final Abilities abilities = new Abilities();
    private final String name;
    private final FoodData foodData = new FoodData();

    protected Player(Level level, String name) {
        super(EntityTypes.PLAYER, level);
        this.name = name;
    }

    public Abilities getAbilities() { return abilities; }

    public FoodData getFoodData() { return foodData; }

    @Override
    public Component getName() { return Component.literal(name); }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    @Override
    public String getScoreboardName() { return name; }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source) || abilities.invulnerable && !source.bypassesInvulnerability();
    }

    @Override
    protected void causeFallDamage(double distance) {
        if (!abilities.mayfly) super.causeFallDamage(distance);
    }

    @Override
    protected boolean removeWhenDead() { return false; }

    /** A plain melee hit on {@code target} with the player's attack damage. */
    public void attack(Entity target) {
        // Applies no attack cooldown scaling, critical hits, sweeping or enchantment bonus, all of
        // which Minecraft's attack applies.
        if (target instanceof LivingEntity living && level() instanceof ServerLevel sl && target != this) {
            living.hurtServer(sl, damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
    }
}
