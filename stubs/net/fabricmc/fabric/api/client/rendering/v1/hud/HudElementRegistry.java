// Stand-in for the host (Fabric API): the ordered HUD element list (vanilla elements first), with replacements.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    static {
        for (Identifier id : VanillaHudElements.ALL) {
            ELEMENTS.put(id, (graphics, delta) -> Minecraft.getInstance().gui.extractVanillaElement(id, graphics, delta));
        }
    }

    private HudElementRegistry() {
    }

    /** Adds an element drawn after every other one. */
    public static void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element already registered: " + id);
    }

    /** Replaces an element in place; {@code replacer} gets the current one and returns its successor. */
    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        HudElement old = ELEMENTS.get(id);
        if (old == null) throw new IllegalArgumentException("No HUD element " + id);
        ELEMENTS.put(id, replacer.apply(old));
    }

    /** Host side: draws every element in order. */
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        for (HudElement element : ELEMENTS.values()) element.extractRenderState(graphics, delta);
    }
}
