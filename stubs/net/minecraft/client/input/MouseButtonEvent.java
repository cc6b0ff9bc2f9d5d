// Stand-in for the host (Minecraft): one mouse button event at a GUI position (button 0 = left, 1 = right).
package net.minecraft.client.input;

/**
 * The button is a plain int here, whereas the game's event wraps the button with its modifiers in
 * a separate info object.
 */
public record MouseButtonEvent(double x, double y, int button) {
}
