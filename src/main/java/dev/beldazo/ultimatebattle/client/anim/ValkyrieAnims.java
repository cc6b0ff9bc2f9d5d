package dev.beldazo.ultimatebattle.client.anim;

import dev.beldazo.ultimatebattle.client.BattleClient;
import dev.beldazo.ultimatebattle.server.ValkyrieMoves;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Valkyrie move animations.
 */
public final class ValkyrieAnims {

    /**
     * Only static poses and factories live here; no instances are made.
     */
    private ValkyrieAnims() {
    }

    /** Sword guard: both blades angled across the body, legs apart. */
    public static final BodyPose GUARD = BodyPose.NEUTRAL
            .rArm(-0.35F, 0.12F, 0.16F).lArm(-0.12F, -0.1F, -0.32F)
            .body(0.05F, 0F, 0F).rLeg(-0.1F, 0F, 0.05F).lLeg(-0.34F, 0F, -0.04F)
            .knees(0.38F, 0.92F);

    /**
     * Airborne posture: swords sweep back and legs tuck in proportion to horizontal speed, with a
     * small sine sway on the legs and a lean driven by vertical speed while off the ground.
     */
    public static BodyPose hover(int entityId, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        Entity entity = mc.level == null ? null : mc.level.getEntity(entityId);
        float t = BattleClient.now(partialTick);
        // These defaults stand for a grounded, motionless entity and are kept when the level or
        // entity is missing or the entity is not a LivingEntity. With move, sway and rise all at
        // 0, the limb values below equal GUARD's, so a change to one base number should be matched
        // in the other.
        float speed = 0F, vy = 0F;
        boolean onGround = true;
        if (entity instanceof LivingEntity living) {
            double hx = living.getX() - living.xo;
            double hz = living.getZ() - living.zo;
            // This is the distance covered since the previous tick, from the current and previous
            // positions, not a velocity field.
            speed = (float) Math.sqrt(hx * hx + hz * hz);   // blocks/tick horizontal
            vy = (float) (living.getY() - living.yo);
            onGround = living.onGround();
        }
        // Full speed is 0.26 blocks per tick. For example, 0.13 gives a move of 0.5, and anything
        // at or above 0.26 is capped at 1.
        float move = Mth.clamp(speed / 0.26F, 0F, 1F);      // 0 standing -> 1 at full speed
        float airborne = onGround ? 0F : 1F;
        // Small leg sway; opposite signs on the two legs give a scissor motion.
        float sway = 0.05F * (float) Math.sin(t * 0.33F) * 1F;
        // Vertical speed is scaled by 0.30 blocks per tick and capped at ±1, so 0.15 up gives 0.5.
        // On the ground, airborne is 0 and rise is always 0.
        float rise = airborne * Mth.clamp(vy / 0.30F, -1F, 1F); // climb lifts the legs, dive trails them

        // Head angles are NaN. Swords sweep back as she speeds up; legs tuck up and kick back.
        return BodyPose.NEUTRAL.head(Float.NaN, Float.NaN, Float.NaN)
                .rArm(-0.35F - 0.25F * move, 0.12F, 0.16F + 0.20F * move)
                .lArm(-0.12F + 0.30F * move, -0.10F, -0.32F - 0.25F * move)
                .body(0.05F + 0.22F * move, 0F, 0F)
                .rLeg(-0.10F + 0.50F * move + sway + 0.15F * rise, 0F, 0.05F)
                .lLeg(-0.34F + 0.62F * move - sway + 0.25F * rise, 0F, -0.04F)
                .knees(0.38F + 0.32F * move + 0.10F * sway, 0.92F + 0.20F * move - 0.10F * sway)
                .root(9F * move, 0F, 0F, 0F);
    }

    // ---------------- building blocks ----------------

    private static Anim strike(BodyPose windup, BodyPose impact, BodyPose follow, float hitT, float endT) {
        // The wind-up lands at the later of hitT - 1.2 and half of hitT, so short hits keep it
        // after the key at 0. With hitT 2, max(0.8, 1.0) gives 1.0; with hitT 6, max(4.8, 3.0)
        // gives 4.8. The follow key is at hitT + 2.5, so endT must exceed 2.5 for the return to
        // guard to come last.
        return new Anim().fadeIn(0).key(0, GUARD)
                .key(Math.max(hitT - 1.2F, hitT * 0.5F), windup, Anim.Ease.OUT)
                .key(hitT, impact, Anim.Ease.SNAP)
                .key(hitT + 2.5F, follow, Anim.Ease.BACK)
                .key(hitT + endT, GUARD, Anim.Ease.SMOOTH);
    }

