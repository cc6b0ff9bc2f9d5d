/*
 * Builds the client-side visuals for the abyss move set. Each nested Fx subclass turns one effect
 * payload into timed output keyed to its tick age: body-pose keyframes, beast-form frames, claw
 * growth, screen effects, shader passes, camera shake and particles. Paths and positions come from
 * the matching AbyssMoves classes, so the visuals follow the same arcs and tick timings as the
 * move logic. All nine effects feed the same "abyss" shader pass and are told apart by the first
 * P0 value, 1 to 9. The static helpers grow, blended, shrinking, flames and burning are shared for
 * overshoot scaling, clip blending and the burn-away that ends the beast form.
 */
package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.client.anim.Anim;
import dev.beldazo.ultimatebattle.client.anim.BodyPose;
import dev.beldazo.ultimatebattle.client.anim.Tilt;
import dev.beldazo.ultimatebattle.client.beast.BeastAnim;
import dev.beldazo.ultimatebattle.client.beast.BeastFrame;
import dev.beldazo.ultimatebattle.client.beast.BeastLocomotion;
import dev.beldazo.ultimatebattle.client.beast.BeastPoses;
import dev.beldazo.ultimatebattle.client.beast.BeastRenderer;
import dev.beldazo.ultimatebattle.client.beast.Claws;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;
import dev.beldazo.ultimatebattle.client.cine.Terrain;
import dev.beldazo.ultimatebattle.client.sword.Blade;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.server.AbyssMoves;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Client effects for the abyss moves: claw strikes, pounces, the beast form and its
 * cutscenes.
 */
public final class AbyssFx {
    /**
     * Colour of the violet screen flashes in the fusion, devour and revert effects.
     */
    private static final int VIOLET = 0xB026FF;
    /**
     * Vignette colour used to darken the frame edges during the claw, pounce, fusion and devour
     * effects.
     */
    private static final int NIGHT = 0x0A0014;

    /**
     * Cartoon overshoot growth: clamped normalized time climbs to a peak past full size
     * and settles back to it, so effects blow up with a snap instead of a linear swell.
     */
    static float grow(float t, float start, float peak, float hold, float end) {
        // Returns zero outside the open interval (start, end). The peak branch is only reached
        // when start < t < peak, and the last branch only when hold <= t < end, so neither
        // division can be by zero.
        if (t <= start || t >= end) {
            return 0F;
        }
        if (t < peak) {
            // u runs from -1 at start to 0 at peak. The cubic is 0 at u = -1 and 1 at u = 0, and
            // it tops out near 1.10 around u = -0.42. With RendingClaw's grow(t, 6, 8, 12, 18), t
            // = 7 gives u = -0.5 and 1 - 0.3375 + 0.425 = 1.0875.
            float u = (t - start) / (peak - start) - 1F;
            return 1F + 2.7F * u * u * u + 1.7F * u * u;
        }
        if (t < hold) {
            return 1F;
        }
        // After hold the size falls off by smoothstep, 1 - u²(3 - 2u), and reaches 0 at end. In
        // the same call, t = 15 gives u = 0.5 and a size of 0.5.
        float u = (t - hold) / (end - hold);
        return 1F - u * u * (3F - 2F * u);
    }

    private AbyssFx() {
    }

    /**
     * Neutral body pose that every keyframe set starts from and returns to; the chained setters
     * derive each variant pose from it.
     */
    private static final BodyPose P = BodyPose.NEUTRAL;

    /** Overhead claw strike on the target. */
    public static final class RendingClaw extends Fx {
        /**
         * LUNGE is the tick of the windup key. STRIKE is the tick of the slam key, and also the
         * tick of the shake, the impact screen effect and the hit time sent to the shader.
         */
        private static final int LUNGE = 5;
        private static final int STRIKE = 8;

        public RendingClaw(FxPayload d) {
            super(d);
            BodyPose rise = P.body(-0.1F, 0.6F, 0F).rArm(-2.7F, 0.35F, 0.45F).lArm(-0.6F, -0.3F, -0.25F)
                    .rLeg(0.35F, 0F, 0.08F).lLeg(-0.45F, 0F, -0.08F).root(-4F, 3F, 20F, -0.06F);
            BodyPose slam = P.body(0.45F, -0.65F, 0F).rArm(-0.55F, -0.95F, 0.7F).lArm(0.55F, 0.2F, -0.35F)
                    .rLeg(-0.85F, 0F, 0.15F).lLeg(0.75F, 0F, -0.12F).root(18F, -6F, -24F, -0.24F);
            BodyPose recover = slam.body(0.35F, -0.85F, 0F).rArm(-0.25F, -1.15F, 0.9F).root(12F, -4F, -32F, -0.18F);
            // Keyframes are in ticks: rise by 5, snap down at 8, recoil with back-easing at 12,
            // settle to neutral at 20, then end(28, 8) closes the clip.
            anim = new Anim().fadeIn(1F)
                    .key(0F, P)
                    .key(LUNGE, rise.tremble(0.03F), Anim.Ease.OUT)
                    .key(STRIKE, slam, Anim.Ease.SNAP)
                    .key(12F, recover, Anim.Ease.BACK)
                    .key(20F, P, Anim.Ease.SMOOTH)
                    .end(28F, 8F);
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int age) {
            // Fires once, on the exact tick of the slam key, centred on the aim point.
            if (age == STRIKE) {
                FxManager.shake(aim, 0.4F, 24D);
            }
        }

        @Override
        public Claws claws(float pt) {
            // Only the first claw grows: it starts at tick 6, overshoots to full size at STRIKE,
            // holds to 12 and is gone by 18. The second value stays 0.
            return new Claws(grow(age + pt, 6F, STRIKE, 12F, 18F), 0F);
        }

        @Override
        public boolean pins() {
            // Holds the caster in place through the strike and for three ticks after it, so
            // pinning ends at age 11.
            return age < STRIKE + 3;
        }

        @Override
        public void passes(Frame f, List<Pass> out) {
            float t = ticks(f);
            // The shader pass stops being emitted 22 ticks after the strike, once t exceeds 30.
            if (t > STRIKE + 22) {
                return;
            }
            out.add(new Pass("abyss", u -> {
                // Shader parameters: effect id 1, current time, a per-effect seed offset, and the
                // strike tick the shader times its hit against.
                u.f4("P0", 1, t, seedF * 30F, STRIKE);
                u.pos("Target", aim);
                u.dir("Facing", forward);
            }));
        }

        @Override
        public void screen(Frame f, ScreenFx out) {
            float t = ticks(f);
            epicImpact(out, t, STRIKE, aim, 0.6F);
            // The vignette rises over ticks 0..3, holds to 10 and is gone by 18, peaking at 0.35.
            out.vignette(NIGHT, 0.35F * window(t, 0F, 3F, 10F, 18F));
        }
    }

    /** Airborne leap at the target: crouch, launch, glide, dive. */
    public static final class FeralPounce extends Fx {
        /**
         * LEAP is the launch tick and LAND the touchdown tick. The airborne trail, claw growth,
         * pin time, shader hit time and landing shake are all measured from these two.
         */
        private static final int LEAP = 7;
        private static final int LAND = 17;

