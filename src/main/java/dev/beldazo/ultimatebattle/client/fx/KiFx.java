package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.client.anim.Anims;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;
import dev.beldazo.ultimatebattle.client.cine.Terrain;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.server.KiMoves;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Ki effects: an orb barrage, a bursting aura and a charged spirit cannon. */
public final class KiFx {
    private KiFx() {}

    /**
     * Ki Barrage — 12 qi orbs loosed from the caster's hands a few at a time,
     * each flying its own curved, jittered arc to the aim point, bowed to
     * alternating sides so the paths never form one obvious line.
     */
    public static final class KiBarrage extends Fx {
        private static final int N = 12;
        private final int[] travel = new int[N];             // ticks from launch to impact
        private final Vec3[] control = new Vec3[N];           // blind curve control point, per orb
        private final Vec3[] dest = new Vec3[N];              // frozen impact point, per orb (so it can't drift)

        public KiBarrage(FxPayload p) { super(p); this.anim = Anims.kiBarrage(); }

        private Vec3 destination(float partial) { return targetChest(partial, aim); }

        /** Where orb {@code i} is after {@code age} ticks of flight (clamps + sits at impact once arrived). */
        private Vec3 orbAt(int i, float age, float partial) {
            Vec3 start = KiMoves.KiBarrage.hand(origin, forward, i);
            // Without a live target the orb keeps the impact point frozen at launch.
            Vec3 end = (dest[i] != null && target() == null) ? dest[i] : destination(partial);
            // Before launch travel[i] is 0, which would divide by zero here, so every caller first
            // skips orbs whose travel is not positive.
            float u = Mth.clamp(age / travel[i], 0f, 1f);
            // Quadratic bezier through the frozen control point.
            return start.lerp(control[i], u).lerp(control[i].lerp(end, u), u);
        }

        @Override protected void onTick(Minecraft mc, ClientLevel level, int t) {
            for (int i = 0; i < N; i++) {
                if (t == KiMoves.KiBarrage.launch(i)) {
                    Vec3 from = KiMoves.KiBarrage.hand(origin, forward, i);
                    Vec3 end = destination(0f);
                    dest[i] = end;                           // lock it the instant it launches
                    travel[i] = KiMoves.KiBarrage.travel(from, end);
                    // A curve bowed sideways (alternating side, jittered) so paths never overlap.
                    float side = (i % 2 == 0 ? 1f : -1f);
                    // The control point sits 45% of the way along, bowed 1.2 to 2.6 blocks
                    // sideways and raised 0.4 to 1.6 blocks. Even orbs bow to the right and odd
                    // ones to the left.
                    control[i] = from.lerp(end, 0.45)
                            .add(right.scale(side * (1.2 + random.nextDouble() * 1.4)))
                            .add(0, 0.4 + random.nextDouble() * 1.2, 0);
                    for (int k = 0; k < 4; k++)   // a small caster-side spark as each orb looses
                        particle(level, ParticleTypes.ELECTRIC_SPARK, from, gauss(0.1), gauss(0.1), gauss(0.1));
                }
                // An orb whose travel came back as 0 never counts as landed, so it gives no thud.
                if (travel[i] > 0 && t == KiMoves.KiBarrage.launch(i) + travel[i]) {
                    FxManager.shake(destination(0f), 0.08f, 20);   // a little thud each time one lands
                }
            }
        }

