// Stand-in for the host (Minecraft): a fluid kind (the flat world holds none).
package net.minecraft.world.level.material;

public abstract class Fluid {
}
