/*
 * Reports a skill's cooldown in ticks as a custom payload on the ultimate_battle:cooldown channel.
 * write encodes it as two VarInts, skill then ticks, and the buffer constructor decodes them in
 * the same order.
 */
package dev.beldazo.ultimatebattle.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A skill's cooldown in ticks. */
public record CooldownPayload(int skill, int ticks) implements CustomPacketPayload {

    public static final Type<CooldownPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimate_battle", "cooldown"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CooldownPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> payload.write(buffer),
            buffer -> new CooldownPayload(buffer));

    private CooldownPayload(RegistryFriendlyByteBuf buffer) {
        // Both fields are plain ints, so if this read order drifted from write() a skill number
        // would silently be read as a tick count, with no error.
        this(buffer.readVarInt(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(skill);
        buffer.writeVarInt(ticks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
