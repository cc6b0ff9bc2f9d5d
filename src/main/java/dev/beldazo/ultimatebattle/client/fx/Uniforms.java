package dev.beldazo.ultimatebattle.client.fx;

import net.minecraft.world.phys.Vec3;

/** The uniform setter a pass writes to. */
public interface Uniforms {
    void f1(String name, float x);

    void f2(String name, float x, float y);

    void f3(String name, float x, float y, float z);

    void f4(String name, float x, float y, float z, float w);

    void vec4s(String name, float[] data);

    void pos(String name, Vec3 v);

    /** Bind a texture to a sampler2D uniform. */
    default void texture(String name, int textureId) {}

    /** Same for a sampler3D uniform. */
    default void texture3D(String name, int textureId) {}

    /**
     * Writes the vector components unchanged.
     */
    default void dir(String name, Vec3 v) {
        f3(name, (float) v.x, (float) v.y, (float) v.z);
    }
}