        @Override public void passes(Frame f, List<Pass> out) {
            float t = ticks(f);
            float[] pts = pts(N * 2);                     // per orb: its position and a trail sample a couple of ticks behind
            // Each slot is four floats and the fourth is its flag, so this writes the trail slot
            // (2i+1) of every orb; orbs that are skipped below keep their trail off.
            for (int i = 0; i < N; i++) pts[(i * 2 + 1) * 4 + 3] = -1f;  // trails off by default
            boolean any = false;
            for (int i = 0; i < N; i++) {
                if (travel[i] <= 0) continue;
                float age = t - KiMoves.KiBarrage.launch(i);
                if (age < 0) continue;                    // not yet launched
                Vec3 pos = orbAt(i, age, f.partial());
                boolean flying = age < travel[i];
                // This is in seconds at 20 ticks per second. For example, 8 ticks after impact
                // gives 0.4, the point where the orb stops glowing.
                float landed = (age - travel[i]) / 20f;   // time since impact, for the burst-out
                put(pts, i * 2, rel(f, pos), flying ? 0.3f : 0f);
                boolean glowing = flying;
                if (!flying && landed < 0.4f) glowing = true;
                // The trail samples the path 2.2 ticks earlier, clamped to the launch point during
                // the first ticks of flight.
                put(pts, i * 2 + 1, rel(f, orbAt(i, Math.max(0f, age - 2.2f), f.partial())),
                        landed >= 0f ? landed : 0f);                        // trail fades after landing
                any |= glowing;
            }
            // When no orb glows, no pass is added and the filled points are dropped.
            if (!any) return;                             // nothing in flight and no burst yet
            out.add(new Pass("ki", u -> {
                u.f4("P0", 1f, t / 20f, seedF, 0f);       // mode 1 = barrage
                u.vec4s("Pts", pts);
            }));
        }

        @Override public void screen(Frame f, ScreenFx s) {
            float t = ticks(f);
            for (int i = 0; i < N; i++) {
                if (travel[i] <= 0) continue;
                float end = KiMoves.KiBarrage.launch(i) + travel[i];
                float pop = pulse(t, end, 1f);
                s.aberration = Math.max(s.aberration, pop * 0.3f);    // a slight chromatic shiver per impact
                // The last orb, index 11, takes the strong impact. The quartet accent then falls
                // only on orbs 3 and 7.
                if (i == N - 1) {
                    epicImpact(s, t, end, destination(f.partial()), 0.6f); // the last orb lands hardest
                } else if (i % 4 == 3) {
                    snapImpact(s, t, end, destination(f.partial()), 0.4f); // a small accent thump per quartet
                }
            }
        }
    }

    /**
     * Aura Burst (self) — glitter lifts off the caster, then an energy column
     * erupts from the ground with a light vignette, a flash and a short zoom pulse.
     */
    public static final class AuraBurst extends Fx {
        private static final int BURST = 12;     // tick the column erupts
        public AuraBurst(FxPayload p) { super(p); this.anim = Anims.auraBurst(); }
        /**
         * The check includes the eruption tick itself.
         */
        @Override public boolean pins() { return age <= BURST; }               // pin the camera until the column breaks

        @Override protected void onTick(Minecraft mc, ClientLevel level, int t) {
            // Soft glitter that lifts off the caster (very light).
            if (t < BURST) {
                Vec3 c = casterFeet(0);
                for (int k = 0; k < 3; k++)
                    particle(level, ParticleTypes.END_ROD,
                        c.add(gauss(0.6), 0.0 + random.nextDouble() * 2.0, gauss(0.6)),
                        0, 0.08, 0);
            }
            if (t == BURST) FxManager.shake(origin, 0.45f, 30);
        }

        @Override public void passes(Frame f, List<Pass> out) {
            float t = ticks(f);
            // 28 is BURST + 16, so this moves with BURST.
            if (t > 28) return;                     // column gone (erupts at 12)
            Vec3 feet = casterFeet(f.partial());
            out.add(new Pass("ki", u -> {
                u.f4("P0", 2f, t / 20f, 0.6f, seedF * 30f);   // mode 2 = the erupting column
                u.pos("Caster", feet);
                u.f4("P1", 7.5f, 0f, 0f, 0f);                 // column height
            }));
        }

        @Override public void screen(Frame f, ScreenFx s) {
            float t = ticks(f);
            // The effect is anchored one block above the cast origin, not at the caster's current
            // position.
            Vec3 c = origin.add(0, 1, 0);
            // A light vignette over the build-up, gone shortly after the eruption.
            s.vignette(0x02163A, window(t, 0, 6, BURST, 16) * 0.3f);
            epicImpact(s, t, BURST, c, 0.8f);
            // The eruption flashes the whole screen and gives a short pulse.
            float flash = pulse(t, BURST, 0.3f);
            s.flash(0xBDEBFF, flash * 0.3f);      // pale blue burst at impact
            s.zoom(flash * 0.4f, uv(c));          // a gentle pull inward — light zoom
        }
    }

