// Stand-in for the host (Minecraft): a named key binding with its pressed state and queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** Every key mapping made, vanilla's and the mods', in creation order. */
    public static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    /**
     * Category and order are dropped here; Minecraft keeps them to sort the Controls screen.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category, int order) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category, 0);
    }

    /** Host side: a key went down or up; every mapping bound to it follows, a press queues a click. */
    public static void set(InputConstants.Key key, boolean pressed) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) {
                // Here the click is queued on the change from up to down; Minecraft queues clicks
                // through a separate KeyMapping.click call from its input handlers.
                if (pressed && !mapping.down) mapping.clickCount++;
                mapping.down = pressed;
            }
        }
    }

    /** Host side: releases every key (a screen opened, or the window lost focus). */
    public static void releaseAll() {
        for (KeyMapping mapping : ALL) mapping.down = false;
    }

    public String getName() {
        return name;
    }

    public boolean isDown() {
        return down;
    }

    /** Takes one queued click, if any. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        // Only key-code bindings match here; Minecraft also matches bindings made by scancode.
        return key.type() == InputConstants.Type.KEYSYM && key.value() == event.key() && !isUnbound();
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public String saveString() {
        return key.getName();
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    /** A group of key mappings on the Controls screen. */
    public record Category(Identifier id) {
        public static final List<Category> SORT_ORDER = new ArrayList<>();
        public static final Category MOVEMENT = register(Identifier.fromNamespaceAndPath("minecraft", "movement"));
        public static final Category GAMEPLAY = register(Identifier.fromNamespaceAndPath("minecraft", "gameplay"));
        public static final Category INVENTORY = register(Identifier.fromNamespaceAndPath("minecraft", "inventory"));
        public static final Category MISC = register(Identifier.fromNamespaceAndPath("minecraft", "misc"));

        public static Category register(Identifier id) {
            Category category = new Category(id);
            if (SORT_ORDER.contains(category)) throw new IllegalArgumentException("Category already registered: " + id);
            SORT_ORDER.add(category);
            return category;
        }
    }
}
