/*
 * Client effects for three shadow moves, each an Fx subclass built from an FxPayload that picks
 * its animation. onTick fires one-off events (shakes, entity capture, particles) when whole-tick t
 * hits fixed beat ticks. Each frame, passes adds a "shadow" pass with that move's uniforms, and
 * screen pushes impacts, vignette and other grades into the shared ScreenFx. The three passes
 * share the shader name and differ in P0's first component: 1, 2 or 3. EclipseBarrage also drives
 * a cutscene camera and takes its strike ticks, lift and strike positions from the server-side
 * move class.
 */
package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.client.anim.Anims;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;
import dev.beldazo.ultimatebattle.client.cine.Terrain;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.server.ShadowMoves;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shadow-family move FX (ShadowMoves), built as {@link Fx} subclasses.
 */
public final class ShadowFx {
    private static final int VIOLET = 0xA070FF;

    private ShadowFx() {}

    /** Shadow step — trail to the reappearance point, kick after it. */
    public static final class ShadowStep extends Fx {
        /**
         * Beat ticks counted from the move's start: reappearance at 4, kick at 8.
         */
        private static final int APPEAR = 4;
        private static final int KICK = 8;
        private final Vec3 kickPoint;

        public ShadowStep(FxPayload payload) {
            super(payload);
            anim = Anims.shadowStep();
            // forward of the reappearance point, at chest height
            kickPoint = aim.add(forward.scale(1.2)).add(0, 1.0, 0);
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int t) {
            if (t == KICK) {
                FxManager.shake(kickPoint, 0.35f, 24.0);
            }
        }

        @Override
        public boolean pins() {
            // True only for ages 0 through 9.
            return age < 10;
        }

        @Override
        public void passes(Frame frame, List<Pass> out) {
            float t = ticks(frame);
            if (t > 26f) {
                return;
            }
            // Converted once per frame outside the lambda, which only captures the result.
            Vec3 kick = rel(frame, kickPoint);
            out.add(new Pass("shadow", u -> {
                // P0.y is t / 20, seconds at 20 ticks per second: tick 10 gives 0.5.
                u.f4("P0", 1.0f, t / 20f, 0.2f, 0.4f);
                u.pos("Origin", origin);
                u.pos("Target", aim);
                u.f4("P1", (float) kick.x, (float) kick.y, (float) kick.z, 1f);
            }));
        }

        @Override
        public void screen(Frame frame, ScreenFx fx) {
            float t = ticks(frame);
            snapImpact(fx, t, APPEAR, aim.add(0, 1, 0), 0.6f);
            epicImpact(fx, t, KICK, kickPoint, 0.7f);
            // Scaled by 0.35 before ScreenFx.vignette, which keeps it only if no stronger vignette
            // was set this frame.
            fx.vignette(0x10001E, window(t, 0, 2, KICK, 16) * 0.35f);
        }
    }

    /** Binding shadows — grab nearby living entities, then squeeze them. */
    public static final class ShadowBind extends Fx {
        private static final int RISE = 6;
        private static final int SQUEEZE = 48;
        private final List<LivingEntity> bound = new ArrayList<>();

