/*
 * Gives read access to the sound manager's private engine. It is the first step in reaching the
 * engine's buffer library.
 */
package dev.beldazo.ultimatebattle.client.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the sound manager's engine. */
@Mixin(SoundManager.class)
public interface SoundManagerAccess {
    @Accessor("soundEngine")
    SoundEngine ultimateBattle$engine();
}
