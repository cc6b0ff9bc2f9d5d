// Stand-in for the host (Minecraft): the level's tick rate state; the stand-in never freezes the game
// (there is no /tick command), so no entity is ever frozen.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;

public class TickRateManager {
    public boolean isEntityFrozen(Entity entity) {
        return false;
    }
}