    // ---------------- the four basic-combo swings ----------------

    public static Anim basic(int seq, int hitT, int endT) {
        BodyPose B = GUARD;
        Anim a;
        // Only 0, 1 and 2 are matched explicitly. Every other seq, including 3 and negative
        // values, plays the finisher.
        switch (seq) {
            // sweep: cross-body wind-up right -> hard level slash left -> overswing right
            case 0 -> a = strike(
                    B.rArm(-0.30F, -1.05F, 0.65F).lArm(-0.40F, 0.30F, -0.20F)
                            .body(0.20F, -0.45F, 0F).rLeg(0.40F, 0F, 0.05F).lLeg(0.20F, 0F, -0.05F)
                            .root(14F, 0F, 0F, -0.10F),
                    B.rArm(-2.65F, 0.75F, 0.30F).lArm(-0.20F, -0.20F, -0.60F)
                            .body(-0.10F, 0.45F, 0F).rLeg(-0.25F, 0F, 0.05F).lLeg(0.30F, 0F, -0.05F)
                            .root(-6F, 0F, 0F, 0.12F),
                    B.rArm(-2.85F, 0.95F, 0.40F).lArm(-0.20F, -0.20F, -0.70F)
                            .body(-0.12F, 0.50F, 0F).rLeg(-0.20F, 0F, 0.05F).lLeg(0.35F, 0F, -0.05F)
                            .root(-8F, 0F, 0F, 0.15F),
                    hitT, endT);
            // spin: wind-up -> flat spin strike -> full turn
            case 1 -> {
                BodyPose up = B.rArm(-1.35F, 1.15F, 0.25F).lArm(-0.60F, -0.40F, -0.40F)
                        .body(0.05F, 0.55F, 0F).rLeg(0.30F, 0F, 0.08F).lLeg(-0.20F, 0F, -0.05F)
                        .root(4F, 0F, -40F, 0.05F);
                BodyPose spin = B.rArm(-1.55F, -0.95F, 0.15F).lArm(-0.30F, 0.00F, -1.20F)
                        .body(0.10F, -0.40F, 0F).rLeg(0.35F, 0F, 0.25F).lLeg(0.10F, 0F, -0.25F)
                        .root(-4F, -14F, 300F, 0.18F);
                // Same limbs as spin; only the root values change, pushing the turn to a full 360.
                BodyPose sMax = spin.root(-2F, -8F, 360F, 0.12F);
                // Unlike strike, the wind-up key here sits at hitT - 1.2 with no lower bound, so a
                // hitT of 1.2 or less puts it at or before the key at 0. The third root value
                // reaches 360 by hitT + 2.5. The HOLD key 0.01 later resets it to 0, which is the
                // same facing, so the SMOOTH blend back to guard starts from 0 rather than winding
                // back through a full turn.
                a = new Anim().fadeIn(0).key(0, B)
                        .key(hitT - 1.2F, up, Anim.Ease.OUT)
                        .key(hitT, spin, Anim.Ease.SNAP)
                        .key(hitT + 2.5F, sMax, Anim.Ease.BACK)
                        .key(hitT + 2.51F, sMax.root(-2F, -8F, 0F, 0.12F), Anim.Ease.HOLD) // snap the spin back to 0
                        .key(hitT + endT, B, Anim.Ease.SMOOTH);
            }
            // thrust: low right pull -> full opposite-side lunge -> recoil step
            case 2 -> a = strike(
                    B.rArm(0.30F, 0.20F, 0.40F).lArm(0.50F, 0.40F, -0.60F)
                            .body(0.10F, 0.70F, 0F).rLeg(0.20F, 0F, 0.10F).lLeg(0.30F, 0F, -0.10F)
                            .root(0F, 6F, -25F, 0F),
                    B.rArm(0.45F, -0.20F, 0.50F).lArm(-1.45F, -0.70F, -0.35F)
                            .body(0.15F, -0.60F, 0F).rLeg(0.40F, 0F, 0.15F).lLeg(-0.10F, 0F, -0.15F)
                            .root(4F, -10F, 35F, 0.06F),
                    B.rArm(0.40F, -0.30F, 0.50F).lArm(-1.30F, -0.95F, -0.30F)
                            .body(0.12F, -0.70F, 0F).rLeg(0.40F, 0F, 0.15F).lLeg(-0.10F, 0F, -0.15F)
                            .root(3F, -8F, 42F, 0.04F),
                    hitT, endT);
            // finisher: both arms raised overhead, then a crossed downward strike
            default -> {
                BodyPose guard = B.rArm(-3.00F, 0.15F, 0.10F).lArm(-2.90F, -0.15F, -0.10F)
                        .body(-0.20F, 0F, 0F).rLeg(-0.70F, 0F, 0.05F).lLeg(-0.35F, 0F, -0.05F)
                        .knees(1.40F, 1.00F).root(-12F, 0F, 0F, 0.10F);
                BodyPose crossX = B.rArm(-0.75F, -0.10F, 0.05F).lArm(-0.75F, 0.10F, -0.05F)
                        .body(0.50F, 0F, 0F).rLeg(-0.90F, 0F, 0.10F).lLeg(0.55F, 0F, -0.10F)
                        .knees(1.10F, 0.70F).root(16F, 0F, 0F, -0.25F);
                // The raise finishes at 3.0 and is held until hitT - 0.8, so hitT must be above
                // 3.8 for the hold to come after the raise. The follow key at hitT + 3.0 also
                // needs endT above 3.0.
                a = new Anim().fadeIn(0).key(0, B)
                        .key(3.0F, guard, Anim.Ease.OUT)
                        .hold(hitT - 0.8F)
                        .key(hitT, crossX, Anim.Ease.SNAP)
                        .key(hitT + 3.0F, crossX.root(12F, 0F, 0F, -0.18F), Anim.Ease.BACK)
                        .key(hitT + endT, B, Anim.Ease.SMOOTH);
            }
        }
        return a;
    }

