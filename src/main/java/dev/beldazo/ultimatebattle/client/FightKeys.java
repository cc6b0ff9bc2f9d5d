/*
 * Registers six rebindable fight keys in one category and maps key events and slots back to them.
 * register must run first, since every field stays null until then; which skips null fields.
 * Indices returned by which follow registration order, 0 = menu through 5 = battle. label turns a
 * binding into a short display string.
 */
package dev.beldazo.ultimatebattle.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * The six fight keys, registered in their own category and rebindable through Controls.
 */
public final class FightKeys {
    public static KeyMapping menu;
    public static KeyMapping skill1;
    public static KeyMapping skill2;
    public static KeyMapping ultimate;
    public static KeyMapping cutscene;
    public static KeyMapping battle;

    private FightKeys() {
    }

    public static void register() {
        // All six mappings share this one category.
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("ultimate_battle", "fight"));
        menu = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.ultimate_battle.menu", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, category, 0));
        skill1 = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.ultimate_battle.skill1", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, category, 1));
        skill2 = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.ultimate_battle.skill2", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, category, 2));
        ultimate = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.ultimate_battle.ultimate", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, category, 3));
        cutscene = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.ultimate_battle.cutscene", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, category, 4));
        battle = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.ultimate_battle.battle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, category, 5));
    }

    /** The key bound to a slot index: 0 = skill 1, 1 = skill 2, anything else = ultimate. */
    public static KeyMapping slot(int idx) {
        // Any index other than 0 or 1, including negatives, falls through to the ultimate key.
        return idx == 0 ? skill1 : idx == 1 ? skill2 : ultimate;
    }

    /** If this key event matches one of our fight keys, return its index in registration order, else {@code -1}. */
    public static int which(KeyEvent event) {
        // The array order defines the returned index. If two keys share a binding, the earlier one
        // wins.
        KeyMapping[] all = {menu, skill1, skill2, ultimate, cutscene, battle};
        for (int i = 0; i < all.length; i++) {
            // Unbound keys are skipped so they never match.
            if (all[i] != null && !all[i].isUnbound() && all[i].matches(event)) {
                return i;
            }
        }
        return -1;
    }

    /** A short label for the key bound to an action, e.g. "Z". */
    public static String label(KeyMapping key) {
        if (key == null || key.isUnbound()) {
            return "-";
        }
        String path = key.saveString();
        String prefix = "key.keyboard.";
        // Only a single-character keyboard name takes this path, e.g. "key.keyboard.z" gives "Z".
        // Longer names fail the length check.
        if (path.startsWith(prefix) && path.length() == prefix.length() + 1) {
            return path.substring(prefix.length()).toUpperCase(Locale.ROOT);
        }
        String full = key.getTranslatedKeyMessage().getString();
        // Other names are cut to their first four characters, so a five-letter name keeps four.
        return full.length() <= 4 ? full : full.substring(0, 4);
    }
}
