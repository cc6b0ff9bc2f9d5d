// Stand-in for the host (Minecraft): a sprite's name and pixel size.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record SpriteContents(Identifier name, int width, int height) {
}
