// Stand-in for the host (Minecraft): a range of a GPU buffer (here the GL buffer name), as passed to level rendering.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(int buffer, long offset, long length) {
}
