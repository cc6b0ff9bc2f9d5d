package dev.beldazo.ultimatebattle.client;

import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.client.fx.FxManager;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The client pre-load screen. Steps the {@link Preloader} once per tick while the logo fades in and
 * breathes and a progress bar tracks the work; when done it fades out and opens the next screen.
 */
public final class PreloadScreen extends Screen {
    private static final int INK = 0xFF0B0714;
    private static final int VIOLET = 0x9B4DFF;
    private static final int TEAL = 0x3CF0B4;
    private static final int FADE = 8;
    private static final Identifier LOGO = Identifier.fromNamespaceAndPath("ultimate_battle", "logo");
    /** Set once warm-up has finished. */
    private static boolean done;

    private final Screen next;
    private long started;
    private int age;
    /**
     * -1 means warm-up still running. Otherwise it holds the age at which it finished.
     */
    private int doneAt = -1;
    private float progress;
    private float shown;

    public PreloadScreen(Screen next) {
        super(Component.literal("Ultimate Battle"));
        this.next = next;
    }

    public static boolean done() {
        return done;
    }

    @Override
    public void tick() {
        // Only warm once no overlay (such as the resource reload screen) is up.
        if (minecraft.gui.overlay() != null) {
            return;
        }
        // age does not advance under an overlay, so the fade-in also waits.
        age++;
        if (doneAt < 0) {
            // Timing starts at the first real warm-up tick, not at construction. 0 is the unset
            // marker.
            if (started == 0L) {
                started = System.nanoTime();
            }
            progress = Preloader.step();
            // Once progress reaches 1, step() is no longer called.
            if (progress >= 1f) {
                doneAt = age;
                UltimateBattle.LOGGER.info("Star Battle ready in {} ms", (System.nanoTime() - started) / 1_000_000L);
            }
        } else if (age - doneAt >= FADE) {
            done = true;
            minecraft.gui.setScreen(next);
        }
    }

    /** Esc does not close the warm-up. */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // Paint nothing behind the loading card: extractRenderState fills the whole screen itself.
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float t = age + partialTick;
        // Eases the shown value 25% of the remaining gap per frame. From 0 toward 1 this gives
        // 0.25, then 0.4375. The rate depends on frame rate.
        shown += (progress - shown) * 0.25f;
        // Stays 1 while warming, then falls as the FADE ticks after doneAt pass.
        float fade = doneAt < 0 ? 1f : 1f - Ui.smooth((age - doneAt + partialTick) / FADE);
        // The Ui.smooth argument reaches 1 six ticks after the first counted tick.
        float a = Ui.smooth(t / 6f) * fade;

        int w = width;
        int h = height;
        g.fill(0, 0, w, h, INK);

        Font f = font;
        // Logo size snaps to a multiple of 64 px (1x to 4x), scaled to the screen height.
        int logoPx = 64 * Math.max(1, Math.min(Math.round(h * 0.46f / 64f), 4));
        // Gentle ±2 px bob of the logo.
        float bob = (float) Math.sin(t * 0.12f) * 2f;
        float logoBlockTop = h * 0.5f - logoPx * 0.5f - 40f;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, LOGO, (w - logoPx) / 2, (int) (logoBlockTop + bob), logoPx, logoPx, Ui.argb(a, 0xFFFFFF));

        String title = "ULTIMATE BATTLE";
        float ts = 3f;
        float textY = h * 0.5f + logoPx * 0.5f - 26f;
        // Centring uses the width times the scale of 3, since the title is drawn three times
        // larger.
        Ui.shimmer(g, f, title, (w - f.width(title) * ts) / 2f, textY, ts, Ui.argb(a, 0xE8E4FF), Ui.argb(a, TEAL), t / 20f, a);

        String status = FxManager.preloadStep();
        Ui.text(g, f, status, (w - f.width(status)) / 2f, textY + 34f, 1f, Ui.argb(0.75f * a, 0xC8C0E8), false);

        // Matte progress bar with a bright leading edge, under the status.
        int barW = Math.min(260, w - 40);
        // On narrow screens the bar keeps at least 20 px each side.
        int barX = (w - barW) / 2;
        int barY = (int) (textY + 50f);
        // One pixel larger than the track all round, forming a faint violet frame.
        g.fill(barX - 1, barY - 1, barX + barW + 1, barY + 5, Ui.argb(0.5f * a, VIOLET));
        g.fill(barX, barY, barX + barW, barY + 4, Ui.argb(a, 0x160C24));
        int fill = (int) (barW * Mth.clamp(shown, 0f, 1f));
        if (fill > 0) {
            g.fillGradient(barX, barY, barX + fill, barY + 4, Ui.argb(a, VIOLET), Ui.argb(a, VIOLET));
            g.fill(barX, barY, barX + fill, barY + 2, Ui.argb(a, Ui.mix(VIOLET, TEAL, 0.6f)));
            // A 2 px bright cap marks the leading edge of the fill.
            g.fill(barX + fill - 2, barY - 1, barX + fill, barY + 5, Ui.argb(a, 0xE8E4FF));
        }

        // The percentage follows the eased value, not raw progress.
        String pct = Math.round(Mth.clamp(shown, 0f, 1f) * 100f) + "%";
        Ui.text(g, f, pct, (w - f.width(pct)) / 2f, barY + 10f, 1f, Ui.argb(0.6f * a, TEAL), false);
    }
}
