package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.client.BattleClient;
import dev.beldazo.ultimatebattle.client.CipherMarks;
import dev.beldazo.ultimatebattle.client.Ui;
import dev.beldazo.ultimatebattle.client.anim.Anims;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;
import dev.beldazo.ultimatebattle.client.cine.Director;
import dev.beldazo.ultimatebattle.client.cine.Terrain;
import dev.beldazo.ultimatebattle.client.drone.Drone;
import dev.beldazo.ultimatebattle.client.drone.DroneAim;
import dev.beldazo.ultimatebattle.client.drone.DroneClient;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.server.CipherMoves;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Client effects for Cipher's moves. Lasers, trails and impact sparks are batched by
 * {@link Prims} into cipher shader passes; the lock brackets are drawn on the HUD. */
public final class CipherFx {
    private static final int RED = 0xFF2A3A;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private CipherFx() {}

    /** Batches laser, trail and spark primitives, with camera-relative endpoints, into cipher
     * shader passes. A trail is stored with a negated radius. */
    static final class Prims {
        private final List<float[]> items = new ArrayList<>();
        private final Frame frame;

        Prims(Frame frame) {
            this.frame = frame;
        }

        void laser(Vec3 from, Vec3 to, float radius, float fade) {
            // Lasers with fade at or below 0.002 are skipped.
            if (fade > 0.002f) add(from, radius, to, fade);
        }

        void trail(Vec3 a, Vec3 b, float radius, float fade) {
            // Trails shorter than 0.01 blocks (squared length 1e-4) are dropped. The sign of the
            // radius is what marks a trail, so a zero or negative radius passed in would be
            // misread.
            if (fade > 0.002f && a.distanceToSqr(b) > 1.0e-4)
                add(a, -radius, b, fade);
        }

        /** An impact spark; {@code t} runs over [0;1] during its life. */
        void spark(Vec3 at, float radius, float t) {
            // A spark outside its life emits nothing. Callers pass (t - start) / life directly, so
            // a negative value before the hit and a value over 1 after it both skip.
            if (t >= 0f && t <= 1f) add(at, radius, at, t);
        }

        /**
         * Each prim is eight floats: start xyz, radius, end xyz, time. Both ends are made
         * camera-relative here, so prims must be added during the frame they are drawn for.
         */
        private void add(Vec3 from, float radius, Vec3 to, float time) {
            Vec3 a = Fx.rel(frame, from), b = Fx.rel(frame, to);
            items.add(new float[] {(float) a.x, (float) a.y, (float) a.z, radius,
                    (float) b.x, (float) b.y, (float) b.z, time});
        }

        /** Renders the batch as one or more cipher passes of up to twelve prims each. The mode and
         * the {@code extra} uniforms ride the first pass only; later passes use mode 1. */
        void emit(List<Pass> passes, float time, int mode, Consumer<Uniforms> extra) {
            // A batch that is empty but carries extra uniforms still emits one pass with zero
            // prims, so the shader receives those uniforms. Only an empty batch without extras is
            // skipped.
            if (items.isEmpty() && extra == null) return;
            // The batch is split into passes of at most 12 prims. For example, 25 prims go out as
            // passes of 12, 12 and 1. Unused slots in the 96-float buffer stay zero, and the count
            // n tells the shader how many slots are filled.
            for (int i = 0; ; ) {
                int n = Math.min(12, items.size() - i);
                float[] prims = new float[96];
                for (int k = 0; k < n; ++k)
                    System.arraycopy(items.get(i + k), 0, prims, k * 8, 8);
                // This is captured per pass, so only the first pass gets the caller's mode and
                // extra uniforms.
                boolean first = i == 0;
                passes.add(new Pass("cipher", u -> {
                    u.f4("P0", first ? mode : 1f, time, n, 0f);
                    if (first && extra != null) extra.accept(u);
                    u.vec4s("Pts", prims);
                }));
                // With no items, n is 0, so i stays 0 and the loop ends after the single
                // uniforms-only pass.
                if ((i += n) >= items.size()) break;
            }
        }
    }