        public FeralPounce(FxPayload d) {
            super(d);
            BodyPose crouch = P.head(-0.35F, 0F, 0F).body(0.55F, 0F, 0F).rArm(0.55F, 0F, 0.35F)
                    .lArm(0.55F, 0F, -0.35F).rLeg(-0.75F, 0F, 0.12F).lLeg(-0.2F, 0F, -0.12F)
                    .root(14F, 0F, 0F, -0.38F);
            BodyPose leap = P.head(-0.2F, 0F, 0F).body(-0.15F, 0F, 0F).rArm(-2.85F, 0F, 0.35F)
                    .lArm(-2.85F, 0F, -0.35F).rLeg(0.45F, 0F, 0.1F).lLeg(-0.6F, 0F, -0.1F)
                    .root(-12F, 0F, 0F, 0F);
            BodyPose land = P.head(-0.3F, 0F, 0F).body(0.65F, 0F, 0F).rArm(-0.75F, -0.75F, 0.35F)
                    .lArm(-0.75F, 0.75F, -0.35F).rLeg(-1F, 0F, 0.15F).lLeg(-0.3F, 0F, -0.15F)
                    .root(24F, 0F, 0F, -0.45F);
            // The crouch trembles at tick 6 and the launch snaps in at 10. The arms swing forward
            // by 15, the landing pose snaps in at 17, holds to 23 and eases back to neutral at 33.
            anim = new Anim().fadeIn(1F)
                    .key(0F, P)
                    .key(LEAP - 1, crouch.tremble(0.03F), Anim.Ease.OUT)
                    .key(LEAP + 3, leap, Anim.Ease.SNAP)
                    .key(LAND - 2, leap.rArm(-2.6F, -0.3F, 0.2F).lArm(-2.6F, 0.3F, -0.2F), Anim.Ease.SMOOTH)
                    .key(LAND, land, Anim.Ease.SNAP)
                    .hold(23F)
                    .key(33F, P, Anim.Ease.SMOOTH)
                    .end(38F, 8F);
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int age) {
            if (age == LAND) {
                // The landing shake is centred on extra, the end point handed to the arc.
                FxManager.shake(extra, 0.6F, 30D);
            }
            // Trail particles follow the server-side arc on ticks 8 to 16, 0.8 above it. They are
            // skipped when mine is set.
            if (age > LEAP && age < LAND && !mine) {
                Vec3 p = AbyssMoves.FeralPounce.arc(origin, extra, age).add(0, 0.8, 0);
                particle(level, ParticleTypes.SQUID_INK, p, gauss(0.02), 0, gauss(0.02));
            }
        }

        @Override
        public Claws claws(float pt) {
            // Both claws grow from tick 14, peak at the landing tick 17, hold to 23 and retract by
            // 31.
            float g = grow(age + pt, LAND - 3F, LAND, LAND + 6F, LAND + 14F);
            return new Claws(g, g);
        }

        @Override
        public boolean pins() {
            // Pinned until four ticks after landing, that is while age is below 21.
            return age < LAND + 4;
        }

        @Override
        public void passes(Frame f, List<Pass> out) {
            float t = ticks(f);
            // The pass lasts until 56 ticks past landing, so it ends after t = 73.
            if (t > LAND + 56) {
                return;
            }
            out.add(new Pass("abyss", u -> {
                // Effect id 2. Unlike the claw strike, this effect also sends extra as the
                // caster-side point.
                u.f4("P0", 2, t, seedF * 30F, LAND);
                u.pos("Target", aim);
                u.pos("Caster", extra);
                u.dir("Facing", forward);
            }));
        }

        @Override
        public void screen(Frame f, ScreenFx out) {
            float t = ticks(f);
            // A small snap at the launch tick, one block above the start point, then the heavy
            // impact on the target at landing.
            snapImpact(out, t, LEAP, origin.add(0, 1, 0), 0.4F);
            epicImpact(out, t, LAND, aim, 0.8F);
            out.vignette(NIGHT, 0.35F * window(t, 0F, 3F, 19F, 29F));
        }
    }

    /**
     * Fusion cutscene: the caster turns into the beast, roars, dashes to the target and
     * strikes.
     */
    public static final class AbyssalFusion extends Fx {
        /**
         * Tick timeline of the cutscene: the beast appears at FUSE, roars from ROAR to ROAR_END,
         * strikes at XSLASH, and from END starts handing back to the caster's own locomotion.
         */
        private static final int FUSE = 16;
        private static final int ROAR = 26;
        private static final int ROAR_END = 44;
        private static final int DASH = 50;
        private static final int ARRIVE = 56;
        private static final int XSLASH = 62;
        private static final int END = 80;

        /**
         * This initializer runs after super(d), so it reads the extra already set by the
         * superclass constructor. The beast path and the late camera shots are built around this
         * point.
         */
        private final Vec3 front = extra;
        private final double height;

        public AbyssalFusion(FxPayload d) {
            super(d);
            Entity tgt = target();
            // The target's height feeds chest(); 1.8 is used when the target entity is not present
            // on this client.
            height = tgt != null ? tgt.getBbHeight() : 1.8;
            BodyPose raised = P.head(0.45F, 0F, 0F).body(0.45F, 0F, 0F).rArm(-1.35F, 0.85F, 0F)
                    .lArm(-1.35F, -0.85F, 0F).rLeg(-0.35F, 0F, 0.1F).lLeg(0.15F, 0F, -0.1F)
                    .root(10F, 0F, 0F, -0.12F);
            BodyPose settle = P.head(-0.6F, 0F, 0F).body(-0.3F, 0F, 0F).rArm(-0.4F, 0F, 1.2F)
                    .lArm(-0.4F, 0F, -1.2F)
                    .rLeg(0F, 0F, 0.2F).lLeg(0F, 0F, -0.2F)
                    .root(-10F, 0F, 0F, 0F);
            // The human pose only covers the build-up: it is raised by tick 6, trembles harder up
            // to 13, and snaps to the settle pose at FUSE. It ends two ticks later, after which
            // the beast frame takes over.
            anim = new Anim().fadeIn(2F)
                    .key(0F, P)
                    .key(6F, raised.tremble(0.02F), Anim.Ease.SMOOTH)
                    .key(FUSE - 3F, raised.tremble(0.08F), Anim.Ease.SMOOTH)
                    .key(FUSE, settle, Anim.Ease.SNAP)
                    .end(FUSE + 2F, 1F);
        }

        private Vec3 chest() {
            // Strike point at 60% of the target's height; a 1.8-tall target gives 1.08 above aim.
            return aim.add(0, height * 0.6, 0);
        }

        private Vec3 beastFeet(float t) {
            // Beast position at a given tick, taken from the server-side path so the camera and
            // screen effects track the same dash.
            return AbyssMoves.AbyssalFusion.casterPos(origin, front, t);
        }

        @Override
        public BeastFrame beast(float pt) {
            float t = age + pt;
            // No beast frame before FUSE; the human keyframes play then.
            if (t < FUSE) {
                return null;
            }
            float[] read = BeastAnim.sample(BeastPoses.OPENER, t);
            float yaw = data.yaw();
            // After END, the sampled opener clip blends over six ticks into the caster's live
            // locomotion pose and yaw, so control hands back without a jump. For example, t = 83
            // gives b = 0.5.
            if (t > END && caster() instanceof LivingEntity living) {
                float b = Mth.clamp((t - END) / 6F, 0F, 1F);
                read = BeastAnim.mix(read, BeastLocomotion.pose(living, pt), b);
                yaw = Mth.rotLerp(b, yaw, BeastLocomotion.yaw(living, pt));
            }
            // form runs from -1 to 0 over the eight ticks after FUSE and feeds the same cubic as
            // grow(). Scale is 0.35 at FUSE, about 1.065 near FUSE + 4.6, and 1.0 from FUSE + 8
            // on.
            float form = Mth.clamp((t - FUSE) / 8F, 0F, 1F) - 1F;
            // overshoot growth starting from about a third of full size
            float scale = 0.35F + 0.65F * (1F + 2.7F * form * form * form + 1.7F * form * form);
            // The last value ramps from 0 to 1 over the ten ticks after FUSE.
            return new BeastFrame(read, yaw, scale, Mth.clamp((t - FUSE) / 10F, 0F, 1F));
        }