        public ShadowBind(FxPayload payload) {
            super(payload);
            anim = Anims.shadowBind();
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int t) {
            // Capture runs once, at tick 6. The list then persists, and its entities are read
            // again each frame for their positions.
            if (t == RISE) {
                double range = 7.0;
                // The box reaches 7 blocks horizontally and 3 vertically around aim; the caster
                // and dead entities are filtered out.
                for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(aim, aim).inflate(range, 3.0, range),
                        e -> e.getId() != data.caster() && e.isAlive())) {
                    // The distance test trims the box corners: an entity at offset (6, 0, 6) is
                    // inside the box but 8.49 away, beyond 7.5, so it is left out. At most 12 are
                    // kept, in the order the level returns them.
                    if (entity.position().distanceTo(aim) <= range + 0.5 && bound.size() < 12) {
                        bound.add(entity);
                    }
                }
                FxManager.shake(aim, 0.3f, 24.0);
            }
            if (t == SQUEEZE) {
                FxManager.shake(aim, 0.45f, 24.0);
                for (LivingEntity entity : bound) {
                    // Eight ink particles per bound entity, one block above its feet.
                    for (int k = 0; k < 8; k++) {
                        particle(level, ParticleTypes.SQUID_INK,
                                entity.position().add(0, 1, 0),
                                gauss(0.15), gauss(0.1), gauss(0.15));
                    }
                }
            }
        }

        @Override
        public void passes(Frame frame, List<Pass> out) {
            float t = ticks(frame);
            if (t > 68f) {
                return;
            }
            float[] pts = pts(24);
            for (int i = 0; i < bound.size(); i++) {
                LivingEntity entity = bound.get(i);
                // Slot i gets bound entity i's interpolated position relative to the frame, with
                // its bounding-box height as the fourth value; at most 12 slots are filled.
                put(pts, i, rel(frame, entity.getPosition(frame.partial())), entity.getBbHeight());
            }
            out.add(new Pass("shadow", u -> {
                u.f4("P0", 2.0f, t / 20f, 0.3f, 2.4f);
                u.pos("Target", aim);
                // 7.0 equals the capture range used in onTick.
                u.f4("P1", 7.0f, 0f, 0f, 0f);
                u.vec4s("Pts", pts);
            }));
        }

        @Override
        public void screen(Frame frame, ScreenFx fx) {
            float t = ticks(frame);
            Vec3 chest = aim.add(0, 1, 0);
            snapImpact(fx, t, RISE, chest, 0.7f);
            epicImpact(fx, t, SQUEEZE, chest, 0.6f);
            fx.vignette(0x10001E, window(t, RISE, RISE + 4, SQUEEZE, SQUEEZE + 6) * 0.3f);
        }
    }

    /** Eclipse Barrage — appear, kick, strike series, axe and landing, with its own cutscene camera. */
    public static final class EclipseBarrage extends Fx {
        private static final int APPEAR = 10;
        private static final int KICK = 13;
        /** strike beats, shared with ShadowMoves */
        private static final int[] STRIKES = ShadowMoves.EclipseBarrage.STRIKES;
        private static final int ABOVE = 58;
        private static final int AXE = 62;
        private static final int LAND = 67;
        private final Vec3 front;
        private final double height;

        public EclipseBarrage(FxPayload payload) {
            super(payload);
            anim = Anims.eclipseBarrage();
            front = extra; // hover point in front of the target
            Entity target = target();
            // Falls back to 1.8 when target() returns null.
            height = target != null ? target.getBbHeight() : 1.8;
        }

        private Vec3 targetFeet(float t) {
            // Raises aim by the server-side lift curve at time t, so the drawn target height
            // follows the same formula.
            return aim.add(0, ShadowMoves.EclipseBarrage.lift(t), 0);
        }

        private Vec3 targetChest(float t) {
            // The chest sits at 0.6 of the target's height: 1.08 above the lifted feet for the 1.8
            // default.
            return targetFeet(t).add(0, height * 0.6, 0);
        }

        /** Chest point of strike {@code slot}. */
        private Vec3 strikeChest(int slot) {
            // Each strike position uses the feet height at that strike's own beat tick, not the
            // current tick, then rises one block.
            return ShadowMoves.EclipseBarrage.strikePos(
                            targetFeet(STRIKES[slot]), forward, slot)
                    .add(0, 1, 0);
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int t) {
            if (t == KICK) {
                FxManager.shake(targetChest(t), 0.6f, 40.0);
            }
            // Every strike tick gets a light 0.2 shake; the kick and landing use 0.6 and 1.0.
            for (int strike : STRIKES) {
                if (t == strike) {
                    FxManager.shake(targetChest(t), 0.2f, 40.0);
                }
            }
            if (t == LAND) {
                FxManager.shake(aim, 1.0f, 60.0);
            }
        }

        @Override
        public void passes(Frame frame, List<Pass> out) {
            float t = ticks(frame);
            // Passes continue to tick 127, past the 118-tick cutscene.
            if (t > 127f) {
                return;
            }
            float[] pts = pts(24);
            for (int i = 0; i < STRIKES.length; i++) {
                // Strike slots carry their beat tick in seconds as the fourth value; slots 8 and 9
                // hold the raised hover point and aim, with 0.
                put(pts, i, rel(frame, strikeChest(i)), STRIKES[i] / 20f);
            }
            put(pts, 8, rel(frame, front.add(0, 1, 0)), 0f);
            put(pts, 9, rel(frame, aim), 0f);
            Vec3 caster = casterFeet(frame.partial());
            Vec3 target = targetChest(t);
            Vec3 hover = rel(frame, front.add(forward.scale(0.8)).add(0, 1.2, 0));
            float band = window(t, STRIKES[0] - 4, STRIKES[0], AXE, AXE + 4);
            out.add(new Pass("shadow", u -> {
                // Unlike the other two moves, P0.y here is t in ticks, not seconds; P2 and P3.w
                // pass the beat ticks APPEAR, AXE, LAND and KICK.
                u.f4("P0", 3.0f, t, seedF * 30.0f, 0f);
                u.pos("Caster", caster);
                u.pos("Target", target);
                u.f4("P1", 0f, 0f, 0f, band);
                u.f4("P2", APPEAR, AXE, LAND, 1f);
                u.f4("P3", (float) hover.x, (float) hover.y, (float) hover.z, KICK);
                u.vec4s("Pts", pts);
            }));
        }

        @Override
        public void screen(Frame frame, ScreenFx fx) {
            float t = ticks(frame);
            Vec3 chest = targetChest(t);
            // Two terms are added: one weighted 0.5 with edges 0, 6, APPEAR and KICK, and one
            // weighted 0.35 from the first strike to the axe. The sum competes with other
            // vignettes by maximum.
            fx.vignette(0x0C0018,
                    window(t, 0, 6, APPEAR, KICK) * 0.5f
                            + window(t, STRIKES[0], STRIKES[0] + 3, AXE, AXE + 4) * 0.35f);
            // Math.max keeps a stronger desaturation from another source, such as stoppedWorld.
            fx.desaturate = Math.max(fx.desaturate,
                    window(t, STRIKES[0], STRIKES[0] + 3, AXE, AXE + 3) * 0.45f);
            snapImpact(fx, t, APPEAR, front.add(0, 1, 0), 0.7f);
            epicImpact(fx, t, KICK, targetChest(KICK), 0.7f);
            for (int strike : STRIKES) {
                snapImpact(fx, t, strike, targetChest(strike), 0.6f);
            }
            snapImpact(fx, t, ABOVE, chest, 0.5f);
            epicImpact(fx, t, AXE, targetChest(AXE), 0.8f);
            // Speed lines span the axe to the landing, centred at uv(aim).
            fx.speedLines(window(t, AXE, AXE + 1, LAND, LAND + 1), uv(aim));
            epicImpact(fx, t, LAND, aim, 1.0f);

            fx.flash(VIOLET, pulse(t, LAND + 3, 0.2f) * 0.4f);
        }

        @Override
        public int cutsceneLength() {
            return 118;
        }

        @Override
        public CameraPose camera(float t) {
            // The fractional part of t is passed as the partial tick: t = 30.25 gives 0.25.
            Vec3 caster = casterFeet(t - (float) Math.floor(t));
            Vec3 chest = targetChest(t);
            // Phases are tested in rising order of t and each branch returns, so only the first
            // matching range applies.
            if (t < APPEAR) {
                // push in on the caster
                float s = CameraPose.smooth(CameraPose.span(t, 0f, APPEAR));
                // The eye slides from 3.4 to 2.4 blocks along forward as s goes from 0 to 1,
                // offset 0.9 along right and raised 0.5.
                Vec3 eye = Terrain.above(origin.add(forward.scale(3.4 - 1.0 * s)).add(right.scale(0.9))
                        .add(0, 0.5, 0), 0.3);
                return new CameraPose(eye, origin.add(0, 1.3, 0), 44f, -6f);
            }
            if (t < 16f) {
                // side view between the hover point and the target
                Vec3 look = front.lerp(aim, 0.5).add(0, 1.1, 0);
                Vec3 eye = Terrain.above(look.add(right.scale(5.0)).subtract(forward.scale(0.8)).add(0, 0.2, 0),
                        0.3);
                return new CameraPose(eye, look, 54f, 4f);
            }
            if (t < STRIKES[0]) {
                Vec3 eye = Terrain.above(aim.add(right.scale(3.0)).subtract(forward.scale(2.0)).add(0, 0.5, 0),
                        0.3);
                return new CameraPose(eye, chest, 68f, 0f);
            }
            if (t < ABOVE) {
                // orbit the target, one angle per strike, alternating high and low
                int slot = Mth.clamp((int) ((t - STRIKES[0]) / 4f), 0, STRIKES.length - 1);
                float s = CameraPose.span(t, STRIKES[slot], STRIKES[slot] + 4f);
                Vec3 eye = chest.add(CameraPose.orbit(forward.scale(6.0), Vec3.ZERO, 140.0 + 77.0 * slot + 20.0 * s))
                        .add(0, slot % 2 == 0 ? 2.0 : -1.4, 0);
                return new CameraPose(eye, chest, 52f, slot % 2 == 0 ? 10f : -10f);
            }
            if (t < AXE) {
                Vec3 eye = chest.add(right.scale(4.0)).add(0, 4.6, 0).subtract(forward.scale(1.0));
                return new CameraPose(eye, chest.add(0, 1.5, 0), 58f, 0f);
            }
            if (t < LAND) {
                Vec3 eye = chest.add(right.scale(6.0)).add(0, 1.0, 0);
                return new CameraPose(Terrain.above(eye, 0.5), chest.add(0, -1.0, 0), 70f, 6f);
            }
            if (t < 77f) {
                Vec3 eye = Terrain.above(aim.subtract(forward.scale(9.0)).add(right.scale(5.0)).add(0, 1.2, 0),
                        0.6);
                return new CameraPose(eye, aim.add(0, 1, 0), 58f, 0f);
            }
            // pull back and up until the cutscene ends
            float s = CameraPose.smooth(CameraPose.span(t, 77f, 118f));
            Vec3 eye = aim.subtract(forward.scale(9.0 + 6.0 * s)).add(right.scale(5.0 + 3.0 * s))
                    .add(0, 1.2 + 6.0 * s, 0);
            return new CameraPose(Terrain.above(eye, 0.8), caster.add(0, 1, 0).lerp(aim, 0.5), 60f, 0f);
        }
    }
}
