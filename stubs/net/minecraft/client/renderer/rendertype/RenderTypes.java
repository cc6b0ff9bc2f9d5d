// Stand-in for the host (Minecraft): the entity render types by texture.
package net.minecraft.client.renderer.rendertype;

import java.util.Locale;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entity_cutout", texture, false);
    }

    public static RenderType entityCutoutCull(Identifier texture) {
        return new RenderType("entity_cutout_cull", texture, false);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType("entity_translucent", texture, true);
    }

    public static RenderType entityTranslucentCullItemTarget(Identifier texture) {
        return new RenderType("entity_translucent_cull_item_target", texture, true);
    }

    /** Full-bright emissive pass. */
    public static RenderType eyes(Identifier texture) {
        return new RenderType("eyes", texture, true);
    }

    /** A texture scrolled by (u, v) and drawn additively. */
    public static RenderType energySwirl(Identifier texture, float u, float v) {
        return new RenderType(String.format(Locale.ROOT, "energy_swirl[%.3f,%.3f]", u, v), texture, true);
    }

    /** Only the glowing outline. */
    public static RenderType outline(Identifier texture) {
        return new RenderType("outline", texture, false);
    }
}
