// Stand-in for the host (Minecraft): the entity types the stand-in can create.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;

public final class EntityTypes {
    private static final Map<String, EntityType<?>> BY_ID = new LinkedHashMap<>();

    public static final EntityType<Player> PLAYER = add(new EntityType<>("player", 0.6F, 1.8F, 1.62F,
            (type, level) -> { throw new UnsupportedOperationException("players join through the server"); },
            Map.of(Attributes.MOVEMENT_SPEED, 0.1, Attributes.ATTACK_DAMAGE, 1.0)));
    /**
     * Zombies, skeletons and iron golems are all plain Mob here rather than their own Minecraft
     * classes, so no type-specific behaviour runs.
     */
    public static final EntityType<Mob> ZOMBIE = add(new EntityType<>("zombie", 0.6F, 1.95F, 1.74F, Mob::new,
            Map.of(Attributes.ARMOR, 2.0, Attributes.MOVEMENT_SPEED, 0.23, Attributes.ATTACK_DAMAGE, 3.0)));
    public static final EntityType<Mob> SKELETON = add(new EntityType<>("skeleton", 0.6F, 1.99F, 1.74F, Mob::new,
            Map.of(Attributes.MOVEMENT_SPEED, 0.25)));
    public static final EntityType<Mob> IRON_GOLEM = add(new EntityType<>("iron_golem", 1.4F, 2.7F, 2.3F, Mob::new,
            Map.of(Attributes.MAX_HEALTH, 100.0, Attributes.KNOCKBACK_RESISTANCE, 1.0,
                    Attributes.MOVEMENT_SPEED, 0.25, Attributes.ATTACK_DAMAGE, 15.0)));
    public static final EntityType<ArmorStand> ARMOR_STAND = add(new EntityType<>("armor_stand", 0.5F, 1.975F, 1.7775F,
            ArmorStand::new, Map.of()));

    public static final EntityType<EnderDragon> ENDER_DRAGON = add(new EntityType<>("ender_dragon", 16.0F, 8.0F, 6.8F,
            EnderDragon::new, Map.of(Attributes.MAX_HEALTH, 200.0)));
    public static final EntityType<EndCrystal> END_CRYSTAL = add(new EntityType<>("end_crystal", 2.0F, 2.0F, 1.7F,
            (type, level) -> new EndCrystal(level, 0, 0, 0), Map.of()));
    public static final EntityType<Ghast> GHAST = add(new EntityType<>("ghast", 4.0F, 4.0F, 2.6F, Ghast::new,
            Map.of(Attributes.MAX_HEALTH, 10.0)));
    public static final EntityType<LargeFireball> FIREBALL = add(new EntityType<>("fireball", 1.0F, 1.0F, 0.85F,
            LargeFireball::new, Map.of()));

    private EntityTypes() {}

    private static <T extends Entity> EntityType<T> add(EntityType<T> type) {
        BY_ID.put(type.id(), type);
        return type;
    }

    /** Host-side: the type with this id ("zombie" or "minecraft:zombie"), or null. */
    public static EntityType<?> byId(String id) {
        return BY_ID.get(id.startsWith("minecraft:") ? id.substring(10) : id);
    }
}
