// Stand-in for the host (Minecraft): how geometry is drawn: a named setup over a texture.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture, boolean translucent) {
    @Override
    public String toString() {
        return texture == null ? name : name + "(" + texture + ")";
    }
}