    /** The body mid-chest, where lasers aim and sparks sit. */
    static Vec3 chest(Entity entity, float partial) {
        // The chest point is 0.6 of the bounding-box height above the feet.
        return entity.getPosition(partial).add(0, entity.getBbHeight() * 0.6, 0);
    }

    /**
     * A missing entity, or no level at all, stays in the list as null. This keeps each index
     * aligned with the payload ids, and lockAt relies on that alignment.
     */
    static List<Entity> resolve(int[] ids) {
        List<Entity> out = new ArrayList<>();
        ClientLevel level = Minecraft.getInstance().level;
        for (int id : ids) out.add(level == null ? null : level.getEntity(id));
        return out;
    }

    // ── MarkDash ──────────────────────────────────────────────────────────────────────────────

    public static final class MarkDash extends Fx {
        private static final int DASH = 3, CUT = 7, SHOT = 12;
        private final float since;

        public MarkDash(FxPayload payload) {
            super(payload);
            anim = Anims.markDash();
            this.since = BattleClient.now(0);
        }

        /** Up to five bodies the caster has marked since this effect began. */
        private List<LivingEntity> marked() {
            // Only marks made since this effect began count, and at most five bodies are kept.
            List<LivingEntity> all = CipherMarks.markedBy(casterId(), since);
            return all.size() > 5 ? all.subList(0, 5) : all;
        }

        @Override protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            if (tick == CUT) FxManager.shake(aim, 0.30f, 24);
        }

        @Override public ItemStack heldItem(float p) { return dagger(); }

        @Override public boolean pins() { return age < 15; }

        @Override public boolean finished() { return age > 36; }

        /** The drone looks at the first marked body from the cut until shortly after the shot. */
        @Override
        public DroneAim droneAim(int tick) {
            // The drone aims only from tick 7 to tick 16.
            if (tick < CUT || tick > SHOT + 4) return null;
            List<LivingEntity> marked = marked();
            return marked.isEmpty() ? null : DroneAim.looking(CipherFx.chest(marked.getFirst(), 1f));
        }

        @Override
        public void passes(Frame frame, List<Pass> passes) {
            float t = ticks(frame);
            if (t > 22) return;
            Prims prims = new Prims(frame);

            // The dash streak, skipped when the caster watches in first person.
            boolean self = mine && FxManager.localView() && Minecraft.getInstance().options.getCameraType().isFirstPerson()
                    && !Director.active();
            if (!self) {
                Vec3 end = CipherMoves.MarkDash.path(origin, aim, Math.min(t, CUT));
                prims.trail(origin.add(0, 0.9, 0), end.add(0, 0.9, 0), 0.20f, window(t, DASH, 3.5f, 9, 17));
            }

            // The cut: a curved arc around the aim point, thickest in the middle.
            float sweep = window(t, CUT - 0.5f, CUT, 9, 14);
            if (sweep > 0f) {
                // In first person, the arc is pushed 1.6 ahead and raised so it sits in view.
                // Otherwise it starts 0.6 behind the aim point.
                Vec3 start = aim.add(0, self ? 1.25 : 1.05, 0).add(forward.scale(self ? 1.6 : -0.6));
                Vec3 last = null;
                for (int i = 0; i <= 6; ++i) {
                    // Seven points from -80° to +80° in steps of about 26.7° make six segments.
                    // The radius is 0.010 + 0.028·sin(πi/6), which peaks at 0.038 at i = 3.
                    double a = Math.toRadians(-80.0 + 160.0 * i / 6.0);
                    Vec3 pt = start.add(forward.scale(Math.cos(a) * 1.5))
                            .add(right.scale(Math.sin(a) * 1.5))
                            .add(0, Math.sin(a) * 0.35, 0);
                    if (last != null) prims.laser(last, pt, 0.010f + 0.028f * (float) Math.sin(Math.PI * i / 6), sweep);
                    last = pt;
                }
            }
            // A laser from the drone's nose to each marked body, with impact sparks.
            Vec3 nose = DroneClient.nose(casterId(), frame.partial());
            for (LivingEntity host : marked()) {
                Vec3 hit = CipherFx.chest(host, frame.partial());
                // Each body gets two sparks: one over six ticks from the cut at tick 7, one over
                // five ticks from the shot at tick 12.
                prims.spark(hit, 0.55f, (t - CUT) / 6f);
                prims.laser(nose, hit, 0.040f, window(t, SHOT, SHOT + 0.5f, SHOT + 2, SHOT + 4));
                prims.spark(hit, 0.35f, (t - SHOT) / 5f);
            }
            prims.emit(passes, t, 1, null);
        }