        @Override
        public boolean pins() {
            // Pinned through the intro and until END, the tick where the hand-over blend starts.
            return inIntro() || age < END;
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int age) {
            if (age == FUSE) {
                FxManager.shake(origin, 0.7F, 50D);
            }
            if (age == ROAR) {
                FxManager.shake(origin, 1F, 70D);
            }
            // Aftershocks on every third tick of the roar: ticks 27, 30, 33, 36 and 39.
            if (age > ROAR && age < 40 && age % 3 == 0) {
                FxManager.shake(origin, 0.25F, 70D);
            }
            if (age == XSLASH) {
                FxManager.shake(aim, 0.8F, 50D);
            }
        }

        @Override
        public void passes(Frame f, List<Pass> out) {
            float t = ticks(f);
            // The pass runs until t = 100, past the 86-tick cutscene.
            if (t > 100F) {
                return;
            }
            Vec3 cf = casterFeet(f.partial());
            // Ramps in over FUSE..FUSE + 4. Its fall only starts at 120, so it stays full for the
            // whole life of the pass.
            float crossAmt = window(t, FUSE, FUSE + 4F, 120F, 121F);
            // The hit point is pulled 0.3 back from the chest along the facing direction.
            Vec3 strike = chest().add(forward.scale(-0.3));
            out.add(new Pass("abyss", u -> {
                u.f4("P0", 3, t, seedF * 30F, XSLASH);
                u.pos("Origin", origin);
                u.pos("Target", strike);
                u.pos("Caster", cf);
                u.dir("Facing", forward);
                // P1 tells the shader when the fusion and the roar start; P2 carries the cross
                // amount in its third slot.
                u.f4("P1", FUSE, ROAR, 0F, 0F);
                u.f4("P2", 0F, 0F, crossAmt, 0F);
            }));
        }

        @Override
        public void screen(Frame f, ScreenFx out) {
            float t = ticks(f);
            Vec3 underfoot = origin.add(0, 1.25, 0);
            Vec3 roarAt = origin.add(forward.scale(1.4)).add(0, 2.9, 0);
            // Two vignette layers. A darker one covers the build-up and is gone by FUSE + 3; a
            // lighter one runs from FUSE to END and is gone by END + 10.
            out.vignette(NIGHT,
                    0.55F * window(t, 0F, 6F, FUSE, FUSE + 3F)
                            + 0.3F * window(t, FUSE, FUSE + 4F, END, END + 10F));
            out.desaturate = Math.max(out.desaturate, 0.35F * window(t, 0F, 6F, FUSE, FUSE + 2F));
            epicImpact(out, t, FUSE, underfoot, 0.9F);
            out.flash(VIOLET, 0.3F * pulse(t, FUSE + 3F, 0.25F));
            epicImpact(out, t, ROAR, roarAt, 1F);
            // Roar envelope: it rises over ROAR..ROAR + 2 and falls over ticks 38..44. It drives
            // the shake, the aberration and the zoom.
            float roar = window(t, ROAR, ROAR + 2F, ROAR_END - 6F, ROAR_END);
            out.shake = Math.max(out.shake, 0.45F * roar);
            out.aberration = Math.max(out.aberration, 0.9F * roar);
            // The zoom wobbles between 60% and 100% of its amount, following a sine at 1.7 radians
            // per tick, and is aimed at roarAt.
            out.zoom(0.25F * roar * (0.6F + 0.4F * (float) Math.sin(t * 1.7F)), uv(roarAt));
            // Snap at tick 53, during the dash, placed where the beast path puts the beast on that
            // tick.
            snapImpact(out, t, ROAR + 27F, beastFeet(ROAR + 27F).add(0, 1.5, 0), 0.5F);
            epicImpact(out, t, XSLASH, chest(), 1F);
            out.flash(VIOLET, 0.25F * pulse(t, XSLASH + 3F, 0.3F));
        }

        @Override
        public int cutsceneLength() {
            // Six ticks longer than END, covering the final pull-out shot whose progress runs to
            // 86.
            return 86;
        }

        @Override
        public CameraPose camera(float t) {
            Vec3 fwd = forward;
            Vec3 right = this.right;
            Vec3 origin = this.origin;
            // Each branch is one camera shot chosen by t; p is the local 0..1 progress inside that
            // shot.
            if (t < FUSE) {
                // slow push-in on the caster while the transformation builds
                float p = CameraPose.smooth(CameraPose.span(t, 0F, FUSE));
                Vec3 eye = Terrain.above(
                        origin.add(fwd.scale(3.8 - 0.8 * p)).add(right.scale(1.0)).add(0, 1.2, 0), 0.3);
                return new CameraPose(eye, origin.add(0, 1.2, 0), 52F - 6F * p, -3F);
            }
            if (t < ROAR) {
                // pull back and up as the beast grows
                float p = CameraPose.easeOut(CameraPose.span(t, FUSE, ROAR));
                Vec3 eye = Terrain.above(
                        origin.add(fwd.scale(3 + 5 * p)).add(right.scale(1.2 + 2 * p)).add(0, 1 + 0.8 * p, 0),
                        0.3);
                return new CameraPose(eye, origin.add(0, 1.6 + 0.6 * p, 0), 58F + 6F * p, 0F);
            }
            if (t < ROAR_END) {
                // low wide shot looking up through the roar; the roll eases back
                float p = CameraPose.span(t, ROAR, ROAR_END);
                Vec3 eye = Terrain.above(
                        origin.add(fwd.scale(4.6 - 0.6 * p)).add(right.scale(-1.3)).add(0, 0.25, 0), 0.15);
                return new CameraPose(eye, origin.add(fwd.scale(0.6)).add(0, 3.2, 0), 76F, -8F + 4F * p);
            }
            // The dash shot lasts to tick 58. It looks at a point 30% of the way from the beast
            // towards the target.
            if (t < 58F) {
                // side view of the dash towards the target
                Vec3 feet = beastFeet(t);
                Vec3 eye = Terrain.above(
                        origin.lerp(front, 0.5).add(right.scale(7.5)).add(fwd.scale(-1)).add(0, 2, 0), 0.4);
                return new CameraPose(eye, feet.add(0, 1.8, 0).lerp(aim.add(0, 1, 0), 0.3), 58F, 0F);
            }
            // Strike shot from tick 58 to 70, drifting 0.6 further to the side as p grows.
            if (t < 70F) {
                // close shot past the target during the strike
                float p = CameraPose.span(t, 58F, 70F);
                Vec3 eye = aim.add(fwd.scale(1.8)).add(right.scale(3 + 0.6 * p)).add(0, 0.5, 0);
                return new CameraPose(Terrain.above(eye, 0.3),
                        front.add(0, 2.4, 0).lerp(chest(), 0.4), 66F, -5F);
            }
            // pull out behind the beast to hand control back
            float p = CameraPose.smooth(CameraPose.span(t, 70F, 86F));
            Vec3 eye = front.add(fwd.scale(-6 - 1.5 * p)).add(right.scale(1.8)).add(0, 3.6 + 0.6 * p, 0);
            return new CameraPose(Terrain.above(eye, 0.4),
                    front.add(fwd.scale(3)).add(0, 1.8, 0), 62F, 0F);
        }

    }

