package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.client.anim.Anims;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;
import dev.beldazo.ultimatebattle.client.cine.Terrain;
import dev.beldazo.ultimatebattle.client.sword.Blade;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.server.CelestialMoves;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The three capstones: <b>Flying Sword</b> (the jian flies singly to its
 * mark), <b>Trigram Array</b> (eight swords ring the caster, then fly out to
 * their targets), and the <b>Celestial Attack</b> (a ring of swords rains on
 * the foe, then a giant blade falls on it).
 *
 * <p>Each drives the shared {@link Blade} geometry and the {@code celestial}
 * pass, plus its own screen beats.
 */
public final class CelestialFx {

    /** The ultimate's gold ({@code #ffc94a}). */
    private static final int GOLD = 0xffc94a;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** The offset from a blade's tip to its centre. */
    private static final double HALF = 0.64;

    private CelestialFx() {}

    /**
     * Smoothstep, 3x² − 2x³, on the clamped input; for example, 0.25 gives 0.15625. Callers may
     * pass ratios outside 0 to 1.
     */
    private static float smooth(float t) {
        float x = Mth.clamp(t, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /** The direction from one point to another, or the fallback when they coincide. */
    private static Vec3 dirOf(Vec3 from, Vec3 to, Vec3 fallback) {
        Vec3 d = to.subtract(from);
        // Below 1e-8 squared length, that is points closer than 1e-4, the fallback replaces a
        // direction that could not be normalized.
        return d.lengthSqr() < 1e-8 ? fallback : d.normalize();
    }

    /** A horizontal axis perpendicular to an aim, used as a blade's edge axis. */
    private static Vec3 across(Vec3 aim) {
        Vec3 x = aim.cross(UP);
        // aim × UP is (−aim.z, 0, aim.x), which is always horizontal. An aim within about 1e-3 of
        // vertical uses +X instead.
        return x.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : x.normalize();
    }

    /**
     * A flying sword: the jian leaves the hand, follows a spline to its mark
     * and, when locked on, strikes three times, the last hit hardest, before
     * returning to the hand.
     */
    public static final class FlyingSword extends Fx {

        private static final int LAUNCH = 5;
        private static final int CATCH = 30;
        /** Ticks of the three successive hits. */
        private static final int[] HITS = CelestialMoves.FlyingSword.HITS;
        private final boolean locked;
        private final Vec3[] keys;
        private final float[] times;
        /** Where the jian leaves from and returns to. */
        private final Vec3 hand;

        public FlyingSword(FxPayload d) {
            super(d);
            anim = Anims.flyingSword();
            locked = aux.x > 0.5;
            keys = CelestialMoves.FlyingSword.keys(origin, forward, aim, locked);
            times = CelestialMoves.FlyingSword.times(locked);
            hand = CelestialMoves.FlyingSword.hand(origin, forward);
        }

        /** Where the sword is at a tick of the flight. */
        private Vec3 at(float t) {
            return CelestialMoves.spline(keys, times, t);
        }

        /** Its heading — the flight's tangent, so the blade always leads. */
        private Vec3 heading(float t) {
            // This is a central difference over ±0.3 ticks; forward is used when both samples
            // coincide.
            return dirOf(at(t - 0.3F), at(t + 0.3F), forward);
        }

        /** Whether the jian is out of the hand at a tick. */
        private boolean flying(float t) {
            // The hand is empty from tick 5 up to, but not including, tick 30.
            return t >= LAUNCH && t < CATCH;
        }

        // ---- Feel: three successive hits, the last a real shake ----

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            if (!locked) return; // no target, nothing to hit
            for (int hit : HITS) {
                if (tick == hit) {
                    // Only the hit equal to the last HITS entry gets the stronger 0.45 shake.
                    FxManager.shake(
                            aim, hit == HITS[HITS.length - 1] ? 0.45F : 0.25F, 24);
                }
            }
        }

        // ---- In world: in hand, then in flight ----

        @Override
        public boolean pins() {
            // 32 runs two ticks past CATCH.
            return age < 32;
        }

        @Override
        public ItemStack heldItem(float partial) {
            // The jian is out of the hand while it flies.
            return flying(age + partial) ? ItemStack.EMPTY : jian();
        }

        @Override
        public void blades(float partial, List<Blade> out) {
            float t = age + partial;
            if (!flying(t)) return;
            Vec3 heading = heading(t);
            out.add(new Blade(at(t), heading, across(heading), 1.5F, false));
        }

        // ---- Trail and impact bursts ----

        @Override
        public void passes(Frame f, List<Pass> out) {
            float t = ticks(f);
            if (t > 42) return;
            float[] pts = pts(24);
            // The trail behind the sword (12 marks, drawn backward from
            // wherever it is now).
            for (int j = 0; j < 12; j++) {
                float tag = t - j * 0.6F;
                // Marks are 0.6 ticks apart, so the 12 reach 6.6 ticks back. A mark lights only if
                // its own tick lies within the flight, and all marks go dark from tick CATCH + 1.
                float life = tag >= LAUNCH && tag <= CATCH && t < CATCH + 1 ? 1f : 0f;
                // Marks are held to the flight's span.
                Vec3 pos = at(Mth.clamp(tag, LAUNCH, CATCH));
                put(pts, j, rel(f, pos), life);
            }
            // Each hit's burst at the mark, keyed to that hit's tick.
            for (int j = 0; j < HITS.length; j++) {
                put(pts, 12 + j, rel(f, aim), locked ? HITS[j] : -1f);
            }
            // The release and return bursts at the hand.
            put(pts, 15, rel(f, hand), LAUNCH);
            put(pts, 16, rel(f, hand), CATCH);
            out.add(new Pass("celestial", u -> {
                // The first P0 component is 1 here, 2 for TrigramArray and 3 for CelestialAttack,
                // on the same celestial pass.
                u.f4("P0", 1f, t, LAUNCH, CATCH);
                u.f4("P1", seedF * 10f, locked ? 1f : 0f, 0, 0);
                u.vec4s("Pts", pts);
            }));
        }

        // ---- Screen beats: launch and the three hits ----

        @Override
        public void screen(Frame f, ScreenFx screen) {
            float t = ticks(f);
            snapImpact(screen, t, LAUNCH, hand, 0.30F);
            if (locked) {
                snapImpact(screen, t, HITS[0], aim, 0.50F);
                snapImpact(screen, t, HITS[1], aim, 0.50F);
                epicImpact(screen, t, HITS[2], aim, 0.70F);
            }
        }
    }

    /**
     * The Trigram Array: eight swords ring the caster and spin up, then each
     * flies to a foe (cycling through the targets) and lodges in it. Without
     * a foe a sword wanders off along its spoke instead.
     */
    public static final class TrigramArray extends Fx {

        private static final int SEAL = 6;
        private static final int SPIN = 14;
        private static final int FLIGHT = 3;
        private static final int BURST = 44;
        private static final int SWORDS = 8;
        /** Per-sword ends and through-points, fixed at each sword's strike tick. */
        private final Vec3[] ends = new Vec3[SWORDS];
        private final Vec3[] mids = new Vec3[SWORDS];

        public TrigramArray(FxPayload d) {
            super(d);
            anim = Anims.trigramArray();
        }

        private Entity foe(int i) {
            int[] ids = data.ids();
            if (ids.length == 0) return null;
            ClientLevel w = Minecraft.getInstance().level;
            // Swords cycle through the targets: with 3 ids, swords 0, 3 and 6 go to the first. A
            // missing level, a missing entity or a removed entity gives null, and the sword
            // wanders.
            Entity e = w == null ? null : w.getEntity(ids[i % ids.length]);
            return e == null || e.isRemoved() ? null : e;
        }

        /** Sword {@code i}'s place in the ring at a tick. */
        private Vec3 home(int i, float t) {
            return CelestialMoves.TrigramArray.home(origin, forward, i, t);
        }

        private Vec3 launchHome(int i) {
            return home(i, CelestialMoves.TrigramArray.launch(i));
        }

        /** Sword {@code i}'s through-point at the bite: fixed once struck,
         * otherwise the foe's body or, without one, halfway to the end. */
        private Vec3 mid(int i, float partial) {
            if (mids[i] != null) return mids[i];
            Entity e = foe(i);
            // Before the strike this follows the live foe, so the flight tracks a moving target.
            // With no foe it is the point halfway from the launch home to the end, raised 0.6.
            return e == null
                    ? launchHome(i).lerp(end(i, partial), 0.5).add(0, 0.6, 0)
                    : e.getPosition(partial).add(0, e.getBbHeight() * 0.6, 0);
        }

        private Vec3 end(int i, float partial) {
            if (ends[i] != null) return ends[i];
            Entity e = foe(i);
            Vec3 p = e == null
                    ? CelestialMoves.TrigramArray.wander(origin, forward, i)
                    : CelestialMoves.TrigramArray.endPoint(
                            launchHome(i), e.getPosition(partial), e.getBbWidth());
            return p.add(0, -0.35, 0); // sink slightly into the target
        }

        // ---- Feel: swords rising, strikes, the final burst ----

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            for (int i = 0; i < SWORDS; i++) {
                if (tick == CelestialMoves.TrigramArray.strike(i)) {
                    // Fix the mark at the bite so the blade and the streak
                    // agree from here on.
                    mids[i] = mid(i, 0f);
                    ends[i] = end(i, 0f);
                    FxManager.shake(mids[i], 0.15F, 24);
                }
                if (tick == CelestialMoves.TrigramArray.rise(i)) {
                    Vec3 p = home(i, tick).add(0, -1.0, 0);
                    for (int s = 0; s < 4; s++) {
                        particle(level, ParticleTypes.WAX_ON, p,
                                gauss(0.05), 0.05, gauss(0.05));
                    }
                }
            }
            if (tick == BURST) {
                FxManager.shake(origin, 0.5F, 32);
            }
        }

        // ---- In world: the spinning ring, then each sword its own way ----

        @Override
        public boolean pins() {
            return age < 48;
        }

        @Override
        public ItemStack heldItem(float partial) {
            return jian();
        }

        @Override
        public void blades(float partial, List<Blade> out) {
            float t = age + partial;
            // No sword is drawn from BURST = 44 on, while pins holds until 48.
            if (t >= BURST) return;
            for (int i = 0; i < SWORDS; i++) {
                float rise = CelestialMoves.TrigramArray.rise(i);
                if (t < rise - 0.5F) continue;
                int go = CelestialMoves.TrigramArray.launch(i);
                int hit = CelestialMoves.TrigramArray.strike(i);
                if (t < go) {
                    // Ring: each sword on its spoke, tilting outward as it spins.
                    Vec3 spoke = CelestialMoves.TrigramArray.spoke(forward, i, t);
                    // smooth clamps the ratio, so tilt stays 0 until SPIN and reaches 0.8 at
                    // launch.
                    float tilt = smooth((t - SPIN) / (go - SPIN)) * 0.8F;
                    Vec3 aim = UP.add(spoke.scale(tilt)).normalize();
                    // Scale eases from 0.3 at rise to full size 4 ticks later. The sword shows
                    // from half a tick before rise.
                    float in = 0.3F + 0.7F * smooth((t - rise) / 4f);
                    out.add(new Blade(home(i, t), aim, spoke, in, false));
                    continue;
                }
                Vec3 home = launchHome(i);
                Vec3 m = mid(i, partial);
                Vec3 e = end(i, partial);
                if (t < hit) {
                    float u = (t - go) / FLIGHT;
                    // Half eased, half linear approach to the mark.
                    Vec3 pos = home.lerp(m, u * u * (2f - u) * 0.5f + u * 0.5f);
                    Vec3 aim = dirOf(home, m, forward);
                    out.add(new Blade(pos, aim, across(aim), 1f, false));
                } else {
                    // From the bite: lodged at the mark, then sliding to rest
                    // at its end point.
                    Vec3 aim = dirOf(m, e, UP.scale(-1));
                    // Placed by its tip HALF past the through-point, the blade's centre sits on m
                    // at the bite.
                    Vec3 lodged = m.add(aim.scale(HALF));
                    float settle = Math.min(1f, (t - hit) / 2f);
                    out.add(Blade.tip(lodged.lerp(e, settle), aim, across(aim), 1f, false));
                }
            }
        }

        // ---- Homes, strikes and ends for the shader ----

        @Override
        public void passes(Frame f, List<Pass> out) {
            float t = ticks(f);
            if (t > 64) return;
            float[] pts = pts(24);
            for (int i = 0; i < SWORDS; i++) {
                int go = CelestialMoves.TrigramArray.launch(i);
                int hit = CelestialMoves.TrigramArray.strike(i);
                // The ring position, held at launch, keyed to the launch tick.
                put(pts, i, rel(f, home(i, Math.min(t, go))), go);
                put(pts, SWORDS + i, rel(f, mid(i, f.partial())), hit);
                // The end point, lit once the sword has settled.
                put(pts, SWORDS * 2 + i,
                        rel(f, end(i, f.partial())),
                        t >= hit + 2 ? 1f : 0f);
            }
            float spin = (float) Math.toRadians(CelestialMoves.TrigramArray.spin(t));
            out.add(new Pass("celestial", u -> {
                u.f4("P0", 2, t, SEAL, BURST);
                u.f4("P1", 2.4F, seedF * 10f, spin, SPIN);
                u.pos("Origin", origin);
                u.dir("Facing", forward);
                u.vec4s("Pts", pts);
            }));
        }

        @Override
        public void screen(Frame f, ScreenFx screen) {
            float t = ticks(f);
            Vec3 burst = origin.add(0, 1, 0);
            // A snap on the seal and on the first bite.
            snapImpact(screen, t, SEAL, burst, 0.40F);
            snapImpact(screen, t, CelestialMoves.TrigramArray.strike(0),
                    mid(0, f.partial()), 0.35F);
            // The final burst, with a vignette over the whole move.
            epicImpact(screen, t, BURST, burst, 0.70F);
            screen.vignette(0x1a1000, window(t, 0, 4, BURST, BURST + 8) * 0.25F);
        }
    }

