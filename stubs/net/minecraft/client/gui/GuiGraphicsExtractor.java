// Stand-in for the host (Minecraft): the GUI draw list of one frame. Nothing is rasterised: every
// fill, gradient, outline, sprite and text is recorded in screen pixels (after the pose transform)
// so the host can print what was drawn.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Each draw method turns its arguments into a box and passes it to record, which appends to one
 * list that the host reads through drawn(). Nothing here ever clears that list.
 */
public class GuiGraphicsExtractor {
    /** One recorded draw: its kind, screen box, ARGB colour (and end colour for gradients), and text or sprite id. */
    public record Drawn(String kind, float x0, float y0, float x1, float y1, int color, int color2, String what) {
        @Override
        public String toString() {
            String box = String.format(Locale.ROOT, "[%.1f,%.1f..%.1f,%.1f]", x0, y0, x1, y1);
            String col = kind.equals("gradient") ? String.format("#%08X->#%08X", color, color2) : String.format("#%08X", color);
            return kind + " " + box + " " + col + (what == null ? "" : " " + what);
        }
    }

    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        record("fill", x0, y0, x1, y1, color, color, null);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        record("gradient", x0, y0, x1, y1, top, bottom, null);
    }

    /** A one-pixel frame around the box at ({@code x}, {@code y}) of the given size. */
    public void outline(int x, int y, int width, int height, int color) {
        record("outline", x, y, x + width, y + height, color, color, null);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
        record("sprite", x, y, x + width, y + height, color, color, sprite.toString());
    }

    /** Draws a line of text with its top-left corner at ({@code x}, {@code y}); returns the x after it. */
    public int text(Font font, String text, int x, int y, int color, boolean shadow) {
        record(shadow ? "text+shadow" : "text", x, y, x + font.width(text), y + font.lineHeight, color, color, "\"" + text + "\"");
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    /**
     * Both corners pass through the pose and are re-sorted into min and max, so a rotated or
     * mirrored pose still stores an upright box, where the game would draw the turned quad. For
     * example, a 90-degree turn maps (0,0)-(10,5) to (0,0) and (-5,10), which is stored as the
     * 5-by-10 box (-5,0)-(0,10).
     */
    private void record(String kind, float x0, float y0, float x1, float y1, int color, int color2, String what) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        drawn.add(new Drawn(kind, Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y), color, color2, what));
    }

    /** Host side: everything drawn so far, in order. */
    public List<Drawn> drawn() {
        return drawn;
    }
}