    /** Plays a beast clip, easing in from and back out to the caster's locomotion pose. */
    static BeastFrame blended(Fx fx, BeastAnim.Clip anim, float t, float len, float pt) {
        // The blend starts from the caster's live locomotion pose when the caster is a living
        // entity, otherwise from the beast rest pose at t.
        Entity caster = fx.caster();
        float[] from = caster instanceof LivingEntity living
                ? BeastLocomotion.pose(living, pt) : BeastAnim.rest(t);
        // The blend weight rises over the first three ticks and falls over the last five ticks of
        // len. With len = 20, t = 1.5 and t = 17.5 both give 0.5, t = 10 gives 1, and t = 20 gives
        // 0.
        float bw = Mth.clamp(t / 3F, 0F, 1F) * (1F - Mth.clamp((t - (len - 5F)) / 5F, 0F, 1F));
        float[] joint = BeastAnim.mix(from, BeastAnim.sample(anim, t), bw);
        float fromYaw = caster instanceof LivingEntity living
                ? BeastLocomotion.yaw(living, pt) : fx.data.yaw();
        // Yaw turns from the locomotion yaw (or the payload yaw) towards the payload yaw by the
        // same weight. Scale and the last value stay 1.
        return new BeastFrame(joint, Mth.rotLerp(bw, fromYaw, fx.data.yaw()), 1F, 1F);
    }

    /** Claw swipe glow; pins the caster briefly when the swipe lunges forward. */
    public static final class BeastSwipe extends Fx {
        private static final int HIT = 3;
        /**
         * A lunge means extra lies more than 0.2 blocks from origin, since 0.04 is that distance
         * squared. Only then is the caster pinned, for ages 0 to 3.
         */
        private final boolean lunge = extra.distanceToSqr(origin) > 0.04;

        public BeastSwipe(FxPayload d) {
            super(d);
        }

        @Override
        public boolean pins() {
            return lunge && age < 4;
        }

        @Override
        public boolean finished() {
            // Finishes once age exceeds 26, a few ticks after the pass stops at t > 23.
            return age > HIT + 23;
        }

        public float turn(float bodyRot, float partial) {
            // The body turns to the payload yaw over the first 1.5 ticks, holds until 7, and
            // swings back to bodyRot by 12.
            return Mth.rotLerp(window(age + partial, 0, 1.5F, 7, 12), bodyRot, data.yaw());
        }

        @Override
        public void passes(Frame f, List<Pass> out) {
            float t = ticks(f);
            if (t > HIT + 20) {
                return;
            }
            // aux.x is sent to the shader as the reach, in the first slot of P1.
            float reach = (float) aux.x;
            out.add(new Pass("abyss", u -> {
                u.f4("P0", 8, t, seedF * 30F, HIT);
                u.pos("Target", aim);
                u.dir("Facing", forward);
                u.f4("P1", reach, 0, 0, 0);
            }));
        }
    }

    /** Ground stomp burst at the origin. */
    public static final class BeastStomp extends Fx {
        public BeastStomp(FxPayload d) {
            super(d);
        }

        @Override
        public boolean pins() {
            // Never pins; the stomp is only a visual burst.
            return false;
        }

        @Override
        public boolean finished() {
            // Lives for 41 ticks, and its pass is emitted on every frame until then.
            return age > 40;
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int age) {
            if (age == 0) {
                // Shakes only on the first tick, at the stomp origin.
                FxManager.shake(origin, 0.5F, 30D);
            }
        }

        @Override
        public void passes(Frame f, List<Pass> out) {
            float t = ticks(f);
            out.add(new Pass("abyss", u -> {
                u.f4("P0", 6, t, seedF * 30F, 0F);
                u.pos("Target", origin);
                // 4.5 goes into the first P1 slot, the same slot where CraterPounce sends 5.5.
                u.f4("P1", 4.5F, 0F, 0F, 0F);
            }));
        }

        @Override
        public void screen(Frame f, ScreenFx out) {
            snapImpact(out, ticks(f), 0F, origin, 0.45F);
        }
    }

    /** Shrinks the beast and fades it out while it burns away. */
    static BeastFrame shrinking(float[] pose, float yaw, float form, float flame) {
        // c eases form from 0 to 1. Scale shrinks from 1 to 0.28 and the fourth value fades from 1
        // to 0, while flame is passed through; at c = 0.5, scale is 0.64.
        float c = CameraPose.smooth(form);
        return new BeastFrame(pose, yaw, 1F - 0.72F * c, 1F - c, flame);
    }

    /** Violet flame rising off the beast's joints, or around the caster without a frame. */
    static void flames(Fx fx, ClientLevel level, BeastFrame frame, float amount) {
        Minecraft mc = Minecraft.getInstance();
        Entity caster = fx.caster();
        // hidden from the caster's own first-person view
        if (amount <= 0.02F || caster == null
                || (fx.mine && mc.options.getCameraType().isFirstPerson()
                && !mc.gameRenderer.mainCamera().isDetached())) {
            return;
        }
        Vec3 base = caster.position();
        Vec3[] joints = frame != null ? BeastRenderer.joints(frame) : null;
        // Particles per call: 14 × amount when joint positions are used, 7 × amount around the
        // caster, rounded. An amount of 0.5 gives 7 or 4, since 3.5 rounds up.
        int count = Math.round((frame != null ? 14F : 7F) * amount);
        for (int i = 0; i < count; i++) {
            Vec3 p;
            if (joints != null) {
                // Joint positions are offsets added to the caster's position, so each particle
                // starts at a random joint with a small gaussian jitter.
                p = base.add(joints[fx.random.nextInt(joints.length)])
                        .add(fx.gauss(0.18), fx.gauss(0.12), fx.gauss(0.18));
            } else {
                // Without a frame, particles spawn on a ring of radius 0.18..0.34 around the
                // caster, between 0.1 and 1.8 blocks up.
                double angle = fx.random.nextDouble() * Mth.TWO_PI;
                double radius = 0.18 + 0.16 * fx.random.nextDouble();
                p = base.add(Math.cos(angle) * radius,
                        0.1 + 1.7 * fx.random.nextDouble(),
                        Math.sin(angle) * radius);
            }
            // Each particle rises at 0.012..0.037 with a small gaussian sideways drift.
            Fx.particle(level, UltimateBattle.VIOLET_FLAME, p,
                    fx.gauss(0.006), 0.012 + 0.025 * fx.random.nextDouble(), fx.gauss(0.006));
        }
    }

    /** Burn amount: rises from start and fades out some ticks after end. */
    static float burning(float t, float start, float end) {
        // Devour's burning(t, 88, 96) rises over 88..91, holds to 100 and fades over 100..112.
        // BeastRevert's burning(t, 0, 8) fades over 12..24.
        return Fx.window(t, start, start + 3, end + 4, end + 16);
    }

    /**
     * Devour cutscene: the beast tackles and bites the target, throws it, leaps after it,
     * catches it, slams it into the ground, roars and shrinks back to human form.
     */
    public static final class Devour extends Fx {
        /**
         * Tick timeline of the cutscene. RIPS holds the bite ticks shared with AbyssMoves.Devour,
         * and the camera reads its first four entries.
         */
        private static final int POUNCE = 6;
        private static final int TACKLE = 10;
        private static final int[] RIPS = AbyssMoves.Devour.RIPS;
        private static final int GRAB = 36;
        private static final int THROW = 39;
        private static final int LEAP = 42;
        private static final int CATCH = 50;
        private static final int DIVE = 55;
        private static final int SLAM = 60;
        private static final int ROAR = 70;
        private static final int ROAR_END = 84;
        private static final int SHRINK = 88;
        private static final int TURN = 96;
        private static final int HUMAN = 106;

