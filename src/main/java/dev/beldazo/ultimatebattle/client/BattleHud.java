/*
 * Draws the battle-mode overlay from render: a pulsing screen frame with corner brackets, then a
 * panel anchored at bottom-center holding the skill slots, vitals, style selector and key prompt,
 * then a title stamp just after entering. One eased value drives both the panel's alpha and its
 * slide, entering over 8 time units and leaving over 6. owningVanillaBars keeps the same 6-unit
 * window, so vanilla bars stay hidden while the panel slides out. Skill slots share two per-skill
 * arrays across frames to spot the moment a cooldown ends, so the ready flash relies on slot
 * drawing on consecutive frames.
 */
package dev.beldazo.ultimatebattle.client;

import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.server.BeastMode;

import java.util.Locale;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Battle mode HUD: replaces the vanilla hotbar and status bars with a centered
 * skill bar, vitals on either side, a style selector and a key prompt.
 */
public final class BattleHud {
    /**
     * Vanilla HUD element ids whose jobs this HUD takes over: hotbar, health, armor, food, air,
     * experience level, info bar and held-item tooltip.
     */
    public static final Set<Identifier> REPLACES = Set.of(
            VanillaHudElements.HOTBAR,
            VanillaHudElements.HEALTH_BAR,
            VanillaHudElements.ARMOR_BAR,
            VanillaHudElements.FOOD_BAR,
            VanillaHudElements.AIR_BAR,
            VanillaHudElements.EXPERIENCE_LEVEL,
            VanillaHudElements.INFO_BAR,
            VanillaHudElements.HELD_ITEM_TOOLTIP
    );

    /**
     * Vanilla GUI sprite paths for hearts, food, armor and air; sprite draws each at 9x9.
     */
    private static final Identifier HEART_CONTAINER = Identifier.withDefaultNamespace("hud/heart/container");
    private static final Identifier HEART_FULL = Identifier.withDefaultNamespace("hud/heart/full");
    private static final Identifier HEART_HALF = Identifier.withDefaultNamespace("hud/heart/half");
    private static final Identifier FOOD_EMPTY = Identifier.withDefaultNamespace("hud/food_empty");
    private static final Identifier FOOD_FULL = Identifier.withDefaultNamespace("hud/food_full");
    private static final Identifier FOOD_HALF = Identifier.withDefaultNamespace("hud/food_half");
    private static final Identifier ARMOR_EMPTY = Identifier.withDefaultNamespace("hud/armor_empty");
    private static final Identifier ARMOR_FULL = Identifier.withDefaultNamespace("hud/armor_full");
    private static final Identifier ARMOR_HALF = Identifier.withDefaultNamespace("hud/armor_half");
    private static final Identifier AIR = Identifier.withDefaultNamespace("hud/air");
    private static final Identifier AIR_EMPTY = Identifier.withDefaultNamespace("hud/air_empty");

    /**
     * Half the panel's design width: the left vitals start at -154 and the prompt ends at +154,
     * leaving a few pixels spare on each side.
     */
    private static final int HALF_WIDTH = 158;

    /**
     * Style selector boxes are 18 px square with a 2 px gap, so each box starts 20 px after the
     * previous one.
     */
    private static final int STYLE_BOX = 18;
    private static final int STYLE_GAP = 2;

    /** Last remaining-cooldown value per skill; tells ready edges across frames. */
    private static final int[] LAST_REMAINING = new int[FightSkill.values().length];

    /** Time at which each skill last came off cooldown, for the ready flash. */
    private static final float[] READY_AT = new float[FightSkill.values().length];

    private BattleHud() {
    }

    /** True while battle mode is active or still fading out after leaving. */
    public static boolean owningVanillaBars() {
        // The 6 matches render's fade-out length, so vanilla bars stay hidden until the panel has
        // fully slid away; a zero partial tick is enough for this coarse check.
        return BattleClient.localInBattle() || BattleClient.sinceLeave(0f) < 6f;
    }

