/*
 * Gives read access to the sound engine's private buffer library through a generated accessor, so
 * loaded sound buffers can be reached.
 */
package dev.beldazo.ultimatebattle.client.mixin;

import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the sound engine's buffer library. */
@Mixin(SoundEngine.class)
public interface SoundEngineAccess {
    @Accessor("soundBuffers")
    SoundBufferLibrary ultimateBattle$buffers();
}
