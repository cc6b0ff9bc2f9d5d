package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.client.anim.Anims;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;
import dev.beldazo.ultimatebattle.client.cine.Director;
import dev.beldazo.ultimatebattle.client.cine.Terrain;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.server.MartialMoves;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client effects for the martial moves. Each is a {@link Fx} subclass that plays an animation,
 * spawns particles, adds shader passes and sets screen effects.
 */
public final class MartialFx {

    private MartialFx() {}

    // ── Rush combo ───────────────────────────────────────────────────────────────

    /** A string of strikes on the target, an uppercut launch, a mid-air slam and a fiery landing. */
    public static final class RushCombo extends Fx {

        /**
         * This is the same tick list the server move uses, so the client beats land on the
         * server's hits.
         */
        private static final int[] HITS = MartialMoves.RushCombo.HITS;

        private static final int UPPER = 31;
        private static final int SLAM = 42;
        private static final int LAND = 47;

        /** Each hit's scatter is fixed per casting, so the shards stay where they landed. */
        private final Vec3[] offsets;

        private final double height;

        public RushCombo(FxPayload payload) {
            super(payload);
            this.anim = Anims.rushCombo();
            this.offsets = new Vec3[HITS.length];
            for (int i = 0; i < HITS.length; i++) {
                // Scatter each hit point by about 0.3 around the chest, then pull it 0.35 back
                // along the facing so the shards sit on the caster's side of the target.
                offsets[i] = new Vec3(gauss(0.3), gauss(0.3), gauss(0.3)).subtract(forward.scale(0.35));
            }
            Entity t = target();
            // Without a target entity, assume a 1.8-tall body.
            this.height = t != null ? t.getBbHeight() : 1.8;
        }

        /** Where the target's body sits at the given tick. */
        private Vec3 chest(float tick) {
            // The chest sits 60% up the body above the aimed point, plus the server's lift for
            // this tick; a 1.8 body gives 1.08.
            return aim.add(0, MartialMoves.RushCombo.lift(tick) + height * 0.6, 0);
        }

        /** The striking fist — the casting hand, out in front. */
        private Vec3 fist(float tick) {
            return casterFeet(tick).add(0, 1.1, 0).add(forward.scale(0.6));
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            for (int h : HITS) {
                if (tick == h) FxManager.shake(chest(tick), 0.1f, 16);
            }
            if (tick == UPPER) FxManager.shake(chest(tick), 0.35f, 24);
            // The caster's own first-person view skips the fist flames, since they would sit in
            // front of the camera. A running cutscene or a third-person camera shows them.
            if (tick > UPPER && tick < LAND && (!mine || Director.active() || mc.options.getCameraType() != CameraType.FIRST_PERSON)) {
                Vec3 fist = fist(0);
                // From UPPER + 9 (tick 40) the trail thickens to 4 flames a tick. That is the same
                // tick where merge below goes to full strength.
                for (int i = 0, n = tick >= UPPER + 9 ? 4 : 1; i < n; i++) {
                    particle(level, ParticleTypes.FLAME, fist.add(gauss(0.15), gauss(0.15), gauss(0.15)), 0, 0.03, 0);
                }
            }
            if (tick == SLAM) FxManager.shake(chest(tick), 0.45f, 30);
            if (tick == LAND) {
                FxManager.shake(aim, 0.8f, 40);
                for (int i = 0; i < 20; i++) {
                    double ang = random.nextDouble() * Math.PI * 2;
                    particle(level, ParticleTypes.LAVA,
                            aim.add(Math.cos(ang) * 1.5, 0.3, Math.sin(ang) * 1.5), 0, 0, 0);
                }
            }
        }

        @Override
        public void passes(Frame frame, List<Pass> out) {
            float tick = ticks(frame);
            // Nothing is drawn after tick 97, 50 ticks after the landing.
            if (tick > 97f) return;

            // One point per hit, plus the uppercut and the slam, each with its time in seconds
            float[] pts = pts(24);
            for (int i = 0; i < HITS.length; i++) {
                // Ticks become seconds at 20 per tick-second; for example, UPPER at tick 31 is
                // 1.55 s. The hits fill slots from 0, so slots 8 and 9 below hold only if HITS has
                // at most 8 entries.
                put(pts, i, rel(frame, chest(HITS[i]).add(offsets[i])), HITS[i] / 20f);
            }
            put(pts, 8, rel(frame, chest(UPPER)), UPPER / 20f);
            put(pts, 9, rel(frame, chest(SLAM)), SLAM / 20f);

            float merge = window(tick, UPPER + 1, UPPER + 10, LAND, LAND + 4) * (tick >= UPPER + 9 ? 1f : 0.55f);
            Vec3 fist = rel(frame, fist(frame.partial()));

            // Before landing, -1 marks no trail yet. After landing it is the seconds since; tick
            // 57 gives 0.5.
            float trail = tick >= LAND ? (tick - LAND) / 20f : -1f;
            out.add(new Pass("martial", b -> {
                b.f4("P0", 1f, tick / 20f, seedF * 10f, 0f);
                b.pos("Target", chest(UPPER));
                b.dir("Facing", forward);
                b.vec4s("Pts", pts);
                b.f4("P1", (float) fist.x, (float) fist.y, (float) fist.z, merge);
                Vec3 crater = rel(frame, aim);
                b.f4("P2", (float) crater.x, (float) crater.y, (float) crater.z, trail);
            }));
        }