    private static int argb(float alpha, int color) {
        return Ui.argb(alpha, color);
    }

    /**
     * Draws nothing without a local player, or once more than 6 units have passed since leaving
     * battle mode.
     */
    public static void render(GuiGraphicsExtractor graphics, float partialTick) {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        if (p == null) return;

        boolean active = BattleClient.localInBattle();
        float sinceEnter = BattleClient.sinceEnter(partialTick);
        float sinceLeave = BattleClient.sinceLeave(partialTick);
        if (!active && sinceLeave > 6f) return;

        // Entering eases in over 8 units; leaving runs an ease backwards over 6 units, from 1 down
        // to 0. Alpha takes a clamped copy, while the slide offset below uses in as it is.
        float in = active ? Ui.easeOutBack(sinceEnter / 8f) : 1f - Ui.easeOut(sinceLeave / 6f);
        float a = Mth.clamp(in, 0f, 1f);
        Style style = ClientState.style();
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        float now = BattleClient.now(partialTick);

        edges(graphics, w, h, style, a, now);

        var pose = graphics.pose();
        pose.pushMatrix();
        // The panel is laid out for 2 * HALF_WIDTH plus 8 px and shrinks only on narrower screens;
        // w = 240 gives (240 - 8) / 324 ≈ 0.72, while any w of 332 or more keeps scale 1.
        float scale = Math.min(1f, (w - 8f) / (HALF_WIDTH * 2f + 8f));
        // Slides the panel up from below the screen as it fades in.
        pose.translate(w / 2f, h + (1f - in) * 60f);
        pose.scale(scale, scale);
        // Panel coordinates are relative to the bottom center of the screen, so negative y goes
        // upward.
        panel(graphics, mc, p, style, a, now, partialTick);
        pose.popMatrix();

        // The stamp fades itself out between 24 and 34 units after entering, so it is only called
        // inside that window.
        if (active && sinceEnter < 34f) stamp(graphics, mc.font, style, w, h, sinceEnter);
    }

    private static void edges(GuiGraphicsExtractor graphics, int w, int h, Style style, float a, float now) {
        // The one-pixel screen border breathes: its alpha swings between 0.75 and 1.0 of 35
        // percent of the panel alpha.
        int base = argb(0.35f * a * (0.75f + 0.25f * (float) Math.sin(now * 0.12f)), style.color);
        graphics.fill(0, 0, w, 1, base);
        graphics.fill(0, h - 1, w, h, base);
        graphics.fill(0, 0, 1, h, base);
        graphics.fill(w - 1, 0, w, h, base);

        // Eight 2 px bars, inset 2 px from each edge, form 16 px L-shaped brackets in the four
        // corners.
        int bright = argb(0.80f * a, style.color);
        int len = 16;
        graphics.fill(2, 2, 2 + len, 4, bright);
        graphics.fill(2, 2, 4, 2 + len, bright);
        graphics.fill(w - 2 - len, 2, w - 2, 4, bright);
        graphics.fill(w - 4, 2, w - 2, 2 + len, bright);
        graphics.fill(2, h - 4, 2 + len, h - 2, bright);
        graphics.fill(2, h - 2 - len, 4, h - 2, bright);
        graphics.fill(w - 2 - len, h - 4, w - 2, h - 2, bright);
        graphics.fill(w - 4, h - 2 - len, w - 2, h - 2, bright);
    }