    // ---------------- specials ----------------

    /**
     * Skyward Rend: crouch, rising sweep and a high slash; with {@code onGround} it continues into
     * a chain of follow-up slashes, a flip and a settle before returning to guard.
     */
    public static Anim skywardRend(boolean onGround) {
        BodyPose B = GUARD;
        BodyPose toes = B.rArm(0.55F, 0.25F, 0.35F).lArm(0.35F, -0.20F, -0.40F)
                .body(0.35F, 0F, 0F).rLeg(-0.80F, 0F, 0.10F).lLeg(-0.50F, 0F, -0.10F)
                .knees(1.35F, 1.05F).root(14F, 0F, 0F, -0.30F);
        BodyPose sweep = B.rArm(0.50F, 0.30F, 0.55F).lArm(0.60F, -0.20F, -0.50F)
                .body(0.25F, 0F, 0F).rLeg(0.55F, 0F, 0.05F).lLeg(0.75F, 0F, -0.05F)
                .root(48F, 0F, 0F, 0f); // release sweep — swords flung wide
        BodyPose lock = B.rArm(-2.95F, 0.60F, 0.25F).lArm(-0.30F, -0.30F, -0.80F)
                .body(-0.15F, 0.45F, 0F).rLeg(0.30F, 0F, 0.05F).lLeg(0.50F, 0F, -0.05F)
                .root(-14F, 0F, 0F, 0f);

        BodyPose tuck = B.rArm(-0.20F, 0.10F, 0.50F).lArm(-0.20F, -0.10F, -0.60F)
                .body(0F, 0F, 0F).rLeg(0.15F, 0F, 0.05F).lLeg(0.35F, 0F, -0.05F).root(-4F, 0F, 0F, 0F);
        Anim a = new Anim().fadeIn(1).key(0, B)
                .key(3.5F, toes, Anim.Ease.OUT)
                .key(5.5F, sweep, Anim.Ease.SMOOTH)
                .hold(9.0F)
                .key(10.0F, lock, Anim.Ease.SNAP)
                .key(12.5F, lock.root(-18F, 0F, 0F, 0.05F), Anim.Ease.BACK);
        // Both branches share the first 12.5 ticks and both end at 44 with the tuck held until 36.
        // The grounded chain is fitted between 14.5 and 33.0 rather than lengthening the move.
        if (!onGround) {
            return a.key(16.0F, tuck, Anim.Ease.SMOOTH)
                    .hold(36.0F)
                    .key(40.0F, B, Anim.Ease.SMOOTH).end(44F, 4F);
        }
        // ---- grounded finisher ----
        BodyPose windup = B.rArm(-1.60F, 1.05F, 0.30F).lArm(-0.40F, -0.30F, -0.50F)
                .body(0.05F, 0.55F, 0F).rLeg(0.25F, 0F, 0.10F).lLeg(0.10F, 0F, -0.10F)
                .root(-4F, 0F, -20F, 0F);
        BodyPose launch = B.rArm(-1.50F, -1.05F, 0.15F).lArm(-0.30F, 0.20F, -0.90F)
                .body(0.10F, -0.50F, 0F).rLeg(0.40F, 0F, 0.15F).lLeg(0.00F, 0F, -0.15F)
                .root(2F, -6F, 20F, 0F);
        BodyPose drop = B.rArm(-2.10F, 1.15F, 0.40F).lArm(-0.30F, -0.20F, -0.90F)
                .body(-0.05F, 0.55F, 0F).rLeg(0.00F, 0F, 0.05F).lLeg(0.45F, 0F, -0.05F)
                .root(-6F, 8F, -25F, 0F);
        BodyPose spin = B.rArm(-2.60F, 0.20F, 0.20F).lArm(-2.50F, -0.20F, -0.20F)
                .body(0.35F, 0F, 0F).rLeg(-1.40F, 0F, 0.10F).lLeg(-1.20F, 0F, -0.10F)
                .knees(1.60F, 1.50F).root(180F, 0F, 0F, 0f); // half flip
        BodyPose roll = B.rArm(-3.05F, 0.15F, 0.10F).lArm(-2.95F, -0.15F, -0.10F)
                .body(-0.20F, 0F, 0F).rLeg(0.10F, 0F, 0.05F).lLeg(0.30F, 0F, -0.05F).root(360F, 0F, 0F, 0f);
        BodyPose arc = B.rArm(-0.60F, -0.10F, 0.05F).lArm(-0.60F, 0.10F, -0.05F)
                .body(0.55F, 0F, 0F).rLeg(-0.50F, 0F, 0.10F).lLeg(0.40F, 0F, -0.10F).root(30F, 0F, 0F, 0f);
        // The keys continue in rising time order from the 12.5 key of the shared opening. At 26.0
        // the first root value reaches 360, and the HOLD key at 26.05 resets it to 0. This leaves
        // the facing unchanged but keeps the later blends toward arc and guard from unwinding the
        // whole flip.
        return a.key(14.5F, windup, Anim.Ease.SMOOTH)
                .key(16.0F, launch, Anim.Ease.SNAP)
                .key(18.0F, launch.root(2F, -6F, 26F, 0f), Anim.Ease.BACK)
                .key(20.0F, drop, Anim.Ease.SNAP)
                .key(21.5F, drop.root(-6F, 8F, -30F, 0f), Anim.Ease.BACK)
                .key(23.0F, drop.root(-2F, 0F, 0F, 0f), Anim.Ease.SMOOTH)
                .key(24.6F, spin, Anim.Ease.IN)
                .key(26.0F, roll, Anim.Ease.OUT)
                .key(26.05F, roll.root(0F, 0F, 0F, 0f), Anim.Ease.HOLD)     // full turn done, reset to 0
                .key(27.0F, arc, Anim.Ease.SNAP)
                .key(30.0F, arc.root(24F, 0F, 0F, 0f), Anim.Ease.LINEAR)
                .key(33.0F, tuck, Anim.Ease.SMOOTH)
                .hold(36.0F)
                .key(40.0F, B, Anim.Ease.SMOOTH).end(44F, 4F);
    }

