// Stand-in for the host (Minecraft): the in-game GUI: the open screen, the action-bar message and
// the vanilla HUD elements (each drawn as one sprite named after the element).
package net.minecraft.client.gui;

import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class Gui {
    /** Ticks an action-bar message stays up. */
    private static final int OVERLAY_TICKS = 60;
    /** Where each sprite-drawn vanilla element sits: {x from centre, y from bottom (or centre for the crosshair), w, h}. */
    private static final Map<Identifier, int[]> BOXES = Map.of(
            VanillaHudElements.CROSSHAIR, new int[]{-7, 7, 15, 15},
            VanillaHudElements.HOTBAR, new int[]{-91, 22, 182, 22},
            VanillaHudElements.INFO_BAR, new int[]{-91, 29, 182, 5},
            VanillaHudElements.HEALTH_BAR, new int[]{-91, 39, 81, 9},
            VanillaHudElements.ARMOR_BAR, new int[]{-91, 49, 81, 9},
            VanillaHudElements.FOOD_BAR, new int[]{10, 39, 81, 9});

    private final Minecraft minecraft;
    private Screen screen;
    private Overlay overlay;
    private Component overlayMessage;
    private int overlayMessageTime;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public Overlay overlay() {
        return overlay;
    }

    /** Opens a screen (null closes it; with no world the title screen comes back). */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        if (screen == null && minecraft.level == null) screen = new TitleScreen();
        this.screen = screen;
        if (screen != null) {
            KeyMapping.releaseAll();
            screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    /**
     * The animate argument is ignored here; Minecraft uses it to cycle the message's colour.
     */
    public void setOverlayMessage(Component message, boolean animate) {
        overlayMessage = message;
        overlayMessageTime = OVERLAY_TICKS;
    }

    /** Host side: the action-bar message on screen now, or null. */
    public Component overlayMessage() {
        return overlayMessageTime > 0 ? overlayMessage : null;
    }

    public void tick() {
        if (overlayMessageTime > 0) overlayMessageTime--;
        if (screen != null) screen.tick();
    }

    /** Host side: one frame of the HUD (when in a world), every registered element in order. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (minecraft.level != null && minecraft.player != null) HudElementRegistry.extractAll(graphics, delta);
    }

    /** Host side: one frame of the open screen. */
    public void extractScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, DeltaTracker delta) {
        if (screen != null) screen.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, delta.getGameTimeDeltaPartialTick(true));
    }

    /** Draws one of the game's own HUD elements. */
    public void extractVanillaElement(Identifier id, GuiGraphicsExtractor graphics, DeltaTracker delta) {
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        if (id.equals(VanillaHudElements.OVERLAY_MESSAGE)) {
            Component message = overlayMessage();
            if (message != null) {
                String text = message.getString();
                graphics.text(minecraft.font, text, (w - minecraft.font.width(text)) / 2, h - 68, 0xFFFFFFFF, true);
            }
            return;
        }
        // The chat's 320 x 90 box of lines sits at the left edge, its bottom 40 above the screen's.
        int[] box = id.equals(VanillaHudElements.CHAT) ? new int[]{4 - w / 2, 130, 320, 90} : BOXES.get(id);
        if (box == null) return; // nothing to show: no mount, no effects list, no boss, no scoreboard
        int y = id.equals(VanillaHudElements.CROSSHAIR) ? h / 2 - box[1] : h - box[1];
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath("minecraft", "hud/" + id.getPath()),
                w / 2 + box[0], y, box[2], box[3], 0xFFFFFFFF);
    }
}
