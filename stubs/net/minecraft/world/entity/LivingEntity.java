// Stand-in for the host (Minecraft): a living entity: health and death, attributes with modifiers,
// mob effects, armour, the damage path (hurtServer -> armour via CombatRules -> health, knockback),
// held items, arm swing, and physics (gravity, drag, the floor).
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    /** Ticks one arm swing lasts. */
    public static final int SWING_DURATION = 6;

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    private float health;
    private boolean dead;
    protected float lastHurt;
    public int hurtTime;
    public int deathTime;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public float yHeadRot;
    public float yBodyRot;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(type.baseValues());
        this.health = getMaxHealth();
    }

    // ----- Health -----

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Mth.clamp(health, 0.0F, getMaxHealth()); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return super.isAlive() && health > 0.0F; }

    // ----- Attributes -----

    public AttributeMap getAttributes() { return attributes; }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }

    // ----- Effects -----

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    /** Adds the effect, or upgrades a running one when the new one is stronger or lasts longer. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        // A weaker effect is dropped here; Minecraft keeps it hidden under the stronger one and
        // resumes it when that one ends.
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old != null && (effect.getAmplifier() < old.getAmplifier()
                || effect.getAmplifier() == old.getAmplifier() && effect.getDuration() <= old.getDuration())) {
            return false;
        }
        if (old != null) effect.getEffect().value().removeModifiers(attributes);
        activeEffects.put(effect.getEffect(), effect);
        effect.getEffect().value().addModifiers(attributes, effect.getAmplifier());
        return true;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance old = activeEffects.remove(effect);
        if (old == null) return false;
        effect.value().removeModifiers(attributes);
        return true;
    }

    public Collection<MobEffectInstance> getActiveEffects() { return Collections.unmodifiableCollection(activeEffects.values()); }

    private void tickEffects() {
        for (Iterator<Map.Entry<Holder<MobEffect>, MobEffectInstance>> it = activeEffects.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Holder<MobEffect>, MobEffectInstance> e = it.next();
            if (!e.getValue().tick()) {
                it.remove();
                e.getKey().value().removeModifiers(attributes);
            }
        }
    }

    // ----- Items -----

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : offHand; }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    public ItemStack getMainHandItem() { return mainHand; }

    public ItemStack getOffhandItem() { return offHand; }

    // ----- Swing -----

    public void swing(InteractionHand hand) { swing(hand, false); }

    /** Starts an arm swing unless one is in its first half; {@code updateSelf} also tells the swinger's own client. */
    public void swing(InteractionHand hand, boolean updateSelf) {
        // The swing length is fixed at 6 ticks and updateSelf is ignored here; Minecraft lengthens
        // it with Mining Fatigue, shortens it with Haste and sends the swing to watching clients.
        if (!swinging || swingTime >= SWING_DURATION / 2 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    // ----- Damage -----

    /** Whether {@code source} cannot hurt this entity at all. */
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Only a removed entity is immune here; Minecraft also checks the invulnerable flag, fire
        // immunity against fire damage and fall-immune entity types.
        return isRemoved();
    }

    /**
     * Hurts this entity on the server. Within the 10 ticks after a hit only the excess over the
     * last hit lands. A full hit from an attacker knocks back (through the 6-argument knockback).
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Fire Resistance does not stop fire damage here, and shields never block; Minecraft's
        // hurtServer checks both.
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        amount = Math.max(0.0F, amount);
        boolean full = true;
        if (invulnerableTime > 10 && !source.bypassesCooldown()) {
            if (amount <= lastHurt) return false;
            actuallyHurt(level, source, amount - lastHurt);
            lastHurt = amount;
            full = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(level, source, amount);
            hurtTime = 10;
        }
        if (full) {
            hurtMarked = true;
            Entity attacker = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
            if (attacker != null) {
                knockback(attacker.getX() - getX(), 0.0, attacker.getZ() - getZ(), source, 0.4F, true);
            }
        }
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Takes the hit off health: armour (CombatRules), then Resistance. */
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        if (!source.bypassesArmor()) {
            amount = CombatRules.getDamageAfterAbsorb(this, amount, source, getArmorValue(),
                    (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        }
        // Enchantment protection is skipped here; Minecraft lowers the damage further after
        // Resistance and takes absorption hearts before health.
        MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
        if (resistance != null && !source.bypassesResistance()) {
            amount *= Math.max(0, 25 - (resistance.getAmplifier() + 1) * 5) / 25.0F;
        }
        if (amount > 0) setHealth(getHealth() - amount);
    }

    /** Kills the entity outright. */
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    /** Death: fires ServerLivingEntityEvents.AFTER_DEATH once. */
    public void die(DamageSource source) {
        if (dead || isRemoved()) return;
        dead = true;
        setHealth(0.0F);
        if (level() instanceof ServerLevel) ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    /** Pushes away from the direction (x, z) with {@code strength}, less knockback resistance. */
    public void knockback(double strength, double x, double z) {
        knockback(x, 0.0, z, null, (float) strength, true);
    }

    /**
     * Knockback away from the direction (dx, dy, dz), which points from this entity toward the
     * push's source. {@code strength} is reduced by knockback resistance; with {@code gravity} the
     * push lifts an entity on the ground (at most 0.4) and leaves an airborne one's vertical speed,
     * otherwise the vertical part follows the direction like the horizontal one.
     */
    public void knockback(double dx, double dy, double dz, DamageSource source, float strength, boolean gravity) {
        double s = strength * (1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (s <= 0) return;
        Vec3 dir = new Vec3(dx, gravity ? 0.0 : dy, dz);
        if (dir.lengthSqr() < 1.0E-5) return;
        Vec3 push = dir.normalize().scale(s);
        Vec3 v = getDeltaMovement();
        double vy = gravity ? (onGround() ? Math.min(0.4, v.y / 2.0 + s) : v.y) : v.y / 2.0 - push.y;
        setDeltaMovement(v.x / 2.0 - push.x, vy, v.z / 2.0 - push.z);
        hurtMarked = true;
    }

    @Override
    protected void causeFallDamage(double distance) {
        // Minecraft also scales fall damage by the fall damage multiplier attribute, which this
        // stub does not.
        int damage = Mth.ceil(distance - getAttributeValue(Attributes.SAFE_FALL_DISTANCE));
        if (damage > 0 && level() instanceof ServerLevel sl) hurtServer(sl, damageSources().fall(), damage);
    }

    @Override
    protected void onFireTick() {
        if (level() instanceof ServerLevel sl) hurtServer(sl, damageSources().onFire(), 1.0F);
    }

    /** Whether flying with elytra; the stand-in has none. */
    public boolean isFallFlying() { return false; }

    // ----- Tick -----

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        if (invulnerableTime > 0) invulnerableTime--;
        if (hurtTime > 0) hurtTime--;
        tickEffects();
        if (swinging) {
            if (++swingTime >= SWING_DURATION) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        if (isDeadOrDying()) {
            if (++deathTime >= 20 && level() instanceof ServerLevel && removeWhenDead()) discard();
            return;
        }
        travel();
    }

    // ----- Client side: previous body and head turn, limb swing, interpolation, looks -----

    public float yBodyRotO;
    public float yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private final InterpolationHandler interpolation = new InterpolationHandler(this);

    @Override
    public void setOldPosAndRot() {
        super.setOldPosAndRot();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    @Override
    public InterpolationHandler getInterpolation() { return interpolation; }

    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    @Override
    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }

    /** The limbs swing with the distance walked since the previous tick. */
    public void updateWalkAnimation() {
        float moved = (float) Math.sqrt((getX() - xo) * (getX() - xo) + (getZ() - zo) * (getZ() - zo));
        walkAnimation.update(Math.min(moved * 4.0F, 1.0F), 0.4F);
    }

    /** How far through its arm swing, 0..1, between ticks. */
    public float getAttackAnim(float partialTick) {
        return swinging ? Mth.clamp((swingTime - 1 + partialTick) / SWING_DURATION, 0.0F, 1.0F) : 0.0F;
    }

    /**
     * This is always the right arm here; in Minecraft mobs can be left-handed and a player's main
     * arm follows the client setting.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    /** The stand-in has no beds, ladders, riptide tridents, spyglasses or water. */
    public boolean isSleeping() { return false; }

    public boolean onClimbable() { return false; }

    public boolean isAutoSpinAttack() { return false; }

    public boolean isScoping() { return false; }

    /** Held use (eating, drawing a bow) does not exist in the stand-in: item use acts at once. */
    public boolean isUsingItem() { return false; }

    public float getSwimAmount(float partialTick) { return 0.0F; }

    /** Extra hearts from absorption; the stand-in grants none. */
    public float getAbsorptionAmount() { return 0.0F; }

    /** Whether a dead entity leaves the level after its death time; players stay until they respawn. */
    protected boolean removeWhenDead() { return true; }

    /** Moves by the velocity, then applies gravity, air drag and ground friction. */
    protected void travel() {
        Vec3 v = getDeltaMovement();
        v = new Vec3(Math.abs(v.x) < 0.003 ? 0 : v.x, Math.abs(v.y) < 0.003 ? 0 : v.y, Math.abs(v.z) < 0.003 ? 0 : v.z);
        setDeltaMovement(v);
        move(v);
        v = getDeltaMovement();
        // Ground friction is always 0.6 here; Minecraft uses the slipperiness of the block below,
        // such as 0.98 for ice.
        double friction = onGround() ? 0.6 * 0.91 : 0.91;
        double vy = isNoGravity() ? v.y : v.y - GRAVITY;
        setDeltaMovement(v.x * friction, vy * 0.98, v.z * friction);
    }
}
