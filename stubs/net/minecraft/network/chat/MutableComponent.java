// Stand-in for the host (Minecraft): a text component whose formatting can be added to.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final Set<ChatFormatting> formats = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String text) { this.text = text; }

    public MutableComponent withStyle(ChatFormatting format) { formats.add(format); return this; }
    @Override public String getString() { return text; }
    @Override public String toString() { return formats.isEmpty() ? text : formats + text; }
}