    /**
     * The Celestial Attack: a ring of swords gathers in a halo, turns on the
     * target and rains down, lodging around it; the spent swords spiral up
     * to a forge point, and a giant blade grows and falls on the target.
     */
    public static final class CelestialAttack extends Fx {

        private static final int RAISE = 10;
        private static final int SUMMON = 12;
        private static final int SUMMON_END = 47;
        private static final int LOCK = 52;
        private static final int FIRE = 66;
        private static final int FLIGHT = 5;
        private static final int FORGE = 120;
        private static final int FORGE_FLIGHT = 14;
        private static final int GIANT_IN = 124;
        private static final int GIANT_FULL = 142;
        private static final int SWING = 146;
        private static final int IMPACT = 158;
        private static final int FADE = 178;
        private static final int SWORDS = 84;
        private static final float GIANT = 16.0F;
        private static final int LENGTH = 190;

        /** The foe's position at cast; the attack stays aimed here. */
        private final Vec3 targetStart;
        private final double height;
        /** Centre of the halo the swords gather in. */
        private final Vec3 halo;
        /** Where the spent swords converge. */
        private final Vec3 forge;

        private final Vec3[] homes = new Vec3[SWORDS];
        private final Vec3[] radials = new Vec3[SWORDS];
        private final Vec3[] tips = new Vec3[SWORDS];
        private final Vec3[] aims = new Vec3[SWORDS];
        private final float[] appear = new float[SWORDS];
        private final float[] lockAt = new float[SWORDS];
        private final float[] fire = new float[SWORDS];
        private final float[] land = new float[SWORDS];
        private final float[] rise = new float[SWORDS];