    private static void panel(GuiGraphicsExtractor graphics, Minecraft mc, LocalPlayer p, Style style,
                              float a, float now, float partialTick) {
        var font = mc.font;
        // Reference row 58 px above the bottom edge before scaling; the vitals, style selector and
        // prompt are placed 22, 34 and 46 px below it.
        int top = -58;
        boolean beast = BattleClient.localBeast();

        // In beast mode the countdown bar replaces the style headline.
        if (beast) {
            beastBar(graphics, font, p, style, top, a, now, partialTick);
        } else {
            String head = "BATTLE MODE  " + style.title.toUpperCase(Locale.ROOT);
            float headW = font.width(head) * 0.75f + 12f;
            Icons.emblem(graphics, style, -headW / 2f, top + 2f, 9f, a);
            Ui.text(graphics, font, head, -headW / 2f + 12f, top + 3.5f, 0.75f, argb(a, 0xFFFFFF), true);
        }

        LivingEntity target = Targeting.current();
        int x = -52;
        // Slots are drawn left to right in index order 0, 2, 1, each 4 px after the last;
        // ultimates are 36 px and other skills 30 px. If only the middle one is an ultimate, the
        // row spans 30 + 4 + 36 + 4 + 30 = 104 px, from -52 to 52. A y of -6 minus size lines up
        // every slot's bottom 6 px above the edge.
        for (int i : new int[]{0, 2, 1}) {
            // Beast mode swaps in the beast skill set, but the slot index still picks the key
            // label.
            FightSkill skill = beast ? FightSkill.beast(i) : style.skill(i);
            int size = skill.ultimate() ? 36 : 30;
            slot(graphics, font, skill, i, x, -6 - size, size, target, a, now, partialTick);
            x += size + 4;
        }

        // Vitals are hidden when the game mode cannot hurt the player, as in creative or
        // spectator; with no game mode they are shown.
        boolean combat = mc.gameMode == null || mc.gameMode.canHurtPlayer();
        // The left column starts at -154 and holds the hearts, with the style selector in the row
        // below them.
        int leftX = -56 - 98;
        styles(graphics, font, style, leftX, top + 34, a, now);
        if (combat) {
            // hearts returns how many rows it drew, each 10 px high and stacking upward, so armor
            // sits just above the top row; with 20 max health there is one row and armor lands at
            // top + 12.
            int rows = hearts(graphics, p, leftX, top + 22, a, now);
            int armor = p.getArmorValue();
            if (armor > 0) row(graphics, ARMOR_EMPTY, ARMOR_HALF, ARMOR_FULL, armor, leftX, top + 22 - rows * 10, a, false);
        }
        int rightX = 56;
        if (combat) {
            // Food runs right to left, from rightX + 72 back to rightX, mirroring the hearts.
            row(graphics, FOOD_EMPTY, FOOD_HALF, FOOD_FULL, p.getFoodData().getFoodLevel(), rightX, top + 22, a, true);
            int air = p.getAirSupply(), max = p.getMaxAirSupply();
            // Bubbles show while the eyes are in water or air is below maximum. Air is scaled to
            // 0..10 and rounded up, so 150 of 300 gives 5 bubbles; negative air counts as 0 and
            // max is kept at least 1 so the division is defined. They sit one row above the food,
            // also right to left.
            if (p.isEyeInFluid(FluidTags.WATER) || air < max) {
                int bubbles = Mth.ceil(Math.max(0, air) * 10.0 / Math.max(1, max));
                for (int i = 0; i < 10; i++) {
                    Identifier id = i < bubbles ? AIR : AIR_EMPTY;
                    sprite(graphics, id, rightX + 72 - i * 8, top + 12, a);
                }
            }
        }
        // The prompt is right-aligned at rightX + 98 = 154, the mirror of the left column's start.
        Ui.textRight(graphics, font, "[" + FightKeys.label(FightKeys.menu)
                        + "] Menu   [" + FightKeys.label(FightKeys.battle) + "] Exit",
                rightX + 98, top + 46, 0.6f, argb(0.7f * a, 0xDDDDDD), false);
    }

