package dev.beldazo.ultimatebattle.server;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Beast Mode: a timed transformation tracked per player on the server.
 *
 *   - while it runs the player gets extra speed, jump strength, safe fall
 *     distance, camera distance, full knockback resistance and a hidden
 *     Resistance effect,
 *   - landing after a high enough drop triggers a Beast Stomp,
 *   - it lasts 15s and ends early when the player dies, spectates or leaves
 *     the battle; ending it starts the Abyssal Fusion cooldown and, unless
 *     told otherwise, a Beast Revert.
 */
public final class BeastMode {
    /**
     * Measured in server ticks, so 300 ticks at 20 per second. It sets both the starting countdown
     * and the Resistance duration.
     */
    public static final int LENGTH = 300; // 15s

    // Attribute modifiers we add and must cleanly remove on revert.
    private static final net.minecraft.resources.Identifier SPEED          = id("beast_speed");
    private static final net.minecraft.resources.Identifier KNOCKBACK      = id("beast_knockback");
    private static final net.minecraft.resources.Identifier JUMP           = id("beast_jump");
    private static final net.minecraft.resources.Identifier FALL           = id("beast_fall");
    private static final net.minecraft.resources.Identifier CAMERA         = id("beast_camera");

    private static net.minecraft.resources.Identifier id(String path) {
        return net.minecraft.resources.Identifier.fromNamespaceAndPath(
                "ultimate_battle", path);
    }

    /**
     * left drops once per tick and can go below zero while a running move keeps the form alive.
     * air counts consecutive airborne ticks, and top holds the highest Y since leaving the ground.
     */
    private static final class State {
        int left = LENGTH;
        boolean devoured;  // set through markDevoured
        // air tracking for the Beast Stomp landing check
        int air;
        double top;
    }

    /** The landing drop a Beast Stomp needs to trigger (blocks). */
    private static final double STOMP_DROP = 1.8;
    private static final java.util.Map<java.util.UUID, State> STATES =
            new java.util.HashMap<>();

    private BeastMode() {}

    public static boolean in(ServerPlayer p) {
        return STATES.containsKey(p.getUUID());
    }

    /** Whether the active Beast Mode was marked as devoured. */
    public static boolean devoured(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        return s != null && s.devoured;
    }

    /** Marks the live Beast Mode as devoured; does nothing when none runs. */
    public static void markDevoured(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        if (s != null) s.devoured = true;
    }

