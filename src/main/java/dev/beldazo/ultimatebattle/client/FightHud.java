/*
 * Draws the battle HUD each frame while the local player holds the battle mask, and draws nothing
 * while the style screen is open. In battle, render draws a spinning reticle over the current
 * target. Out of battle, it shows the battle-key hint once sinceLeave passes 6. The reticle
 * projects a point 60% up the target onto the screen, sizes its brackets by distance, spins them
 * with the player's tick count and writes a label beneath. All colours are packed by argb.
 */
package dev.beldazo.ultimatebattle.client;

import dev.beldazo.ultimatebattle.BattleMaskItem;
import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.client.fx.FxManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;

/**
 * The battle-mode HUD: a target reticle while in battle, otherwise a hint for the battle key. Only drawn
 * while the player holds the {@link BattleMaskItem battle mask} and the style screen is not open.
 */
public final class FightHud {
    private FightHud() {
    }

    /**
     * Alpha is scaled to 0–255, clamped, and placed in the top byte over the low 24 bits of rgb.
     * For example, 0.95f gives 242, so the top byte is 0xF2, and any alpha above 1 clamps to 255.
     */
    static int argb(float alpha, int rgb) {
        return (Mth.clamp((int) (alpha * 255), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    public static void render(GuiGraphicsExtractor g, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        var me = mc.player;
        if (me != null && BattleMaskItem.holds(me)) {
            if (mc.gui.screen() instanceof StyleScreen) {
                return; // clean screenshot frame
            }
            Style style = ClientState.style();
            if (BattleClient.localInBattle()) {
                reticle(g, mc, style, partialTick);
            } else if (BattleClient.sinceLeave(partialTick) > 6f) {
                hint(g, mc, style);
            }
        }
    }

    /** A quiet reminder of the key that enters battle. */
    private static void hint(GuiGraphicsExtractor g, Minecraft mc, Style style) {
        Font f = mc.font;
        int x = g.guiWidth() / 2 + 96;
        int y = g.guiHeight() - 19;
        String key = FightKeys.label(FightKeys.battle);
        Icons.emblem(g, style, x, y, 12, 0.9f);
        float keyW = Ui.keycap(g, f, key, x + 15, y + 1, style.color, 0, 0.95f);
        Ui.text(g, f, "BATTLE MODE", x + 18f + keyW, y + 3f, 0.75f, argb(0.85f, 0xFFFFFF), true);
    }

    /** A spinning reticle over the current target, with its name and distance beneath. */
    private static void reticle(GuiGraphicsExtractor g, Minecraft mc, Style style, float partialTick) {
        LivingEntity target = Targeting.current();
        if (target == null) {
            return;
        }
        Vec3 anchor = target.getPosition(partialTick).add(0, target.getBbHeight() * 0.6, 0);
        float[] screen = FxManager.project(anchor, g);
        // A null projection skips the whole reticle and its label.
        if (screen == null) {
            return;
        }
        double dist = mc.player.getEyePosition(partialTick).distanceTo(anchor);
        // The radius is 260 / distance × a quarter of the target's height, with the distance
        // floored at 1 and the result clamped to 8–36. For a target 1.8 tall at distance 10, this
        // gives 26 × 0.45 = 11.7. At distance 2 it gives 58.5, which clamps to 36.
        float r = (float) Mth.clamp(260.0 / Math.max(dist, 1.0) * target.getBbHeight() * 0.25, 8.0, 36.0);
        // The spin angle in radians grows 0.05 per tick, and partialTick keeps it smooth between
        // ticks.
        float spin = (mc.player.tickCount + partialTick) * 0.05f;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(screen[0], screen[1]);
        pose.rotate(spin);
        int col = argb(0.95f, style.accent);
        int ri = (int) r;
        // four corner brackets around the ring
        int arm = Math.max(4, ri / 2);
        // The same two fills are drawn in a frame turned by i quarter turns, which places one
        // L-bracket at each corner. The push/pop pair restores the spinning frame for the next
        // turn.
        for (int i = 0; i < 4; i++) {
            pose.pushMatrix();
            pose.rotate((float) (i * Math.PI / 2));
            g.fill(ri - arm, ri - 1, ri + 1, ri + 1, col);
            g.fill(ri - 1, ri - arm, ri + 1, ri, col);
            pose.popMatrix();
        }
        g.fill(-1, -1, 1, 1, argb(0.9f, 0xFFFFFF));
        // Popping before the label keeps the text upright and unspun.
        pose.popMatrix();

        Font f = mc.font;
        String tag = "LOCK  " + target.getName().getString() + "  " + (int) dist + "m";
        // The tag is centred horizontally on the target and placed 4 px below the ring's radius.
        g.text(f, tag, (int) screen[0] - f.width(tag) / 2, (int) (screen[1] + r + 4), argb(0.9f, style.accent), true);
    }

    private static String shortName(Font f, String s, int maxPx) {
        if (f.width(s) <= maxPx) {
            return s;
        }
        String c = s;
        // Characters are trimmed until the string plus "." fits, but at least one character is
        // kept, so the result can still be wider than maxPx.
        while (c.length() > 1 && f.width(c + ".") > maxPx) {
            c = c.substring(0, c.length() - 1);
        }
        return c + ".";
    }
}
