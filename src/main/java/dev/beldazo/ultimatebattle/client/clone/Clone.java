package dev.beldazo.ultimatebattle.client.clone;

import dev.beldazo.ultimatebattle.client.anim.BodyPose;

import net.minecraft.world.phys.Vec3;

/**
 * One client-side image of a caster, drawn with the caster's model but existing only for rendering.
 *
 * @param caster entity id of the caster whose model is drawn
 * @param alpha  0..1, scaled against camera distance at render time
 */
public record Clone(int caster, Vec3 feet, float yaw, BodyPose pose, float alpha) {
}