        public CelestialAttack(FxPayload d) {
            super(d);
            anim = Anims.celestialAttack();
            // The target is taken once here. Stick points, the forge and every camera shot are
            // built from it, so the attack does not follow a moving foe.
            targetStart = aim;
            // A non-positive aux.x falls back to 1.8 blocks. chest() sits at 60% of this height
            // above targetStart.
            height = aux.x > 0 ? aux.x : 1.8;
            halo = CelestialMoves.CelestialAttack.haloCenter(origin, forward);
            forge = CelestialMoves.CelestialAttack.forgePoint(targetStart);
            // All per-sword timings come from one seed-driven order, computed once here and read
            // every frame.
            int[] order = CelestialMoves.CelestialAttack.order(seed);
            for (int i = 0; i < SWORDS; i++) {
                homes[i] = CelestialMoves.CelestialAttack.home(origin, forward, i);
                radials[i] = CelestialMoves.CelestialAttack.radial(forward, i);
                tips[i] = CelestialMoves.CelestialAttack.stickTip(targetStart, seed, i);
                aims[i] = dirOf(homes[i], tips[i], forward);
                appear[i] = CelestialMoves.CelestialAttack.appear(i);
                lockAt[i] = CelestialMoves.CelestialAttack.lockAt(i);
                fire[i] = CelestialMoves.CelestialAttack.fire(order, i);
                land[i] = CelestialMoves.CelestialAttack.landAt(order, i);
                rise[i] = CelestialMoves.CelestialAttack.rise(order, i);
            }
        }