    /**
     * Feather Gale: a trembling gather with both swords drawn in -> a wide outward sweep -> a held
     * spread -> a recoil and a settle back to guard.
     */
    public static Anim featherGale() {
        BodyPose B = GUARD;
        BodyPose pull = B.rArm(-1.25F, -0.75F, 0.10F).lArm(-1.25F, 0.75F, -0.10F)
                .body(0.35F, 0F, 0F).rLeg(-0.55F, 0F, 0.05F).lLeg(-0.40F, 0F, -0.05F)
                .knees(1.30F, 1.15F).root(8F, 0F, 0F, 0f);
        BodyPose slash1 = B.rArm(-0.35F, 0.00F, 1.45F).lArm(-0.35F, 0.00F, -1.45F)
                .body(-0.25F, 0F, 0F).rLeg(0.20F, 0F, 0.15F).lLeg(0.30F, 0F, -0.15F)
                .root(-10F, 0F, 0F, 0f);
        BodyPose slash2 = B.rArm(-0.50F, 0.00F, 1.00F).lArm(-0.40F, 0.00F, -1.00F)
                .body(-0.05F, 0F, 0F).rLeg(0.15F, 0F, 0.10F).lLeg(0.25F, 0F, -0.10F);
        BodyPose spent = B.rArm(0.55F, 0.00F, 0.90F).lArm(0.55F, 0.00F, -0.90F)
                .body(-0.20F, 0F, 0F).rLeg(0.10F, 0F, 0.10F).lLeg(0.20F, 0F, -0.10F)
                .root(-8F, 0F, 0F, 0f); // recoil
        BodyPose held = B.rArm(-1.30F, -0.60F, 0.20F).lArm(-1.30F, 0.60F, -0.20F)
                .body(0.30F, 0F, 0F).rLeg(0.35F, 0F, 0.05F).lLeg(0.45F, 0F, -0.05F).root(10F, 0F, 0F, 0f);
        // The return to guard keys at 44, and end is at 52.
        return new Anim().fadeIn(2).key(0, B)
                .key(5.0F, pull, Anim.Ease.OUT)
                .key(8.0F, pull.tremble(0.035F), Anim.Ease.LINEAR)
                .key(9.0F, slash1, Anim.Ease.SNAP)
                .key(13.0F, slash1.root(-6F, 0F, 0F, 0f), Anim.Ease.BACK)
                .key(19.0F, slash2, Anim.Ease.SMOOTH)
                .hold(26.0F)
                .key(30.0F, spent, Anim.Ease.OUT)
                .key(33.0F, held, Anim.Ease.SNAP)
                .key(38.0F, held.root(4F, 0F, 0F, 0f), Anim.Ease.SMOOTH)
                .key(44.0F, B, Anim.Ease.SMOOTH).end(52F, 4F);
    }

