package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.PortCommon;
import dev.beldazo.ultimatebattle.net.SteerPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A live, server-driven skill. One instance per active skill per caster; it handles positioning,
 * pinning and effects for up to {@link FightSkill#duration} ticks after its preroll. Subclasses
 * implement the actual choreography in {@link #tick(int)}.
 *
 * <p>Shared machinery every skill leans on: entity pinning ({@link #pin}/{@link #unpin} — zeroed
 * motion and restored position every tick so knockback can't move a frozen enemy), caster lock in
 * place ({@link #hold}), server-authoritative movement for the caster ({@link #steer}/{@link
 * #blink}), and the offense resolver ({@link #hit}) that pierces armour and carries the per-slot
 * power scale.
 */
public abstract class Move {
    public final FightSkill skill;

    protected final ServerPlayer caster;
    protected final ServerLevel level;
    protected final LivingEntity target;
    /** Caster position when the skill fired — a "home" anchor for staged choreographies. */
    protected final Vec3 origin;

    protected float yaw;
    protected Vec3 forward;
    protected final Vec3 look;
    protected final long seed;
    protected final RandomSource random;
    protected int age;

    private final Map<LivingEntity, Vec3> pinned = new HashMap<>();
    private final List<Mob> stilled = new ArrayList<>();
    private boolean floating;

    // Share of the armour reduction that a hit pierces.
    private static final float PIERCE = 0.40f;

    protected Move(FightSkill skill, ServerPlayer caster, LivingEntity target, long seed) {
        this.skill = skill;
        this.caster = caster;
        this.level = caster.level();
        this.target = target;
        this.origin = caster.position();
        this.yaw = caster.getYRot();
        this.forward = forwardOf(yaw);
        this.look = caster.getLookAngle();
        this.seed = seed;
        // The same seed always yields the same random sequence.
        this.random = RandomSource.create(seed);
    }

    /** Points the move's forward and yaw at {@code dir} (horizontal). */
    protected void face(Vec3 dir) {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // Near-vertical or zero directions leave forward and yaw unchanged.
        if (flat.lengthSqr() > 1.0e-6) {
            forward = flat.normalize();
            yaw = yawOf(forward);
        }
    }

    /** Minecraft yaw for a horizontal direction vector. */
    public static float yawOf(Vec3 dir) {
        return (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
    }

    /** Horizontal unit forward vector for a yaw. */
    public static Vec3 forwardOf(float yaw) {
        double rad = Math.toRadians(yaw);
        // Inverse of yawOf: yaw 0 gives +Z, yaw 90 gives (-1, 0, 0).
        return new Vec3(-Math.sin(rad), 0, Math.cos(rad));
    }

    /** Right-hand horizontal vector for a horizontal forward. */
    public static Vec3 rightOf(Vec3 forward) {
        // Forward (0, 0, 1) gives right (-1, 0, 0).
        return new Vec3(-forward.z, 0, forward.x);
    }

    /** Where the move aims. */
    public abstract Vec3 aim();

    /** An extra anchor point for this move. Defaults to where the skill fired. */
    public Vec3 extra() {
        return origin;
    }

    /** A second point for moves that need two explicit anchors. */
    public Vec3 aux() {
        return Vec3.ZERO;
    }

    /** Entity ids for moves that need exact client-side identity. */
    public int[] ids() {
        return new int[0];
    }

    /** One whole server tick of choreography. */
    protected abstract void tick(int age);

    /** Called once per tick by the runtime. */
    final void step() {
        // Pins re-assert first so motion applied anywhere else is overridden.
        for (Map.Entry<LivingEntity, Vec3> e : pinned.entrySet()) {
            LivingEntity entity = e.getKey();
            if (!entity.isAlive()) continue;
            Vec3 at = e.getValue();
            // Position restore only on real displacement; motion zeroes every tick so knockback can't drift the pin.
            if (entity.position().distanceToSqr(at) > 0.04) entity.teleportTo(at.x, at.y, at.z);
            entity.setDeltaMovement(Vec3.ZERO);
            // Both flags are needed so the zeroed motion is sent to clients, not just set on the
            // server.
            entity.needsSync = true;
            entity.hurtMarked = true;
            // A pinned entity held in the air would otherwise build fall distance and take damage
            // on release.
            entity.resetFallDistance();
        }

        int preroll = skill.preroll();
        if (age < preroll) {
            if (age == 0) {
                // The select cue for every skill.
                sound(SoundEvents.BEACON_POWER_SELECT, origin, 1.2f, 1.4f);
                // The deep wind-burst layer right under it.
                sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, origin, 0.8f, 0.6f);
                // The move's target is fixed in place for the preroll.
                pin(target);
            }
            hold();
        } else {
            // First post-preroll tick releases every pin, including the preroll pin on the target.
            // With preroll 0 this branch runs from age 0, tick starts at 0, and the target is
            // never pinned here.
            if (age == preroll && preroll > 0) unpinAll();
            tick(age - preroll);
        }

        age++;
        caster.resetFallDistance();
    }

    /** A move past its last tick, or whose caster is gone — the runtime expires it. */
    boolean done() {
        // Age is incremented at the end of step, so this turns true after the step that ran at age
        // duration + preroll. A caster changing level also ends the move.
        return age > skill.duration + skill.preroll() || !caster.isAlive() || caster.level() != level || caster.isRemoved();
    }

    /** Releases everything the move held (pins, float) so a stopped move never strands anything. */
    void finish() {
        unpinAll();
        if (floating) {
            // Gravity is restored only if this move turned it off, so a no-gravity state set
            // elsewhere is left alone.
            caster.setNoGravity(false);
            floating = false;
        }
        caster.resetFallDistance();
    }

    // ----- Caster lock and movement ------------------------------------------------------------

    /** Locks the caster in place. */
    protected void hold() {
        caster.setDeltaMovement(Vec3.ZERO);
        caster.needsSync = true;
    }

    /**
     * Server-authoritative caster flight: gravity off, and the velocity sent to the client via
     * {@link SteerPayload}.
     */
    protected void steer(Vec3 velocity) {
        float_(true);
        // Sent on every call. The velocity itself is not applied server-side here.
        ServerPlayNetworking.send(caster, new SteerPayload(velocity, false));
    }

    /** Toggles caster gravity. Off while a move floats/flies, back on for landings. */
    protected void float_(boolean floating) {
        // Gravity is written only on a change, so repeated steer calls do not touch the caster
        // each tick.
        if (floating != this.floating) {
            this.floating = floating;
            caster.setNoGravity(floating);
        }
    }

    /** A one-tick warp of the caster to {@code feet}, facing {@code newYaw}. */
    protected void blink(Vec3 feet, float newYaw) {
        // An empty relative set makes the coordinates and yaw absolute.
        caster.teleportTo(level, feet.x, feet.y, feet.z, Set.of(), newYaw, caster.getXRot(), false);
        // Tell the client to take this warp as authoritative, then clear all stale velocity.
        ServerPlayNetworking.send(caster, new SteerPayload(feet, true));
        caster.setDeltaMovement(Vec3.ZERO);
        caster.needsSync = true;
        caster.hurtMarked = true;
    }

    protected void swing() {
        swing(InteractionHand.MAIN_HAND);
    }

    protected void swing(InteractionHand hand) {
        PortCommon.swing(caster, hand, SwingAnimation.DEFAULT, true);
    }

    // ----- Pinning -----------------------------------------------------------------------------

    protected void pin(LivingEntity entity) {
        if (entity == null || entity == caster || Fighting.immune(entity)) return;
        // The anchor is the position at pin time. A second pin of the same entity resets it.
        pinned.put(entity, entity.position());
        // Only mobs whose AI was on are recorded. Unpinning therefore never wakes a mob that
        // already had no AI, and re-pinning one does not add it twice.
        if (entity instanceof Mob mob && !mob.isNoAi()) {
            mob.setNoAi(true);
            stilled.add(mob);
        }
    }

    /** Re-anchors a pinned entity at a new point. */
    protected void movePinned(LivingEntity entity, Vec3 feet) {
        if (pinned.containsKey(entity)) {
            // Updating the anchor first stops the next step from snapping the entity back to the
            // old point.
            pinned.put(entity, feet);
            entity.teleportTo(feet.x, feet.y, feet.z);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.needsSync = true;
            entity.hurtMarked = true;
        }
    }

    protected void unpin(LivingEntity entity) {
        pinned.remove(entity);
        // stilled.remove is true only for mobs this move silenced.
        if (entity instanceof Mob mob && stilled.remove(mob)) mob.setNoAi(false);
    }

    protected void unpinAll() {
        pinned.clear();
        for (Mob mob : stilled) mob.setNoAi(false);
        stilled.clear();
    }

    // ----- Offense -----------------------------------------------------------------------------

    /**
     * Lands damage that partly pierces armour and carries the per-slot power scale into the hit
     * itself. A {@code push} applies only to entities that aren't pinned mid-skill.
     */
    protected boolean hit(LivingEntity target, float damage, Vec3 push) {
        // Null, self, dead or immune targets take nothing and get no push.
        if (target == null || target == caster || !target.isAlive() || Fighting.immune(target)) return false;
        // Player-backed hit: allies are spared.
        if (target.isAlliedTo(caster)) return false;
        // Every hit lands, however close together the skill chose to put them.
        target.invulnerableTime = 0;
        DamageSource src = caster.damageSources().playerAttack(caster);
        // The slot scale is applied before piercing, so the armour compensation is sized on the
        // scaled amount.
        float amount = pierce(target, damage * scale(skill), src);
        boolean hurt = target.hurtServer(level, src, amount);
        // The push replaces the target's velocity rather than adding to it. It applies even when
        // hurtServer returned false, as long as the target is alive.
        if (push != null && target.isAlive() && !pinned.containsKey(target) && !Fighting.unstoppable(target)) {
            // Mark the motion so it reaches the client.
            target.setDeltaMovement(push);
            target.needsSync = true;
            target.hurtMarked = true;
        }
        return hurt;
    }

    /** The slot's power multiplier: basics 1, slot 3 and up 1.5, ultimates 2, other skills 1.75. */
    static float scale(FightSkill skill) {
        // Order matters: basic wins over everything, and slot 3 and up is checked before ultimate,
        // so an ultimate in slot 3+ gets 1.5, not 2.
        if (skill.basic()) return 1.0f;
        if (skill.slot >= 3) return 1.5f;
        return skill.ultimate() ? 2.0f : 1.75f;
    }

    /** Scales {@code damage} up so that armour absorbs only 60% of what it normally would, capped at 2.5x. */
    private static float pierce(LivingEntity victim, float damage, DamageSource src) {
        float armor = victim.getArmorValue();
        if (armor <= 0 || damage <= 0) return damage;
        float after = CombatRules.getDamageAfterAbsorb(victim, damage, src, armor,
                (float) victim.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        // Fraction of the hit that armour would remove, measured at the unscaled damage. The
        // damage > 0 guard above keeps this division defined.
        float absorbed = 1 - after / damage;
        if (absorbed <= 0) return damage;
        // Worked example: damage 10 with armour absorbing half (absorbed 0.5) gives 10 × 0.7 / 0.5
        // = 14, and armour then takes half of 14, leaving 7, which is 10 × (1 − 0.5 × 0.6). The
        // 2.5x cap takes over once absorbed exceeds about 0.79. At absorbed = 1 the quotient is
        // infinite and the cap decides.
        return Math.min(damage * 2.5f, damage * (1 - absorbed * 0.6f) / (1 - absorbed));
    }

    // ----- Targeting and geometry --------------------------------------------------------------

    /** Living entities (not the caster) within {@code radius} of a point, measured from mid-height. */
    protected List<LivingEntity> around(Vec3 center, double radius) {
        AABB box = new AABB(center, center).inflate(radius);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != caster && e.isAlive())) {
            // Distance is taken from mid-height, and the radius is widened by half the entity's
            // width.
            if (e.position().add(0, e.getBbHeight() * 0.5, 0).distanceTo(center) <= radius + e.getBbWidth() * 0.5) out.add(e);
        }
        return out;
    }

    /** Living entities (not the caster) within {@code width} of the segment a→b. */
    protected List<LivingEntity> along(Vec3 a, Vec3 b, double width) {
        // The extra block widens the coarse box so entities whose centre lies near its edge are
        // still fetched before the exact test.
        AABB box = new AABB(a, b).inflate(width + 1.0);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != caster && e.isAlive())) {
            Vec3 p = e.position().add(0, e.getBbHeight() * 0.5, 0);
            // Tolerance grows with body size. For width 1 and a 0.6 × 1.95 entity: 1 + 0.3 +
            // 0.4875 ≈ 1.79.
            if (segmentDistance(p, a, b) <= width + e.getBbWidth() * 0.5 + e.getBbHeight() * 0.25) out.add(e);
        }
        return out;
    }

    public static double segmentDistance(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        // A near-zero segment measures to a. Clamping t makes points beyond either end measure to
        // that end.
        double t = len < 1.0e-6 ? 0 : Mth.clamp(p.subtract(a).dot(ab) / len, 0, 1);
        return p.distanceTo(a.add(ab.scale(t)));
    }

    /** Chest-height point of an entity. */
    protected static Vec3 chest(Entity entity) {
        return entity.position().add(0, entity.getBbHeight() * 0.6, 0);
    }

    /** Horizontal direction from {@code anchor} to {@code entity}, scaled to {@code dist}, with Y set to {@code rise}. */
    protected static Vec3 away(Vec3 anchor, Entity entity, double dist, double rise) {
        Vec3 v = entity.position().subtract(anchor);
        Vec3 flat = new Vec3(v.x, 0, v.z);
        // Offsets under 0.01 blocks horizontally give no sideways push, only the rise.
        Vec3 dir = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 0) : flat.normalize().scale(dist);
        return new Vec3(dir.x, rise, dir.z);
    }

    // ----- Geometry: ground lookup, placements, terrain ---------------------------------------

    /** Top surface under (x, z) near feet height, falling back to the motion-blocking heightmap. */
    protected double ground(double x, double z, double feetY) {
        // Casts from 3 above to 24 below. Fluid ANY makes water surfaces count as ground.
        BlockHitResult hit = level.clip(new ClipContext(new Vec3(x, feetY + 3, z), new Vec3(x, feetY - 24, z),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, caster));
        if (hit.getType() == HitResult.Type.BLOCK) return hit.getLocation().y;
        // The heightmap column top can be far from feetY.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
    }

    /**
     * Drops a position onto the floor found within {@code maxDrop} below it (starting slightly
     * above it). Unchanged when no floor is found.
     */
    protected Vec3 floorUnder(Vec3 pos, double maxDrop) {
        // Starting 0.2 above lets a position already on the floor still register a hit.
        BlockHitResult hit = level.clip(new ClipContext(pos.add(0, 0.2, 0), pos.subtract(0, maxDrop, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, caster));
        return hit.getType() == HitResult.Type.BLOCK ? new Vec3(pos.x, hit.getLocation().y, pos.z) : pos;
    }

    /**
     * The last clear point along a→b, stepped in half-block increments using the caster's collision
     * box, stepping up one block where possible.
     */
    protected Vec3 freeAlong(Vec3 from, Vec3 to) {
        Vec3 last = from;
        Vec3 d = to.subtract(from);
        // Steps are at most half a block. A zero-length path makes one step at from.
        int steps = Math.max(1, (int) Math.ceil(d.length() / 0.5));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.add(d.scale((double) i / steps));
            // The caster's box is shifted by the offset from its current position, so it follows
            // the path.
            AABB box = caster.getBoundingBox().move(p.subtract(caster.position()));
            if (level.noCollision(caster, box)) last = p;
            else if (level.noCollision(caster, box.move(0, 1, 0))) last = p.add(0, 1, 0); // one-block step up
            else break; // a real wall: stop right here, at the face
        }
        // Returns from unchanged when the first step is blocked.
        return last;
    }

    /** The block under the given feet (for ground-contact cues). */
    protected BlockState groundBlock(Vec3 feet) {
        BlockPos pos = BlockPos.containing(feet.x, feet.y - 0.5, feet.z);
        BlockState state = level.getBlockState(pos);
        // Checks one block lower when the block under the feet is air.
        return state.isAir() ? level.getBlockState(pos.below()) : state;
    }

    // ----- FX ----------------------------------------------------------------------------------

    protected void sound(SoundEvent event, Vec3 at, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, event, SoundSource.PLAYERS, volume, pitch);
    }

    protected void sound(Holder<SoundEvent> event, Vec3 at, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, event, SoundSource.PLAYERS, volume, pitch);
    }

    protected void particles(ParticleOptions particle, Vec3 at, int count, double spread, double speed) {
        level.sendParticles(particle, true, false, at.x, at.y, at.z, count, spread, spread, spread, speed);
    }

    protected void particlesForOthers(ParticleOptions particle, Vec3 at, int count, double spread, double speed) {
        for (ServerPlayer player : level.players()) {
            // Sent to every player in the level except the caster.
            if (player == caster) continue;
            level.sendParticles(player, particle, true, false, at.x, at.y, at.z, count, spread, spread, spread, speed);
        }
    }

    protected void particles(ParticleOptions particle, Vec3 at, int count, double dx, double dy, double dz, double speed) {
        level.sendParticles(particle, true, false, at.x, at.y, at.z, count, dx, dy, dz, speed);
    }
}
