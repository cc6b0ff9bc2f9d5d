// Stand-in for the host (Minecraft): the vanilla sounds the mod plays, registered under ids made from their names.
// Those the mod reads through value() are registry holders, as in the game.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_BREAK = register("amethyst_block_break");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst_block_chime");
    public static final SoundEvent AMETHYST_BLOCK_HIT = register("amethyst_block_hit");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("amethyst_block_resonate");
    public static final SoundEvent AMETHYST_CLUSTER_BREAK = register("amethyst_cluster_break");
    public static final SoundEvent ANVIL_LAND = register("anvil_land");
    public static final SoundEvent ANVIL_PLACE = register("anvil_place");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_ELYTRA = holder("armor_equip_elytra");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_IRON = holder("armor_equip_iron");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_NETHERITE = holder("armor_equip_netherite");
    public static final SoundEvent ARROW_HIT = register("arrow_hit");
    public static final SoundEvent ARROW_SHOOT = register("arrow_shoot");
    public static final SoundEvent BASALT_BREAK = register("basalt_break");
    public static final SoundEvent BEACON_ACTIVATE = register("beacon_activate");
    public static final SoundEvent BEACON_AMBIENT = register("beacon_ambient");
    public static final SoundEvent BEACON_DEACTIVATE = register("beacon_deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = register("beacon_power_select");
    public static final SoundEvent BELL_BLOCK = register("bell_block");
    public static final SoundEvent BELL_RESONATE = register("bell_resonate");
    public static final SoundEvent BLAZE_SHOOT = register("blaze_shoot");
    public static final SoundEvent BREEZE_CHARGE = register("breeze_charge");
    public static final SoundEvent BREEZE_JUMP = register("breeze_jump");
    public static final Holder.Reference<SoundEvent> BREEZE_WIND_CHARGE_BURST = holder("breeze_wind_charge_burst");
    public static final SoundEvent CHAIN_HIT = register("chain_hit");
    public static final SoundEvent CHORUS_FRUIT_TELEPORT = register("chorus_fruit_teleport");
    public static final SoundEvent CONDUIT_ACTIVATE = register("conduit_activate");
    public static final SoundEvent DRAGON_FIREBALL_EXPLODE = register("dragon_fireball_explode");
    public static final SoundEvent ELDER_GUARDIAN_CURSE = register("elder_guardian_curse");
    public static final SoundEvent ELYTRA_FLYING = register("elytra_flying");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = register("enchantment_table_use");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman_teleport");
    public static final SoundEvent ENDER_DRAGON_FLAP = register("ender_dragon_flap");
    public static final SoundEvent ENDER_DRAGON_GROWL = register("ender_dragon_growl");
    public static final SoundEvent ENDER_EYE_LAUNCH = register("ender_eye_launch");
    public static final SoundEvent END_PORTAL_SPAWN = register("end_portal_spawn");
    public static final SoundEvent EVOKER_FANGS_ATTACK = register("evoker_fangs_attack");
    public static final SoundEvent EVOKER_PREPARE_ATTACK = register("evoker_prepare_attack");
    public static final SoundEvent FIRECHARGE_USE = register("firecharge_use");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = register("firework_rocket_blast");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST = register("firework_rocket_large_blast");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = register("firework_rocket_launch");
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = holder("generic_explode");
    public static final SoundEvent GLASS_BREAK = register("glass_break");
    public static final SoundEvent GRINDSTONE_USE = register("grindstone_use");
    public static final SoundEvent ILLUSIONER_CAST_SPELL = register("illusioner_cast_spell");
    public static final SoundEvent ILLUSIONER_MIRROR_MOVE = register("illusioner_mirror_move");
    public static final SoundEvent ILLUSIONER_PREPARE_MIRROR = register("illusioner_prepare_mirror");
    public static final SoundEvent IRON_DOOR_CLOSE = register("iron_door_close");
    public static final SoundEvent LAVA_EXTINGUISH = register("lava_extinguish");
    public static final SoundEvent LEVER_CLICK = register("lever_click");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = register("lightning_bolt_impact");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = register("lightning_bolt_thunder");
    public static final SoundEvent MACE_SMASH_AIR = register("mace_smash_air");
    public static final SoundEvent MACE_SMASH_GROUND = register("mace_smash_ground");
    public static final SoundEvent MACE_SMASH_GROUND_HEAVY = register("mace_smash_ground_heavy");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BIT = holder("note_block_bit");
    public static final SoundEvent PHANTOM_FLAP = register("phantom_flap");
    public static final SoundEvent PHANTOM_SWOOP = register("phantom_swoop");
    public static final SoundEvent PISTON_EXTEND = register("piston_extend");
    public static final SoundEvent PLAYER_ATTACK_CRIT = register("player_attack_crit");
    public static final SoundEvent PLAYER_ATTACK_KNOCKBACK = register("player_attack_knockback");
    public static final SoundEvent PLAYER_ATTACK_STRONG = register("player_attack_strong");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("player_attack_sweep");
    public static final SoundEvent PLAYER_ATTACK_WEAK = register("player_attack_weak");
    public static final SoundEvent PORTAL_AMBIENT = register("portal_ambient");
    public static final SoundEvent PORTAL_TRAVEL = register("portal_travel");
    public static final SoundEvent PORTAL_TRIGGER = register("portal_trigger");
    public static final SoundEvent RAVAGER_ATTACK = register("ravager_attack");
    public static final SoundEvent RAVAGER_ROAR = register("ravager_roar");
    public static final SoundEvent RAVAGER_STEP = register("ravager_step");
    public static final SoundEvent RESPAWN_ANCHOR_CHARGE = register("respawn_anchor_charge");
    public static final SoundEvent RESPAWN_ANCHOR_DEPLETE = register("respawn_anchor_deplete");
    public static final SoundEvent SCULK_BLOCK_SPREAD = register("sculk_block_spread");
    public static final SoundEvent SCULK_CATALYST_BLOOM = register("sculk_catalyst_bloom");
    public static final SoundEvent SCULK_SHRIEKER_SHRIEK = register("sculk_shrieker_shriek");
    public static final SoundEvent SHULKER_BULLET_HIT = register("shulker_bullet_hit");
    public static final SoundEvent SHULKER_SHOOT = register("shulker_shoot");
    public static final Holder.Reference<SoundEvent> SOUL_ESCAPE = holder("soul_escape");
    public static final SoundEvent TRIDENT_HIT = register("trident_hit");
    public static final SoundEvent TRIDENT_HIT_GROUND = register("trident_hit_ground");
    public static final SoundEvent TRIDENT_RETURN = register("trident_return");
    public static final Holder.Reference<SoundEvent> TRIDENT_RIPTIDE_1 = holder("trident_riptide_1");
    public static final Holder.Reference<SoundEvent> TRIDENT_RIPTIDE_2 = holder("trident_riptide_2");
    public static final Holder.Reference<SoundEvent> TRIDENT_RIPTIDE_3 = holder("trident_riptide_3");
    public static final Holder.Reference<SoundEvent> TRIDENT_THROW = holder("trident_throw");
    public static final SoundEvent TRIDENT_THUNDER = register("trident_thunder");
    public static final SoundEvent WARDEN_ANGRY = register("warden_angry");
    public static final SoundEvent WARDEN_ATTACK_IMPACT = register("warden_attack_impact");
    public static final SoundEvent WARDEN_DIG = register("warden_dig");
    public static final SoundEvent WARDEN_EMERGE = register("warden_emerge");
    public static final SoundEvent WARDEN_HEARTBEAT = register("warden_heartbeat");
    public static final SoundEvent WARDEN_ROAR = register("warden_roar");
    public static final SoundEvent WARDEN_SONIC_BOOM = register("warden_sonic_boom");
    public static final SoundEvent WARDEN_SONIC_CHARGE = register("warden_sonic_charge");
    public static final SoundEvent WARDEN_STEP = register("warden_step");
    public static final SoundEvent WARDEN_TENDRIL_CLICKS = register("warden_tendril_clicks");
    public static final Holder.Reference<SoundEvent> WIND_CHARGE_BURST = holder("wind_charge_burst");
    public static final SoundEvent WITHER_SHOOT = register("wither_shoot");
    public static final SoundEvent ZOGLIN_ATTACK = register("zoglin_attack");

    private SoundEvents() {}

    private static SoundEvent register(String name) { return holder(name).value(); }

    private static Holder.Reference<SoundEvent> holder(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, ResourceKey.create(Registries.SOUND_EVENT, id), new SoundEvent(id));
    }
}