        /**
         * These aliases read inherited fields after super(d). start begins the target's path, down
         * is the ground impact point, and front is where the beast stands for camera and effects.
         */
        private final Vec3 start = aux;
        private final double height;
        /** Where the thrown target is caught in the air. */
        private final Vec3 top;
        private final Vec3 down = aim;
        private final Vec3 front = extra;
        /**
         * Half the target's height, or 0.9 if the target entity is not on this client.
         */
        private final double half;

        /** A piece of rubble thrown up by the impacts. */
        private record Debris(Vec3 from, int at, Vec3 out, double speed,
                double up, float size, Vec3 axis, float spin) {
        }

        private final Debris[] debris;
        private final ItemStack rubble;

        private static final Vec3 UP = new Vec3(0, 1, 0);

        public Devour(FxPayload d) {
            super(d);
            Entity tgt = target();
            half = (tgt != null ? tgt.getBbHeight() : 1.8) * 0.5;
            // Height is decoded from the payload ids by AbyssMoves.Devour and combined with half
            // to find the catch point top.
            height = AbyssMoves.Devour.decode(d.ids());
            top = AbyssMoves.Devour.catchAt(down, forward, height, half);
            // 22 rubble pieces, each with a random horizontal direction: 6 burst around front at
            // LEAP, and 16 around down at SLAM.
            debris = new Debris[22];
            for (int i = 0; i < debris.length; i++) {
                boolean atSlam = i >= 6; // the first six burst at the leap, the rest at the slam
                double throwYaw = random.nextDouble() * Mth.TWO_PI;
                Vec3 out = new Vec3(Math.cos(throwYaw), 0, Math.sin(throwYaw));
                // Start offset along out is 0.6..2.0 for slam pieces and 0.8..1.8 for leap pieces.
                Vec3 from = (atSlam ? down : front).add(out.scale(atSlam ? 0.6 + random.nextDouble() * 1.4
                        : 0.8 + random.nextDouble()));
                // out is a unit horizontal vector, so its cross product with UP is never zero and
                // normalizes to the tumble axis.
                Vec3 axis = out.cross(UP).normalize();
                // Slam pieces fly faster (0.14..0.34 against 0.08..0.16), higher (0.32..0.66
                // against 0.2..0.35) and are bigger (0.45..0.85 against 0.3..0.7). Spin is
                // 0.25..0.6 radians per tick for both.
                debris[i] = new Debris(from, atSlam ? SLAM : LEAP, out,
                        atSlam ? 0.14 + 0.2 * random.nextDouble() : 0.08 + 0.08 * random.nextDouble(),
                        atSlam ? 0.32 + 0.34 * random.nextDouble() : 0.2 + 0.15 * random.nextDouble(),
                        (atSlam ? 0.45F : 0.3F) + 0.4F * random.nextFloat(),
                        axis, 0.25F + 0.35F * random.nextFloat());
            }
            // the rubble takes the block under the impact point
            ClientLevel cl = Minecraft.getInstance().level;
            // Falls back to cobbled deepslate when there is no level, or when the block half a
            // block under down has no item form, since asItem then gives air.
            Item soil = Items.AIR;
            if (cl != null) {
                soil = cl.getBlockState(BlockPos.containing(down.x, down.y - 0.5, down.z)).getBlock().asItem();
            }
            rubble = new ItemStack(soil == Items.AIR ? Items.COBBLED_DEEPSLATE : soil);
            BodyPose raised = P.head(0.45F, 0F, 0F).body(0.45F, 0F, 0F).rArm(-0.55F, 0F, 0.15F)
                    .lArm(-0.35F, 0F, -0.3F).rLeg(-1.25F, 0F, 0.1F).lLeg(-0.15F, 0F, -0.1F)
                    .root(18F, 0F, 0F, -0.5F);
            BodyPose settle = P.head(-0.1F, 0F, 0F).body(0.2F, 0F, 0F).rArm(-0.2F, 0F, 0.35F)
                    .lArm(-0.2F, 0F, -0.35F).rLeg(-0.5F, 0F, 0.1F).lLeg(0.1F, 0F, -0.1F)
                    .root(6F, 0F, 0F, -0.22F);
            // fadeIn(0) because the effect opens in beast form. The human pose holds raised until
            // 100, settles, reaches neutral at HUMAN and ends six ticks later.
            anim = new Anim().fadeIn(0F)
                    .key(0F, raised)
                    .key(HUMAN - 6F, raised, Anim.Ease.SMOOTH)
                    .key(HUMAN - 2F, settle, Anim.Ease.SMOOTH)
                    .key(HUMAN, P, Anim.Ease.SMOOTH)
                    .end(HUMAN + 6F, 6F);
        }

        private Vec3 targetFeet(float t) {
            // The target path comes from the server-side move, so client and server agree on where
            // the target is on each tick.
            return AbyssMoves.Devour.targetPos(start, down, front, forward, data.yaw(), height, half, t);
        }

        private Vec3 targetMid(float t) {
            // lying flat while carried and after the slam
            boolean lying = t >= 13F && t < THROW || t >= SLAM;
            // Mid-body point: 0.3 up while lying, half the height otherwise.
            return targetFeet(t).add(0, lying ? 0.3 : half, 0);
        }

        private Vec3 beastFeet(float t) {
            // Beast position from the server-side path, which is given the catch point top.
            return AbyssMoves.Devour.casterPos(origin, front, top, t);
        }

        @Override
        public boolean endsBeast() {
            return true;
        }

        @Override
        public BeastFrame beast(float pt) {
            float t = age + pt;
            // From TURN on the human form is back, so no beast frame is returned.
            if (t >= TURN) {
                return null;
            }
            float[] read = BeastAnim.sample(BeastPoses.DEVOUR, t);
            // From SHRINK to TURN, form runs 0..1 over those eight ticks while the burn rises.
            if (t >= SHRINK) {
                return shrinking(read, data.yaw(), (t - SHRINK) / 8F,
                        burning(t, SHRINK, TURN));
            }
            // Extra yaw from the move's spin curve turns the beast through the sequence.
            float yaw = data.yaw() + AbyssMoves.Devour.spin(t);
            Entity caster = caster();
            if (t < 3F && caster instanceof LivingEntity living) { // quick spawn ease-in
                // b = t / 3, so at t = 1.5 the pose is halfway from locomotion to the clip.
                float b = t / 3F;
                read = BeastAnim.mix(BeastLocomotion.pose(living, pt), read, b);
                yaw = Mth.rotLerp(b, BeastLocomotion.yaw(living, pt), yaw);
            }
            return new BeastFrame(read, yaw, 1F, 1F);
        }

        @Override
        public BodyPose pose(float pt) {
            // No body pose before TURN, while the beast frame is drawn; the human animation only
            // applies afterwards.
            return age >= TURN ? super.pose(pt) : null;
        }

        @Override
        public float burn(float pt) {
            return burning(age + pt, SHRINK, TURN);
        }

        @Override
        public Claws claws(float pt) {
            // Claws flash out on the human form over 98..99.5, hold to 102 and retract by 105.
            // Returns null while the size is zero.
            float g = window(age + pt, TURN + 2F, TURN + 3.5F, TURN + 6F, TURN + 9F);
            return g > 0 ? new Claws(g, g) : null;
        }

        @Override
        public boolean pins() {
            // Pinned until HUMAN = 106, four ticks short of the cutscene length.
            return inIntro() || age < HUMAN;
        }

