// Stand-in for the host (Minecraft): the GUI font; every glyph is 6 px wide (5 px glyph + 1 px gap), lines 9 px tall.
package net.minecraft.client.gui;

public class Font {
    public static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        // Section-sign formatting codes count as glyphs here, unlike Minecraft's Font, which gives
        // them no width.
        return text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }
}
