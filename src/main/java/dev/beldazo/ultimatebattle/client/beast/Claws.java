package dev.beldazo.ultimatebattle.client.beast;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;

/** Per-side claw-glove extension carried on the avatar render state; 0 = rest. */
public record Claws(float right, float left) {

    public static final RenderStateDataKey<Claws> KEY = RenderStateDataKey.create(() -> "ultimate_battle:claws");

    /**
     * REST draws both gloves un-extended, which is different from having no data.
     */
    public static final Claws REST = new Claws(0.0f, 0.0f);
}