        private Vec3 chest() {
            return targetStart.add(0, height * 0.6, 0);
        }

        /** Sword {@code i}'s centre once lodged, its tip at the stick point. */
        private Vec3 stuck(int i) {
            return tips[i].subtract(aims[i].scale(HALF));
        }

        /** Sword {@code i}'s path after it leaves the target: spiralling in
         * around the target while climbing to the forge height. */
        private Vec3 spiral(int i, float u) {
            Vec3 base = stuck(i);
            Vec3 offset = base.subtract(targetStart);
            double r = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
            // Over the whole spiral the angle turns 1.6π, which is 288 degrees. At u = 0 the path
            // starts exactly at stuck(i), so the lodged phase hands over without a jump.
            double theta = Math.atan2(offset.z, offset.x) + u * Math.PI * 1.6;
            // The radius shrinks linearly to zero, plus a sine bulge of 0.6 at mid-spiral. For
            // example, r = 2 gives 1.6 at u = 0.5. At u = 1 every sword sits directly above
            // targetStart.
            double rr = r * (1 - u) + 0.6 * Math.sin(u * Math.PI);
            // The height first lifts one block over u from 0 to 0.15, then eases from that lifted
            // height toward forge.y with exponent 1.4, starting at u = 0.10. At u = 1 it equals
            // forge.y exactly.
            double y = base.y + Math.min(1, u / 0.15) * 1.0
                    + (forge.y - (base.y + Math.min(1, u / 0.15) * 1.0)) * Math.pow(Math.max(0, (u - 0.10) / 0.9), 1.4);
            return new Vec3(targetStart.x + Math.cos(theta) * rr, y,
                    targetStart.z + Math.sin(theta) * rr);
        }

