// Stand-in for the host (Minecraft): the client end of the in-process play connection. Payloads go
// to the server end (ServerGamePacketListenerImpl); the world is mirrored as the game's entity
// packets would: server entities are copied into the client level under their ids each tick, the
// local player's movement goes to the server, and a server teleport or push moves the local player.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class ClientPacketListener {
    /** The place last taken from a server entity. */
    private record Sent(Vec3 pos, float yRot, float xRot) {
    }

    private final Minecraft minecraft;
    private final ServerGamePacketListenerImpl server;
    private final Map<Integer, Sent> sent = new HashMap<>();

    public ClientPacketListener(Minecraft minecraft, ServerGamePacketListenerImpl server) {
        this.minecraft = minecraft;
        this.server = server;
    }

    public void send(CustomPacketPayload payload) {
        // The payload reaches the server end at once, on the calling thread. In the game it would
        // be wrapped in a packet and queued on the network connection.
        server.receiveFromClient(payload);
    }

    public PacketSender sender() {
        return this::send;
    }

    /** Host side: the server's player for this client. */
    public ServerPlayer serverPlayer() {
        return server.player;
    }

    /** Host side: the server's copy of a client entity, or null. */
    public Entity serverEntity(Entity clientEntity) {
        return server.player.level().getEntity(clientEntity.getId());
    }

    /** Host side: brings the client level in step with the server's (level change, adds, moves, removals). */
    private Component overlay;

    public void handleWorld() {
        ServerPlayer serverPlayer = server.player;
        ServerLevel serverLevel = serverPlayer.level();
        LocalPlayer local = minecraft.player;
        if (minecraft.level.dimension() != serverLevel.dimension()) {
            minecraft.setLevel(new ClientLevel(serverLevel.dimension()));
            sent.clear();
            local.setPos(serverPlayer.position());
        }
        ClientLevel level = minecraft.level;
        for (Entity mirror : List.copyOf(level.entities())) {
            Entity source = serverLevel.getEntity(mirror.getId());
            if (mirror != local && (source == null || source.isRemoved())) {
                level.removeEntity(mirror.getId(), Entity.RemovalReason.DISCARDED);
                sent.remove(mirror.getId());
            }
        }
        for (Entity source : serverLevel.entities()) {
            if (source instanceof ServerPlayer) continue; // other players would need remote player copies; the stand-in has one player
            Entity mirror = level.getEntity(source.getId());
            Sent now = new Sent(source.position(), source.getYRot(), source.getXRot());
            if (mirror == null) {
                mirror = source.getType().create(level);
                mirror.setId(source.getId());
                mirror.setPos(now.pos());
                mirror.setYRot(now.yRot());
                mirror.setXRot(now.xRot());
                mirror.setOldPosAndRot();
                level.addEntity(mirror);
            } else if (!now.equals(sent.get(source.getId()))) {
                // Moved on the server since last time: ease there (a client-side placement stands until then).
                InterpolationHandler interpolation = mirror.getInterpolation();
                if (interpolation != null) {
                    interpolation.interpolateTo(now.pos(), now.yRot(), now.xRot());
                } else {
                    mirror.setPos(now.pos());
                    mirror.setYRot(now.yRot());
                    mirror.setXRot(now.xRot());
                }
            }
            sent.put(source.getId(), now);
            mirror.setDeltaMovement(source.getDeltaMovement());
            mirror.setOnGround(source.onGround());
            if (source instanceof LivingEntity a && mirror instanceof LivingEntity b) {
                b.yHeadRot = a.yHeadRot;
                b.yBodyRot = a.yBodyRot;
            }
            copyState(source, mirror);
        }
        // The server owns the local player's health, effects, attributes and items; its movement only on a teleport or a push.
        if (serverPlayer.needsSync) {
            local.setPos(serverPlayer.position());
            local.setYRot(serverPlayer.getYRot());
            local.setXRot(serverPlayer.getXRot());
            local.setDeltaMovement(serverPlayer.getDeltaMovement());
            serverPlayer.needsSync = false;
        }
        if (serverPlayer.hurtMarked) {
            local.setDeltaMovement(serverPlayer.getDeltaMovement());
            serverPlayer.hurtMarked = false;
        }
        local.setGameMode(serverPlayer.gameMode());
        copyState(serverPlayer, local);
        // the server's action-bar message reaches the HUD, as its packet does
        if (serverPlayer.lastOverlayMessage() != overlay && (overlay = serverPlayer.lastOverlayMessage()) != null) {
            minecraft.gui.setOverlayMessage(overlay, false);
        }
    }

    /** Host side: the local player's movement reaches the server (as the move packets do). */
    public void sendMovement() {
        LocalPlayer local = minecraft.player;
        ServerPlayer serverPlayer = server.player;
        if (local == null || serverPlayer.needsSync) return; // a teleport is on its way to the client
        serverPlayer.move(local.position().subtract(serverPlayer.position())); // lands and gathers fall distance on the way
        // The client's position, rotation and motion are taken as given. The game's server first
        // checks a move for moving too quickly or wrongly and sends the player back if it fails.
        copyMotion(local, serverPlayer);
        serverPlayer.setSprinting(local.isSprinting());
    }

    private static void copyMotion(Entity from, Entity to) {
        to.setPos(from.position());
        to.setYRot(from.getYRot());
        to.setXRot(from.getXRot());
        to.setDeltaMovement(from.getDeltaMovement());
        to.setOnGround(from.onGround());
        if (from instanceof LivingEntity a && to instanceof LivingEntity b) {
            b.yHeadRot = a.yHeadRot;
            b.yBodyRot = a.yBodyRot;
        }
    }

    /** Server-owned state: flags, fire, and for living things health, swing, hurt time, items, effects and attribute modifiers. */
    private static void copyState(Entity from, Entity to) {
        to.setNoGravity(from.isNoGravity());
        to.setRemainingFireTicks(from.getRemainingFireTicks());
        if (to != Minecraft.getInstance().player) to.setSprinting(from.isSprinting());
        if (!(from instanceof LivingEntity a) || !(to instanceof LivingEntity b)) return;
        for (AttributeInstance source : a.getAttributes().instances()) {
            AttributeInstance target = b.getAttribute(source.getAttribute());
            target.setBaseValue(source.getBaseValue());
            for (AttributeModifier m : new ArrayList<>(target.getModifiers())) {
                if (source.getModifier(m.id()) == null) target.removeModifier(m.id());
            }
            for (AttributeModifier m : source.getModifiers()) {
                if (!m.equals(target.getModifier(m.id()))) {
                    target.removeModifier(m.id());
                    target.addTransientModifier(m);
                }
            }
        }
        b.setHealth(a.getHealth());
        b.hurtTime = a.hurtTime;
        b.deathTime = a.deathTime;
        if (a.swinging && (!b.swinging || a.swingTime < b.swingTime)) {
            b.swinging = true;
            b.swingTime = a.swingTime;
            b.swingingArm = a.swingingArm;
        }
        for (MobEffectInstance effect : new ArrayList<>(b.getActiveEffects())) {
            if (!a.hasEffect(effect.getEffect())) b.removeEffect(effect.getEffect());
        }
        for (MobEffectInstance effect : a.getActiveEffects()) {
            MobEffectInstance known = b.getEffect(effect.getEffect());
            if (known != null && known.getAmplifier() == effect.getAmplifier()
                    && Math.abs(known.getDuration() - effect.getDuration()) <= 1) continue;
            b.removeEffect(effect.getEffect());
            b.addEffect(new MobEffectInstance(effect.getEffect(), effect.getDuration(), effect.getAmplifier(),
                    effect.isAmbient(), effect.isVisible(), effect.showIcon()));
        }
        for (InteractionHand hand : InteractionHand.values()) {
            if (!ItemStack.matches(a.getItemInHand(hand), b.getItemInHand(hand))) {
                b.setItemInHand(hand, a.getItemInHand(hand).copy());
            }
        }
    }
}