        @Override
        public void screen(Frame frame, ScreenFx screen) {
            float tick = ticks(frame);

            // Speed lines through the strikes and the fall, only where the caster sees them
            if (seenByCaster()) {
                screen.speedLines(window(tick, 2, 5, UPPER - 4, UPPER + 2) * 0.55f, uv(chest(tick)));
                screen.speedLines(window(tick, SLAM, SLAM + 1, LAND, LAND + 2) * 0.9f, uv(aim));
            }

            // A restrained clean hit on every strike
            for (int i = 0; i < HITS.length; i++) {
                screen.aberration = Math.max(screen.aberration, pulse(tick, HITS[i], 1.2f) * 0.35f);
                // Only the third and sixth strikes get a snap impact, so HITS needs at least six
                // entries.
                if (i == 2 || i == 5) snapImpact(screen, tick, HITS[i], chest(HITS[i]), 0.6f);
            }

            // The uppercut, the mid-air slam and the landing
            epicImpact(screen, tick, UPPER, chest(UPPER), 0.6f);
            screen.vignette(0x3A1000, window(tick, UPPER, UPPER + 3, LAND, LAND + 6) * 0.3f);
            epicImpact(screen, tick, SLAM, chest(SLAM), 0.7f);
            epicImpact(screen, tick, LAND, aim, 1f);
            // The landing flash peaks 3 ticks after the touchdown, after the impact itself.
            screen.flash(0xFFB050, pulse(tick, LAND + 3, 0.3f) * 0.25f);
        }
    }

    // ── Quake stomp ──────────────────────────────────────────────────────────────

    /** A single stomp at the aimed point: a shockwave pass, a shake and a flash on impact. */
    public static final class QuakeStomp extends Fx {

        private static final int IMPACT = 12;
        private static final float SHOCK_SPEED = 9f;

        public QuakeStomp(FxPayload payload) {
            super(payload);
            this.anim = Anims.quakeStomp();
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            if (tick == IMPACT) FxManager.shake(aim, 0.6f, 40);
        }

        @Override
        public boolean pins() {
            return false;
        }

        @Override
        public void passes(Frame frame, List<Pass> out) {
            float age = ticks(frame) - IMPACT;
            // The shockwave lives for 60 ticks (3 s) after the impact.
            if (age < 0 || age > 60) return; // before the impact, after the shock dies
            out.add(new Pass("martial", b -> {
                b.f4("P0", 2f, age / 20f, SHOCK_SPEED, seedF * 50f);
                b.pos("Target", aim);
            }));
        }

        @Override
        public void screen(Frame frame, ScreenFx screen) {
            float tick = ticks(frame);
            epicImpact(screen, tick, IMPACT, aim, 0.9f);
            float flash = pulse(tick, IMPACT, 0.3f);
            screen.flash(0xFFB050, flash * 0.2f);
            screen.aberration = Math.max(screen.aberration, flash * 0.7f);
        }
    }

    // ── Meteor fist ──────────────────────────────────────────────────────────────

    /**
     * Rise, hang at the apex, then dive onto the impact point, with lava around the crater
     * afterwards. Plays its own cutscene camera.
     */
    public static final class MeteorFist extends Fx {

        private static final int LAUNCH = 16;
        private static final int APEX = 40;
        private static final int FLIP_END = 48;
        private static final int DIVE = 54;
        private static final int IMPACT = 68;

        private final Vec3 apex, impact;
        private final Vec3 toImpact;