    /**
     * Spirit Cannon — the caster cups the hands at the chest while energy
     * particles rise around them and the ball grows, then a beam fires from the
     * hands to the aim point, surges shortly after, holds and fades out.
     */
    public static final class SpiritCannon extends Fx {
        // Phase ticks, relative to the cast.
        private static final int HOP_END = 8;          // the hands rise, the swirl starts
        private static final int FIRE = 62;            // the beam whips in
        private static final int GROW = 6;             // quick-burst fade-in
        private static final int SURGE = 82;           // power-in surge after the fire
        private static final int BEAM_END = 115;       // the beam dissipates

        private final Vec3 dir;
        private final Vec3 end;

        public SpiritCannon(FxPayload p) {
            super(p);
            this.anim = Anims.spiritCannon();
            // A near-zero extra vector gives no usable direction, so any length of 0.01 or less
            // falls back to the caster's forward.
            this.dir = extra.lengthSqr() > 1.0e-4 ? extra.normalize() : forward;
            // The aim point is fixed at construction, so the beam does not follow anything that
            // moves afterwards.
            this.end = aim;
        }

        // ── Staging maths (shared by camera + shader + screen) ──

        /** Both hands, cupped together at the chest, from the caster feet. */
        private Vec3 hand(float partial) {
            return KiMoves.SpiritCannon.hand(casterFeet(partial), forward);
        }

        // ── Effects ──────────────────────────────────────────────────────────

        /** The size of the in-hands ball on the {@code ki} shader, over the cast. */
        private float orbRadius(float t) {
            if (t < HOP_END) return 0f;
            if (t < FIRE) {
                // For example, at t = 35 the charge is (35 − 8) / 54 = 0.5 of the way through. The
                // radius grows from 0.12 to 0.62 with a ±0.03 wobble.
                float charge = CameraPose.easeOut((t - HOP_END) / (float) (FIRE - HOP_END));
                return 0.12f + 0.5f * charge + 0.03f * (float) Math.sin(t * 2.3);
            }
            // The ball stays held at the hands and shrinks away once the beam ends.
            return 0.6f * (1f - CameraPose.smooth((t - BEAM_END) / 10f));
        }

        @Override protected void onTick(Minecraft mc, ClientLevel level, int t) {
            Vec3 feet = casterFeet(0);
            Vec3 hands = hand(0);
            // Charge swirl: particles rising from a ring around the caster, more as the charge goes on.
            if (t >= HOP_END && t < FIRE) {
                // Integer division raises the count in steps: 2 until tick 19, then 3, then 4 from
                // tick 40, and 5 for ticks 60 and 61.
                int count = 2 + t / 20;
                for (int k = 0; k < count; k++) {
                    double ang = random.nextDouble() * Math.PI * 2;
                    double rad = 1.5 + random.nextDouble() * 3.0;
                    particle(level, ParticleTypes.END_ROD, feet.add(Math.cos(ang) * rad, 0.1, Math.sin(ang) * rad),
                        0, 0.05 + random.nextDouble() * 0.08, 0);
                }
                // This re-triggers every tick from 35 to 61.
                if (t > FIRE - 28) FxManager.shake(hands, 0.04f, 20);       // tightening build-up buzz
            }

            if (t == FIRE) FxManager.shake(hands, 0.9f, 60);        // the release jolt
            if (t == SURGE) FxManager.shake(hands, 0.9f, 60);       // the power-in roar

            // Held beam: sparks crackling around the stem.
            if (t > FIRE && t < BEAM_END) {
                // This re-triggers every tick from 63 to 114, while the beam is held.
                FxManager.shake(hands, 0.05f, 60);
                double len = hands.distanceTo(end);
                for (int k = 0; k < 3; k++) {
                    Vec3 p = hands.add(end.subtract(hands).normalize().scale(random.nextDouble() * len));
                    particle(level, ParticleTypes.ELECTRIC_SPARK, p.add(gauss(2.0), gauss(2.0), gauss(2.0)), 0, 0, 0);
                }
            }
        }