    private static void beastBar(GuiGraphicsExtractor graphics, Font font, LocalPlayer p, Style style,
                                 int top, float a, float now, float partialTick) {
        // Remaining beast time in ticks, going by the /20 conversion to seconds, so 50 shows as
        // "2.5s"; progress is its share of BeastMode.LENGTH, clamped to 0..1.
        float time = BattleClient.beastLeft(p.getId(), partialTick);
        float full = BeastMode.LENGTH;
        float progress = Mth.clamp(time / full, 0f, 1f);
        String head = "BEAST MODE  " + String.format(Locale.ROOT, "%.1fs", time / 20f);
        float headW = font.width(head) * 0.75f + 12f;
        Icons.emblem(graphics, style, -headW / 2f, top - 4f, 9f, a);
        Ui.text(graphics, font, head, -headW / 2f + 12f, top - 2.5f, 0.75f, argb(a, style.accent), true);

        // The bar shares the skill row's 104 px span from -52 to 52; at half progress fill is 52
        // px.
        int x = -52, y = top + 7, width = 104;
        graphics.fill(x - 1, y - 1, x + width + 1, y + 4, argb(0.75f * a, 0x0A0A10));
        int fill = Math.round(width * progress);
        // The last three seconds pulse.
        boolean low = time < 60f;
        // While low, the bar's alpha factor swings between 0.1 and 1.0.
        float pulse = low ? 0.55f + 0.45f * (float) Math.sin(now * 0.9f) : 1f;
        if (fill > 0) {
            graphics.fill(x, y, x + fill, y + 3, argb(a * pulse, style.color));
            graphics.fill(x, y, x + fill, y + 1, argb(0.6f * a * pulse, style.accent));
            // A white one-pixel tip marks the end of the filled part.
            graphics.fill(x + fill - 1, y - 1, x + fill, y + 4, argb(a, 0xFFFFFF));
        }
        graphics.outline(x - 1, y - 1, width + 2, 5, argb(0.9f * a, style.accent));
    }

    /**
     * One cast slot of the center bar. Ready slots glow; the ultimate sits
     * bigger with a slow pulse. Mid-cooldown the icon darkens and sweeps in,
     * then flashes once when it returns.
     */
    private static void slot(GuiGraphicsExtractor graphics, Font font, FightSkill skill, int slotIndex, int x, int y, int size,
                             LivingEntity target, float a, float now, float partialTick) {
        Style style = skill.style;
        boolean ult = skill.ultimate();
        int accent = ult ? style.accent : style.color;
        // LAST_REMAINING holds the previous frame's remaining ticks per skill ordinal; a drop from
        // above zero to exactly zero is the ready edge, and READY_AT records when it happened.
        // Storing remaining after the check keeps the edge to a single frame.
        int remaining = ClientState.remaining(skill);
        if (LAST_REMAINING[skill.ordinal()] > 0 && remaining == 0) READY_AT[skill.ordinal()] = now;
        LAST_REMAINING[skill.ordinal()] = remaining;
        float frac = ClientState.cooldownFraction(skill, partialTick);
        // A skill that needs a target counts as not ready while no target is selected, even when
        // its cooldown is over.
        boolean deniedTarget = skill.target == FightSkill.Target.REQUIRED && target == null;
        boolean ready = frac <= 0f && !deniedTarget;
        // The flash starts at 1 when the skill became ready and fades linearly to 0 over 8 units.
        float flash = Math.max(0f, 1f - (now - READY_AT[skill.ordinal()]) / 8f);

        if (ult && ready) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(now * 0.25f);
            graphics.fill(x - 2, y - 2, x + size + 2, y + size + 2, argb(0.35f * pulse * a, accent));
        }
        graphics.fill(x, y, x + size, y + size, argb(0.7f * a, 0x0A0A10));
        Icons.draw(graphics, skill, x + 2, y + 2, size - 4, a, ready);

