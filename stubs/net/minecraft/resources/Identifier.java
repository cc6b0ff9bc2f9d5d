// Stand-in for the host (Minecraft): a namespaced id such as "minecraft:stone".
package net.minecraft.resources;

public record Identifier(String namespace, String path) implements Comparable<Identifier> {
    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }
    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }
    /** Parses "ns:path"; a bare path gets the "minecraft" namespace. */
    public static Identifier parse(String id) {
        int c = id.indexOf(':');
        return c < 0 ? withDefaultNamespace(id) : new Identifier(id.substring(0, c), id.substring(c + 1));
    }
    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    /**
     * Orders by the whole "ns:path" text, whereas Minecraft compares paths first and namespaces
     * only on a tie.
     */
    @Override public int compareTo(Identifier o) { return toString().compareTo(o.toString()); }
    @Override public String toString() { return namespace + ":" + path; }
}
