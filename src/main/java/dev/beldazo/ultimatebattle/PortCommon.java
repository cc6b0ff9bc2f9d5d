package dev.beldazo.ultimatebattle;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.SwingAnimation;

/** Version-dependent helpers shared across ports. */
public final class PortCommon {

    /** Swings the hand; the client swings locally, the server passes
     *  `updateSelf` on. Returns whether the entity is now swinging. */
    public static boolean swing(LivingEntity entity, InteractionHand hand, SwingAnimation anim, boolean updateSelf) {
        // Only the server call takes updateSelf; the client swing ignores it.
        if (entity.level().isClientSide()) {
            entity.swing(hand);
        } else {
            entity.swing(hand, updateSelf);
        }
        // Read after the swing, so a swing started by this call returns true.
        return entity.swinging;
    }
}
