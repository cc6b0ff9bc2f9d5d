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
        this(buffer.readVarInt(), ids(buffer), buffer.readVarInt());
    }

    private static int[] ids(RegistryFriendlyByteBuf buffer) {
        // Same 64 cap as in FxPayload; write() sends no more, so ticks never come from a leftover id.
        int[] values = new int[Math.min(buffer.readVarInt(), 64)];
        for (int index = 0; index < values.length; index++) {
            values[index] = buffer.readVarInt();
        }
        return values;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(caster);
        int count = Math.min(ids.length, 64);
        buffer.writeVarInt(count);
        for (int index = 0; index < count; index++) {
            buffer.writeVarInt(ids[index]);
        }
        buffer.writeVarInt(ticks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
