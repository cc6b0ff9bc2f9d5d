// Stand-in for the host (Minecraft): one keyboard event (GLFW key code, scancode, modifier bits).
package net.minecraft.client.input;

/**
 * It holds the three values only, without the game's key and modifier query methods.
 */
public record KeyEvent(int key, int scancode, int modifiers) {
}