        @Override public void screen(Frame frame, ScreenFx fx) {
            float t = ticks(frame);
            snapImpact(fx, t, CUT, aim.add(0, 1, 0), 0.65f);
            fx.vignette(0x140006, window(t, 0, 2, DASH + 4, DASH + 12) * 0.30f);
        }
    }

    // ── SwarmProtocol: four gunships around Cipher, each shot fired by its own gunship ────────

    public static final class SwarmProtocol extends Fx {
        private static final int SPLIT = 2, DEPLOYED = 8, FIRST = 10, EVERY = 4, LAST = 58, RETURN = 62, JOINED = 68;
        /** Drone visual scale. */
        private static final float MINI = 0.55f;
        private final List<Entity> targets;

        public SwarmProtocol(FxPayload payload) {
            super(payload);
            anim = Anims.swarmProtocol();
            targets = CipherFx.resolve(payload.ids());
        }

        @Override public ItemStack heldItem(float partialTick) { return dagger(); }

        @Override public boolean pins() { return false; }

        @Override public boolean finished() { return age > JOINED + 12; }

        @Override
        public DroneAim droneAim(int tick) {
            return (tick < SPLIT || tick >= JOINED) ? null : DroneAim.HIDDEN;
        }

        /** 0 before the split, 1 out on orbit, back to 0 as the gunships rejoin. */
        private static float spread(float t) {
            float out = CameraPose.smooth(CameraPose.span(t, SPLIT, DEPLOYED));
            float in = CameraPose.smooth(CameraPose.span(t, RETURN, JOINED));
            // This is the product of an ease-out from 2 to 8 and an ease-in from 62 to 68: it
            // holds at 1 from 8 to 62 and reaches 0 at 68.
            return out * (1 - in);
        }

        /** A gunship's orbit station around the caster's feet. */
        private Vec3 orbit(int lock, float t, float partial) {
            Vec3 feet = casterFeet(partial);
            // The four slots sit 90° apart and the ring turns 7° per tick, at 1.9 blocks out.
            // Height bobs 0.22 around 2.55, with the phase offset per slot.
            double a = Math.toRadians(lock * 90.0 + t * 7.0);
            return feet.add(Math.cos(a) * 1.9, 2.55 + 0.22 * Math.sin(t * 0.21 + lock * 1.7),
                    Math.sin(a) * 1.9);
        }

        /** The body shot at on round {@code lock}, picked the same way as on the server. */
        private Entity shotTarget(int lock, float partial) {
            return CipherMoves.SwarmProtocol.pick(targets, lock, casterFeet(partial));
        }

        /** The gunship in a slot at flight time {@code t}: orbits, and around its own shots turns
         * its nose onto the target with a softer tilt. Slot {@code lock % 4} fires each shot. */
        private Drone gunship(int slot, float t, float partial) {
            Entity caster = caster();
            Vec3 socket = caster != null ? DroneClient.home(caster, partial) : origin.add(0, 2, 0);
            float out = spread(t);
            Vec3 pos = socket.lerp(orbit(slot, t, partial), out);
            float[] look = Drone.heading(pos, orbit(slot, t + 1, partial));

            float recoil = -28f * out;
            // The lock index advances 3 ticks ahead of each shot, so this gunship turns its nose
            // onto the target from 3 ticks before its shot until the next lock takes over 1 tick
            // after it.
            int lock = (int) Math.floor((t - FIRST + 3) / EVERY);
            // Shots fall at ticks 10, 14, …, 58, which is 13 locks. Slot lock % 4 fires each one,
            // so slot 0 fires locks 0, 4, 8 and 12.
            if (lock >= 0 && FIRST + lock * EVERY <= LAST && lock % 4 == slot) {
                Entity target = shotTarget(lock, partial);
                float since = t - (FIRST + lock * EVERY);
                if (target != null && since > -3f && since < 2.5f) {
                    look = Drone.heading(pos, CipherFx.chest(target, partial)); // aim at the target
                    // Recoil is cut to 30% while aiming, so the nose points at the target rather
                    // than tilting past it.
                    recoil *= 0.3f;
                }
            }
            // The scale grows from 0.33 at the caster's drone socket to 0.55 fully out on orbit.
            return new Drone(pos, look[0], look[1], recoil, MINI * (0.6f + 0.4f * out), 1f, 0f);
        }

        /** The whole fleet right now. */
        @Override
        public void drones(float partial, List<Drone> out) {
            float t = age + partial;
            // This window matches droneAim returning HIDDEN, so the caster's single drone is
            // hidden exactly while the four gunships are drawn.
            if (t < SPLIT || t >= JOINED) return;
            for (int i = 0; i < 4; ++i)
                out.add(gunship(i, t, partial));
        }

        /** Each shot's laser, gunship nose to target, for its short life. */
        @Override
        public void passes(Frame frame, List<Pass> passes) {
            float t = ticks(frame);
            if (t < FIRST || t > LAST + 6) return;
            Prims prims = new Prims(frame);
            for (int lock = 0; ; ++lock) {
                int at = FIRST + lock * EVERY;
                if (at > LAST) break;
                float since = t - at;
                // Each shot's laser lives for 4 ticks after its fire tick.
                if (since < 0 || since > 4) continue;
                Entity target = shotTarget(lock, frame.partial());
                if (target == null) continue;
                // The shooter is rebuilt at the same t used by drones(), so the laser starts at
                // the nose of the gunship that is actually drawn.
                Drone shooter = gunship(lock % 4, t, frame.partial());
                Vec3 hit = CipherFx.chest(target, frame.partial());
                prims.laser(shooter.nose(), hit, 0.030f, window(since, 0, 0.4f, 1.5f, 3.5f));
                prims.spark(hit, 0.35f, since / 4f);
            }
            prims.emit(passes, t, 1, null);
        }

        @Override public void screen(Frame frame, ScreenFx fx) {
            // A faint red pulse at the split, for the caster only.
            if (seenByCaster()) fx.flash(RED, pulse(ticks(frame), SPLIT, 0.45f) * 0.10f);
        }
    }

    // ── OrbitalLock: the gunship climbs and locks, six stabs, the beams, the sky beam ─────────

    public static final class OrbitalLock extends Fx {
        private static final int ORBIT = 14, SCAN = 18, SCAN_END = 40, CHAIN = 46, STEP = 7,
                STABS = 6, RETURN = 88, HOME = 94, SIGNAL = 96, BEAMS = 100, BEAM_EVERY = 2,
                BIG = 120, BIG_END = 140, RECALL = 146;
        private static final double RADIUS = 16.0;
        private final List<Entity> targets;
        private final int[] lockAt;
        /** The fixed sky station above the origin. */
        private final Vec3 sky;
        /** The strike center, frozen shortly before the strike lands. */
        private Vec3 center;

        private Vec3 center() {
            return center != null ? center : CipherMoves.OrbitalLock.center(alive(), aim);
        }

        private List<Entity> alive() {
            List<Entity> out = new ArrayList<>();
            // Targets missing on this client or already dead are left out of the strike center.
            for (Entity t : targets) if (t != null && t.isAlive()) out.add(t);
            return out;
        }

        public OrbitalLock(FxPayload payload) {
            super(payload);
            anim = Anims.orbitalLock();
            targets = CipherFx.resolve(payload.ids());
            lockAt = new int[targets.size()];
            for (int i = 0; i < lockAt.length; ++i) {
                Entity t = targets.get(i);
                // The lock tick comes from horizontal distance only. A target missing on this
                // client uses the full 16-block radius.
                double range = t == null ? RADIUS
                        : Math.sqrt(Math.pow(t.getX() - origin.x, 2) + Math.pow(t.getZ() - origin.z, 2));
                lockAt[i] = CipherMoves.OrbitalLock.lockTick(range);
            }
            sky = origin.add(0, 18, 0);
        }

        /** The body stab {@code i} lands on, cycling through the targets. */
        private Entity stabTarget(int i) {
            // Stabs cycle through the target list, nulls included. With two targets they land 0,
            // 1, 0, 1, 0, 1. With no targets there is no body, and stabAt falls back to the aim
            // point.
            return targets.isEmpty() ? null : targets.get(i % targets.size());
        }

        /** Where stab {@code i} lands: the target's feet, or the aim point without a target. */
        private Vec3 stabAt(int i, float partial) {
            Entity t = stabTarget(i);
            return t != null ? t.getPosition(partial) : aim;
        }

        /** Where Cipher stands for stab {@code i}, computed as on the server. */
        private Vec3 stand(int i, float partial) {
            Entity t = stabTarget(i);
            return CipherMoves.OrbitalLock.stand(origin, forward, stabAt(i, partial),
                    t != null ? t.getBbWidth() : 0.6, i);
        }

        @Override protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            // The strike center is frozen 6 ticks before the strike. The guide laser, shake, beam
            // uniforms and camera then stay put even if targets move or die. Before this tick,
            // center() is recomputed from living targets on every call.
            if (tick == BIG - 6) center = CipherMoves.OrbitalLock.center(alive(), aim);
            for (int i = 0; i < STABS; ++i)
                if (tick == CHAIN + i * STEP + 3) FxManager.shake(stabAt(i, 1), 0.25f, 40);
            if (tick == BIG) FxManager.shake(center(), 1f, 80);
        }

        @Override public ItemStack heldItem(float p) { return dagger(); }

        @Override
        public DroneAim droneAim(int tick) {
            if (tick >= RECALL) return null;
            // Hover at the sky station: look up first, then down once in orbit.
            Vec3 station = sky.add(0, Math.sin(tick * 0.15) * 0.25, 0);
            // Before tick 12 the eye sits 10 above the bobbing station, so the drone looks up.
            // After that it sits 10 below and looks down. The blend a eases from 0 to 1 over ticks
            // 14 to 18.
            Vec3 eye = tick < 12 ? station.add(0, 10, 0).add(forward.scale(0.4))
                    : station.add(0, -10, 0).add(forward.scale(0.3));
            float a = CameraPose.smooth(CameraPose.span(tick, ORBIT, SCAN));
            return new DroneAim(station, eye, tick < ORBIT ? 0.20f : 0.30f, 1f + 1.6f * a, a);
        }

        @Override
        public void passes(Frame frame, List<Pass> passes) {
            float t = ticks(frame);
            if (t > 156) return;
            Drone drone = DroneClient.of(casterId(), frame.partial());
            float partial = frame.partial();
            Prims prims = new Prims(frame);

            // The streak up to the drone, then a lock laser to each target at its lock tick.
            Vec3 nose = DroneClient.nose(casterId(), frame.partial());
            if (drone != null)
                prims.trail(origin.add(0, 1.8, 0), drone.center(), 0.12f,
                        window(t, 0, 1, ORBIT, ORBIT + 8));
            for (int i = 0; i < targets.size(); ++i) {
                Entity target = targets.get(i);
                if (target == null) continue;
                Vec3 hit = CipherFx.chest(target, frame.partial());
                prims.laser(nose, hit, 0.016f, window(t, lockAt[i], lockAt[i] + 0.5f, lockAt[i] + 3, lockAt[i] + 7));
                prims.spark(hit, 0.5f, (t - lockAt[i]) / 6f);
            }

            // Six dash streaks from stand to stand, with a spark on each struck body.
            for (int i = 0; i < STABS; ++i) {
                int start = CHAIN + i * STEP;
                if (t < start || t > start + 12) continue;
                // Each streak runs from the previous stand (the origin for the first) and its head
                // reaches the new stand after 3 ticks.
                Vec3 from = i == 0 ? origin : stand(i - 1, partial);
                Vec3 to = stand(i, partial);
                float progress = Mth.clamp((t - start) / 3f, 0, 1);
                prims.trail(from.add(0, 0.9, 0), from.lerp(to, progress).add(0, 0.9, 0), 0.20f,
                        window(t, start, start + 0.5f, start + 4, start + 11));
                Entity target = stabTarget(i);
                prims.spark(target != null ? CipherFx.chest(target, partial) : aim.add(0, 1, 0), 0.6f, (t - start - 3f) / 6f);
            }
            // The dash back to the origin after the last stab.
            if (t >= RETURN && t < RETURN + 14) {
                Vec3 from = stand(STABS - 1, partial);
                float progress = Mth.clamp((t - RETURN) / 6f, 0, 1);
                prims.trail(from.add(0, 0.9, 0), from.lerp(origin, progress).add(0, 0.9, 0), 0.20f, window(t, RETURN, RETURN + 0.5f, HOME, RETURN + 14));
            }

            // A heavy beam from the drone to each target in turn.
            for (int i = 0; i < targets.size(); ++i) {
                Entity target = targets.get(i);
                int start = BEAMS + i * BEAM_EVERY;
                if (target == null || t < start || t > start + 8) continue;
                Vec3 hit = CipherFx.chest(target, frame.partial());
                prims.laser(nose, hit, 0.090f, window(t, start, start + 0.5f, start + 2, start + 6));
                prims.spark(hit, 0.8f, (t - start) / 7f);
            }

            // The sky beam: a thin guide laser just before the strike, then the shader uniforms.
            Vec3 ground = center();
            // A thin guide laser shows from 8 ticks before the strike until it lands.
            prims.laser(nose, ground, 0.022f, window(t, BIG - 8f, BIG - 7f, BIG - 1f, BIG));
            // Before the strike: the scan ring grows around the origin; after it: the blast ring
            // expands from the strike center.
            float beamTime;
            float beamFade;
            float beamHot;
            if (t < BIG) {
                // Before the strike, the time slot carries the scan ring radius in blocks, easing
                // from 0 to 16 over ticks 18 to 40. After the strike, it carries the blast ring,
                // starting at 1.5 and growing 0.7 per tick, reaching 15.5 at tick 140.
                beamTime = (float) (RADIUS * CameraPose.easeOut(CameraPose.span(t, SCAN, SCAN_END)));
                beamFade = window(t, SCAN, SCAN + 1f, SCAN_END, CHAIN);
                beamHot = window(t, SCAN, SCAN + 2f, BIG - 2f, BIG + 2f) * 0.8f;
            } else {
                beamTime = 1.5f + (t - BIG) * 0.7f;
                beamFade = window(t, BIG, BIG + 0.5f, BIG + 6f, BIG_END - 2f);
                beamHot = 0f;
            }
            float hotTime = window(t, BIG - 0.5f, BIG, BIG + 16f, BIG_END);
            float hotBright = 2.25f * (1f + 0.5f * pulse(t, BIG, 0.30f))
                    * (0.6f + 0.4f * window(t, BIG - 1f, BIG, BIG + 14f, BIG_END));
            // Beam height from the strike center up to the drone, at least 2.
            float beamHeight = (float) Math.max(2.0, nose.y - ground.y);
            // The ring centers on the origin during the scan and on the strike center after it.
            Vec3 ringCenter = t < BIG ? origin : ground;
            // Mode 2 and P1 to P3 ride only the first pass. Positions are made camera-relative
            // here, the same as the prims.
            prims.emit(passes, t, 2, u -> {
                Vec3 g = ringCenter.subtract(frame.camera());
                u.f4("P1", (float) g.x, (float) g.y, (float) g.z, beamTime);
                u.f4("P2", beamFade, beamHot, hotTime, hotBright);
                Vec3 l = ground.subtract(frame.camera());
                u.f4("P3", (float) l.x, (float) l.y, (float) l.z, beamHeight);
            });
        }

        @Override public void screen(Frame frame, ScreenFx fx) {
            float t = ticks(frame);
            Vec3 ground = center();
            fx.vignette(0x100004, window(t, 0, 6, BIG_END, BIG_END + 10) * 0.40f);
            fx.desaturate = Math.max(fx.desaturate, window(t, SCAN, SCAN + 4f, BIG - 2f, BIG) * 0.35f);
            // A snap impact on each stab's landing.
            for (int i = 0; i < STABS; ++i) {
                int land = CHAIN + i * STEP + 3;
                Entity target = stabTarget(i);
                snapImpact(fx, t, land, target != null ? CipherFx.chest(target, frame.partial()) : aim, 0.55f);
            }
            // Impact frames for each target's beam.
            for (int i = 0; i < targets.size(); ++i) {
                Entity target = targets.get(i);
                if (target != null)
                    impactFrames(fx, t, BEAMS + i * BEAM_EVERY, CipherFx.chest(target, frame.partial()), 3, 3);
            }
            // The sky beam lands.
            epicImpact(fx, t, BIG, ground.add(0, 1, 0), 1f);
            fx.flash(RED, pulse(t, BIG + 3, 0.18f) * 0.35f);
        }

        /** Corner brackets and a "LOCK nn" label on each locked target, until just after the
         * strike. */
        @Override
        public void hud(GuiGraphicsExtractor g, Frame frame) {
            super.hud(g, frame);
            if (inIntro()) return;
            float t = ticks(frame);
            if (t > BIG + 2) return;
            Minecraft mc = Minecraft.getInstance();
            for (int i = 0; i < targets.size(); ++i) {
                Entity target = targets.get(i);
                if (target == null || t < lockAt[i]) continue;
                float[] at = FxManager.project(CipherFx.chest(target, frame.partial()), g);
                if (at == null) continue;
                float k = Ui.easeOut((t - lockAt[i]) / 5f);
                // The half-size shrinks from 32 to 14 pixels over 5 ticks after the lock. The
                // label appears once the ease passes 0.6.
                int half = (int) (14 + 18 * (1 - k));
                int arm = 5;
                int red = Ui.argb(0.95f, RED);
                int x = (int) at[0], y = (int) at[1];
                g.fill(x - half, y - half, x - half + arm, y - half + 1, red);
                g.fill(x - half, y - half, x - half + 1, y - half + arm, red);
                g.fill(x + half - arm, y - half, x + half, y - half + 1, red);
                g.fill(x + half - 1, y - half, x + half, y - half + arm, red);
                g.fill(x - half, y + half - 1, x - half + arm, y + half, red);
                g.fill(x - half, y + half - arm, x - half + 1, y + half, red);
                g.fill(x + half - arm, y + half - 1, x + half, y + half, red);
                g.fill(x + half - 1, y + half - arm, x + half, y + half, red);
                g.fill(x - 1, y - 1, x + 1, y + 1, Ui.argb(0.9f, 0xFFD8D8));
                if (k > 0.6f)
                    Ui.text(g, mc.font, String.format("LOCK %02d", i + 1),
                            x - half, y + half + 3, 0.6f, Ui.argb(0.9f, RED), true);
            }
        }

        // ── Cinematic ───────────────────────────────────────────────────────────────────────────

        @Override public int cutsceneLength() { return 170; }

        @Override
        public CameraPose camera(float t) {
            Vec3 f = forward, r = right;
            // The cinematic takes its partial tick from the fractional part of t, not from the
            // frame.
            float partial = t - (float) Math.floor(t);
            Vec3 ground = center();
            // Behind Cipher, tilting up toward the gunship.
            if (t < SCAN) {
                Drone drone = DroneClient.of(casterId(), partial);
                Vec3 gunship = drone != null ? drone.center() : sky;
                float climb = CameraPose.smooth(CameraPose.span(t, 2, ORBIT));
                Vec3 at = Terrain.above(origin.subtract(f.scale(2.6)).add(r.scale(1.3)).add(0, 0.35, 0), 0.3);
                return new CameraPose(at, origin.add(0, 1.7, 0).lerp(gunship, climb), 70, 8f);
            }
            // High above the origin, orbiting slowly during the scan.
            if (t < 44) {
                float orbit = CameraPose.span(t, SCAN, 44);
                Vec3 at = CameraPose.orbit(origin.add(0, 24, 0).subtract(f.scale(11.0)), origin, 25.0 * orbit);
                return new CameraPose(at, origin.add(f.scale(3.0)), 66, 0);
            }
            // Low in front of Cipher just before the stabs.
            if (t < CHAIN) {
                Vec3 at = Terrain.above(origin.add(f.scale(3.2)).add(r.scale(1.0)).add(0, 0.4, 0), 0.3);
                return new CameraPose(at, origin.add(0, 1.1, 0), 50, -6f);
            }
            // Around each stab's landing point in turn.
            if (t < CHAIN + STABS * STEP) {
                // The shot index is clamped so the last instant of the span still maps to stab 5.
                int k = Mth.clamp((int) ((t - CHAIN) / STEP), 0, STABS - 1);
                float around = CameraPose.span(t, CHAIN + k * STEP, CHAIN + (k + 1) * STEP);
                Vec3 look = stabAt(k, partial).add(0, 1.0, 0);
                // The angle moves 75° per stab and 18° across each stab. Height and roll alternate
                // on even and odd stabs.
                Vec3 at = look.add(CameraPose.orbit(f.scale(4.6), Vec3.ZERO, 120.0 + 75.0 * k + 18.0 * around))
                        .add(0, (k % 2 == 0) ? 1.6 : 0.5, 0);
                return new CameraPose(Terrain.above(at, 0.4), look, 56, (k % 2 == 0) ? 8f : -8f);
            }
            // In front of Cipher, looking up as the signal goes out.
            if (t < BEAMS) {
                Vec3 at = Terrain.above(origin.add(f.scale(3.0)).add(r.scale(1.2)).add(0, 0.3, 0), 0.3);
                float rec = CameraPose.smooth(CameraPose.span(t, SIGNAL, BEAMS));
                return new CameraPose(at, origin.add(0, 1.5 + 1.5 * rec, 0), 60, 0);
            }
            // A wide view of the strike center while the beams fall.
            if (t < BIG) {
                Vec3 at = Terrain.above(ground.subtract(f.scale(14.0)).add(r.scale(8.0)).add(0, 5.0, 0), 0.6);
                return new CameraPose(at, ground.add(0, 3.0, 0), 62, 0);
            }
            // The strike: orbit the center, looking up the beam.
            if (t < BIG_END) {
                float spin = CameraPose.span(t, BIG, BIG_END);
                Vec3 at = ground.subtract(f.scale(9.0)).add(r.scale(4.0));
                Vec3 from = CameraPose.orbit(at, ground, -20 * spin).add(0, 0.6, 0);
                return new CameraPose(Terrain.above(from, 0.4), ground.add(0, 6, 0), 72, -6f);
            }
            // Back on Cipher.
            Vec3 feet = casterFeet(partial);
            Vec3 at = Terrain.above(feet.add(f.scale(4.5)).add(r.scale(2.2)).add(0, 1.6, 0), 0.4);
            return new CameraPose(at, feet.add(0, 1.9, 0), 55, 0);
        }
    }

    // ── DroneShot: a single shot from Cipher's gunship ──────────────────────────────────────────

    public static final class DroneShot extends Fx {
        private static final int FIRE = 3;

        public DroneShot(FxPayload payload) {
            super(payload);
        }

        @Override public boolean pins() { return false; }

        @Override public boolean finished() { return age > FIRE + 10; }

        @Override
        public DroneAim droneAim(int tick) {
            Entity target = target();
            return (target == null || tick > FIRE + 3) ? null : DroneAim.looking(CipherFx.chest(target, 1f));
        }

        @Override
        public void passes(Frame frame, List<Pass> passes) {
            float t = ticks(frame);
            Entity target = target();
            if (target == null || t < FIRE || t > FIRE + 6) return;
            // The shot laser and spark show only from tick 3 to tick 9, and only while the target
            // resolves.
            Prims prims = new Prims(frame);
            Vec3 hit = CipherFx.chest(target, frame.partial());
            prims.laser(DroneClient.nose(casterId(), frame.partial()), hit, 0.035f,
                    window(t, FIRE, FIRE + 0.4f, FIRE + 1.5f, FIRE + 3.5f));
            prims.spark(hit, 0.35f, (t - FIRE) / 5f);
            prims.emit(passes, t, 1, null);
        }
    }
}
