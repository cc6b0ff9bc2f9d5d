/*
 * Client-side effects for three sword specials, each built from an FxPayload, with the first
 * argument of the shader's P0 set to 1, 2 or 3 for the three moves. Each one spawns particles and
 * shakes from onTick, adds a "blade" shader pass in passes, layers overlays in screen and shows
 * the sword from heldItem until a cutoff age. CrescentWave and ThousandCuts take their start,
 * wave-center and blink positions from BladeMoves, so the visuals follow the same geometry as that
 * code. ThousandCuts also drives a 140-tick camera whose phases are keyed to the same tick
 * constants as its effects.
 */
package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.client.anim.Anims;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;
import dev.beldazo.ultimatebattle.client.cine.Terrain;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.server.BladeMoves;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The sword specials.
 */
public final class BladeFx {
    private BladeFx() {}

    public static final class IaiFlash extends Fx {
        private final Vec3 originUp, aimUp;
        private Vec3 cutAt; // the target's torso, followed until the cut lands

        public IaiFlash(FxPayload pkt) {
            super(pkt);
            this.anim = Anims.iaiFlash();
            this.originUp = origin.add(0, 1.0, 0); // strike from chest height, not from the feet
            this.aimUp = aim.add(0, 1.0, 0);
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int t) {
            if (t <= 10) {
                // Follow a moving target until the cut lands.
                Entity e = target();
                // Aims 60% up the target's bounding box, e.g. 1.08 above the feet for a 1.8-tall
                // entity. After tick 10 the field keeps its last value, so the cut stays where it
                // landed.
                cutAt = e != null ? e.position().add(0, e.getBbHeight() * 0.6, 0) : null;
            }
            if (t == 2) {
                for (int i = 0; i < 14; i++) {
                    // Fourteen particles at random fractions of the chest-height line from origin
                    // to aim trace the slash at the release tick.
                    Vec3 p = originUp.lerp(aimUp, random.nextDouble());
                    particle(level, ParticleTypes.END_ROD, p, gauss(0.02), gauss(0.02), gauss(0.02));
                }
            }
            if (t == 10) FxManager.shake(aimUp, 0.3f, 24);
        }

        @Override
        public boolean pins() {
            // True for the first ten ticks, the same span in which onTick keeps updating cutAt.
            return age < 10;
        }

        @Override
        public void passes(Frame f, List<Pass> out) {
            // Shader time counts from the release at tick 2, and the pass is dropped after 24 more
            // ticks, so P0.y runs from 0 to 1.2 seconds.
            float t0 = ticks(f) - 2;
            if (t0 < 0 || t0 > 24) return;
            // Snapshots the field so the lambda reads one value for this frame even if onTick
            // replaces it later.
            Vec3 cut = cutAt;
            out.add(new Pass("blade", u -> {
                // P0: x = blade kind, y = seconds since release, w = seed
                u.f4("P0", 1f, t0 / 20f, 0.4f, seedF * 100);
                u.pos("Origin", originUp);
                u.pos("Target", aimUp);
                u.dir("Facing", forward);
                if (cut != null) {
                    Vec3 r = rel(f, cut);
                    // P1.w is 1 when a cut point exists; with no target, P1 is all zeros, so the
                    // two cases differ in w.
                    u.f4("P1", (float) r.x, (float) r.y, (float) r.z, 1f);
                } else u.f4("P1", 0, 0, 0, 0);
            }));
        }

        @Override
        public void screen(Frame f, ScreenFx s) {
            float t = ticks(f);
            if (seenByCaster()) {
                float burst = window(t, 1, 2, 4, 8);               // the release
                s.speedLines(burst * 0.8f, uv(aimUp));
                s.zoom(burst * 0.35f, uv(aimUp));
            }
            // The impact lands at tick 10 on the tracked torso, or on the raised aim point when
            // there was no target.
            epicImpact(s, t, 10, cutAt != null ? cutAt : aimUp, 0.7f);
            float smear = pulse(t, 10, 0.5f);
            s.aberration = Math.max(s.aberration, smear * 0.8f);
            s.flash(0xFFE0E6, smear * 0.18f);
        }