        /** Sword {@code i} at a tick, or null when it is not shown. */
        private Blade sword(int i, float t) {
            // The phases are tested in order, so each sword needs appear ≤ lockAt ≤ fire ≤ land ≤
            // rise. A time below an earlier one means its phase is never drawn.
            if (t < appear[i]) return null;
            // Gentle bob while hovering.
            Vec3 bob = new Vec3(0, 0.06 * Math.sin(t * 0.25 + i), 0);
            if (t < lockAt[i]) {
                float in = CameraPose.easeOut((t - appear[i]) / 4f);
                Vec3 pos = homes[i].subtract(radials[i].scale(1.2 * (1 - in))).add(bob);
                return new Blade(pos, radials[i], forward, 0.25F + 0.75F * in, false);
            }
            if (t < fire[i]) {
                // Turn toward the aim over the first 3 ticks.
                float turn = smooth((t - lockAt[i]) / 3f);
                // If fire comes less than 3 ticks after lockAt, the turn is cut short and the
                // flight snaps to aims[i].
                Vec3 aim = radials[i].lerp(aims[i], turn).normalize();
                Vec3 edge = forward.lerp(right, turn);
                // Draw back along the aim over the 3 ticks before firing.
                float pull = smooth((t - (fire[i] - 3f)) / 3f) * 0.4F;
                return new Blade(homes[i].add(bob).subtract(aim.scale(pull)), aim, edge, 1f, false);
            }
            if (t < land[i]) {
                // Accelerating flight from just behind home to the lodged point.
                float u = (t - fire[i]) / FLIGHT;
                // The departure point is the full 0.4 draw-back reached at fire, so the flight
                // starts where the pull ended, apart from the hover bob.
                Vec3 depart = homes[i].subtract(aims[i].scale(0.4));
                // Exponent 1.4 makes the flight accelerate: at u = 0.5 the sword has covered about
                // 38% of the way.
                return new Blade(depart.lerp(stuck(i), Math.pow(u, 1.4)), aims[i], right, 1f, false);
            }
            if (t < rise[i]) {
                // Lodged: a quiver from the impact that dies away.
                float dt = t - land[i];
                // The quiver swings with a period of about 2.4 ticks (2π / 2.6). Its amplitude
                // halves roughly every 2 ticks, since e^-0.7 ≈ 0.5.
                Vec3 tilt = aims[i].add(right.scale(0.07 * Math.sin(dt * 2.6) * Math.exp(-dt * 0.35))).normalize();
                return new Blade(stuck(i), tilt, right, 1f, false);
            }
            if (t < rise[i] + 14f) {
                // Spiral up, shrinking away over the last quarter.
                float u = (t - rise[i]) / 14f;
                Vec3 pos = spiral(i, u);
                // The heading samples u ± 0.04, clamped to 0..1 so both samples stay on the
                // spiral. UP is used when the two samples meet.
                Vec3 aim = dirOf(spiral(i, Math.max(0, u - 0.04f)), spiral(i, Math.min(1, u + 0.04f)), UP);
                // in stays at 1 until u = 0.75 and reaches 0 at u = 1.
                float in = 1f - smooth((u - 0.75f) / 0.25f);
                return new Blade(pos, aim, across(aim), in, false);
            }
            return null;
        }

        /** The giant blade, pointing almost straight down (a tiny forward
         * tilt keeps its axis defined), growing from GIANT_IN to full size at
         * GIANT_FULL and gone after FADE. */
        private Blade giant(float t) {
            // The giant is drawn while t < FADE + 1, which covers tick 178 and its partials.
            if (t < GIANT_IN || t >= FADE + 1) return null;
            // Scale reaches GIANT = 16 at GIANT_FULL, 18 ticks after GIANT_IN, shaped by
            // CameraPose.easeOut.
            float grow = GIANT * CameraPose.easeOut((t - GIANT_IN) / (GIANT_FULL - GIANT_IN));
            return Blade.tip(CelestialMoves.CelestialAttack.giantTip(targetStart, t),
                    new Vec3(forward.x * 0.001, -1, forward.z * 0.001).normalize(),
                    forward.add(right).normalize(), grow, false);
        }

        /** The first sword fired at or after a tick. */
        private int thrownAfter(float t) {
            // Ties go to the lowest index. When no sword fires at or after t, sword 0 is returned.
            int best = 0;
            float earliestFire = Float.MAX_VALUE;
            for (int j = 0; j < SWORDS; j++) {
                if (fire[j] >= t && fire[j] < earliestFire) { earliestFire = fire[j]; best = j; }
            }
            return best;
        }

        // ---- Feel: swords appearing, landing thuds, the giant's fall ----

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            for (int i = 0; i < SWORDS; i++) {
                // The cast truncates, so a sword appearing at 12.7 gets its particle on tick 12.
                // Landings use ceil instead, so a landing at 70.4 thuds on tick 71.
                if ((int) appear[i] == tick) {
                    particle(level, ParticleTypes.WAX_ON,
                            homes[i].subtract(radials[i].scale(0.6)), 0, 0.02, 0);
                }
                if ((int) Math.ceil(land[i]) == tick) {
                    FxManager.shake(tips[i], 0.05F, 40);
                }
            }
            if (tick == FIRE - 2) {
                FxManager.shake(origin, 0.30F, 40);
            }
            if (tick == SWING) {
                FxManager.shake(origin, 0.30F, 40);
            }
            // A shake that builds while the giant falls, then the impact.
            if (tick > SWING && tick < IMPACT) {
                // The amplitude grows by 0.06 each tick, from 0.06 on tick SWING + 1 up to 0.66 on
                // tick IMPACT − 1.
                FxManager.shake(targetStart, 0.06F * (tick - SWING), 64);
            }
            // The second full shake lines up with the follow-up snap at IMPACT + 5 in screen.
            if (tick == IMPACT || tick == IMPACT + 5) {
                FxManager.shake(targetStart, 1.0F, 64);
            }
            if (tick == FADE) {
                FxManager.shake(targetStart, 0.30F, 64);
            }
            // Particles rising around the target after the impact.
            if (tick > IMPACT && tick < LENGTH && tick % 2 == 0) {
                Vec3 p = targetStart.add(gauss(2.5), 0.2 + random.nextFloat() * 3, gauss(2.5));
                particle(level, ParticleTypes.WAX_ON, p, 0, 0.03, 0);
            }
        }

