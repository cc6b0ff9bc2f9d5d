package dev.beldazo.ultimatebattle.client.realm;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An entity to be drawn inside a realm at a given position and rotation. */
public record Prop(Entity entity, Vec3 at, float yaw, float pitch) {}
