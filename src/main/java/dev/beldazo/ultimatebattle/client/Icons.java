package dev.beldazo.ultimatebattle.client;

import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.Style;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * The radial/hotbar skill artwork: one sprite per skill and one emblem per style.
 */
public final class Icons {
    /** Per-skill icon sprites under gui/sprites/skill/. */
    private static final Identifier[] SPRITES = new Identifier[FightSkill.values().length];
    /** Per-style emblems, under gui/sprites/skill/style_*. */
    private static final Identifier[] EMBLEMS = new Identifier[Style.values().length];

    static {
        // Sprite ids come from the lower-cased enum name, so a new skill needs a sprite named to
        // match. Arrays are indexed by ordinal.
        for (FightSkill skill : FightSkill.values()) {
            SPRITES[skill.ordinal()] = Identifier.fromNamespaceAndPath("ultimate_battle", "skill/" + skill.name().toLowerCase(Locale.ROOT));
        }
        for (Style style : Style.values()) {
            // Emblems use style.id, not the enum name.
            EMBLEMS[style.ordinal()] = Identifier.fromNamespaceAndPath("ultimate_battle", "skill/style_" + style.id);
        }
    }

    private Icons() {
    }

    /** Draws a style's emblem at native colour, tinted by alpha only. */
    public static void emblem(GuiGraphicsExtractor g, Style style, float x, float y, float size, float alpha) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        // Sprites are drawn at 32x32 then scaled. For example, size 12 gives 0.375.
        pose.scale(size / 32f, size / 32f);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, EMBLEMS[style.ordinal()], 0, 0, 32, 32, Ui.argb(alpha, 0xFFFFFF));
        pose.popMatrix();
    }

    /**
     * Draw a skill's icon into a {@code size}-wide box at ({@code x},{@code y}). Selected icons are tinted
     * white so the sprite shows true colours, others are dimmed to grey; both are faded by {@code alpha}.
     */
    public static void draw(GuiGraphicsExtractor g, FightSkill skill, float x, float y, float size, float alpha, boolean selected) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(size / 32f, size / 32f);
        // A white tint leaves colours unchanged. 0x6A6A6A darkens unselected icons to roughly 42%.
        int color = Ui.argb(alpha, selected ? 0xFFFFFF : 0x6A6A6A);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, SPRITES[skill.ordinal()], 0, 0, 32, 32, color);
        pose.popMatrix();
    }

}
