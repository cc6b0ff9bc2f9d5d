// Stand-in for the host (Minecraft): the mob effects the mod uses.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class MobEffects {
    public static final Holder<MobEffect> SLOWNESS = Holder.direct(new MobEffect("slowness").addAttributeModifier(
            Attributes.MOVEMENT_SPEED, Identifier.withDefaultNamespace("effect.slowness"), -0.15,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    /** Each level takes 20% off incoming damage (applied in LivingEntity.actuallyHurt). */
    public static final Holder<MobEffect> RESISTANCE = Holder.direct(new MobEffect("resistance"));

    private MobEffects() {}
}
