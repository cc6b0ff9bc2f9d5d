/*
 * Carries an entity's network id and a Beast Mode tick count as a custom payload on the
 * ultimate_battle:beast channel. write sends them as two VarInts, and the buffer constructor reads
 * them back in the same order.
 */
package dev.beldazo.ultimatebattle.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Beast Mode state of an entity, with a tick count. */
public record BeastPayload(int entity, int ticks) implements CustomPacketPayload {

    public static final Type<BeastPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimate_battle", "beast"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BeastPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> payload.write(buffer),
            buffer -> new BeastPayload(buffer));

    private BeastPayload(RegistryFriendlyByteBuf buffer) {
        // Entity id comes first and ticks second, matching write(). A VarInt is short for small
        // non-negative values, but a negative value always takes five bytes.
        this(buffer.readVarInt(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(entity);
        buffer.writeVarInt(ticks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
