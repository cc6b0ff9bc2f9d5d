// Stand-in for the host (Minecraft): a kind of data an item stack can carry, with values of type T.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    DataComponentType(String name) { this.name = name; }
    @Override public String toString() { return "minecraft:" + name; }
}
