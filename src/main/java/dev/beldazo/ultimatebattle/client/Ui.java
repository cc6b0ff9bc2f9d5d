package dev.beldazo.ultimatebattle.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/** Shared UI helpers: color math, easing curves, matrix transforms, and slanted text. */
public final class Ui {
    /** Horizontal shear used by the battle UI; 0 means no slant. */
    public static final float SLANT = 0f;

    private Ui() {}

    /**
     * Alpha is scaled to 0–255 and clamped, so 0.5 gives 0x7F and anything above 1 stays opaque.
     * Any alpha byte already in rgb is dropped.
     */
    public static int argb(float alpha, int rgb) {
        return (Mth.clamp((int) (alpha * 255f), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /** Interpolates two RGB colors channel-wise ({@code t} = 0 keeps {@code a}, 1 gives {@code b}). */
    public static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        // Each channel is truncated toward zero, so halfway between 0x00 and 0xFF gives 0x7F. The
        // result has no alpha byte, so wrap it with argb before drawing.
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | bl;
    }

    // ---- easing ----

    public static float smooth(float t) {
        t = Mth.clamp(t, 0f, 1f);
        // This is smoothstep: it is flat at both ends, and 0.5 maps to 0.5.
        return t * t * (3f - 2f * t);
    }

    public static float easeOut(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /** Overshoots slightly past 1 then settles. */
    public static float easeOutBack(float t) {
        t = Mth.clamp(t, 0f, 1f);
        // At t = 0 this gives 1 - 2.6 + 1.6 = 0, and at t = 1 it gives exactly 1. k sets how far
        // it overshoots.
        float k = 1.6f;
        return 1f + (k + 1f) * (float) Math.pow(t - 1f, 3) + k * (float) Math.pow(t - 1f, 2);
    }

    // ---- slanted drawing ----

    /**
     * Pushes a horizontal shear about pivot ({@code px}, {@code py}): screen x becomes
     * {@code x - (y - py) * slant}, i.e. text leaning to the upper right. If {@code slant} is 0
     * only the push happens. Call {@link Matrix3x2fStack#popMatrix()} after drawing.
     */
    public static void pushSlant(Matrix3x2fStack pose, float px, float py, float slant) {
        // The push happens even with zero slant, so the caller's single pop always balances.
        pose.pushMatrix();
        if (slant != 0f) {
            // Translate, shear, then translate back. The row at y = py stays in place, and the
            // lean grows with distance from it.
            pose.translate(px, py);
            pose.mul(new Matrix3x2f(1f, 0f, -slant, 1f, 0f, 0f));
            pose.translate(-px, -py);
        }
    }

    /** Draws {@code text} at ({@code x}, {@code y}) with a uniform {@code scale}; {@code y} is the top of the glyph box. */
    public static void text(
            GuiGraphicsExtractor g, Font font, String text, float x, float y, float scale, int color, boolean shad) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Translating before scaling keeps x and y in unscaled screen units, so only the glyphs
        // grow.
        pose.translate(x, y);
        pose.scale(scale, scale);
        g.text(font, text, 0, 0, color, shad);
        pose.popMatrix();
    }

    /** Right-aligns {@code text} so it ends at {@code rightX}, with the uniform {@code scale}. */
    public static void textRight(
            GuiGraphicsExtractor g, Font font, String text, float rightX, float y, float scale, int color, boolean shad) {
        text(g, font, text, rightX - font.width(text) * scale, y, scale, color, shad);
    }

    // ---- text effects ----

    /**
     * Draws {@code text} with a per-letter shimmer: a highlight band sweeps across the letters,
     * shading each from {@code from} toward {@code to}. Shadowed.
     */
    public static void shimmer(GuiGraphicsExtractor g, Font font, String text, float x, float y, float scale,
            int from, int to, float timeSec, float alpha) {
        float cx = x;
        for (int i = 0; i < text.length(); i++) {
            String ch = String.valueOf(text.charAt(i));
            // The highlight centre runs from letter 0 to 1.5 × length every 3/0.9 ≈ 3.3 s, then
            // restarts; letters within 3 of it get tinted. Example: with 10 letters at 1 s the
            // centre is at 4.5, so letter 4 gets a weight of about 0.83.
            float wave = Mth.clamp(1f - Math.abs(timeSec * 0.9f % 3f * text.length() / 2f - i) / 3f, 0f, 1f);
            text(g, font, ch, cx, y, scale, argb(alpha, mix(from, to, wave)), true);
            // Letters are drawn one at a time so each can take its own color. x advances by that
            // letter's scaled width.
            cx += font.width(ch) * scale;
        }
    }

    /**
     * One key cap: darker base, raised cap, centered label. Returns its width so callers can
     * advance (at least 11).
     */
    public static int keycap(GuiGraphicsExtractor g, Font font, String label, int x, int y, int accent, int fill, float a) {
        int w = Math.max(11, font.width(label) + 6);
        // The base extends 2 px below the cap and is drawn first. The cap covers its top, so only
        // a darker lip shows.
        g.fill(x, y + 1, x + w, y + 12, argb(a, mix(accent, 0, 0.45f)));
        g.fill(x, y, x + w, y + 10, argb(a, accent));
        g.text(font, label, x + (w - font.width(label)) / 2, y + 1, argb(a, fill), false);
        return w;
    }

    /** Soft shimmer band sweeping horizontally across the given rectangle as {@code phase} advances. */
    public static void sheen(GuiGraphicsExtractor g, int x, int y, int x1, int y1, float phase, float strength) {
        int span = x1 - x;
        int band = 30;
        float prog = (phase % 1f);
        // lx moves from 30 px left of x at phase 0 to 30 px past x1 at phase 1, so the band enters
        // and leaves from outside the rectangle.
        float lx = x - band + prog * (span + band * 2);
        for (int bx = 0; bx < 6; bx++) {
            // There are six 3 px strips whose alpha peaks in the middle. fall is about 0.17, 0.5,
            // 0.83, 0.83, 0.5, 0.17.
            float fall = 1f - Math.abs(bx - 2.5f) / 3f;
            int al = argb(strength * fall * 0.18f, 0xFFFFFF);
            int x0 = (int) lx + bx * (band / 10);
            // Strips are clipped to the rectangle, and a strip wholly outside it is skipped.
            int cx0 = Math.max(x, x0);
            int cx1 = Math.min(x1, x0 + band / 10);
            if (cx1 > cx0) {
                g.fill(cx0, y, cx1, y1, al);
            }
        }
    }
}