        /** Tumbles the grabbed target through the bites, the throw and the slam. */
        @Override
        public Tilt tilt(int entityId, float pt) {
            // Only the target entity is tilted; any other id gets null.
            if (entityId != data.target()) {
                return null;
            }
            float t = age + pt;
            // Lift is half the height minus 0.25, for example 0.65 for a 1.8-tall target.
            float lift = (float) half - 0.25F;
            // GRAB - 23 is tick 13, where targetMid() starts treating the target as lying. Moving
            // GRAB shifts the end of the knock-down away from it.
            if (t < TACKLE) {
                return null; // not grabbed yet
            }
            if (t < GRAB - 23) { // knocked over onto its back
                // Knock-down over ticks 10..13 with easeOut.
                float p = CameraPose.easeOut((t - TACKLE) / 3F);
                return new Tilt(-90F * p, 0F, 0.5F, lift * p);
            }
            if (t < THROW) { // pinned: jolted by each bite, sinking just before the throw
                float roll = 0F;
                for (int i = 0; i < RIPS.length; i++) {
                    float since = t - RIPS[i];
                    // Each bite jolts for six ticks with a roll of 14·e^(-0.7·since), alternating
                    // side per bite; since = 1 gives about 6.95 degrees. A later bite still in
                    // range overrides an earlier one.
                    if (since >= 0 && since < 6F) {
                        roll = (i % 2 == 0 ? 1F : -1F) * 14F * (float) Math.exp(-since * 0.7F);
                    }
                }
                // Between GRAB and THROW the lift drops by 0.1 per tick, up to 0.3.
                float sink = t >= GRAB ? 0.3F * ((t - GRAB) / 3F) : 0F;
                return new Tilt(-90F, roll, 0.5F, lift - sink);
            }
            if (t < CATCH) { // thrown: spinning through the air
                float p = CameraPose.easeOut((t - THROW) / (CATCH - THROW));
                // Over ticks 39..50 the first angle goes from -90 to -720, which is 630 degrees of
                // spin.
                return new Tilt(-90F - 630F * p, 0F, 0.5F, 0F);
            }
            if (t < DIVE) { // caught: dangling
                // Sways ±14 degrees at 1.3 radians per tick while held.
                return new Tilt(10F, 14F * (float) Math.sin((t - CATCH) * 1.3F), 0.5F, 0F);
            }
            if (t < SLAM) { // turned face-down for the slam
                float p = CameraPose.smooth((t - DIVE) / (SLAM - DIVE));
                // The first angle goes from 10 to 90 between DIVE and SLAM, while the lift rises
                // to full.
                return new Tilt(10F + 80F * p, 0F, 0.5F, lift * p);
            }
            // p measures six ticks from SLAM + 18, ticks 78..84, so the righting ends exactly at
            // ROAR_END.
            float p = CameraPose.smooth((t - SLAM - 18F) / 6F);
            if (t < ROAR_END) { // face-down in the crater, then righted before the roar ends
                return new Tilt(90F * (1F - p), 0F, 0.5F, (lift + 0.12F) * (1F - p));
            }
            return null;
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int age) {
            // The shake timeline mirrors the screen impacts. It covers the pounce, the tackle and
            // every bite (the last one stronger), then the throw, leap, catch and slam. The roar
            // follows with aftershocks on ticks 72, 75 and 78, and the turn comes last.
            if (age == POUNCE) {
                FxManager.shake(origin, 0.3F, 40D);
            }
            if (age == TACKLE) {
                FxManager.shake(down, 0.7F, 50D);
            }
            for (int i = 0; i < RIPS.length; i++) {
                if (age == RIPS[i]) {
                    FxManager.shake(down, i == RIPS.length - 1 ? 0.55F : 0.35F, 40D);
                }
            }
            if (age == THROW || age == LEAP) {
                FxManager.shake(front, 0.45F, 50D);
            }
            if (age == CATCH) {
                FxManager.shake(top, 0.5F, 60D);
            }
            if (age == SLAM) {
                FxManager.shake(down, 1.2F, 80D);
            }
            if (age == ROAR) {
                FxManager.shake(front, 0.9F, 70D);
            }
            if (age > ROAR && age < 80 && age % 3 == 0) {
                FxManager.shake(front, 0.25F, 70D);
            }
            if (age == TURN) {
                FxManager.shake(front, 0.3F, 30D);
            }
            if (age >= SHRINK) {
                // beast(0) returns null from TURN on, so after that the flames ring the caster
                // instead of the joints. burn(0) fades them out by tick 112.
                flames(this, level, beast(0F), burn(0F));
            }
        }

        @Override
        public void blades(float pt, List<Blade> out) {
            float t = age + pt;
            // Each piece follows a launch under constant gravity: horizontal = from + out·speed·e,
            // height = up·e - ½·g·e² + size·0.4.
            double g = 0.06; // gravity per tick squared
            for (Debris d : debris) {
                float since = t - d.at();
                if (since < 0) {
                    continue;
                }
                // The height term returns to 0 at e = 2·up/g; up = 0.32 gives about 10.7 ticks. e
                // is capped there, so the piece rests at launch height.
                double soar = 2 * d.up() / g; // ticks until it falls back to launch height
                double e = Math.min(since, soar);
                // after lying a while it sinks out of sight
                double reentry = Mth.clamp((since - soar - 26) / 14, 0, 1);
                if (reentry >= 1) {
                    continue;
                }
                Vec3 pos = d.from().add(d.out().scale(d.speed() * e))
                        .add(0, d.up() * e - 0.5 * g * e * e + d.size() * 0.4
                                - d.size() * reentry, 0);
                double a = d.spin() * e;
                // The piece's forward axis tips from straight up towards out by the spin angle.
                Vec3 fwd = UP.scale(Math.cos(a)).add(d.out().scale(Math.sin(a)));
                out.add(new Blade(pos, fwd, d.axis(), d.size(), false, rubble));
            }
        }

        @Override
        public void passes(Frame f, List<Pass> out) {
            float t = ticks(f);
            // The pass runs until t = 120, past the 110-tick cutscene.
            if (t > 120F) {
                return;
            }
            Vec3 cf = casterFeet(f.partial());
            float[] pts = pts(24);
            for (int i = 0; i < RIPS.length; i++) {
                // The point slots hold each bite point, 0.45 above down, with its tick; slots 4
                // and 5 hold the catch and dive points.
                put(pts, i, rel(f, down.add(0, 0.45, 0)), RIPS[i]);
            }
            put(pts, 4, rel(f, targetMid(CATCH)), CATCH);
            put(pts, 5, rel(f, targetMid(DIVE)), DIVE);
            // The mouth point follows the target until SLAM, then stays where the target lay at
            // the slam.
            Vec3 mouth = rel(f, targetMid(Math.min(t, SLAM)));
            Vec3 overhead = front.subtract(forward.scale(0.25)).add(0, 4, 0);
            // reveal ramps in over the first tick and fades over SHRINK..TURN.
            float reveal = window(t, 0F, 1F, SHRINK, TURN);
            out.add(new Pass("abyss", u -> {
                u.f4("P0", 7, t, seedF * 30F, SLAM);
                u.pos("Origin", overhead);
                u.pos("Target", down);
                u.pos("Caster", cf);
                u.dir("Facing", forward);
                // P1 and P2 pass the key ticks the shader times its stages against, with reveal in
                // the third slot of P2.
                u.f4("P1", TACKLE, CATCH, ROAR, TURN);
                u.f4("P2", THROW, DIVE, reveal, 0F);
                u.f4("P3", (float) mouth.x, (float) mouth.y, (float) mouth.z, 0F);
                u.vec4s("Pts", pts);
            }));
        }

