// Stand-in for the host (Minecraft): an end crystal placed at a point.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    public int time;
    private BlockPos beamTarget;
    private boolean showBottom = true;

    public EndCrystal(Level level, double x, double y, double z) {
        super(EntityTypes.END_CRYSTAL, level);
        setPos(x, y, z);
    }

    public void setBeamTarget(BlockPos target) {
        beamTarget = target;
    }

    public void setShowBottom(boolean showBottom) {
        this.showBottom = showBottom;
    }

    /**
     * Only counts time; Minecraft's crystal also places fire beneath itself in the End.
     */
    @Override
    public void tick() {
        super.tick();
        time++;
    }
}