        @Override public void passes(Frame f, List<Pass> out) {
            float t = ticks(f);
            // This draw window of 185 ticks outlasts the 155-tick cutscene.
            if (t > BEAM_END + 70) return;                              // long after the move ends, the cast draws nothing

            // 0..1 beam intensity: ramps to full over a few ticks from FIRE.
            float intensity = Mth.clamp((t - FIRE) / 6f, 0f, 1f);
            // Release fade: the beam holds solid until the end of the move, then eases out.
            float releaseFade = t < FIRE ? 0f : 1f - CameraPose.smooth((t - BEAM_END) / 12f);
            // Beam width swells at the surge.
            float swell = 1f + 0.45f * CameraPose.easeOut((t - SURGE) / 4f) * (t >= SURGE ? 1f : 0f);

            // GROW matches the 6-tick intensity ramp above, so the surge clock starts at tick 68,
            // just as the beam reaches full intensity.
            float surge = t < FIRE + GROW ? -1f : (t - FIRE - GROW) / 20f;        // time since the beam reached full bore
            // The swirl ramps 0→1 over ticks 8 to 62, then falls back to 0 by tick 82.
            float swirl = t < HOP_END ? 0f : t < FIRE ? (t - HOP_END) / (float) (FIRE - HOP_END)
                    : Math.max(0f, 1f - (t - FIRE) / 20f);                 // ball brightens, fades as the beam replaces it

            Vec3 feet = casterFeet(f.partial());
            Vec3 hands = hand(f.partial());
            // World-space beam direction (hands → aim, re-derived every frame).
            Vec3 facing = end.subtract(hands).normalize();

            float orbRadius = orbRadius(t);
            out.add(new Pass("ki", u -> {
                // Unlike modes 1 and 2, this mode receives t in ticks, not seconds.
                u.f4("P0", 3f, t, seedF * 20f, 0f);     // mode 3 = the charge ball + held beam
                u.pos("Origin", hands);
                u.dir("Facing", facing);
                u.pos("Target", end);
                u.pos("Caster", feet);
                // At the full surge the width is 2.6 × 1.45 ≈ 3.77.
                u.f4("P1", orbRadius, intensity, 2.6f * swell, releaseFade);
                u.f4("P2", surge, swirl, 0f, 0f);
            }));
        }

        @Override public void screen(Frame f, ScreenFx s) {
            float t = ticks(f);
            Vec3 hands = hand(f.partial());

            // Charge: the screen vignettes in over the windup.
            float charge = window(t, HOP_END, 30, FIRE - 2, FIRE);
            s.vignette(0x020A30, charge * 0.4f);
            // Creeping jolt while the energy ball builds in the hands.
            s.shake = Math.max(s.shake, charge * Mth.clamp((t - 34f) / 26f, 0f, 1f) * 0.25f);
            // The whip-in: a bright snap at the hands.
            epicImpact(s, t, FIRE, hands, 1.0f);
            // This burst sits 12 blocks along dir, which comes from the payload and can differ
            // from the hands→aim line.
            epicImpact(s, t, SURGE, hands.add(dir.scale(12)), 0.8f);    // the big power-in burst
            // Held full beam: scene shake, a held chromatic split, and — when the caster's
            // own view faces the blast — a zoom and speed lines.
            float hold = window(t, FIRE, FIRE + 3, BEAM_END, BEAM_END + 10);
            s.shake = Math.max(s.shake, hold * 0.3f);
            s.aberration = Math.max(s.aberration, hold * 0.5f);
            if (seenByCaster()) {
                s.zoom(hold * 0.25f, uv(hands.add(dir.scale(20))));
                // Anime speed lines centred on the beam tip through the held blast
                s.speedLines(hold * 0.45f, uv(end));
            }
        }

        // ── Camera: setup → whip-in → hold → pull-back (155 ticks) ──
        @Override public int cutsceneLength() { return 155; }