        public MeteorFist(FxPayload payload) {
            super(payload);
            // The payload's extra vector carries the apex of the flight.
            this.apex = extra;
            this.impact = aim;
            Vec3 dive = impact.subtract(apex);
            // If the apex and the impact point coincide, normalizing would divide by zero, so the
            // dive falls back to straight down.
            this.toImpact = dive.lengthSqr() > 1e-4 ? dive.normalize() : new Vec3(0, -1, 0);
            // The dive's downward pitch sets the angle the animation plunges at
            double horizontal = Math.hypot(toImpact.x, toImpact.z);
            // Pitch is how far below horizontal the dive points. A straight-down dive gives 90, so
            // 90 + 90 = 180, clamped to 178. A level dive gives 0, so 90, clamped up to 100. A 45°
            // dive gives 135.
            double pitch = Math.toDegrees(Math.atan2(-toImpact.y, horizontal));
            this.anim = Anims.meteorFist((float) Mth.clamp(90 + pitch, 100, 178));
        }

        /** The caster's position at a tick: rise, hang, dive. */
        private Vec3 path(float tick) {
            return MartialMoves.MeteorFist.path(origin, apex, impact, tick);
        }

        private Vec3 fist(float tick) {
            Vec3 pos = path(tick);
            // In the dive the fist leads 1.3 along the dive direction. Before the apex it is
            // raised 2.3 and 0.3 to the right; during the hang it sits 1.0 up on the centre line.
            if (tick >= DIVE) return pos.add(0, 0.9, 0).add(toImpact.scale(1.3));
            return pos.add(0, tick >= APEX ? 1.0 : 2.3, 0).add(right.scale(tick >= APEX ? 0.0 : 0.3));
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            if (tick == LAUNCH) FxManager.shake(origin, 0.5f, 30);
            // Fire trail from the fist through the dive
            if (tick >= DIVE && tick < IMPACT && (!mine || Director.active())) {
                Vec3 fist = fist(tick);
                for (int i = 0, n = tick >= DIVE ? 4 : 2; i < n; i++) {
                    particle(level, ParticleTypes.FLAME, fist.add(gauss(0.3), gauss(0.3), gauss(0.3)), 0, 0.04, 0);
                }
            }
            if (tick == IMPACT) FxManager.shake(impact, 1f, 80);
            // Impact crater burning
            if (tick > IMPACT && tick < IMPACT + 40 && tick % 2 == 0) {
                for (int i = 0; i < 4; i++) {
                    // Drops land in a ring 2 to 14 blocks from the impact.
                    double a = random.nextDouble() * Math.PI * 2, r = 2 + random.nextDouble() * 12;
                    particle(level, ParticleTypes.LAVA, impact.add(Math.cos(a) * r, 0.3, Math.sin(a) * r), 0, 0, 0);
                }
            }
        }

        @Override
        public void passes(Frame frame, List<Pass> out) {
            float tick = ticks(frame);
            // Passes stop at tick 178, 110 ticks after the impact.
            if (tick > 178) return;

            Vec3 pos = path(tick);
            // Flight direction and speed from the position one tick ahead
            Vec3 ahead = path(tick + 1);
            float speed = (float) ahead.subtract(pos).length();
            // Hanging still at the apex gives near-zero speed; fall back to straight up instead of
            // dividing by it.
            Vec3 tangent = speed > 0.001f ? ahead.subtract(pos).scale(1.0 / speed) : new Vec3(0, 1, 0);
            Vec3 trailPos = rel(frame, fist(tick));
            // The trail ramps from 0 at tick 52 (DIVE - 2) to 1.35 by tick 55 and cuts off at
            // IMPACT.
            float trail = tick < DIVE - 2 ? 0f : tick < IMPACT
                    ? 1.35f * Mth.clamp((tick - DIVE + 2) / 3f, 0f, 1f) : 0f;
            out.add(new Pass("martial", b -> {
                // Unlike the other martial passes, P0.y here is in ticks, not seconds, and P3
                // sends the phase ticks, so the shader compares the two in the same unit.
                b.f4("P0", 3f, tick, seedF * 40f, 0f);
                b.pos("Caster", pos);
                b.pos("Target", impact);
                b.f4("P1", (float) trailPos.x, (float) trailPos.y, (float) trailPos.z, trail);
                b.f4("P2", (float) tangent.x, (float) tangent.y, (float) tangent.z, speed);
                b.f4("P3", LAUNCH, APEX, DIVE, IMPACT);
            }));
        }