        @Override
        public void screen(Frame f, ScreenFx out) {
            float t = ticks(f);
            Vec3 maw = down.add(0, 0.4, 0);
            // The vignette ramps in over four ticks, holds through the roar and fades by tick 102.
            out.vignette(NIGHT, 0.35F * window(t, 0F, 4F, ROAR_END, 102F));
            snapImpact(out, t, POUNCE, origin.add(0, 1.5, 0), 0.3F);
            epicImpact(out, t, TACKLE, maw, 0.7F); // tackle
            for (int i = 0; i < RIPS.length; i++) {
                boolean last = i == RIPS.length - 1;
                if (last) { // the final bite gets impact frames
                    impactFrames(out, t, RIPS[i], maw, 1, 3);
                }
                snapImpact(out, t, RIPS[i], maw, last ? 0.75F : 0.5F);
            }
            snapImpact(out, t, THROW, maw, 0.45F);
            // Speed lines ride the thrown target from THROW until just before CATCH.
            out.speedLines(0.8F * window(t, THROW, THROW + 1F, CATCH - 2F, CATCH), uv(targetMid(t)));
            snapImpact(out, t, CATCH, targetMid(CATCH), 0.65F); // the catch
            // dive towards the ground, building into the slam
            float falling = window(t, DIVE, DIVE + 1F, SLAM, SLAM + 0.5F);
            out.speedLines(falling, uv(down));
            out.zoom(0.25F * falling, uv(down));
            out.aberration = Math.max(out.aberration, 0.7F * falling);
            epicImpact(out, t, SLAM, maw, 1F); // slam
            out.flash(VIOLET, 0.4F * pulse(t, SLAM + 3F, 0.2F));
            Vec3 hover = front.add(0, 4, 0);
            // Roar envelope: it rises over 70..72 and falls over 79..84.
            float roar = window(t, ROAR, ROAR + 2F, ROAR_END - 5F, ROAR_END);
            out.shake = Math.max(out.shake, 0.4F * roar);
            out.aberration = Math.max(out.aberration, 0.8F * roar);
            out.zoom(0.2F * roar * (0.6F + 0.4F * (float) Math.sin(t * 1.7F)), uv(hover));
            snapImpact(out, t, TURN, front.add(0, 1, 0), 0.35F);
            out.flash(VIOLET, 0.2F * pulse(t, TURN, 0.35F));
        }

        @Override
        public int cutsceneLength() {
            // Four ticks past HUMAN; the last shot's progress runs to 110.
            return 110;
        }

        @Override
        public CameraPose camera(float t) {
            Vec3 fwd = forward;
            Vec3 right = this.right;
            Vec3 origin = this.origin;
            Vec3 impact = down;
            Vec3 beast = front;
            // Each branch is one camera shot chosen by t; p is the local 0..1 progress inside that
            // shot.
            if (t < 7F) {
                // behind the caster looking at the target
                float p = CameraPose.smooth(CameraPose.span(t, 0F, 7F));
                Vec3 eye = origin.add(fwd.scale(-3.6 + 0.6 * p)).add(right.scale(2.2)).add(0, 1.7, 0);
                return new CameraPose(Terrain.above(eye, 0.3), impact.add(0, 1, 0), 60F - 4F * p, 0F);
            }
            if (t < 14F) {
                // wide side view of the tackle
                Vec3 eye = origin.lerp(impact, 0.55).add(right.scale(8.5)).add(0, 1.8, 0);
                Vec3 look = beastFeet(t).add(0, 1.6, 0).lerp(impact.add(0, 0.6, 0), 0.45);
                return new CameraPose(Terrain.above(eye, 0.3), look, 60F, 0F);
            }
            if (t < RIPS[3] + 3) {
                // a different angle for each bite
                int bite = t < RIPS[0] + 3 ? 0 : t < RIPS[1] + 3 ? 1 : t < RIPS[2] + 3 ? 2 : 3;
                // Bite 0 starts at 14, where the tackle shot ends; the later bite shots start two
                // ticks before their bite.
                float p = CameraPose.span(t, bite == 0 ? 14F : RIPS[bite] - 2, RIPS[bite] + 3);
                if (bite == 0) {
                    Vec3 eye = impact.add(fwd.scale(1.5)).add(right.scale(1.4)).add(0, 0.35, 0);
                    return new CameraPose(Terrain.above(eye, 0.25),
                            beast.add(fwd.scale(1)).add(0, 2.2, 0), 74F, -6F);
                }
                if (bite == 1) {
                    Vec3 eye = beast.add(fwd.scale(-1.2 + 0.4 * p)).add(right.scale(-1.8)).add(0, 5.4, 0);
                    return new CameraPose(Terrain.above(eye, 0.4), impact.add(0, 0.3, 0), 58F, 0F);
                }
                if (bite == 2) {
                    Vec3 eye = impact.add(fwd.scale(-0.6)).add(right.scale(4.4 - 0.6 * p)).add(0, 0.7, 0);
                    return new CameraPose(Terrain.above(eye, 0.3),
                            beast.add(0, 1.5, 0).lerp(impact, 0.5), 60F, 5F);
                }
                Vec3 eye = impact.add(fwd.scale(4.6 - 1.2 * p)).add(right.scale(-1.4)).add(0, 2.3, 0);
                return new CameraPose(Terrain.above(eye, 0.3),
                        beast.add(fwd.scale(1.2)).add(0, 1.8, 0), 64F, 0F);
            }
            if (t < LEAP) {
                // wide side view of the throw
                Vec3 eye = beast.lerp(impact, 0.5).add(right.scale(8)).add(0, 1.4, 0);
                Vec3 look = beast.add(0, 2, 0).lerp(targetMid(t), t < THROW ? 0.3 : 0.6);
                return new CameraPose(Terrain.above(eye, 0.3), look, 62F, 0F);
            }
            if (t < CATCH) {
                // low shot looking up at the leaping beast
                Vec3 eye = beast.add(fwd.scale(2.4)).add(right.scale(3.6)).add(0, 0.4, 0);
                return new CameraPose(Terrain.above(eye, 0.25),
                        beastFeet(t).add(0, 2.6, 0), 72F, -4F);
            }
            if (t < DIVE) {
                // orbit around the catch point
                float p = CameraPose.span(t, CATCH, DIVE);
                Vec3 look = top.add(0, 2.6, 0);
                // The orbit angle goes from 0 to 80 over the five ticks from CATCH to DIVE.
                Vec3 eye = CameraPose.orbit(look.add(right.scale(6.5)).add(fwd.scale(1)).add(0, 1.2, 0), look,
                        80.0 * p);
                return new CameraPose(eye, look, 64F, 0F);
            }
            if (t < SLAM + 2) {
                // low at the impact point, watching the dive come down
                Vec3 eye = impact.add(right.scale(5)).add(fwd.scale(3.4)).add(0, 0.6, 0);
                // The beast position is clamped to SLAM, so the aim holds at the impact for the
                // two extra ticks.
                Vec3 look = beastFeet(Math.min(t, SLAM)).add(0, 1.4, 0).lerp(impact, 0.35);
                return new CameraPose(Terrain.above(eye, 0.3), look, 74F, 0F);
            }
            if (t < 68F) {
                // high orbit over the crater
                float p = CameraPose.smooth(CameraPose.span(t, SLAM + 2F, 68F));
                // The orbit turns through -24 over ticks 62..68.
                Vec3 eye = CameraPose.orbit(impact.add(right.scale(9)).add(fwd.scale(-3)).add(0, 6, 0),
                        impact, -24.0 * p);
                return new CameraPose(Terrain.above(eye, 0.5), beast.lerp(impact, 0.5).add(0, 0.8, 0), 58F, 0F);
            }
            if (t < ROAR_END) {
                // low shot looking up at the roaring beast
                Vec3 eye = beast.add(fwd.scale(4.4 - 0.6 * CameraPose.span(t, 68F, ROAR_END)))
                        .add(right.scale(1.6)).add(0, 0.45, 0);
                return new CameraPose(Terrain.above(eye, 0.25), beast.add(0, 3.4, 0), 72F, -4F);
            }
            // closing in while the beast shrinks back
            float p = CameraPose.smooth(CameraPose.span(t, ROAR_END, 110F));
            Vec3 eye = beast.add(fwd.scale(5.4 - 1.4 * p)).add(right.scale(2.2 - 0.5 * p))
                    .add(0, 1.9 - 0.5 * p, 0);
            return new CameraPose(Terrain.above(eye, 0.3),
                    beast.add(0, 1.6 - 0.6 * p, 0), 58F, 0F);
        }
    }