        @Override
        public ItemStack heldItem(float pt) {
            // Partial ticks count, so the sword disappears as soon as age + pt reaches 28.
            return age + pt < 28 ? sword() : null;
        }
    }

    /** A crescent of force sent forward along the ground from the caster. */
    public static final class CrescentWave extends Fx {
        private final Vec3 dir, start;

        public CrescentWave(FxPayload pkt) {
            super(pkt);
            this.anim = Anims.crescentWave();
            // The payload's extra vector gives the travel direction unless its squared length is
            // 1e-4 or less; in that case the caster's facing is used, which avoids normalizing a
            // near-zero vector.
            this.dir = extra.lengthSqr() > 1.0e-4 ? extra.normalize() : forward;
            this.start = BladeMoves.CrescentWave.start(origin, dir);
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int t) {
            // Sparks along the wave's path while it travels.
            if (t >= 5 && t <= 27 && t % 2 == 0) {
                // Every second tick from 5 to 27, the center comes from BladeMoves for that tick,
                // so the sparks sit on the same path the wave follows there.
                Vec3 c = BladeMoves.CrescentWave.center(start, dir, t);
                for (int i = 0; i < 4; i++) {
                    // The spread is wide sideways (2.2) and narrow vertically (0.2), giving a flat
                    // band across the wave front that drifts along dir at 0.3 of its horizontal
                    // components.
                    Vec3 at = c.add(right.scale(gauss(2.2))).add(0, gauss(0.2), 0);
                    particle(level, ParticleTypes.END_ROD, at, dir.x * 0.3, 0.02, dir.z * 0.3);
                }
            }
        }

        @Override
        public boolean pins() {
            return age < 7;
        }

        @Override
        public void passes(Frame f, List<Pass> out) {
            // Shader time starts at tick 5, together with the sparks, and the pass lasts 48 ticks
            // (2.4 seconds).
            float t = ticks(f) - 5;
            if (t < 0 || t > 48) return;
            out.add(new Pass("blade", u -> {
                // P0: x = blade kind 2, y = seconds since release
                u.f4("P0", 2f, t / 20f, 27f, 1.1f);
                u.pos("Origin", start);
                u.dir("Facing", dir);
            }));
        }

        @Override
        public void screen(Frame f, ScreenFx s) {
            float t = ticks(f);
            // The impact is placed 4 blocks ahead of the start at tick 5, and the speed lines aim
            // 10 blocks ahead.
            snapImpact(s, t, 5, start.add(dir.scale(4)), 0.8f);
            float p = pulse(t, 5, 0.35f);
            if (seenByCaster()) s.speedLines(p * 0.6f, uv(start.add(dir.scale(10))));
            s.aberration = Math.max(s.aberration, p * 0.5f);
            s.shake = Math.max(s.shake, p * 0.15f);
        }

        @Override
        public ItemStack heldItem(float pt) {
            return age + pt < 24 ? sword() : null;
        }
    }

    /** Thousand Cuts: the caster vanishes, blinks around the target cutting at each stop, lands
     *  behind it and finishes with a single blow. The cutscene runs 140 ticks. */
    public static final class ThousandCuts extends Fx {
        /**
         * Tick marks for the cutscene. The same constants drive onTick, screen, heldItem and
         * camera, so shifting one moves the effect, the overlay and the shot together.
         */
        private static final int VANISH = 28, LAND = 78, CLICK = 96, BOOM = 102;
        private static final int[] BLINKS = BladeMoves.ThousandCuts.BLINKS;

        private final Vec3 startChest, behind, behindChest;
        /**
         * Read once at construction; it falls back to 1.8 when the target entity can't be found.
         */
        private final double targetHeight;

        public ThousandCuts(FxPayload pkt) {
            super(pkt);
            this.anim = Anims.thousandCuts();
            this.startChest = origin.add(0, 1.1, 0);
            this.behind = extra;
            this.behindChest = behind.add(0, 1.1, 0);
            Entity e = target();
            this.targetHeight = e != null ? e.getBbHeight() : 1.8;
        }

        private Vec3 targetChest() {
            // 60% of the stored height above aim, e.g. 1.08 for the 1.8 default.
            return aim.add(0, targetHeight * 0.6, 0);
        }

