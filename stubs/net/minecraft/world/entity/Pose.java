// Stand-in for the host (Minecraft): the body poses an entity can be in.
package net.minecraft.world.entity;

/**
 * Minecraft has more poses, such as CROUCHING and DYING.
 */
public enum Pose {
    STANDING, SLEEPING, SWIMMING
}
