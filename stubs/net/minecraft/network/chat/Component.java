// Stand-in for the host (Minecraft): a chat/text component.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) { return new MutableComponent(text); }

    /** The plain text, without formatting. */
    String getString();
}