    /** Shrinks the beast form back into the caster. */
    public static final class BeastRevert extends Fx {
        private static final int TURN = 8;
        /**
         * Crouch pose at index 32 of the beast pose table, blended into over the first four ticks.
         */
        private static final float[] CROUCH = BeastPoses.POSES[32];

        public BeastRevert(FxPayload d) {
            super(d);
        }

        @Override
        public boolean endsBeast() {
            return true;
        }

        @Override
        public BeastFrame beast(float pt) {
            float t = age + pt;
            // Only before TURN and with a living caster: the locomotion pose is mixed into CROUCH
            // and shrunk with form t / 8, so t = 4 gives form 0.5.
            if (!(t >= TURN) && caster() instanceof LivingEntity living) {
                return shrinking(BeastAnim.mix(BeastLocomotion.pose(living, pt), CROUCH,
                        CameraPose.smooth(t / 4F)), BeastLocomotion.yaw(living, pt), t / TURN, burn(pt));
            }
            return null;
        }

        @Override
        public float burn(float pt) {
            // The burn rises over 0..3, holds to 12 and fades over 12..24.
            return burning(age + pt, 0F, TURN);
        }

        @Override
        public Claws claws(float pt) {
            // Claws on the human form rise over 9..10.5, hold to 13 and are gone by 16.
            float g = window(age + pt, TURN + 1F, TURN + 2.5F, TURN + 5F, TURN + 8F);
            return g > 0 ? new Claws(g, g) : null;
        }

        @Override
        public boolean pins() {
            return false;
        }

        @Override
        public boolean finished() {
            // Ends once age exceeds 32, after the burn has faded by 24.
            return age > 32;
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int age) {
            if (age == TURN) {
                FxManager.shake(casterFeet(0F), 0.25F, 24D);
            }
            // Runs every tick; after TURN, beast(0) is null so the flames circle the caster.
            flames(this, level, beast(0F), burn(0F));
        }

        @Override
        public void passes(Frame f, List<Pass> out) {
            float t = ticks(f);
            Vec3 cf = casterFeet(f.partial());
            out.add(new Pass("abyss", u -> {
                // Effect id 9; only the caster's feet are needed.
                u.f4("P0", 9, t, seedF * 30F, TURN);
                u.pos("Caster", cf);
            }));
        }

        @Override
        public void screen(Frame f, ScreenFx out) {
            // Screen effects are added only when seenByCaster() holds.
            if (seenByCaster()) {
                float t = ticks(f);
                snapImpact(out, t, TURN, casterFeet(f.partial()).add(0, 1, 0), 0.3F);
                out.flash(VIOLET, 0.15F * pulse(t, TURN, 0.35F));
            }
        }
    }

    /** Ravage: three blows in a row, the last one heavy. */
    public static final class Ravage extends Fx {
        /**
         * Blow ticks come from the server move. Three are read here, and the third is the heavy
         * one.
         */
        private static final int[] HITS = AbyssMoves.Ravage.HITS;

        /**
         * Approach distance from aux.x, handed to AbyssMoves.Ravage.blow together with the blow
         * index to place each hit.
         */
        private final double approach = aux.x;

        public Ravage(FxPayload d) {
            super(d);
        }

        private Vec3 blow(int i) {
            return AbyssMoves.Ravage.blow(origin, forward, approach, i);
        }

        @Override
        public BeastFrame beast(float pt) {
            float t = age + pt;
            // Plays the RAVAGE clip for the skill's duration, easing in from and back out to
            // locomotion; returns null afterwards.
            return t < skill.duration ? blended(this, BeastPoses.RAVAGE, t, skill.duration, pt) : null;
        }

        @Override
        public boolean pins() {
            // Pinned until two ticks after the third blow.
            return age < HITS[2] + 2;
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int age) {
            for (int i = 0; i < HITS.length; i++) {
                if (age == HITS[i]) {
                    // The third blow shakes harder, 0.55 against 0.3.
                    FxManager.shake(blow(i), i == 2 ? 0.55F : 0.3F, 30D);
                }
            }
        }

        @Override
        public void passes(Frame f, List<Pass> out) {
            float t = ticks(f);
            // The pass runs until 40 ticks after the last blow.
            if (t > HITS[2] + 40) {
                return;
            }
            float[] pts = pts(24);
            for (int i = 0; i < HITS.length; i++) {
                // The first three point slots hold each blow point, made relative by rel, with its
                // tick.
                put(pts, i, rel(f, blow(i)), HITS[i]);
            }
            out.add(new Pass("abyss", u -> {
                u.f4("P0", 4, t, seedF * 30F, 0F);
                u.dir("Facing", forward);
                u.vec4s("Pts", pts);
            }));
        }

        @Override
        public void screen(Frame f, ScreenFx out) {
            float t = ticks(f);
            snapImpact(out, t, HITS[0], blow(0), 0.5F);
            snapImpact(out, t, HITS[1], blow(1), 0.5F);
            epicImpact(out, t, HITS[2], blow(2), 0.7F);
        }
    }

    /** Leap onto a point, cratering the ground on landing. */
    public static final class CraterPounce extends Fx {
        /**
         * Launch and landing ticks; AbyssMoves.CraterPounce.arc gives the path from origin to
         * extra between them.
         */
        private static final int LEAP = 6;
        private static final int LAND = 20;

        public CraterPounce(FxPayload d) {
            super(d);
        }

        @Override
        public BeastFrame beast(float pt) {
            float t = age + pt;
            return t < skill.duration ? blended(this, BeastPoses.CRATER, t, skill.duration, pt) : null;
        }

        @Override
        public boolean pins() {
            return age < LAND + 3;
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int age) {
            if (age == LAND) {
                FxManager.shake(extra, 0.8F, 40D);
            }
            // Ink trail on every second tick while airborne (ticks 8, 10, ..., 18), 1.5 above the
            // arc.
            if (age > LEAP && age < LAND && age % 2 == 0) {
                Vec3 p = AbyssMoves.CraterPounce.arc(origin, extra, age).add(0, 1.5, 0);
                particle(level, ParticleTypes.SQUID_INK, p, gauss(0.02), 0.0, gauss(0.02));
            }
        }

        @Override
        public void passes(Frame f, List<Pass> out) {
            float t = ticks(f);
            // The pass ends 60 ticks after landing, after t = 80.
            if (t > LAND + 60) {
                return;
            }
            out.add(new Pass("abyss", u -> {
                u.f4("P0", 5, t, seedF * 30F, LAND);
                u.pos("Target", extra);
                u.dir("Facing", forward);
                // 5.5 goes into the first P1 slot, where BeastStomp sends 4.5.
                u.f4("P1", 5.5F, 0F, 0F, 0F);
            }));
        }

        @Override
        public void screen(Frame f, ScreenFx out) {
            float t = ticks(f);
            snapImpact(out, t, LEAP, origin.add(0, 1.5, 0), 0.4F);
            // The landing impact is placed one block above extra.
            epicImpact(out, t, LAND, extra.add(0, 1, 0), 0.9F);
        }
    }
}