        @Override
        public void screen(Frame frame, ScreenFx screen) {
            float tick = ticks(frame);
            Vec3 fistAt = path(tick).add(0, 1.0, 0);

            // Launch kick, the apex vignette and the start of the dive
            snapImpact(screen, tick, LAUNCH, fistAt, 1f);
            screen.speedLines(window(tick, LAUNCH, LAUNCH + 2, APEX - 6, APEX) * 0.7f, uv(fistAt));
            screen.vignette(0x3A0E00, window(tick, APEX - 4, APEX + 2, IMPACT - 10, IMPACT) * 0.35f);
            snapImpact(screen, tick, DIVE, fistAt, 0.8f);

            // Impact: speed lines erupting from the crater, then the cataclysm
            float blitz = window(tick, DIVE, DIVE + 3, IMPACT, IMPACT + 1);
            screen.speedLines(blitz, uv(impact));
            screen.zoom(blitz * 0.55f, uv(impact));
            screen.aberration = Math.max(screen.aberration, blitz * 0.6f);
            epicImpact(screen, tick, IMPACT, impact, 1f);
            screen.flash(0xFFF2D0, pulse(tick, IMPACT + 3, 0.2f) * 0.6f);
        }

        // ── Aerial cutscene ──────────────────────────────────────────────────────
        // The camera follows the launch, rise, apex hang and dive, then pulls back from the crater.

        @Override
        public int cutsceneLength() {
            // This must match the end of the aftermath span in camera().
            return 132;
        }

        @Override
        public CameraPose camera(float tick) {
            Vec3 fwd = forward, right = this.right;
            Vec3 caster = path(tick);
            Vec3 focus = caster.add(0, 1.1, 0);

            // Launch: orbit around the caster from a point in front of them
            if (tick < LAUNCH) {
                float t = CameraPose.smooth(CameraPose.span(tick, 0, LAUNCH));
                Vec3 cam = Terrain.above(
                        CameraPose.orbit(origin.add(fwd.scale(4.6)).add(0, 0.6, 0), origin,
                                Mth.lerp(t, -40.0, 30.0)), 0.3);
                return new CameraPose(cam, focus, 50f, -5f);
            }
            // Close shot from in front and to the right of the caster
            if (tick < 22) {
                Vec3 cam = Terrain.above(origin.add(fwd.scale(2.4)).add(right.scale(1.4)).add(0, 0.4, 0), 0.3);
                return new CameraPose(cam, focus, 74f, 6f);
            }
            // Rise: follow from the side, slightly below the caster
            if (tick < APEX) {
                Vec3 cam = caster.add(right.scale(7)).subtract(fwd.scale(2)).add(0, -1.2, 0);
                return new CameraPose(cam, focus.add(0, 0.6, 0), 58f, 4f);
            }
            // Apex hang: a slow orbit around the apex
            if (tick < DIVE) {
                float t = CameraPose.smooth(CameraPose.span(tick, APEX, DIVE));
                Vec3 hover = apex.add(right.scale(5.5)).add(0, -1.6, 0);
                Vec3 cam = CameraPose.orbit(hover, apex, 100.0 * t);
                return new CameraPose(cam, apex.add(0, 1.2, 0), 55f, -6f * (1 - t));
            }
            // Dive: chase from behind and above while the field of view widens
            if (tick < 62) {
                // Unsmoothed, so the field of view widens linearly from 78 to 92 over the chase.
                float t = CameraPose.span(tick, DIVE, 62);
                Vec3 cam = focus.subtract(toImpact.scale(9.5)).add(right.scale(2)).add(0, 3.0, 0);
                Vec3 look = focus.add(toImpact.scale(8.0)); // look ahead of them down the dive
                return new CameraPose(cam, look, Mth.lerp(t, 78f, 92f), 5f);
            }
            // Before impact: a low shot near the impact point, looking up at the fall
            if (tick < IMPACT) {
                Vec3 cam = Terrain.above(impact.subtract(fwd.scale(9)).add(right.scale(3)).add(0, 1, 0), 0.6);
                return new CameraPose(cam, focus, 70f, -4f);
            }
            // Impact: a wide shot pulled back to frame the crater
            if (tick < IMPACT + 12) {
                Vec3 cam = Terrain.above(impact.add(fwd.scale(-18)).add(right.scale(8)).add(0, 1.6, 0), 1.0);
                return new CameraPose(cam, impact.add(0, 2, 0), 60f, 0f);
            }
            // Aftermath: a slow pull up and away from the crater
            float t = CameraPose.smooth(CameraPose.span(tick, IMPACT + 12, 132));
            Vec3 cam = impact.add(fwd.scale(-20.0 - 8.0 * t)).add(right.scale(10)).add(0, 4.0 + 12.0 * t, 0);
            return new CameraPose(Terrain.above(cam, 1.5), impact.add(0, 1, 0), 65f, 0f);
        }
    }
}
