/*
 * Asks for a skill to be cast at a target, using a custom payload on the ultimate_battle:cast
 * channel. Both the skill number and the target id travel as VarInts: write emits skill and then
 * target, and the buffer constructor reads them back in that order.
 */
package dev.beldazo.ultimatebattle.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Request to cast {@code skill} at {@code target}. */
public record CastPayload(int skill, int target) implements CustomPacketPayload {

    public static final Type<CastPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimate_battle", "cast"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CastPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> payload.write(buffer),
            buffer -> new CastPayload(buffer));

    private CastPayload(RegistryFriendlyByteBuf buffer) {
        // Neither value is checked while decoding, so the skill number and target id arrive as
        // whatever ints were sent and must be validated by whoever handles the payload.
        this(buffer.readVarInt(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(skill);
        buffer.writeVarInt(target);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