    public static void start(ServerPlayer p) {
        // A second start while the form runs is ignored, so the timer is not refreshed.
        if (in(p)) return;
        STATES.put(p.getUUID(), new State());
        modifier(p, Attributes.MOVEMENT_SPEED, SPEED, 0.20,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(p, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK, 1.0,
                AttributeModifier.Operation.ADD_VALUE);
        modifier(p, Attributes.JUMP_STRENGTH, JUMP, 0.36,
                AttributeModifier.Operation.ADD_VALUE);
        modifier(p, Attributes.SAFE_FALL_DISTANCE, FALL, 12.0,
                AttributeModifier.Operation.ADD_VALUE);
        modifier(p, Attributes.CAMERA_DISTANCE, CAMERA, 3.5,
                AttributeModifier.Operation.ADD_VALUE);
        // Resistance I for the length of the form, ambient and without particles.
        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.RESISTANCE,
                LENGTH, 0, true, false, true));
        broadcast(p, LENGTH);
    }

    /** Ends the form; noRevert skips the follow-up Beast Revert. */
    public static void end(ServerPlayer p, boolean noRevert) {
        State st = STATES.remove(p.getUUID());
        if (st == null) return;
        // Every id is removed from each of the five attributes, so a modifier is cleared whichever
        // attribute it sits on.
        for (net.minecraft.resources.Identifier mod :
                new net.minecraft.resources.Identifier[]{SPEED, KNOCKBACK, JUMP, FALL, CAMERA}) {
            for (var a : java.util.List.of(Attributes.MOVEMENT_SPEED,
                    Attributes.KNOCKBACK_RESISTANCE, Attributes.JUMP_STRENGTH,
                    Attributes.SAFE_FALL_DISTANCE, Attributes.CAMERA_DISTANCE)) {
                var inst = p.getAttribute(a);
                if (inst != null) inst.removeModifier(mod);
            }
        }
        // strip the effect only if it's the one we gave
        var fx = p.getEffect(net.minecraft.world.effect.MobEffects.RESISTANCE);
        // A stronger or longer Resistance from elsewhere is kept. Both clocks start at LENGTH and
        // drop one per tick, so with left at 100 our effect shows about 100. The 2-tick slack
        // absorbs the order in which the two are ticked.
        if (fx != null && fx.getAmplifier() == 0 && fx.getDuration() <= st.left + 2)
            p.removeEffect(net.minecraft.world.effect.MobEffects.RESISTANCE);
        // Otherwise fall distance gathered under the +12 safe fall bonus would be measured against
        // the normal limit on landing.
        p.resetFallDistance();
        broadcast(p, 0);
        // The cooldown starts on every end, including death and leaving the battle.
        dev.beldazo.ultimatebattle.server.Fighting.cooldown(p,
                dev.beldazo.ultimatebattle.FightSkill.ABYSSAL_FUSION,
                dev.beldazo.ultimatebattle.FightSkill.ABYSSAL_FUSION.cooldown);
        // ending the Beast plays the revert, unless the caller asked not to
        if (!noRevert && p.isAlive())
            dev.beldazo.ultimatebattle.server.Fighting.start(p,
                    dev.beldazo.ultimatebattle.FightSkill.BEAST_REVERT, null);
    }

    private static void modifier(ServerPlayer p, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr,
                                 net.minecraft.resources.Identifier id, double amount,
                                 AttributeModifier.Operation op) {
        var inst = p.getAttribute(attr);
        if (inst != null) {
            inst.removeModifier(id); // idempotent
            inst.addTransientModifier(
                    new AttributeModifier(id, amount, op));
        }
    }

    /** Per-tick upkeep: countdown, stomp landing check, cleanup when the fight ends. */
    public static void tick(MinecraftServer server) {
        if (STATES.isEmpty()) return;
        // The keys are copied because end removes entries while this loop runs.
        for (java.util.UUID id : new java.util.ArrayList<>(STATES.keySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            State st = STATES.get(id);
            // A player who is no longer online loses the entry with no cleanup, cooldown or
            // broadcast.
            if (p == null) { STATES.remove(id); continue; }
            // This passes false, but end still plays the revert only for a living player.
            if (!p.isAlive() || p.isSpectator() || !Battle.in(p)) {
                end(p, false); // fight ended under the form -> revert
                continue;
            }
            st.left--;
            // landing tracking -> the height of the drop triggers the Beast Stomp
            if (!p.onGround()) {
                // The takeoff height is taken on the first airborne tick and then raised to the
                // apex. Jumping from Y 64 up to 65.2 and landing at 62 gives a drop of 3.2. That
                // is enough for a stomp if more than 6 ticks were spent in the air.
                if (st.air == 0) st.top = p.getY();
                st.top = Math.max(st.top, p.getY());
                st.air++;
            } else {
                if (st.air > 6 && st.top - p.getY() >= STOMP_DROP
                        && !dev.beldazo.ultimatebattle.server.Fighting.busy(p))
                    dev.beldazo.ultimatebattle.server.Fighting.start(p,
                            dev.beldazo.ultimatebattle.FightSkill.BEAST_STOMP, null);
                // This resets on every landing, even when a busy player skipped the stomp.
                st.air = 0;
            }
            // the form only expires once no move is running
            if (st.left <= 0 && !dev.beldazo.ultimatebattle.server.Fighting.busy(p)) {
                end(p, false);
            }
        }
    }

    private static void broadcast(ServerPlayer p, int left) {
        // A left of 0 tells clients the form has ended.
        var pl = new dev.beldazo.ultimatebattle.net.BeastPayload(p.getId(), left);
        for (ServerPlayer o : p.level().players())
            ServerPlayNetworking.send(o, pl);
    }

    /**
     * Sends a player arriving in the level the remaining ticks of every form already running
     * there, including its own.
     */
    public static void syncTo(ServerPlayer joiner) {
        for (ServerPlayer o : joiner.level().players()) {
            State st = STATES.get(o.getUUID());
            if (st != null)
                ServerPlayNetworking.send(joiner, new dev.beldazo.ultimatebattle.net.BeastPayload(
                        o.getId(), st.left));
        }
    }

    /**
     * Drops all entries without removing modifiers or effects and without telling clients.
     */
    public static void clear() {
        STATES.clear();
    }
}
