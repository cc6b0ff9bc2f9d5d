// Stand-in for the host (Minecraft): a player's abilities (flight, invulnerability).
package net.minecraft.world.entity.player;

/**
 * Lacks Minecraft's instabuild, mayBuild and speed fields.
 */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
}
