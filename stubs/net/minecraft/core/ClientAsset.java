// Stand-in for the host (Minecraft): a client asset id; a texture asset knows its file path.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    /** A texture: {@code ns:path} lives at {@code ns:textures/path.png}. */
    record Texture(Identifier id) implements ClientAsset {
        public Identifier texturePath() {
            return Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/" + id.getPath() + ".png");
        }
    }
}
