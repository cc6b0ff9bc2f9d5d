/*
 * Replicates one player's battle-mode state as a custom payload: the entity's network id, whether
 * the mode is on, and a style index. write emits these as VarInt, boolean, VarInt, and the buffer
 * constructor reads them back in the same order.
 */
package dev.beldazo.ultimatebattle.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Replicated battle-mode state for one player. */
public record BattleStatePayload(int entity, boolean on, int style) implements CustomPacketPayload {

    public static final Type<BattleStatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimate_battle", "battle_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BattleStatePayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> payload.write(buffer),
            buffer -> new BattleStatePayload(buffer));

    private BattleStatePayload(RegistryFriendlyByteBuf buffer) {
        // Battle fills style with Style.ordinal(), so reordering the Style constants changes the
        // numbers on the wire as well as what a reader decodes.
        this(buffer.readVarInt(), buffer.readBoolean(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(entity);
        buffer.writeBoolean(on);
        buffer.writeVarInt(style);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
