/*
 * Encodes a request to enter a battle style or leave battle mode as a custom payload on the
 * ultimate_battle:battle_request channel. It is sent as a boolean followed by a VarInt style
 * index, which write emits and the private buffer constructor reads back in that same order.
 */
package dev.beldazo.ultimatebattle.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Request to enter a style or leave battle mode. */
public record BattleRequestPayload(boolean on, int style) implements CustomPacketPayload {

    public static final Type<BattleRequestPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimate_battle", "battle_request"));

    /**
     * CODEC sends encoding through write and decoding through the buffer constructor, so both must
     * keep the same field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BattleRequestPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> payload.write(buffer),
            buffer -> new BattleRequestPayload(buffer));

    private BattleRequestPayload(RegistryFriendlyByteBuf buffer) {
        // The style index is not range-checked while decoding, so any int, negative ones included,
        // arrives exactly as sent.
        this(buffer.readBoolean(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(on);
        buffer.writeVarInt(style);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
