// Stand-in for the host (Minecraft): key types and keys, named as the game saves them.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {
    }

    public enum Type {
        KEYSYM, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    /** One physical key or mouse button. */
    public record Key(Type type, int value) {
        /** The save name, e.g. "key.keyboard.z", "key.keyboard.space", "key.mouse.left". */
        public String getName() {
            if (type == Type.MOUSE) {
                return switch (value) {
                    case 0 -> "key.mouse.left";
                    case 1 -> "key.mouse.right";
                    case 2 -> "key.mouse.middle";
                    default -> "key.mouse." + (value + 1);
                };
            }
            if (value >= GLFW.GLFW_KEY_A && value <= GLFW.GLFW_KEY_Z || value >= GLFW.GLFW_KEY_0 && value <= GLFW.GLFW_KEY_9) {
                return "key.keyboard." + Character.toLowerCase((char) value);
            }
            return "key.keyboard." + switch (value) {
                case GLFW.GLFW_KEY_SPACE -> "space";
                case GLFW.GLFW_KEY_ENTER -> "enter";
                case GLFW.GLFW_KEY_ESCAPE -> "escape";
                case GLFW.GLFW_KEY_TAB -> "tab";
                case GLFW.GLFW_KEY_LEFT -> "left";
                case GLFW.GLFW_KEY_RIGHT -> "right";
                case GLFW.GLFW_KEY_UP -> "up";
                case GLFW.GLFW_KEY_DOWN -> "down";
                case GLFW.GLFW_KEY_LEFT_SHIFT -> "left.shift";
                case GLFW.GLFW_KEY_LEFT_CONTROL -> "left.control";
                // Any other keyboard key is named unknown in this stub, whereas the game names
                // every GLFW key (key.keyboard.f1 and so on).
                default -> "unknown";
            };
        }

        /** What a player sees: the key's letter, or its name. */
        public Component getDisplayName() {
            String name = getName();
            String last = name.substring(name.lastIndexOf('.') + 1);
            // This stub builds a literal from the last part of the name, so Z or shift; the game
            // gives translated key names.
            return Component.literal(last.length() == 1 ? last.toUpperCase() : last);
        }
    }
}