        @Override public CameraPose camera(float t) {
            Vec3 forward = this.forward, right = this.right;    // the caster's own axes
            // For example, t = 47.3 gives a partial tick of 0.3.
            float a = t - (float) Math.floor(t);                // partial tick within the current tick
            Vec3 cf = casterFeet(a);
            Vec3 chest = cf.add(0, 1.1, 0);
            Vec3 hand = hand(a);
            double len = hand.distanceTo(end);

            // Phase A — wide reveal from the side while the hands rise to the chest.
            if (t < 12f) {
                // Phase A is placed from the cast origin, so it ignores the caster's current
                // position.
                Vec3 rise = origin.add(right.scale(5.5)).subtract(forward.scale(1.5)).add(0, 1.0, 0);
                return new CameraPose(Terrain.above(rise, 0.3),
                    chest, 55f, 0);
            }
            // Phase B — eye-level orbit while the swirl builds.
            if (t < 30f) {
                float u = CameraPose.smooth(CameraPose.span(t, 12f, 30f));
                Vec3 seat = chest.add(right.scale(4.4)).add(forward.scale(0.8)).add(0, 0.2, 0);
                return new CameraPose(Terrain.above(CameraPose.orbit(seat, chest, 80.0 * u), 0.3),
                    chest.add(forward.scale(0.4)), 50f, 0);
            }
            // Phase C — side-on close-up of the cupped hands.
            if (t < 46f) {
                float u = CameraPose.span(t, 30f, 46f);
                Vec3 seat = hand.add(right.scale(1.6 - 0.3 * u)).add(forward.scale(1.3)).add(0, 0.3, 0);
                // The field of view narrows from 36 to 30 across the phase.
                return new CameraPose(seat, hand, Mth.lerp(u, 36f, 30f), -6f);
            }
            // Phase D — low shot in front of the hands, pushing in as the charge peaks (rolled).
            if (t < FIRE) {
                float u = CameraPose.smooth(CameraPose.span(t, 46f, FIRE));
                // The camera seat pushes in from 4.2 to 3.2 blocks ahead of the hands.
                Vec3 seat = hand.add(forward.scale(4.2 - 1.0 * u)).add(right.scale(-1.8)).add(0, -0.4, 0);
                return new CameraPose(Terrain.above(seat, 0.3), chest.add(0, 0.2, 0), 46f, 4f);
            }
            // Phase E — over the caster's shoulder, looking down the beam as it fires.
            if (t < 74f) {
                Vec3 seat = cf.subtract(forward.scale(2.6)).add(right.scale(0.9)).add(0, 1.9, 0);
                // The look point is capped at 25 blocks down the beam.
                return new CameraPose(Terrain.above(seat, 0.3), hand.add(dir.scale(Math.min(len, 25))), 80f, 2f);
            }
            // Phase F — track along the beam toward the surge
            if (t < SURGE) {
                float u = CameraPose.smooth(CameraPose.span(t, 74f, SURGE));
                // The tip slides from 10% to 60% of the beam length, with the length capped at 40.
                Vec3 tip = hand.add(dir.scale(Math.min(len, 40) * (0.1 + 0.5 * u)));
                Vec3 seat = tip.add(right.scale(8.0)).add(0, 2.5, 0);   // far off the axis
                return new CameraPose(Terrain.above(seat, 0.5), tip.add(dir.scale(6.0)), 72f, 4f);
            }
            // Phase G — countershot from near the target, looking back at the hands
            if (t < 100f) {
                // The seat stays at most half the beam back from the target. For example, a
                // 20-block beam gives back = 10.
                double back = Math.min(14.0, len * 0.5);
                Vec3 seat = end.subtract(dir.scale(back)).add(right.scale(2.5)).add(0, 2.0, 0);
                return new CameraPose(Terrain.above(seat, 0.5), hand, 70f, -3f);
            }
            // Phase H — high, wide pull-back over the middle of the beam
            float u = CameraPose.smooth(CameraPose.span(t, 100f, 155f));
            Vec3 mid = hand.lerp(end, 0.5);
            Vec3 pos = mid.add(right.scale(28.0 + 6.0 * u)).add(0, 18.0 + 4.0 * u, 0);
            return new CameraPose(Terrain.above(pos, 2.0), mid, 60f, 0);
        }
    }
}
