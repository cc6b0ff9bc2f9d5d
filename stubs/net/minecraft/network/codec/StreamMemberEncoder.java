// Stand-in for the host (Minecraft): writes a value to a buffer (value first, as a member method would).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<B, V> {
    void encode(V value, B buffer);
}
