package dev.beldazo.ultimatebattle.client;

import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.UltimateBattle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Client-side player state: the Fighting Style selection, the style slot loadout, the cutscene toggle and the local
 * skill-cooldown mirror. Style, loadout and cutscene toggle are persisted to a small properties file.
 */
public final class ClientState {
    private static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("ultimate_battle.properties");

    private static Style style = Style.BLADE;
    private static boolean cutscenes = true;

    /** Number of style slots. */
    public static final int SLOTS = 5;
    /** The Fighting Style per style slot. A style appears at most once. */
    private static final Style[] LOADOUT = defaultLoadout();

    /** Remaining cooldown per {@link FightSkill} ordinal, in ticks. */
    private static final int[] COOLDOWN = new int[FightSkill.values().length];
    /** Total cooldown each skill's current bar was started with, to draw a fill fraction. */
    private static final int[] COOLDOWN_TOTAL = new int[FightSkill.values().length];

    private ClientState() {}

    /** Loads the saved style, style-slot assignments and cutscene toggle from disk. */
    public static void load() {
        // With no file the defaults stay, and nothing is written until a setter calls save().
        if (!Files.exists(CONFIG)) return;
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(CONFIG)) {
            p.load(in);
            style = Style.byId(p.getProperty("style", "blade"));
            cutscenes = Boolean.parseBoolean(p.getProperty("cutscenes", "true"));
            // Saved order is the style-slot order. Assigned sequentially, so no style can end up on two slots.
            String saved = p.getProperty("slots");
            if (saved != null) {
                String[] ids = saved.split(",");
                // Ids past SLOTS are ignored. A shorter list leaves the remaining slots as they
                // were.
                for (int i = 0; i < SLOTS && i < ids.length; i++) {
                    Style s = Style.byId(ids[i].trim());
                    int held = slotOf(s);
                    // Slot i's old style moves to the slot that held s, so each style stays on one
                    // slot. Example: [A,B,C,D,E] with saved "C" first gives held=2, then
                    // [C,B,A,D,E].
                    if (held >= 0 && held != i) LOADOUT[held] = LOADOUT[i]; // swap slot i's old style into s's old spot
                    LOADOUT[i] = s;
                }
            }
        } catch (IOException e) {
            UltimateBattle.LOGGER.warn("Could not read {}", CONFIG, e);
        }
    }

    private static void save() {
        Properties p = new Properties();
        p.setProperty("style", style.id);
        p.setProperty("cutscenes", Boolean.toString(cutscenes));
        StringBuilder slots = new StringBuilder();
        // Comma-joined in slot order, the same form load() splits.
        for (Style s : LOADOUT) slots.append(slots.isEmpty() ? "" : ",").append(s.id);
        p.setProperty("slots", slots.toString());
        try (OutputStream out = Files.newOutputStream(CONFIG)) {
            p.store(out, "Ultimate Battle");
        } catch (IOException e) {
            UltimateBattle.LOGGER.warn("Could not write {}", CONFIG, e);
        }
    }

    public static Style style() {
        return style;
    }

    /** Changes the active Fighting Style and persists it. */
    public static void setStyle(Style s) {
        style = s;
        save();
    }

    /** A different Fighting Style for each slot, in declaration order of {@link Style}. */
    private static Style[] defaultLoadout() {
        Style[] d = new Style[SLOTS];
        // Slot i gets the i-th declared Style. The modulo wraps back to the first style when there
        // are fewer styles than slots.
        for (int i = 0; i < SLOTS; i++) d[i] = Style.values()[i % Style.values().length];
        return d;
    }

    /** The Fighting Style assigned to a style slot (0..{@link #SLOTS} - 1). */
    public static Style slot(int s) {
        return LOADOUT[s];
    }

    /** Which style slot a Fighting Style is assigned to, or -1 if it's unequipped. */
    public static int slotOf(Style s) {
        for (int i = 0; i < SLOTS; i++) if (LOADOUT[i] == s) return i;
        return -1;
    }

    /** Assigns a Fighting Style to a style slot, swapping with whichever style held it so no style is duplicated. */
    public static void setSlot(int s, Style v) {
        int held = slotOf(v);
        if (held == s) return;
        // Example: [A,B,C,D,E], setSlot(0, C) gives [C,B,A,D,E].
        if (held >= 0) LOADOUT[held] = LOADOUT[s];
        LOADOUT[s] = v;
        save();
    }

    public static boolean cutscenes() {
        return cutscenes;
    }

    /** Toggles the ultimate cutscenes and persists it. */
    public static void setCutscenes(boolean on) {
        cutscenes = on;
        save();
    }

    /** Sets a skill's cooldown from the server's value. */
    public static void cooldown(FightSkill skill, int ticks) {
        COOLDOWN[skill.ordinal()] = ticks;
        // The total is at least 1, so cooldownFraction never divides by zero, even for a 0-tick
        // cooldown.
        COOLDOWN_TOTAL[skill.ordinal()] = Math.max(ticks, 1);
    }

    /** Remaining cooldown for a skill, in ticks (0 = ready). */
    public static int remaining(FightSkill skill) {
        return COOLDOWN[skill.ordinal()];
    }

    /** Cooldown progress for the HUD: 1 right after casting, easing to 0. */
    public static float cooldownFraction(FightSkill skill, float partialTick) {
        int left = COOLDOWN[skill.ordinal()];
        // Example: total 100, 50 left, partialTick 0.5 gives (50 - 0.5) / 100 = 0.495. Nothing
        // left always reads 0.
        return left <= 0 ? 0f : Math.max(0f, (left - partialTick) / COOLDOWN_TOTAL[skill.ordinal()]);
    }

    public static void tick() {
        // Counts down to zero and never below it. FightClient calls this every end tick, paused or
        // not, unlike its own clock.
        for (int i = 0; i < COOLDOWN.length; i++) if (COOLDOWN[i] > 0) COOLDOWN[i]--;
    }

    public static void reset() {
        // Only the remaining ticks are cleared. A stale total is never read, because a zero
        // remainder yields fraction 0.
        Arrays.fill(COOLDOWN, 0);
    }
}