        @Override
        public ItemStack heldItem(float partial) {
            return jian();
        }

        // ---- In world: the swords, then the giant ----

        @Override
        public void blades(float partial, List<Blade> out) {
            float t = age + partial;
            for (int i = 0; i < SWORDS; i++) {
                Blade b = sword(i, t);
                if (b != null) out.add(b);
            }
            Blade g = giant(t);
            if (g != null) out.add(g);
        }

        // ---- Trails, landing points, the giant ----

        @Override
        public void passes(Frame f, List<Pass> out) {
            float t = ticks(f);
            if (t > 200) return;
            float[] pts = pts(24);
            // Streaks of flying and spiralling swords; the 8 most recent are kept.
            List<Vec3[]> seg = new ArrayList<>();
            List<Float> dim = new ArrayList<>();
            List<Float> starts = new ArrayList<>();
            for (int i = 0; i < SWORDS; i++) {
                if (t >= fire[i] && t < land[i] + 2) {
                    // Sampling just before land keeps the streak on the flight path during the two
                    // trailing ticks, so it never follows the lodged quiver.
                    Blade b = sword(i, Math.min(t, land[i] - 0.01F));
                    Vec3 home = homes[i].subtract(aims[i].scale(0.4));
                    Vec3 tip = b.point();
                    // The tail never reaches behind the departure point or further than 6 blocks,
                    // so the streak is short early in the flight.
                    double reach = Math.min(tip.distanceTo(home), 6.0);
                    Vec3 tail = tip.subtract(aims[i].scale(reach));
                    seg.add(new Vec3[]{tail, tip});
                    // dim stays 1 throughout the flight and fades to 0 over the 2 ticks after
                    // land.
                    dim.add(1f - smooth((t - land[i]) / 2f));
                    starts.add(fire[i]);
                } else if (t >= rise[i] && t < rise[i] + 14f) {
                    float u = (t - rise[i]) / 14f;
                    seg.add(new Vec3[]{spiral(i, Math.max(0, u - 0.12f)), spiral(i, u)});
                    dim.add(0.8f * (1f - smooth((u - 0.8f) / 0.2f)));
                    starts.add(rise[i]);
                }
            }
            // Each pass takes the entry with the latest start tick and marks it −1 so it is not
            // taken again. This relies on start ticks being non-negative. Unused slot pairs are
            // zeroed.
            for (int k = 0; k < 8; k++) {
                int newest = -1;
                for (int j = 0; j < starts.size(); j++) {
                    if (starts.get(j) >= 0 && (newest < 0 || starts.get(j) > starts.get(newest))) newest = j;
                }
                if (newest < 0) {
                    put(pts, k * 2, Vec3.ZERO, 0);
                    put(pts, k * 2 + 1, Vec3.ZERO, 0f);
                    continue;
                }
                starts.set(newest, -1f);
                put(pts, k * 2, rel(f, seg.get(newest)[0]), 0);
                put(pts, k * 2 + 1, rel(f, seg.get(newest)[1]), dim.get(newest));
            }
            // Slots 0 to 15 hold the eight streaks as tail and tip pairs. Landings fill slots 16
            // to 21, and 22 and 23 follow, using all 24 slots of pts(24).
            int slot = 16;
            // The 6 most recent landings within the last 8 ticks, as points.
            float[] persisted = new float[SWORDS];
            for (int b = 0; b < 6; b++) {
                int pick = -1;
                for (int i = 0; i < SWORDS; i++) {
                    if (persisted[i] == 0 && land[i] <= t && t - land[i] < 8
                            && (pick < 0 || land[i] > land[pick])) pick = i;
                }
                if (pick < 0) { put(pts, slot++, Vec3.ZERO, -1f); continue; }
                persisted[pick] = 1;
                put(pts, slot++, rel(f, tips[pick].add(0, 0.35, 0)), land[pick]);
            }
            // The giant's tip and current size.
            Blade g = giant(t);
            // With no giant, the slot still gets the current giantTip position, but with a scale
            // of 0.
            put(pts, 22, rel(f, g != null ? g.point()
                            : CelestialMoves.CelestialAttack.giantTip(targetStart, t)),
                    g != null ? g.scale() : 0f);
            // The target's chest and height.
            put(pts, 23, rel(f, chest()), (float) height);
            out.add(new Pass("celestial", u -> {
                u.f4("P0", 3, t, seedF * 30f, 0);
                u.f4("P1", SUMMON, LOCK, FIRE, FORGE);
                // 20.48 equals 2 × GIANT × HALF, that is 2 × 16 × 0.64.
                u.f4("P2", SWING, IMPACT, FADE, 20.48F);
                u.f4("P3", GIANT_IN, GIANT_FULL, 22, 10);
                u.pos("Origin", halo);
                u.pos("Target", targetStart);
                u.pos("Caster", origin);
                u.dir("Facing", forward);
                u.vec4s("Pts", pts);
            }));
        }

