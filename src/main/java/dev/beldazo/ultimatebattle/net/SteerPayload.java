/*
 * A network payload carrying a target feet position and a stop flag. CODEC serialises it through
 * write() and reads it back through the private constructor, as three doubles then a boolean, so
 * the two must keep the same order.
 */
package dev.beldazo.ultimatebattle.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** The caster's feet position for the next tick; {@code stop} marks a blink. */
public record SteerPayload(Vec3 to, boolean stop) implements CustomPacketPayload {

    /**
     * Channel id; both sides must register this same namespace and path.
     */
    public static final Type<SteerPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimate_battle", "steer"));

    /**
     * CustomPacketPayload.codec pairs the writer with the reader. CODEC has to be registered under
     * TYPE on both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SteerPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> payload.write(buffer),
            buffer -> new SteerPayload(buffer));

    private SteerPayload(RegistryFriendlyByteBuf buffer) {
        // Reads x, y, z, then the flag, mirroring write().
        this(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readBoolean());
    }

    /**
     * Takes 25 bytes on the wire: three 8-byte doubles, then a one-byte boolean.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeDouble(to.x);
        buffer.writeDouble(to.y);
        buffer.writeDouble(to.z);
        buffer.writeBoolean(stop);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returns the one shared TYPE, so the payload is routed to the steer channel.
        return TYPE;
    }
}