    /**
     * Valhalla Ascension ({@link ValkyrieMoves.ValhallaAscension}): ride the updraft, hang at the
     * apex, thrust both swords, rise overhead and smash down, then one slash per tick in
     * {@code STRIKES}, a somersault and a deep crouch before returning to guard.
     */
    public static Anim valhalla() {
        BodyPose B = GUARD;
        BodyPose updraft = B.rArm(0.50F, 0.20F, 0.40F).lArm(0.50F, -0.20F, -0.40F)   // brace for launch
                .body(0.35F, 0F, 0F).rLeg(-0.80F, 0F, 0.10F).lLeg(-0.50F, 0F, -0.10F)
                .knees(1.35F, 1.05F).root(12F, 0F, 0F, -0.30F);
        BodyPose apex = B.rArm(-1.60F, 0.25F, 0F).lArm(-1.60F, -0.25F, 0F)           // crest — arms forward
                .body(0.20F, 0F, 0F).rLeg(0.60F, 0F, 0.05F).lLeg(0.80F, 0F, -0.05F)
                .root(46F, 0F, 0F, 0f);
        BodyPose thrust = B.rArm(-1.30F, -0.55F, 0.05F).lArm(-1.30F, 0.55F, -0.05F)  // both blades drawn to skewer
                .body(0.10F, 0F, 0F).rLeg(0.30F, 0F, 0.05F).lLeg(0.45F, 0F, -0.05F)
                .root(-6F, 0F, 0F, 0f);
        BodyPose brace = thrust.body(-0.05F, 0F, 0F).rLeg(0.25F, 0F, 0.08F).lLeg(0.40F, 0F, -0.08F)
                .knees(0.50F, 0.80F).root(-16F, 0F, 0F, 0f);

        BodyPose overhead = B.rArm(-2.70F, -0.20F, 0.10F).lArm(-2.70F, 0.20F, -0.10F) // swords raised overhead
                .body(-0.20F, 0F, 0F).rLeg(0.15F, 0F, 0.08F).lLeg(0.30F, 0F, -0.08F)
                .root(-10F, 0F, 0F, 0f);
        BodyPose smite = B.rArm(-0.60F, 0F, 0.90F).lArm(-0.60F, 0F, -0.90F)          // downward smash,
                .body(0.35F, 0F, 0F).rLeg(0.50F, 0F, 0.10F).lLeg(0.30F, 0F, -0.10F)  // blades out
                .root(28F, 0F, 0F, 0f);
        BodyPose highSlash = B.rArm(-0.30F, 0.20F, 0.70F).lArm(-0.30F, -0.20F, -0.80F) // recovery between slashes
                .body(0.15F, 0F, 0F).rLeg(0.50F, 0F, 0.08F).lLeg(0.70F, 0F, -0.08F)
                .knees(0.70F, 0.90F).root(26F, 0F, 0F, 0f);

        BodyPose slashWindup = B.rArm(-2.80F, 0.65F, 0.30F).lArm(-0.60F, -0.30F, -0.50F)
                .body(0.10F, 0.50F, 0F).rLeg(0.40F, 0F, 0.10F).lLeg(0.60F, 0F, -0.10F)
                .knees(1.10F, 1.20F).root(36F, 0F, 0F, -0.15F);
        BodyPose slash = B.rArm(-1.20F, -1.15F, 0.30F).lArm(-0.40F, 0.40F, -0.90F)
                .body(0.30F, -0.55F, 0F).rLeg(0.60F, 0F, 0.15F).lLeg(0.30F, 0F, -0.15F)
                .knees(0.50F, 0.70F).root(52F, -10F, 20F, 0f);

        Anim a = new Anim().fadeIn(1).key(0, B)
                .key(1.5F, updraft, Anim.Ease.OUT)
                .key(5.0F, apex, Anim.Ease.SMOOTH)
                .hold(7.5F)
                .key(8.0F, thrust, Anim.Ease.SNAP)         // both swords pull to skewering
                .key(12.0F, brace, Anim.Ease.SMOOTH)
                .hold(40.0F)
                .key(44.0F, thrust.root(-4F, 0F, 0F, 0f), Anim.Ease.SMOOTH)
                .key(48.5F, overhead, Anim.Ease.OUT)
                .key(50.5F, smite, Anim.Ease.SNAP)
                .key(55.0F, highSlash, Anim.Ease.SMOOTH);

        // One slash per strike tick: wind up, snap through, follow through, recover.
        for (int t : ValkyrieMoves.ValhallaAscension.STRIKES) {
            // Each strike tick t adds keys from t - 2.5 to t + 6. Keys stay in rising order only
            // if the first tick is at least 57.5 (after the 55.0 key), consecutive ticks are at
            // least 8.5 apart, and the last tick is below 100, so its t + 6 key comes before the
            // dive key at 106.
            a.key(t - 2.5F, slashWindup, Anim.Ease.SMOOTH)
                    .key(t, slash, Anim.Ease.SNAP)
                    .key(t + 2.5F, slash.root(46F, -8F, 26F, 0f), Anim.Ease.BACK) // following through
                    .key(t + 6.0F, highSlash, Anim.Ease.SMOOTH);
        }

        // Dive with arms overhead, flip nearly upside down, then snap into a deep crouch.
        int diveT = 110, earthT = 116, totalT = 158;
        // The dive key sits at diveT - 4 (106), after the last strike's recovery. The crouch lands
        // at earthT + 1.5 (117.5) and is held until 138, then rises to guard at 148, ten ticks
        // before totalT.
        BodyPose dive = B.rArm(-3.05F, 0.15F, 0.10F).lArm(-2.95F, -0.15F, -0.10F)
                .body(-0.30F, 0F, 0F).rLeg(0.20F, 0F, 0.05F).lLeg(0.45F, 0F, -0.05F)
                .knees(0.80F, 1.10F).root(-14F, 0F, 0F, 0f);
        BodyPose flip = B.rArm(-3.10F, 0.05F, 0.08F).lArm(-3.00F, -0.05F, -0.08F)
                .body(0F, 0F, 0F).rLeg(0.05F, 0F, 0.02F).lLeg(0.10F, 0F, -0.02F)
                .knees(0.15F, 0.30F).root(162F, 0F, 0F, 0f);
        BodyPose crouch = B.rArm(-0.95F, -0.05F, 0.10F).lArm(0.10F, 0F, -0.70F)
                .body(0.40F, 0F, 0F).rLeg(-1.45F, 0F, 0.10F).lLeg(0.05F, 0F, -0.08F)
                .knees(1.45F, 1.55F).root(10F, 0F, 0F, -0.45F);

        return a.key(diveT - 4.0F, dive, Anim.Ease.SMOOTH)
                .key(diveT - 1.5F, flip, Anim.Ease.OUT)
                .hold(earthT - 0.5F)
                .key(earthT + 1.5F, crouch, Anim.Ease.SNAP)
                .hold(138F)                                    // hold the crouch
                .key(148F, B, Anim.Ease.SMOOTH)                // stand back up out of the crouch
                .end(totalT, 6F);
    }
}