        // The dark overlay covers the top size * frac pixels with an accent line along its lower
        // edge, so it shrinks upward as the cooldown runs out; a 30 px slot at frac 0.5 has 15 px
        // covered.
        if (frac > 0f) {
            int sweep = (int) (size * frac);
            graphics.fill(x, y, x + size, y + sweep, argb(0.55f * a, 0));
            graphics.fill(x, y + sweep, x + size, y + sweep + 1, argb(0.9f * a, accent));
            // Whole seconds, rounded up: 21 ticks shows 2 and 20 ticks shows 1.
            String secs = String.valueOf((remaining + 19) / 20);
            Ui.text(graphics, font, secs, x + (size - font.width(secs)) / 2f, y + size / 2f - 4f, 1f,
                    argb(a, 0xFFFFFF), true);
        } else if (deniedTarget) {
            // The red tint for a missing target only appears once the cooldown is over.
            graphics.fill(x, y, x + size, y + size, argb(0.3f * a, 0x500010));
        }
        if (flash > 0) {
            graphics.fill(x, y, x + size, y + size, argb(0.75f * flash * a, 0xFFFFFF));
        }

        graphics.outline(x, y, size, size, argb((ready ? 0.95f : 0.45f) * a, accent));
        // The slot's key label sits in the bottom-right corner.
        String letter = FightKeys.label(FightKeys.slot(slotIndex));
        float w = font.width(letter) * 0.7f;
        // The label's backing box is the scaled text width plus 4 px wide and 8 px high, flush
        // with the bottom-right corner.
        graphics.fill((int) (x + size - w - 4f), y + size - 8, x + size, y + size, argb(0.9f * a, accent));
        Ui.text(graphics, font, letter, x + size - w - 2f, y + size - 7f, 0.7f, argb(a, 0x000000), false);
    }

    private static int hearts(GuiGraphicsExtractor graphics, LocalPlayer p, int x, int rowY, float a, float now) {
        // Health is rounded up to whole points and max health is capped at 40, so at most 20
        // hearts in 2 rows are drawn. Each heart covers 2 points: 30 max health gives 15 hearts
        // over 2 rows, and 7 health fills hearts 0 to 2 and half-fills heart 3.
        int health = Mth.ceil(p.getHealth());
        int containers = Math.min(40, Mth.ceil(p.getMaxHealth()));
        int half = (containers + 1) / 2;
        int rows = (half + 9) / 10;
        // At 4 health or less each heart jitters by up to one pixel, phase-shifted by its index.
        boolean wobble = health <= 4;
        for (int i = 0; i < half; i++) {
            int hx = x + (i % 10) * 8;
            int hy = rowY - (i / 10) * 10 + (wobble ? (int) (Math.sin(now * 2.1 + i) * 1.2) : 0);
            sprite(graphics, HEART_CONTAINER, hx, hy, a);
            if (health >= i * 2 + 2) sprite(graphics, HEART_FULL, hx, hy, a);
            else if (health == i * 2 + 1) sprite(graphics, HEART_HALF, hx, hy, a);
        }
        // Absorption is shown as a "+N" number left of the first row rather than as extra hearts.
        float absorb = p.getAbsorptionAmount();
        if (absorb > 0f) {
            var font = Minecraft.getInstance().font;
            Ui.text(graphics, font, "+" + Mth.ceil(absorb), x - 14f, rowY + 1f, 0.7f, argb(a, 0xFFD24A), true);
        }
        return rows;
    }

    /**
     * Draws ten icons for a value in half-icon units: 20 fills all ten, and 13 gives six full
     * icons, a half icon at index 6 and three empty ones. rightToLeft starts the first icon at x +
     * 72 instead of x.
     */
    private static void row(GuiGraphicsExtractor graphics, Identifier empty, Identifier half, Identifier full,
                            int value, int x, int y, float a, boolean rightToLeft) {
        for (int i = 0; i < 10; i++) {
            int rx = rightToLeft ? x + 72 - i * 8 : x + i * 8;
            sprite(graphics, empty, rx, y, a);
            if (value >= i * 2 + 2) sprite(graphics, full, rx, y, a);
            else if (value == i * 2 + 1) sprite(graphics, half, rx, y, a);
        }
    }

    private static void styles(GuiGraphicsExtractor graphics, Font font, Style current, int x, int y, float a, float now) {
        // One box per ClientState slot, numbered from 1. The selected box is found by reference
        // equality with the current style; it gets a breathing glow, a darkened fill of its own
        // color, full emblem alpha and an accent number badge.
        for (int i = 0; i < ClientState.SLOTS; i++) {
            Style style = ClientState.slot(i);
            int sx = x + i * (STYLE_BOX + STYLE_GAP);
            boolean selected = style == current;
            if (selected) {
                float glow = 0.45f * (0.75f + 0.25f * (float) Math.sin(now * 0.15f)) * a;
                graphics.fill(sx - 2, y - 2, sx + STYLE_BOX + 2, y + STYLE_BOX + 2, argb(glow, style.color));
            }
            graphics.fill(sx, y, sx + STYLE_BOX, y + STYLE_BOX, argb(0.7f * a, selected ? Ui.mix(style.color, 0x000000, 0.7f) : 0x0A0A10));
            Icons.emblem(graphics, style, sx + 1f, y + 1f, STYLE_BOX - 2f, selected ? a : 0.55f * a);
            graphics.outline(sx, y, STYLE_BOX, STYLE_BOX, argb((selected ? 1f : 0.4f) * a, selected ? style.accent : style.color));
            String number = String.valueOf(i + 1);
            graphics.fill(sx, y, sx + 6, y + 7, argb(0.9f * a, selected ? style.accent : 0x2A2A33));
            Ui.text(graphics, font, number, sx + 1.2f, y + 0.8f, 0.7f, argb(a, selected ? 0x000000 : 0xFFFFFF), false);
        }
    }

    private static void sprite(GuiGraphicsExtractor graphics, Identifier id, int x, int y, float a) {
        // Every vanilla sprite here is drawn at 9x9 with a white tint, so only alpha changes.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, id, x, y, 9, 9, argb(a, 0xFFFFFF));
    }

    /** Activation stamp: "BATTLE MODE" and the style name pop in over the world, then fade away. */
    private static void stamp(GuiGraphicsExtractor graphics, Font font, Style style, int w, int h, float t) {
        // pop eases in over the first 4 units. linger's input is negative before 24 units and
        // reaches 1 at 34, where render stops calling. a is the clamped pop times the fade, and
        // near-zero frames return before touching the pose.
        float pop = Ui.easeOutBack(t / 4f);
        float linger = Ui.smooth((t - 24f) / 10f);
        float a = Mth.clamp(pop, 0f, 1f) * (1f - linger);
        if (a <= 0.01f) return;
        var pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(w / 2f, h * 0.38f);
        // The title starts at 1.5 times its final scale, 3.9, and settles to 2.6 as pop reaches 1.
        float scale = 2.6f * (1.5f - 0.5f * Mth.clamp(pop, 0f, 1f));
        String title = "BATTLE MODE";
        float tw = font.width(title) * scale;
        int th = (int) (9f * scale);
        // A dark plate behind title and subtitle, 18 px wider than the title on each side, edged
        // by a style-colored bar above and an accent bar below.
        graphics.fill((int) (-tw / 2 - 18), -th / 2 - 3, (int) (tw / 2 + 18), th / 2 + 14, argb(0.7f * a, 0x000000));
        graphics.fill((int) (-tw / 2 - 18), -th / 2 - 4, (int) (tw / 2 + 18), -th / 2 - 2, argb(a, style.color));
        graphics.fill((int) (-tw / 2 - 18), th / 2 + 13, (int) (tw / 2 + 18), th / 2 + 15, argb(a, style.accent));
        Ui.text(graphics, font, title, -tw / 2, -th / 2f, scale, argb(a, 0xFFFFFF), true);
        String sub = style.title.toUpperCase(Locale.ROOT) + " STYLE";
        float subW = font.width(sub) * 1.1f;
        // The emblem sits 13 px left of the centered subtitle.
        Icons.emblem(graphics, style, -subW / 2f - 13f, th / 2f + 1f, 11f, a);
        Ui.text(graphics, font, sub, -subW / 2f, th / 2f + 2.5f, 1.1f, argb(a, style.color), true);
        pose.popMatrix();
    }
}
