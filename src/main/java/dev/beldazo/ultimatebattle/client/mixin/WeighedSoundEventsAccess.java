package dev.beldazo.ultimatebattle.client.mixin;

import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.client.sounds.Weighted;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes every weighted variant a sound event can resolve to. */
@Mixin(WeighedSoundEvents.class)
public interface WeighedSoundEventsAccess {
    @Accessor("list")
    List<Weighted<Sound>> ultimateBattle$variants();
}
