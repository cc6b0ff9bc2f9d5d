package dev.beldazo.ultimatebattle.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Per-frame render inputs shared by every FX: the client, the partial tick and the camera position.
 */
public record Frame(Minecraft minecraft, float partial, Vec3 camera) {
}
