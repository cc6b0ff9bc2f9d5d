// Stand-in for the host (Fabric API): extra data attached to a render state by key; entity render states implement it.
package net.fabricmc.fabric.api.client.rendering.v1;

public interface FabricRenderState {
    /** The value stored under {@code key}, or null. */
    <T> T getData(RenderStateDataKey<T> key);

    /** Stores {@code value} under {@code key}; null removes it. */
    <T> void setData(RenderStateDataKey<T> key, T value);
}