        private Vec3 blinkPos(int i) {
            return BladeMoves.ThousandCuts.blinkPos(aim, forward, i);
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int t) {
            Vec3 chest = targetChest();
            if (t == VANISH) FxManager.shake(chest, 0.3f, 30);
            // On each tick listed in BLINKS, a light shake fires and eight particles step from the
            // blink spot (raised 1 block) toward the chest, at fractions 0 through 7/8.
            for (int i = 0; i < BLINKS.length; i++) {
                if (t == BLINKS[i]) {
                    FxManager.shake(chest, 0.15f, 30);
                    Vec3 at = blinkPos(i).add(0, 1.0, 0);
                    for (int s = 0; s < 8; s++)
                        particle(level, ParticleTypes.END_ROD, at.lerp(chest, s / 8.0),
                                gauss(0.02), gauss(0.02), gauss(0.02));
                }
            }
            if (t == BOOM) {
                FxManager.shake(chest, 1.0f, 40);
                for (int i = 0; i < 50; i++)
                    particle(level, ParticleTypes.END_ROD, chest,
                            gauss(0.5), gauss(0.5), gauss(0.5));
            }
        }

        @Override
        public void passes(Frame f, List<Pass> out) {
            float t = ticks(f);
            // The pass stops at tick 132, before the 140-tick cutscene ends.
            if (t > 132) return;
            // A point just in front of the caster's chest, passed to the shader as P3.
            Vec3 anchor = casterFeet(f.partial()).add(0, 1.3, 0)
                    .add(forward.scale(0.55)).add(right.scale(0.12));
            out.add(new Pass("blade", u -> {
                u.f4("P0", 3f, t / 20f, seedF * 50, 0);
                u.pos("Origin", startChest);
                u.pos("Target", targetChest());
                u.dir("Facing", forward);
                Vec3 bb = rel(f, behindChest);
                u.f4("P1", (float) bb.x, (float) bb.y, (float) bb.z, 1.4f);
                u.f4("P2", 1.5f, 3.8f, 4.8f, 5.1f);
                Vec3 an = rel(f, anchor);
                u.f4("P3", (float) an.x, (float) an.y, (float) an.z, 0);
            }));
        }

        @Override
        public void screen(Frame f, ScreenFx s) {
            float t = ticks(f);
            Vec3 chest = targetChest();
            // The wind-up before the vanish, and the stopped world from the vanish to the finish.
            float windUp = window(t, 0, 8, 26, 30);
            // The stopped-world and vignette strength is keyed from VANISH to BOOM, with a 3-tick
            // edge at each end.
            float gone = window(t, VANISH, VANISH + 3, BOOM, BOOM + 3);
            s.stoppedWorld(gone);
            s.vignette(0x200006, windUp * 0.45f + gone * 0.3f);
            snapImpact(s, t, VANISH, chest, 1.0f);
            for (int i = 0; i < BLINKS.length; i++) snapImpact(s, t, BLINKS[i], chest, 0.55f);
            snapImpact(s, t, LAND, behindChest, 0.9f);
            s.flash(0xFFFFFF, pulse(t, CLICK, 0.8f) * 0.15f);
            epicImpact(s, t, BOOM, chest, 1.0f);
            s.flash(0xFF3048, pulse(t, BOOM + 3, 0.18f) * 0.45f);
        }

        @Override
        public ItemStack heldItem(float pt) {
            // The sword leaves the hand at CLICK (tick 96), six ticks before the finishing blow.
            return age + pt < CLICK ? sword() : null;
        }

        @Override
        public int cutsceneLength() {
            return 140;
        }

