/*
 * Draws a skill's title card on the GUI at time t within a card of length len. The card has corner
 * brackets, a horizontal flash at screen center, an "ULTIMATE" pill and the skill icon with its
 * title typed out letter by letter. Every piece multiplies its alpha by the shared exit fade a and
 * eases in from its own delay after t = 0. Everything except the brackets is drawn inside a pose
 * translated to the screen center, pushed before and popped after. argb turns each fade value into
 * a packed fill colour.
 */
package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.client.Icons;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

/**
 * The skill title card: corner brackets, a horizontal flash line, the "ULTIMATE" tag and the
 * typed-out skill name.
 */
public final class Callouts {
    private Callouts() {}

    /**
     * Packs an alpha in 0..1 and an RGB colour into the ARGB form {@code fill} wants.
     */
    static int argb(float a, int rgb) {
        // Alpha is clamped to 0..255 (0.5 gives 127), and the colour is masked to 24 bits so stray
        // high bits can't spill into alpha.
        return Mth.clamp((int) (a * 255), 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    public static void titleCard(GuiGraphicsExtractor g, FightSkill skill, float t, float len) {
        if (t < 0 || t > len) return;
        Font font = Minecraft.getInstance().font;
        int w = g.guiWidth(), h = g.guiHeight();
        int base = skill.style.color, accent = skill.style.accent;
        // The fade's input crosses 0 at len - 6 and reaches 1 at len - 1, so a starts to drop six
        // ticks before the end.
        float out = CameraPose.smooth((t - (len - 6)) / 5f), a = 1 - out; // exit fade
        float ease = CameraPose.easeOut(t / 4f);

        // Four corner brackets sliding in from off screen, pushed back out as the card fades.
        int e = (int) Math.max(10, Math.min(w, h) * 0.07f);
        // The inset is 6 once eased in; at t = 0 it is 6 - 24 = -18, off screen, and a full fade
        // moves it out by another 10.
        int b = (int) (6 + (1 - ease) * -24 + out * -10);
        int col = argb(a * ease, base);
        // Each corner passes directions that point its arms inward from that corner.
        bracket(g, b, b, e, 1, 1, col);
        bracket(g, w - 1 - b, b, e, -1, 1, col);
        bracket(g, b, h - 1 - b, e, 1, -1, col);
        bracket(g, w - 1 - b, h - 1 - b, e, -1, -1, col);

        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(w / 2, h / 2);
        // Speed lines: a horizontal impact flash that snaps out then rolls off.
        float flashT = CameraPose.easeOut((t - 1) / 6f) * (1 - CameraPose.smooth((t - (len - 7)) / 6f));
        // Each side of the flash reaches up to 32% of the screen width.
        int half = (int) (w * 0.32f * flashT);
        if (half > 0) {
            int lines = 10;
            for (int i = 0; i < lines; i++) {
                // Ten segments per side, mirrored to the left by negating x; alpha falls from 0.9
                // at the center to 0.135 at the outermost segment.
                int x0 = half * i / lines, x1 = half * (i + 1) / lines;
                g.fill(x0, 0, x1, 1, argb(a * (0.9f - 0.85f * i / lines), base));
                g.fill(-x1, 0, -x0, 1, argb(a * (0.9f - 0.85f * i / lines), base));
            }
            g.fill(-2, -1, 2, 2, argb(a * flashT, 0xFFFFFF));
        }
        // "ULTIMATE" tag over a pill in the skill colour.
        float tagT = CameraPose.easeOut((t - 1) / 3f);
        if (tagT > 0) {
            String tag = "ULTIMATE";
            float s = 0.75f;
            int tw = (int) (font.width(tag) * s) + 6;
            // The tag slides 4 pixels up into its resting y of -13 as tagT reaches 1.
            int ty = (int) (-13 - (1 - tagT) * 4);
            g.fill(-tw / 2, ty, tw - tw / 2, ty + 9, argb(a * tagT, base));
            text(g, font, tag, -font.width(tag) * s / 2f, ty + 2, s, argb(a * tagT, 0x000000), false);
        }
        // The name.
        float nameT = CameraPose.easeOut((t - 4) / 5f);
        if (nameT > 0) {
            String title = skill.title.toUpperCase(Locale.ROOT);
            // Scale is the width divided by 220, clamped to 1.5–2.4; a 440-wide GUI gives 2.0.
            float s = Mth.clamp(w / 220f, 1.5f, 2.4f);
            float textW = font.width(title) * s;
            float iconSize = 9 * s, gap = 4;
            // The icon, gap and text together form one group centered on x = 0.
            float groupW = iconSize + gap + textW, left = -groupW / 2f, top = 10 + (1 - nameT) * 6;
            float na = a * nameT;
            g.fill((int) left - 1, (int) top - 1, (int) (left + iconSize) + 1, (int) (top + iconSize) + 1, argb(na, base));
            g.fill((int) left, (int) top, (int) (left + iconSize), (int) (top + iconSize), argb(na, 0x0A0A10));
            Icons.draw(g, skill, left, top, iconSize, na, true);
            float ty = top + (iconSize - 8 * s) / 2f;
            float typeT = CameraPose.easeOut((t - 4) / 7f); // typed out, not faded in
            // The number of letters shown is rounded up, so a 10-letter title at typeT 0.25 shows
            // 3.
            int shown = Math.min(title.length(), (int) Math.ceil(title.length() * typeT));
            String typed = title.substring(0, shown);
            text(g, font, typed, left + iconSize + gap, ty, s, argb(na, 0xFFFFFF), true);
            // The accent-coloured cursor bar appears only mid-typing and sits just past the last
            // shown letter.
            if (shown < title.length() && shown > 0) {
                float cx = left + iconSize + gap + font.width(typed) * s + 1;
                g.fill((int) cx, (int) (top + 1), (int) (cx + 2 * s), (int) (top + iconSize - 1), argb(na, accent));
            }
        }
        pose.popMatrix();
    }

    private static void bracket(GuiGraphicsExtractor g, int cx, int cy, int e, int dx, int dy, int col) {
        // Draws an L from (cx, cy): one horizontal and one vertical arm, each 1 pixel thick and e
        // + 1 long. min and max keep the rectangles well ordered when dx or dy is negative.
        int ex = cx + dx * e, ey = cy + dy * e;
        g.fill(Math.min(cx, ex), cy, Math.max(cx, ex) + 1, cy + 1, col);
        g.fill(cx, Math.min(cy, ey), cx + 1, Math.max(cy, ey) + 1, col);
    }

    private static void text(GuiGraphicsExtractor g, Font font, String s, float x, float y, float sc, int color, boolean shadow) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Translating before scaling keeps x and y in unscaled GUI units, so only the glyphs grow.
        pose.translate(x, y);
        pose.scale(sc, sc);
        g.text(font, s, 0, 0, color, shadow);
        pose.popMatrix();
    }
}
