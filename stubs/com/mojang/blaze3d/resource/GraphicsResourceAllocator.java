// Stand-in for the host (Minecraft): the allocator of per-frame graphics resources handed to level rendering.
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
    /** Allocates fresh resources every time; the stand-in allocates none of its own. */
    GraphicsResourceAllocator UNPOOLED = new GraphicsResourceAllocator() {
    };
}