        @Override
        public dev.beldazo.ultimatebattle.client.cine.CameraPose camera(float t) {
            Vec3 f = forward, r = right;
            Vec3 chest = targetChest();
            // Only the fractional part of t is passed to casterFeet, as a partial tick, because t
            // carries whole ticks plus the partial.
            float tt = t - (float) Math.floor(t);
            Vec3 feet = casterFeet(tt).add(0, 1.3, 0).add(f.scale(0.3));
            // Phases: 0–12 push-in, 12–26 orbit, 26–30 snap, 30 to LAND flurry, LAND onward
            // finish; each returns early, so their order matters.
            if (t < 12) {
                // Stance to wind-up: a close push-in from low beside the caster.
                float w = CameraPose.span(t, 0, 12);
                Vec3 pos = feet.add(f.scale(1.5 - 0.3 * w)).add(r.scale(0.45)).add(0, -0.08, 0);
                return new dev.beldazo.ultimatebattle.client.cine.CameraPose(pos, feet.add(r.scale(0.06)),
                        Mth.lerp(w, 34f, 27f), -6f);
            }
            if (t < 26) {
                // The vanish: a slow orbit around the caster's starting spot.
                float u = CameraPose.smooth(CameraPose.span(t, 12, 26));
                // As u eases from 0 to 1, the orbit argument sweeps from -35 to 65 around the
                // starting spot, and Terrain.above is applied with a 0.3 margin.
                Vec3 eye = Terrain.above(CameraPose.orbit(origin.add(f.scale(3.2)).add(r.scale(1.2)).add(0, 0.35, 0),
                        origin, Mth.lerp(u, -35.0, 65.0)), 0.3);
                return new dev.beldazo.ultimatebattle.client.cine.CameraPose(eye, startChest.lerp(chest, 0.2), 52f, 5f);
            }
            if (t < 30) {
                // The first hit: a fast zoom onto the target from behind the caster's spot.
                float snap = CameraPose.easeOut(CameraPose.span(t, 26, 29));
                Vec3 eye = origin.subtract(f.scale(1.10)).add(r.scale(0.55)).add(0, 1.75, 0);
                return new dev.beldazo.ultimatebattle.client.cine.CameraPose(eye, chest, Mth.lerp(snap, 60f, 24f), 0);
            }
            if (t < LAND) {
                // The flurry: one shot per blink, orbiting the target opposite the blink position.
                int seg = Mth.clamp((int) ((t - BLINKS[0]) / 6), 0, BLINKS.length - 1);
                float u = CameraPose.span(t, BLINKS[seg], BLINKS[seg] + 6);
                Vec3 arrive = blinkPos(seg);
                Vec3 toward = new Vec3(chest.x - arrive.x, 0, chest.z - arrive.z);
                // Falls back to forward when the blink spot is horizontally on top of the chest,
                // so a near-zero vector is never normalized.
                Vec3 side = toward.lengthSqr() < 1.0e-4 ? f : toward.normalize();
                double off = seg % 2 == 0 ? 38.0 : -38.0; // alternate flanks per cut
                // The height steps through 0.2, 0.95 and 1.7 as seg cycles modulo 3, so
                // consecutive shots differ in height as well as flank.
                Vec3 eye = chest.add(side.scale(4.4)).add(0, 0.2 + seg % 3 * 0.75, 0);
                eye = CameraPose.orbit(Terrain.above(eye, 0.4), chest, off + 14.0 * u);
                // Look from the target partway toward the caster's current blink.
                Vec3 look = chest.lerp(arrive.add(0, 1.1, 0), 0.4);
                return new dev.beldazo.ultimatebattle.client.cine.CameraPose(eye, look, 46f - 5f * u,
                        seg % 2 == 0 ? 8f : -8f);
            }
            // The finish: a push-in behind the caster, then a rising pull-back toward the target.
            float pushIn = CameraPose.smooth(CameraPose.span(t, LAND, BOOM));
            float pullBack = CameraPose.smooth(CameraPose.span(t, BOOM, 128));
            Vec3 eye = behind.add(f.scale(3.0 - 0.7 * pushIn + 2.6 * pullBack)).add(r.scale(1.35 + 0.6 * pullBack))
                    .add(0, 1.15 + 0.9 * pullBack, 0);
            Vec3 look = behindChest.add(0, 0.1, 0).lerp(chest, 0.25 * pullBack);
            return new dev.beldazo.ultimatebattle.client.cine.CameraPose(Terrain.above(eye, 0.3), look,
                    Mth.lerp(pushIn, 46f, 38f) + 14f * pullBack, 0);
        }
    }
}
