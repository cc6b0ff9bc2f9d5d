package dev.beldazo.ultimatebattle.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Marks the given entities for a number of ticks. */
public record MarkPayload(int caster, int[] ids, int ticks) implements CustomPacketPayload {

    public static final Type<MarkPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimate_battle", "mark"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MarkPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> payload.write(buffer),
            buffer -> new MarkPayload(buffer));

    private MarkPayload(RegistryFriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so caster, the id list and ticks are read in the
        // order write() puts them.
        // FxPayload's id list is capped at 64 on both sides, so ticks never come from a leftover id.
        this(buffer.readVarInt(), FxPayload.ids(buffer), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(caster);
        FxPayload.ids(buffer, ids);
        buffer.writeVarInt(ticks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