        // ---- Screen beats: snaps, the freeze, the impact ----

        @Override
        public void screen(Frame f, ScreenFx s) {
            float t = ticks(f);
            Vec3 chest = chest();
            // A dark gold vignette over the whole move.
            s.vignette(0x140c00, window(t, 0, SUMMON, FADE, FADE + 14) * 0.35F);
            // Colour drains from the summon until just after the impact.
            s.desaturate = Math.max(s.desaturate, window(t, SUMMON, SUMMON + 10, IMPACT, IMPACT + 6) * 0.22F);
            snapImpact(s, t, RAISE, halo, 0.35F);
            snapImpact(s, t, SUMMON_END, halo, 0.40F);
            snapImpact(s, t, LOCK + 9, halo, 0.50F);
            epicImpact(s, t, FIRE - 2, origin.add(0, 1.4, 0), 0.60F);
            // Speed lines toward the target while the swords rain down.
            s.speedLines(window(t, FIRE, FIRE + 4, FORGE - 6, FORGE) * 0.45F, uv(chest));
            snapImpact(s, t, FORGE, forge, 0.40F);
            snapImpact(s, t, GIANT_FULL, forge, 0.50F);
            snapImpact(s, t, SWING, CelestialMoves.CelestialAttack.giantTip(targetStart, t), 0.60F);
            // The world freezes while the giant falls.
            float brake = window(t, SWING, SWING + 2, IMPACT, IMPACT + 2);
            s.stoppedWorld(brake * 0.5F);
            s.vignette(0, brake * 0.45F);
            s.speedLines(brake, uv(CelestialMoves.CelestialAttack
                    .giantTip(targetStart, t)));
            // The impact, a follow-up hit and a gold flash.
            epicImpact(s, t, IMPACT, targetStart.add(0, 1.0, 0), 1.00F);
            snapImpact(s, t, IMPACT + 5, targetStart.add(0, 2.0, 0), 0.70F);
            s.flash(GOLD, pulse(t, IMPACT + 3, 0.20F) * 0.35F);
            // GIANT × HALF is 16 × 0.64 = 10.24 blocks above the downward-pointing giant's tip,
            // which puts the snap at its centre at full size.
            snapImpact(s, t, FADE, CelestialMoves.CelestialAttack
                    .giantTip(targetStart, t).add(0, GIANT * HALF, 0), 0.45F);
        }

        // ===== the cutscene camera =====

        @Override
        public int cutsceneLength() {
            // LENGTH is the end of the camera's last segment.
            return LENGTH;
        }

