/*
 * While preloading is still running, any request to show the title screen is cancelled. The title
 * screen is handed to a preload screen, which is shown instead.
 */
package dev.beldazo.ultimatebattle.client.mixin;

import dev.beldazo.ultimatebattle.client.PreloadScreen;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Startup preload: the title screen is shown through the preload screen
 * until preloading is done.
 */
@Mixin(Gui.class)
abstract class GuiScreenMixin {

    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void ultimateBattle$preload(Screen screen, CallbackInfo ci) {
        if (screen instanceof TitleScreen && !PreloadScreen.done()) {
            ci.cancel();
            ((Gui) (Object) this).setScreen(new PreloadScreen(screen));
        }
    }
}
