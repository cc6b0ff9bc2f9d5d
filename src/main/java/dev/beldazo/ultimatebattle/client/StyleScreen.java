package dev.beldazo.ultimatebattle.client;

import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * Fullscreen quick-select. Drawn in a fixed 480x270 design frame so the layout always fits the
 * window on every GUI scale. Three ways to work it: aim toward a style and let go (hold the key
 * and the preview tracks the mouse - a slow release equips, a quick tap leaves it to mouse
 * clicks / the number keys), pick a slot with the number row or scrolling, and flick the cutscene
 * switch at the bottom. Esc closes without changing anything.
 */
public final class StyleScreen extends Screen {

    /** Fixed design size; the whole menu is laid out in this space and scaled to fit the window. */
    private static final float CW = 480;
    private static final float CH = 270;
    private static final int CLOSE_TICKS = 5;
    /** Close faster than this and the open counts as a toggle press, not a hold - nothing equips. */
    private static final int TAP_TICKS = 6;
    private static final String CREDIT = "\u2726 Modded by Corvane";

    // --- geometry (design units) ---
    private static final float WX = 240, WY = 128;
    private static final float RADIUS = 95;
    private static final float ICON = 26;
    private static final float AIM_DEAD = 20;
    private static final float AIM_MAX = 122;
    private static final float MID_W = 124, MID_H = 92;
    private static final float SIDE_W = 118;
    private static final float BAR_Y = 246;

    private final Style[] styles = Style.values();
    /** per-style icon scale, eased 0 → 1 */
    private final float[] pop = new float[styles.length];
    /** last-frame bounds {x,y,w,h} for click hit-testing */
    private final float[][] slotBoxes = new float[ClientState.SLOTS][4];
    private final int[] placedAt = new int[ClientState.SLOTS];
    private final float[] toggle = new float[4];

    private int age;
    /** tick the screen entered its closing animation (eased open → held → eased close), or -1 */
    private int closingAt = -1;
    private int aimed, aimedAt;
    /**
     * Starting far in the past makes the selected slot appear already raised when the menu opens.
     */
    private int selected, selectedAt = -100;
    /** still holding the menu key from the open; releasing after a hold equips */
    private boolean held = true;
    /** fractional scroll ticks carried between frames */
    private float wheel;
    private float lastT = -1;
    /** eased accent color shared by the ring, spoke and footer */
    private int washColor;

    // per-frame state published by extractRenderState for the input callbacks
    private float scale = 1, ox, oy;

    private StyleScreen() {
        super(Component.literal("Star Battle"));
        // With -100 as the start time, the 8-tick flash is already spent when the menu opens.
        Arrays.fill(placedAt, -100);
        aimed = ClientState.style().ordinal();
        // A style that is not in any slot gives -1, and that falls back to slot 0.
        selected = Math.max(0, ClientState.slotOf(ClientState.style()));
        washColor = styles[aimed].color;
    }

