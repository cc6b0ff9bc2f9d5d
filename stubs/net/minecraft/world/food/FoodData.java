// Stand-in for the host (Minecraft): a player's hunger; the stand-in has no food use, so players stay full.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }
}