        @Override
        public CameraPose camera(float t) {
            Vec3 f = forward;
            Vec3 r = right;
            Vec3 chest = chest();
            // The shots are chosen by the first matching upper bound, so the bounds must stay in
            // rising order: SUMMON, 32, 50, FIRE, 78, 90, 104, FORGE, 134, SWING, 153, IMPACT,
            // IMPACT + 12, then LENGTH.
            if (t < SUMMON) {
                // Behind the caster's shoulder, tilting up toward the halo.
                float u = smooth(t / SUMMON);
                Vec3 eye = origin.subtract(f.scale(3.4 - 0.6 * u))
                        .add(r.scale(1.5)).add(0, 0.35, 0);
                return new CameraPose(Terrain.above(eye, 0.3),
                        origin.add(0, 3.2 + 1.5 * u, 0).add(f.scale(0.5)),
                        64 + 0, 0);
            }
            if (t < 32) {
                // A rising arc around the caster, looking at the halo.
                float u = smooth(CameraPose.span(t, SUMMON, 32));
                double ang = Math.toRadians(25 + 70 * u);
                Vec3 eye = origin
                        .add(f.scale(-Math.cos(ang) * (7.5 + 1.5 * u)))
                        .add(r.scale(Math.sin(ang) * (7.5 + 1.5 * u)))
                        .add(0, 0.6 + 1.2 * u, 0);
                return new CameraPose(Terrain.above(eye, 0.3),
                        halo.add(0, -0.5, 0), 72, 0);
            }
            if (t < 50) {
                // In front of the caster, looking back up at the halo.
                float u = smooth(CameraPose.span(t, 32, 50));
                // The front distance is 60% of the caster-to-target gap, capped at 7 blocks.
                double sw = Math.min(7.0, origin.distanceTo(targetStart) * 0.6);
                Vec3 eye = origin.add(f.scale(sw + 1.0 - 1.2 * u))
                        .add(r.scale(-1.6))
                        .add(0, 1.2 + 0.5 * u, 0);
                return new CameraPose(Terrain.above(eye, 0.3),
                        origin.add(0, 3.6, 0), 80 - 6 * u, 0);
            }
            if (t < FIRE) {
                // Above the target, looking back at the halo, narrowing and tilting.
                float u = smooth(CameraPose.span(t, 50, FIRE));
                Vec3 eye = targetStart.add(0, height + 0.7, 0)
                        .add(f.scale(1.8)).add(r.scale(0.6));
                return new CameraPose(eye, halo.add(0, -0.6, 0),
                        62 - 10 * u, 4 * u);
            }
            if (t < 78) {
                // Side view between caster and target.
                float u = CameraPose.span(t, FIRE, 78);
                Vec3 mid = origin.lerp(targetStart, 0.55);
                Vec3 eye = mid.add(r.scale(9.0 - u)).add(0, 2.2, 0)
                        .subtract(f.scale(1.0 - 2.0 * u));
                return new CameraPose(Terrain.above(eye, 0.3),
                        mid.add(0, 2.4, 0).add(f.scale(u)), 70, 0);
            }
            if (t < 90) {
                // Riding behind a flying sword, looking along its aim.
                int id = thrownAfter(t < 84 ? 78 : 84);
                // t is clamped into that sword's flight, so the shot shows the sword either
                // waiting to fire or in motion, even before it fires.
                Blade blade = sword(id, Mth.clamp(t, fire[id], land[id] - 0.01F));
                Vec3 p = blade == null ? homes[id] : blade.center();
                Vec3 aim = aims[id];
                Vec3 eye = p.subtract(aim.scale(2.6)).add(0, 0.5, 0)
                        .add(across(aim).scale(0.4));
                return new CameraPose(Terrain.above(eye, 0.3),
                        p.add(aim.scale(5.0)), 78, 6);
            }
            if (t < 104) {
                // Low beside the target, looking at its chest.
                float u = CameraPose.span(t, 90, 104);
                Vec3 eye = targetStart.add(r.scale(5.5 - 0.8 * u))
                        .add(f.scale(1.5)).add(0, 0.7, 0);
                return new CameraPose(Terrain.above(eye, 0.4),
                        chest.add(0, 0.8, 0),
                        74, -8);
            }
            if (t < FORGE) {
                // High above the target, turning down onto it.
                float u = smooth(CameraPose.span(t, 104, FORGE));
                double ang = Math.toRadians(40 * u);
                Vec3 eye = targetStart
                        .add(f.scale(-Math.cos(ang) * 3.5))
                        .add(r.scale(Math.sin(ang) * 3.5)).add(0, 9 + 2 * u, 0);
                return new CameraPose(eye, targetStart,
                        62, 0);
            }
            if (t < 134) {
                // Low behind the target, tilting up to the forge.
                float u = smooth(CameraPose.span(t, FORGE, 134));
                Vec3 eye = targetStart.subtract(f.scale(5.5)).add(r.scale(3.5)).add(0, 0.4, 0);
                return new CameraPose(Terrain.above(eye, 0.3),
                        targetStart.add(0, 2.0 + (forge.y - targetStart.y - 2.0) * u, 0),
                        76, 0);
            }
            if (t < SWING) {
                // Behind the caster, looking up at the giant forming.
                float u = smooth(CameraPose.span(t, 134, SWING));
                Vec3 eye = origin.subtract(f.scale(10 - 2 * u)).add(r.scale(2.4)).add(0, 0.7, 0);
                Vec3 look = targetStart.add(0, 9 + 5 * u, 0);
                return new CameraPose(Terrain.above(eye, 0.3), look, 84 - 6 * u, 0);
            }
            // This is computed once for the three falling and impact shots after SWING.
            Vec3 giant = CelestialMoves.CelestialAttack.giantTip(targetStart, t);
            if (t < 153) {
                // Close beside the target, looking up at the falling tip.
                Vec3 eye = targetStart.add(r.scale(2.2))
                        .subtract(f.scale(1.6)).add(0, 0.5, 0);
                return new CameraPose(Terrain.above(eye, 0.3),
                        giant.add(r.scale(0.3)),
                        88, 10);
            }
            if (t < IMPACT) {
                // Far to the side, following the tip down.
                float u = CameraPose.span(t, 153, IMPACT);
                Vec3 eye = targetStart.add(r.scale(22.0))
                        .subtract(f.scale(4.0)).add(0, 1.5 + (giant.y - targetStart.y) * 0.45, 0);
                return new CameraPose(Terrain.above(eye, 0.5),
                        giant.add(0, 6.0 - 4.0 * u, 0),
                        76, -4);
            }
            if (t < IMPACT + 12) {
                // Wide behind the target for the impact.
                Vec3 eye = targetStart.subtract(f.scale(17)).subtract(r.scale(8)).add(0, 1.2, 0);
                return new CameraPose(Terrain.above(eye, 0.5),
                        targetStart.add(0, 7, 0),
                        72, 0);
            }
            // Pulling back behind the caster to the end.
            float u = smooth(CameraPose.span(t, IMPACT + 12, LENGTH));
            Vec3 eye = origin.subtract(f.scale(3.5 + 4.0 * u))
                    .add(r.scale(1.2 + 0.6 * u)).add(0, 1.5 + 1.5 * u, 0);
            return new CameraPose(Terrain.above(eye, 0.4),
                    targetStart.add(0, 8 - 2 * u, 0),
                    70, 0);
        }
    }
}
