/*
 * Describes a skill's visual effect for the network. The fields are three VarInt ids (skill,
 * caster, target), four vectors sent as three doubles each, a float yaw, a long seed, and a
 * counted list of entity ids. write and the buffer constructor walk the fields in the same order,
 * handing vectors to the overloaded vec helpers and the id list to the overloaded ids helpers. The
 * id helpers are package-visible so MarkPayload can reuse the same count-then-values layout.
 */
package dev.beldazo.ultimatebattle.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** A skill's visual effect, described by positions, a yaw, a seed and entity ids. */
public record FxPayload(
        int skill, int caster, int target, Vec3 origin, Vec3 aim, Vec3 extra, Vec3 aux,
        float yaw, long seed, int[] ids) implements CustomPacketPayload {

    public static final Type<FxPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimate_battle", "fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FxPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> payload.write(buffer),
            buffer -> new FxPayload(buffer));

    private FxPayload(RegistryFriendlyByteBuf buffer) {
        // Java evaluates these arguments left to right, so the reads follow write(). The fixed
        // part before the id list is three VarInts plus 4 × 3 × 8 = 96 bytes of doubles plus 4 + 8
        // bytes, which gives 108 bytes plus the VarInt sizes.
        this(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                vec(buffer), vec(buffer), vec(buffer), vec(buffer),
                buffer.readFloat(), buffer.readLong(), ids(buffer));
    }

    /** Reads a counted id list; MarkPayload shares it. */
    static int[] ids(RegistryFriendlyByteBuf buffer) {
        // The count is capped at 64, as the writing overload below caps it. A negative count
        // throws NegativeArraySizeException.
        int[] values = new int[Math.min(buffer.readVarInt(), 64)];
        for (int index = 0; index < values.length; index++) {
            values[index] = buffer.readVarInt();
        }
        return values;
    }

    private static Vec3 vec(RegistryFriendlyByteBuf buffer) {
        // Reads x, y and z in the same order the writing overload emits them.
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static void vec(RegistryFriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.x);
        buffer.writeDouble(value.y);
        buffer.writeDouble(value.z);
    }

    static void ids(RegistryFriendlyByteBuf buffer, int[] ids) {
        // Only the first 64 ids are sent. A 100-element array writes a count of 64 followed by
        // ids[0] to ids[63], which keeps the reader's cap in step with the data.
        int count = Math.min(ids.length, 64);
        buffer.writeVarInt(count);
        for (int index = 0; index < count; index++) {
            buffer.writeVarInt(ids[index]);
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(skill);
        buffer.writeVarInt(caster);
        buffer.writeVarInt(target);
        vec(buffer, origin);
        vec(buffer, aim);
        vec(buffer, extra);
        vec(buffer, aux);
        buffer.writeFloat(yaw);
        buffer.writeLong(seed);
        ids(buffer, ids);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