    // ------------------------------------------------------------------ flow

    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        // Nothing opens over another screen or without a player.
        if (mc.player == null || mc.gui.screen() != null) return;
        if (BattleClient.localBeast()) {
            mc.player.sendOverlayMessage(Component.literal("The beast cannot change style")
                    .withStyle(ChatFormatting.DARK_PURPLE));
            return;
        }
        mc.gui.setScreen(new StyleScreen());
        play(SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.8f, 0.30f);
        play(SoundEvents.ENCHANTMENT_TABLE_USE, 1.5f, 0.35f);
    }

    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        age++;
        // the close ticks run through here too, so the closing animation's input lock always ends -
        // there is no separate timer to orphan
        if (closingAt >= 0 && age - closingAt >= CLOSE_TICKS) minecraft.gui.setScreen(null);
    }

    /** Closing without picking leaves the equipped style where it was. Only the first close
     *  counts, so repeated events can never stretch the closing animation. */
    @Override
    public void onClose() {
        if (closingAt < 0) {
            closingAt = age;
            play(SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 2.0f, 0.2f);
        }
    }

    /** Once closing, the model is frozen: no hover steals the aim and nothing equips mid-fade. */
    private boolean locked() {
        return closingAt >= 0;
    }

    private void aim(int index) {
        if (index == aimed) return;
        aimed = index;
        aimedAt = age;
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.6f + index * 0.04f, 0.18f);
    }

    /** Which slice the cursor is pointing at; -1 inside the dead zone or out past the ring. */
    private int aimAt(float mx, float my) {
        float dx = mx - WX, dy = my - WY;
        float dist = Mth.sqrt(dx * dx + dy * dy);
        // Both the dead zone and the outer limit give -1, so the render loop keeps the current aim
        // when the cursor sits on the hub card or far outside the ring.
        if (dist < AIM_DEAD || dist > AIM_MAX) return -1;
        float step = (float) (Math.PI * 2) / styles.length;
        float raw = (float) Math.atan2(dy, dx) + (float) (Math.PI / 2); // 0 = straight up
        // The angle is rounded, not floored, so each slice is centred on its icon. With eight
        // styles the step is 45°: pointing right gives raw = 0° + 90°, which is 90 / 45 = slice 2.
        // Up-left gives raw = -135° + 90° = -45°, which rounds to -1, and floorMod wraps that to
        // 7.
        return Math.floorMod(Math.round(raw / step), styles.length);
    }

    private void selectSlot(int index) {
        if (locked()) return;
        // Wrapping lets the up arrow go from slot 1 to slot 5, and down from slot 5 back to slot
        // 1.
        index = Math.floorMod(index, ClientState.SLOTS);
        Style s = ClientState.slot(index);
        // This skips re-sending the switch and replaying the click when the slot is already
        // selected and its style is the one in use.
        if (index == selected && ClientState.style() == s) return;
        selected = index;
        selectedAt = age;
        BattleClient.switchStyle(s);
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.4f + index * 0.1f, 0.35f);
    }

    /** Equip the previewed slot with the aimed style and close. */
    private void equip() {
        if (!locked()) {
            Style s = styles[aimed];
            if (ClientState.slot(selected) != s || ClientState.style() != s) {
                // The old slot has to be read before setSlot, because afterwards slotOf would
                // report the new one.
                int elsewhere = ClientState.slotOf(s);
                ClientState.setSlot(selected, s);
                placedAt[selected] = age;
                // the slot that held this style before changed too, so it flashes as well
                if (elsewhere >= 0 && elsewhere != selected) placedAt[elsewhere] = age;
                BattleClient.switchStyle(s);
                play(SoundEvents.ARMOR_EQUIP_GENERIC.value(), 1.2f + selected * 0.08f, 0.80f);
                play(SoundEvents.PLAYER_ATTACK_SWEEP, 1.6f + selected * 0.1f, 0.35f);
            }
        }
        // This runs even when locked. onClose only records the first close, so calling it again
        // changes nothing.
        onClose();
    }

    private void toggleCutscenes() {
        ClientState.setCutscenes(!ClientState.cutscenes());
        play(SoundEvents.UI_BUTTON_CLICK.value(), ClientState.cutscenes() ? 1.3f : 0.8f, 0.5f);
    }

    // ---------------------------------------------------------------- input

    @Override
    public boolean keyPressed(KeyEvent key) {
        int code = key.key();
        // This is checked before the lock, so the menu key is always consumed, even during the
        // fade.
        if (FightKeys.menu.matches(key)) {
            // pressing the menu key again after it was released closes
            if (!held) onClose();
            return true;
        }
        if (!locked()) {
            // number row 1-5
            if (code >= GLFW.GLFW_KEY_1 && code <= GLFW.GLFW_KEY_5) {
                selectSlot(code - GLFW.GLFW_KEY_1);
                return true;
            }
            // left / right arrows
            if (code == GLFW.GLFW_KEY_LEFT || code == GLFW.GLFW_KEY_RIGHT) {
                aim(Math.floorMod(aimed + (code == GLFW.GLFW_KEY_LEFT ? -1 : 1), styles.length));
                return true;
            }
            // up / down arrows
            if (code == GLFW.GLFW_KEY_UP || code == GLFW.GLFW_KEY_DOWN) {
                selectSlot(selected + (code == GLFW.GLFW_KEY_UP ? -1 : 1));
                return true;
            }
            // enter / space
            if (code == GLFW.GLFW_KEY_ENTER || code == GLFW.GLFW_KEY_SPACE) {
                equip();
                return true;
            }
        }
        // The cutscene key sits outside the lock check, so it still toggles while the screen is
        // closing.
        if (FightKeys.cutscene.matches(key)) {
            toggleCutscenes();
            return true;
        }
        return super.keyPressed(key);
    }

    /** Releasing after a real hold equips the previewed slot; a quick tap leaves the screen open
     *  and every pick to mouse clicks / the number keys (which equip on their own). */
    @Override
    public boolean keyReleased(KeyEvent key) {
        // held starts true because the screen is opened by a press of the menu key, and only that
        // first release is treated as a hold.
        if (FightKeys.menu.matches(key) && held) {
            held = false;
            // A release before TAP_TICKS only clears held. The screen stays open, and the next
            // menu key press closes it.
            if (age >= TAP_TICKS) equip();
            return true;
        }
        return super.keyReleased(key);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (!locked()) {
            wheel += (float) sy;
            // The cast truncates toward zero, so negative scrolling behaves the same way. For
            // example, 0.4 three times builds up to 1.2, giving one tick with 0.2 carried over,
            // and -1.3 gives -1 with -0.3 carried over.
            int ticks = (int) wheel;
            wheel -= ticks;
            // A positive scroll moves to the lower slot number; selectSlot wraps past either end.
            if (ticks != 0) selectSlot(selected - ticks);
        }
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // clicks during the fade-out must not select a slot or toggle anything
        if (locked()) return true;
        // This must be the exact inverse of the render transform. It uses the scale and offsets
        // published by the most recent frame.
        float mx = (float) ((click.x() - ox) / scale);
        float my = (float) ((click.y() - oy) / scale);

        for (int i = 0; i < ClientState.SLOTS; i++) {
            if (inside(slotBoxes[i], mx, my)) {
                selectSlot(i);
                return true;
            }
        }
        if (inside(toggle, mx, my)) {
            toggleCutscenes();
            return true;
        }
        // clicking anywhere inside the ring equips
        float dx = mx - WX, dy = my - WY;
        // A click within AIM_MAX design units of the hub equips. Slot boxes and the switch are
        // tested first, so they take priority over this.
        if (dx * dx + dy * dy <= AIM_MAX * AIM_MAX) {
            equip();
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    // ----------------------------------------------------------- text helpers

    /** Truncate {@code s} with ".." so it fits {@code maxWidth}. */
    private static String fit(Font font, String s, float maxWidth) {
        if (font.width(s) <= maxWidth) return s;
        while (s.length() > 1 && font.width(s + "..") > maxWidth) s = s.substring(0, s.length() - 1);
        return s + "..";
    }

    private static String sentence(String s) {
        // An empty string comes back unchanged. Text already ending in . ! ? or : gets no extra
        // period.
        return s.isEmpty() || ".!?:".indexOf(s.charAt(s.length() - 1)) >= 0 ? s : s + ".";
    }

    private static List<String> wrap(Font font, String text, float maxWidth) {
        List<String> lines = new ArrayList<>();
        String line = "";
        // A single word wider than maxWidth is placed on its own line and is never broken. Empty
        // text gives an empty list.
        for (String word : text.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (font.width(next) > maxWidth && !line.isEmpty()) {
                lines.add(line);
                line = word;
            } else {
                line = next;
            }
        }
        if (!line.isEmpty()) lines.add(line);
        return lines;
    }

    private static boolean inside(float[] box, float mx, float my) {
        // The bounds are half-open, so a point on the right or bottom edge is outside the box.
        return mx >= box[0] && mx < box[0] + box[2] && my >= box[1] && my < box[1] + box[3];
    }

    // ------------------------------------------------------------ rendering

    /** Angle of slice {@code index}; -pi/2 is straight up. */
    private float angleOf(int index) {
        return (float) (Math.PI * 2) * index / styles.length - (float) (Math.PI / 2);
    }

    /** The backdrop is drawn in extractRenderState instead. */
    @Override
    public void extractBackground(GuiGraphicsExtractor out, int mouseX, int mouseY, float partial) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        float t = age + partial;
        // The first frame gets dt 0 because there is no previous time yet. The cap of two ticks
        // stops a stalled frame from jumping every eased value straight to its target.
        float dt = lastT < 0 ? 0 : Mth.clamp(t - lastT, 0, 2);
        lastT = t;
        // eases in on open, and back out over the close
        float open = Ui.easeOut(t / CLOSE_TICKS);
        // Both factors share CLOSE_TICKS, so the fade-out takes as long as the fade-in.
        if (closingAt >= 0) open *= 1 - Ui.smooth((age - closingAt + partial) / CLOSE_TICKS);

        int width = this.width, height = this.height;
        // The menu uses 90% of the largest scale that fits. In a 960x540 GUI space that is 1.8, so
        // the frame is 864x486 with offsets 48 and 27.
        scale = Math.min(width / CW, height / CH) * 0.90f;
        ox = (width - CW * scale) / 2;
        oy = (height - CH * scale) / 2;
        float mx = (mouseX - ox) / scale, my = (mouseY - oy) / scale;

        if (!locked()) {
            // the preview follows the mouse whenever it points into the ring
            int under = aimAt(mx, my);
            if (under >= 0) aim(under);
        }

        Style aimedStyle = styles[aimed];
        washColor = Ui.mix(washColor, aimedStyle.color, 1 - (float) Math.pow(0.75, dt * 3)); // eased, not snapped

        // Exponential easing is frame-rate independent. Two half-tick frames give the same result
        // as one whole-tick frame, about 91% of the gap per tick here and about 58% for the wash
        // colour.
        float settle = 1 - (float) Math.pow(0.45, dt * 3);
        for (int i = 0; i < styles.length; i++) {
            float want = i == aimed ? 1 : 0;
            pop[i] += (want - pop[i]) * settle; // one frame-rate-independent settle for every icon
        }

        // the world backdrop - translucent, so the surroundings still read as you cycle through
        g.fill(0, 0, width, height, Ui.argb(0.38f * open, 0x05050A));
        g.fillGradient(0, 0, width, height / 3, Ui.argb(0.30f * open, 0x000000), Ui.argb(0f, 0x000000));
        g.fillGradient(0, height - height / 3, width, height,
                Ui.argb(0f, 0x000000), Ui.argb(0.35f * open, 0x000000));

        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(ox, oy);
        pose.scale(scale, scale);
        ring(g, t, open);
        icons(g, t, open);
        middle(g, aimedStyle, t, open);
        header(g, aimedStyle, t, open);
        details(g, aimedStyle, t, open);
        slotBar(g, t, open, mx, my);
        pose.popMatrix();

        // title + credit stay at native resolution, pinned to the screen corners
        footer(g, t, open, width, height);
    }

    /** The decorative rim: a dotted outer ring, an inner guide-ring and a spoke from the center
     *  to the aimed style. */
    private void ring(GuiGraphicsExtractor g, float t, float open) {
        float intro = Ui.easeOut(t / 6);
        // The outer ring grows from 60% to its full radius over the first six ticks.
        float radius = RADIUS * (0.6f + 0.4f * intro);
        int stars = 180;
        for (int i = 0; i < stars; i++) {
            float a = (float) (Math.PI * 2) * i / stars;
            // whole-number positions so every star is a crisp pixel instead of a sub-pixel smudge
            float x = WX + Mth.cos(a) * radius;
            float y = WY + Mth.sin(a) * radius;
            int color = Ui.mix(washColor, 0x000000, 0.2f);
            int px = (int) x, py = (int) y;
            g.fill(px, py, px + 1, py + 1, Ui.argb(0.45f * open * intro, color));
        }
        // inner guide-ring - marks where the hub sits
        float inner = 62 * intro;
        for (int i = 0; i < 120; i++) {
            float a = (float) (Math.PI * 2) * i / 120f;
            float x = WX + Mth.cos(a) * inner;
            float y = WY + Mth.sin(a) * inner;
            int px = (int) x, py = (int) y;
            g.fill(px, py, px + 1, py + 1, Ui.argb(0.18f * open * intro, 0xFFFFFF));
        }
        // spoke from the center hub out to the aimed style - it travels, never pops
        float travel = Ui.easeOut((t - aimedAt) / 3) * open;
        float a = angleOf(aimed);
        float cos = Mth.cos(a), sin = Mth.sin(a);
        // The spoke starts at 50 to clear the hub card. It stops 70% of an icon short of the rim,
        // so it never runs under the icon it points to.
        float from = 50, to = from + (radius - ICON * 0.7f - from) * travel;
        for (float dist = from; dist < to; dist += 1) {
            float x = WX + cos * dist, y = WY + sin * dist;
            int px = (int) x, py = (int) y;
            g.fill(px, py, px + 2, py + 2, Ui.argb(0.9f * open, washColor));
        }
    }

    /** The style icons travelling around the ring. */
    private void icons(GuiGraphicsExtractor g, float t, float open) {

        Font font = this.font;
        // non-aimed icons in-flight, then the aimed one on top so its outline ring and label
        // can outgrow the neighbours without being painted over
        for (int i = 0; i < styles.length; i++) {
            if (i != aimed) icon(g, font, i, t, open);
        }
        icon(g, font, aimed, t, open);
    }

    private void icon(GuiGraphicsExtractor g, Font font, int i, float t, float open) {
        Style style = styles[i];
        // staggered flight to the rim, springing slightly past it
        float delay = 1 + i * 0.25f;
        // Icons leave in turn, a quarter tick apart, starting one tick after the screen opens.
        float fly = Ui.easeOutBack((t - delay) / 5) * open;
        // An icon that has barely moved from the centre is not drawn at all.
        if (fly <= 0.01f) return;
        float a = angleOf(i);
        float radius = RADIUS * fly;
        float p = pop[i];
        // The aimed icon grows by up to 45%, from 26 to about 37.7 units.
        float size = ICON * (1 + 0.45f * p);
        float cx = WX + Mth.cos(a) * radius - size / 2;
        float cy = WY + Mth.sin(a) * radius - size / 2;
        float alpha = Mth.clamp(fly, 0, 1) * (0.8f + 0.2f * p);
        int rimColor = p > 0.5f ? 0xFFFFFF : Ui.mix(style.color, 0x000000, 0.25f);

        // badge size is rounded down to whole pixels, so its outline lands on pixel edges
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        int px = (int) size;
        g.fillGradient(0, 0, px, px,
                Ui.argb(0.92f * alpha, Ui.mix(style.color, 0x000000, 0.7f - 0.15f * p)),
                Ui.argb(0.92f * alpha, 0x08080E));
        Icons.emblem(g, style, 2, 2, size - 4, alpha);
        g.outline(0, 0, px, px, Ui.argb(alpha, rimColor));
        if (p > 0.5f) {
            // double rim on the active icon - the strongest "this is aimed" signal on screen
            g.outline(-1, -1, px + 2, px + 2, Ui.argb(alpha * p, 0xFFFFFF));
            g.outline(1, 1, px - 2, px - 2, Ui.argb(alpha * p * 0.6f, 0xFFFFFF));
        }
        // slot number badge
        int slot = ClientState.slotOf(style);
        if (slot >= 0) Ui.text(g, font, String.valueOf(slot + 1), 2, 1.5f, 0.75f, Ui.argb(alpha, 0xFFFFFF), true);
        // A style with no slot has no placement time to flash from.
        float flash = slot >= 0 ? Math.max(0, 1 - (t - placedAt[slot]) / 8) : 0;
        if (flash > 0) g.fill(0, 0, px, px, Ui.argb(0.7f * flash * alpha, 0xFFFFFF));
        pose.popMatrix();

        // label goes above icons in the lower part of the ring and below all others
        if (p > 0.3f) {
            String name = style.title.toUpperCase(Locale.ROOT);
            float sc = 1.3f;
            float halfW = font.width(name) * sc / 2;
            // The label's right edge is kept at or before x 352, which stays clear of the details
            // panel starting at x 356.
            float lx = Mth.clamp(cx + size / 2 - halfW, 8, 352 - halfW * 2);
            // Screen y points down, so sin > 0.5 means the icon is more than 30° below horizontal.
            float ly = Mth.sin(a) > 0.5f ? cy - 3 - 8 * sc : cy + size + 3;
            Ui.text(g, font, name, lx, ly, sc, Ui.argb(alpha * Ui.smooth((p - 0.3f) / 0.5f), 0xFFFFFF), true);
        }
    }

    /** The aimed style's card in the hub: emblem, three skills with their exact input chords,
     *  and the equip action - effectively a little skill menu. */
    private void middle(GuiGraphicsExtractor g, Style style, float t, float open) {
        Font font = this.font;
        float in = Ui.easeOut((t - aimedAt) / 4);
        float fade = open * Mth.clamp(t / 4, 0, 1);
        float x = WX - MID_W / 2, y = WY - MID_H / 2;

        g.fill((int) x, (int) y, (int) (x + MID_W), (int) (y + MID_H), Ui.argb(0.82f * fade, 0x08080E));
        g.fillGradient((int) x, (int) y, (int) (x + MID_W), (int) (y + MID_H / 2),
                Ui.argb(0.35f * fade, Ui.mix(style.color, 0x000000, 0.6f)), Ui.argb(0f, 0));
        g.outline((int) x, (int) y, (int) MID_W, (int) MID_H, Ui.argb(fade, style.color));
        g.outline((int) x + 1, (int) y + 1, (int) MID_W - 2, (int) MID_H - 2, Ui.argb(0.4f * fade, style.color));

        var pose = g.pose();
        pose.pushMatrix();
        pose.translate((1 - in) * -8, 0);

        float iconFade = fade * in;
        int iconX = (int) x + 6, iconY = (int) y + 6, iconSize = 26;
        g.fill(iconX, iconY, iconX + iconSize, iconY + iconSize, Ui.argb(iconFade, style.color));
        g.fill(iconX + 1, iconY + 1, iconX + iconSize - 1, iconY + iconSize - 1, Ui.argb(iconFade, 0x0A0A10));
        Icons.emblem(g, style, iconX + 1, iconY + 1, iconSize - 2, iconFade);

        // The title is drawn at 1.8 scale, so the space left after the emblem is divided by 1.8
        // for the unscaled width check.
        Ui.text(g, font, fit(font, style.title.toUpperCase(Locale.ROOT), (MID_W - 42) / 1.8f),
                x + 37, y + 8, 1.8f, Ui.argb(iconFade, 0xFFFFFF), true);
        String where = ClientState.style() == style ? "EQUIPPED"
                : ClientState.slotOf(style) >= 0 ? "SLOT " + (ClientState.slotOf(style) + 1)
                : "STYLE " + (style.ordinal() + 1);
        Ui.text(g, font, where, x + 37, y + 25, 0.75f, Ui.argb(iconFade, style.accent), false);
        pose.popMatrix();

        // the three skills as they sit on the chords, so selecting a style tells you which key
        // does what before you ever equip it
        int boxSize = 30, gap = 7;
        // Three 30-wide boxes with two 7-wide gaps take 104, which leaves (124 - 104) / 2 = 10 on
        // each side.
        int rowX = (int) (x + (MID_W - (3 * boxSize + 2 * gap)) / 2), rowY = (int) y + 38;
        for (int i = 0; i < 3; i++) {
            FightSkill skill = style.skill(i);
            float step = Ui.easeOut((t - aimedAt - 1 - i) / 4) * fade;
            int bx = rowX + i * (boxSize + gap), by = rowY + (int) ((1 - step) * 4);
            int chordColor = skill.ultimate() ? style.accent : style.color;
            g.fill(bx - 1, by - 1, bx + boxSize + 1, by + boxSize + 1, Ui.argb(step, chordColor));
            g.fill(bx, by, bx + boxSize, by + boxSize, Ui.argb(step, 0x0A0A10));
            Icons.draw(g, skill, bx + 1, by + 1, boxSize - 2, step, true);
            // chord badge
            String chordKey = FightKeys.label(FightKeys.slot(i));
            int badge = Math.max(9, font.width(chordKey) + 3);
            g.fill(bx + boxSize - badge + 2, by + boxSize - 7, bx + boxSize + 2, by + boxSize + 3,
                    Ui.argb(step, skill.ultimate() ? chordColor : 0xE8E8E8));
            g.text(font, chordKey, bx + boxSize - badge + 2 + (badge - font.width(chordKey)) / 2 + 1, by + boxSize - 6,
                    Ui.argb(step, 0x000000), false);
        }
        String action = held ? "release " + FightKeys.label(FightKeys.menu) + " to equip" : "click to equip";
        Ui.text(g, font, action,
                WX - font.width(action) * 0.75f / 2, y + MID_H - 10, 0.75f, Ui.argb(0.75f * fade, 0xDDDDDD), false);
    }

    /** Top-left panel: title, usage hint, and the selected slot's style next to the aimed one. */
    private void header(GuiGraphicsExtractor g, Style aimedStyle, float t, float open) {
        Font font = this.font;
        float a = Mth.clamp((t - 2) / 4, 0, 1) * open;
        float drift = (1 - Ui.easeOut((t - 2) / 5)) * -12;

        Ui.text(g, font, "QUICK SELECT", 10 + drift, 10, 1.6f, Ui.argb(a, 0xFFFFFF), true);
        Ui.text(g, font, "hold [" + FightKeys.label(FightKeys.menu) + "] - aim - release", 10 + drift, 26, 0.8f,
                Ui.argb(0.65f * a, 0xDDDDDD), false);

        // preview panel: two icons joined by an arrow - the selected slot's style, then the aimed one
        int px = (int) (10 + drift), py = 40, pw = 92, ph = 46;
        Style slotStyle = ClientState.slot(selected);
        g.fill(px, py, px + pw, py + ph, Ui.argb(0.75f * a, 0x08080E));
        g.fill(px, py, px + pw, py + 1, Ui.argb(a, aimedStyle.color));
        Ui.text(g, font, "SLOT " + (selected + 1), px + 5, py + 5, 0.8f, Ui.argb(a, aimedStyle.accent), false);
        int box = 24, by = py + 16;
        g.fill(px + 6, by, px + 6 + box, by + box, Ui.argb(a, Ui.mix(slotStyle.color, 0x000000, 0.7f)));
        g.outline(px + 6, by, box, box, Ui.argb(a, slotStyle.color));
        Icons.emblem(g, slotStyle, px + 7, by + 1, box - 2, a);
        Ui.text(g, font, ">", px + 41 + (float) Math.sin(t * 0.3f) * 1, by + 6, 1.4f, Ui.argb(a, 0xFFFFFF), true);
        int bx2 = px + 58;
        g.fill(bx2, by, bx2 + box, by + box, Ui.argb(a, Ui.mix(aimedStyle.color, 0x000000, 0.6f)));
        g.outline(bx2, by, box, box, Ui.argb(a, aimedStyle.color));
        Icons.emblem(g, aimedStyle, bx2 + 1, by + 1, box - 2, a);
    }

    /** Top-right panel: descriptions of the three skills the chords would trigger if you equip
     *  this style, each with its slot key. */
    private void details(GuiGraphicsExtractor g, Style style, float t, float open) {
        Font font = this.font;
        float a = Mth.clamp((t - 2) / 4, 0, 1) * open;
        float rx = 356, ry = 52;

        float scale = 0.72f, lineH = 8;
        // Line wrapping is done first so the panel height is known before the background is drawn
        // behind the text.
        List<List<String>> bodies = new ArrayList<>();
        float height = 6;
        for (int i = 0; i < 3; i++) {
            // Text is drawn at 0.72 but measured unscaled, so the width limit is divided by the
            // scale.
            List<String> lines = wrap(font, sentence(style.skill(i).line1) + " " + style.skill(i).line2, (SIDE_W - 12) / scale);
            bodies.add(lines);
            // Each skill needs 13 for its badge row, 8 per body line and a 6 gap. With two lines
            // each the panel is 6 + 3 × 35 = 111 high.
            height += 13 + lines.size() * lineH + 6;
        }
        g.fill((int) rx, (int) ry, (int) (rx + SIDE_W), (int) (ry + height), Ui.argb(0.75f * a, 0x08080E));
        g.fill((int) rx, (int) ry, (int) (rx + SIDE_W), (int) ry + 1, Ui.argb(a, style.color));

        float cy = ry + 6;
        for (int i = 0; i < 3; i++) {
            FightSkill skill = style.skill(i);
            float stagger = Ui.easeOut((t - aimedAt - i * 1.2f) / 5) * a;
            int chordColor = skill.ultimate() ? style.accent : style.color;
            var pose = g.pose();
            pose.pushMatrix();
            pose.translate((1 - stagger) * 10, 0);
            String chordKey = FightKeys.label(FightKeys.slot(i));
            int badge = Math.max(9, font.width(chordKey) + 3);
            g.fill((int) rx + 6, (int) cy, (int) rx + 6 + badge, (int) cy + 10, Ui.argb(stagger, chordColor));
            g.text(font, chordKey, (int) rx + 6 + (badge - font.width(chordKey)) / 2 + 1, (int) cy + 1, Ui.argb(stagger, 0x000000), false);
            Ui.text(g, font, fit(font, skill.title, (SIDE_W - 16 - badge) / 0.9f), rx + 10 + badge, cy + 1.5f, 0.9f,
                    Ui.argb(stagger, 0xFFFFFF), true);
            float ty = cy + 13;
            for (String line : bodies.get(i)) {
                Ui.text(g, font, line, rx + 6, ty, scale, Ui.argb(0.80f * stagger, 0xD6D6D6), false);
                ty += lineH;
            }
            cy = ty + 6;
            pose.popMatrix();
        }
    }

    /** Bottom bar: the five slots, the scroll hint, and the cutscene switch. */
    private void slotBar(GuiGraphicsExtractor g, float t, float open, float mx, float my) {
        Font font = this.font;
        float a = Mth.clamp((t - 3) / 4, 0, 1) * open;
        int pitch = 24;
        // This comes to 240 - 116/2 = 182. Five 20-unit boxes on a 24-unit pitch span 182..298,
        // which is centred on the hub. The 4-unit gaps between them are not clickable.
        float start = WX - (ClientState.SLOTS * pitch - 4) / 2f;
        for (int i = 0; i < ClientState.SLOTS; i++) {
            Style style = ClientState.slot(i);
            float x = start + i * pitch, by = BAR_Y;
            float[] b = slotBoxes[i];
            // Hit boxes are written during rendering, so clicks test against the last frame.
            // Before the first frame every box is 0x0, and the half-open test in inside() never
            // matches that.
            b[0] = x; b[1] = by; b[2] = 20; b[3] = 20;
            boolean sel = i == selected, hover = inside(b, mx, my);
            float pop = sel ? -2 * Ui.easeOut((t - selectedAt) / 4) : 0;
            var pose = g.pose();
            pose.pushMatrix();
            pose.translate(x, by + pop);
            g.fillGradient(0, 0, 20, 20,
                    Ui.argb(0.9f * a, Ui.mix(style.color, 0x000000, sel ? 0.6f : (hover ? 0.72f : 0.84f))),
                    Ui.argb(0.9f * a, 0x07070D));
            Icons.emblem(g, style, 2, 2, 16, (sel || hover ? 1f : 0.65f) * a);
            g.outline(0, 0, 20, 20, Ui.argb((sel ? 1f : hover ? 0.85f : 0.55f) * a, sel ? 0xFFFFFF : style.color));
            if (sel) g.outline(-1, -1, 22, 22, Ui.argb(a, 0xFFFFFF));
            Ui.text(g, font, String.valueOf(i + 1), 1.5f, 1, 0.65f, Ui.argb(a, 0xFFFFFF), true);
            float flash = Math.max(0, 1 - (t - placedAt[i]) / 8);
            if (flash > 0) g.fill(0, 0, 20, 20, Ui.argb(0.7f * flash * a, 0xFFFFFF));
            pose.popMatrix();
        }
        Ui.text(g, font, "scroll = change slot", start + 5 * pitch + 6, 252.5f, 0.8f,
                Ui.argb(0.7f * a, 0xDDDDDD), false);

        cutsceneSwitch(g, 10, 253, a, mx, my);
    }

    private void cutsceneSwitch(GuiGraphicsExtractor g, float x, float y, float a, float mx, float my) {
        Font font = this.font;
        boolean on = ClientState.cutscenes();
        String label = "CUTSCENES";
        // The hit box starts one unit above the label and covers 88 units, reaching past the text
        // and the ON/OFF readout.
        toggle[0] = x; toggle[1] = y - 1; toggle[2] = 88; toggle[3] = 9;

        boolean hover = inside(toggle, mx, my);
        Ui.text(g, font, label, x, y + 1, 0.6f, Ui.argb((hover ? 1f : 0.75f) * a, 0xFFFFFF), false);
        float scale = 0.6f;
        int tx = (int) (x + font.width(label) * scale + 4);
        int trackW = 16, trackH = 7;
        g.fill(tx, (int) y, tx + trackW, (int) y + trackH,
                Ui.argb(a, Ui.mix(on ? 0x3DDC84 : 0x5A5A66, 0x000000, 0.35f)));
        // The knob is 6 wide on a 16-wide track. Offsets 1 and 9 leave a one-unit margin at
        // whichever end it rests.
        int knob = tx + (on ? 9 : 1);
        g.fill(knob, (int) y + 1, knob + 6, (int) y + trackH - 1, Ui.argb(a, on ? 0xE8FFF0 : 0xB0B0B8));
        Ui.text(g, font, on ? "ON" : "OFF", tx + trackW + 3, y + 1, scale, Ui.argb(a, on ? 0x7CFF9A : 0xFF8A8A), false);
        Ui.text(g, font, "[" + FightKeys.label(FightKeys.cutscene) + "]", tx + 33, y + 1,
                scale, Ui.argb(0.6f * a, 0xDDDDDD), false);
    }

    private void footer(GuiGraphicsExtractor g, float t, float open, int width, int height) {
        Font font = this.font;
        float a = Mth.clamp((t - 3) / 5, 0, 1) * open;
        if (a <= 0.01f) return;
        // map a design unit back onto real window pixels for the footer text
        float sc = Math.min(width / CW, height / CH);
        var pose = g.pose();
        pose.pushMatrix();
        pose.scale(sc, sc);
        // Dividing by sc turns the window edges into design units, so the 8- and 16-unit insets
        // sit against the real corners.
        float sw = width / sc, sh = height / sc;
        Ui.textRight(g, font, "BATTLE MASK", sw - 8, 8, 1f, Ui.argb(0.85f * a, washColor), false);

        float cs = 1.15f;
        float tw = font.width(CREDIT) * cs;
        float cx = sw - 8 - tw, cy = sh - 16;
        Ui.shimmer(g, font, CREDIT, cx, cy, cs, 0xF2F2F2, washColor, t * 0.05f, a);
        float reveal = Ui.easeOut((t - 5) / 10);
        g.fill((int) cx, (int) (cy + 11), (int) (cx + tw * reveal), (int) (cy + 12), Ui.argb(0.8f * a, washColor));
        pose.popMatrix();
    }
}
