/*
 * Drives the client-side look, sound and camera of three lancer moves (a piercing lunge, a
 * crescent sweep and the long Gungnir cutscene), each an Fx subclass built from an FxPayload. Each
 * constructor reads the payload's vectors and derives its geometry through the LancerMoves path
 * helpers, so the drawn spear follows the same functions those helpers define. Each tick onTick
 * fires shakes, particles, view turns and sounds at fixed ages. Each frame passes() packs uniforms
 * and a point array into a "lancer" Pass and screen() layers post effects. All three return the
 * one cached spear stack from heldItem and pin for a fixed tick span.
 */
package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.client.anim.Anims;
import dev.beldazo.ultimatebattle.client.anim.BodyPose;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;
import dev.beldazo.ultimatebattle.client.cine.Terrain;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.server.LancerMoves;
import dev.beldazo.ultimatebattle.server.Move;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side effects for the lancer's moves.
 */
public final class LancerFx {

    /**
     * RGB colour of the flash that peaks three ticks after Gungnir's impact.
     */
    private static final int SAPPHIRE = 0x4F7BFF;

    /**
     * World up, crossed with Gungnir's shaft axis to find a horizontal axis at right angles to the
     * shaft.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Shorthand for {@link CameraPose#smooth}. */
    private static float smooth(float t) {
        return CameraPose.smooth(t);
    }

    /**
     * Created on the first spear() call and kept for the class's lifetime; nothing here assigns it
     * again.
     */
    private static ItemStack spearStack;

    private LancerFx() {
    }

    /**
     * Every heldItem override in this file returns this one instance, so a change made to it shows
     * in all three effects.
     */
    static ItemStack spear() {
        if (spearStack == null) {
            spearStack = new ItemStack(UltimateBattle.LANCER_SPEAR);
        }
        return spearStack;
    }

    // Piercing Lunge

    /** Turns the local player to face the given direction with the given pitch. */
    private static void turn(Vec3 dir, float pitch) {
        LocalPlayer p = Minecraft.getInstance().player;
        // With no local player there is nothing to turn, and a direction whose horizontal length
        // squared is under 1e-6 points almost straight up or down, so it gives no reliable
        // heading.
        if (p == null || dir.horizontalDistanceSqr() < 1.0e-6) {
            return;
        }
        float yaw = Move.yawOf(dir);
        // Yaw, head yaw and body yaw are set together so the head and body do not trail behind the
        // new view direction.
        p.setYRot(yaw);
        p.setYHeadRot(yaw);
        p.setYBodyRot(yaw);
        p.setXRot(pitch);
    }

    /**
     * A dash from the caster toward the aim point; when locked on, the constructor finds the
     * fractional tick at which the spearhead passes the target, and that tick times the second
     * shake and the big impact.
     */
    public static final class PiercingLunge extends Fx {

        /**
         * DASH starts the dash (first shake and the opening snap impact), STRIKE is the default
         * hit tick, and pinning ends at FREE.
         */
        private static final int DASH = 6;
        private static final int STRIKE = 10;
        private static final int FREE = 14;

        private final boolean locked;
        private final Vec3 start;
        private final Vec3 stop;
        private final float pierce;

        public PiercingLunge(FxPayload payload) {
            super(payload);
            anim = Anims.piercingLunge();
            // aux carries the lock flag in x (anything above 0.5 means locked) and, in y, a height
            // whose 0.6 share lifts the target anchor off extra.
            locked = aux.x > 0.5;
            // start and stop are the spearhead points at the cast origin and the aim point; they
            // feed the Origin and Target uniforms and the unlocked impact.
            start = LancerMoves.PiercingLunge.point(origin, forward);
            stop = LancerMoves.PiercingLunge.point(aim, forward);
            // The first frame at which the spear passes the target anchor.
            float pierce = STRIKE;
            // Steps f from DASH to STRIKE in quarter ticks (17 samples) and stops at the first
            // spearhead position at or past the anchor along forward. If the head is 0.1 short at
            // 8.25 and 0.2 past at 8.5, pierce is 8.5. If no sample reaches it, pierce stays at
            // STRIKE.
            if (locked) {
                Vec3 anchor = extra.add(0.0, aux.y * 0.6, 0.0);
                for (float f = DASH; f <= STRIKE; f += 0.25f) {
                    Vec3 at = LancerMoves.PiercingLunge.point(LancerMoves.PiercingLunge.path(origin, aim, f), forward);
                    if (at.subtract(anchor).dot(forward) >= 0.0) {
                        pierce = f;
                        break;
                    }
                }
            }
            this.pierce = pierce;
        }

        /** The spearhead at the given age. */
        private Vec3 point(float age) {
            // Uses the same path and point calls as the constructor's search, so the drawn
            // spearhead and the pierce timing agree.
            return LancerMoves.PiercingLunge.point(LancerMoves.PiercingLunge.path(origin, aim, age), forward);
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int age) {
            // Only the casting player's view turns, and only once on the first tick, pitched 4
            // degrees down.
            if (mine && age == 0) {
                LancerFx.turn(forward, 4.0f);
            }
            if (age == DASH) {
                FxManager.shake(origin, 0.2f, 24.0);
            }
            // Rounds the fractional pierce to a whole tick, so 8.5 shakes at tick 9; with no lock
            // there is no second shake.
            if (age == Math.round(pierce)) {
                if (locked) {
                    FxManager.shake(extra, 0.35f, 24.0);
                }
            }
        }

        @Override
        public boolean pins() {
            return age < FREE;
        }

        @Override
        public ItemStack heldItem(float pt) {
            return LancerFx.spear();
        }

        @Override
        public void passes(Frame frame, List<Pass> out) {
            float age = ticks(frame);
            // Nothing is drawn past tick 26, though pinning already ends at 14.
            if (age > 26.0f) {
                return;
            }
            Vec3 tip = point(age);
            Vec3 anchor = extra.add(0.0, aux.y * 0.6, 0.0);
            out.add(new Pass("lancer", u -> {
                // P0: effect kind, age, dash and strike ticks.
                u.f4("P0", 1.0f, age, DASH, STRIKE);
                // P1 holds the seed scaled by ten, the lock flag as 1 or 0, the pierce tick, and a
                // 0 in the last component.
                u.f4("P1", seedF * 10.0f, locked ? 1.0f : 0.0f, pierce, 0.0f);
                u.pos("Origin", start);
                u.pos("Target", stop);
                // The spearhead's current point.
                u.pos("Caster", tip);
                u.dir("Facing", forward);
                // Target anchor, flagged when locked on.
                float[] pts = pts(24);
                put(pts, 0, rel(frame, anchor), locked ? 1.0f : 0.0f);
                u.vec4s("Pts", pts);
            }));
        }

        @Override
        public void screen(Frame frame, ScreenFx post) {
            float age = ticks(frame);
            // STRIKE - 4 equals DASH, so this snap impact lands at the start point as the dash
            // begins.
            snapImpact(post, age, STRIKE - 4.0f, start, 0.35f);
            // Speed-line strength comes from window over ticks 6 to 13 scaled by 0.6, passed
            // together with uv(stop).
            post.speedLines(window(age, DASH, 7.0f, STRIKE, 13.0f) * 0.6f,
                    uv(stop));
            // A locked lunge gets the stronger impact at the fractional pierce tick on the anchor;
            // an unlocked one gets a snap impact at STRIKE on the end point.
            if (locked) {
                epicImpact(post, age, pierce, extra.add(0.0, aux.y * 0.6, 0.0), 0.55f);
            } else {
                snapImpact(post, age, STRIKE, stop, 0.45f);
            }
        }
    }


    // Crescent Sweep

    public static final class CrescentSweep extends Fx {

        /**
         * Tick timings: SWEEP starts the swing, HIT carries the main shake and impact, SPIN_END
         * ends the head-angle sampling, ECHO gives the smaller after-hit, and pinning ends at
         * FREE.
         */
        private static final int SWEEP = 8;
        private static final int HIT = 10;
        private static final int SPIN_END = 13;
        private static final int ECHO = 16;
        private static final int FREE = 22;

        public CrescentSweep(FxPayload payload) {
            super(payload);
            anim = Anims.crescentSweep();
        }

        /** Angle of the spear head at the given age, from the pose and the caster's yaw. */
        private float headAngle(float age) {
            // A missing pose or a NaN channel counts as 0, so the angle falls back to the caster's
            // yaw plus the fixed 150 degrees. Yaw 30 with channel 10 gives 190 degrees, about
            // 3.316 radians.
            BodyPose pose = anim.sample(age);
            float head = pose == null ? 0.0f : pose.get(20);
            if (Float.isNaN(head)) {
                head = 0.0f;
            }
            return (float) Math.toRadians(data.yaw() + head + 60f + 90f);
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int age) {
            // Strong shake on the hit, lighter one on the echo, both with a 28 block reach
            // argument.
            if (age == HIT) {
                FxManager.shake(origin, 0.4f, 28.0);
            }
            if (age == ECHO) {
                FxManager.shake(origin, 0.15f, 28.0);
            }
        }

        @Override
        public boolean pins() {
            return age < FREE;
        }

        @Override
        public ItemStack heldItem(float pt) {
            return LancerFx.spear();
        }

        @Override
        public void passes(Frame frame, List<Pass> out) {
            float age = ticks(frame);
            // Passes keep coming until tick 50, well past the pin end at 22.
            if (age > FREE + 28) {
                return;
            }
            // Head angle, held at its ends outside the sweep.
            float flare = headAngle(Mth.clamp(age, SWEEP, SPIN_END));
            out.add(new Pass("lancer", u -> {
                // P0: effect kind, age, sweep and hit ticks.
                u.f4("P0", 2.0f, age, SWEEP, SWEEP + 2.0f);
                // P1 holds the spin-end and echo ticks plus two fixed values.
                u.f4("P1", SPIN_END, ECHO, 6.5f, 9.5f);
                u.f4("P2", seedF * 10.0f, flare, 0.0f, 0.0f);
                u.pos("Origin", origin);
                u.dir("Facing", forward);
            }));
        }

        @Override
        public void screen(Frame frame, ScreenFx post) {
            float age = ticks(frame);
            // All three impacts centre one block above the origin: a light snap at the sweep, the
            // strong impact at the hit, and a faint snap at the echo.
            Vec3 chest = origin.add(0.0, 1.0, 0.0);
            snapImpact(post, age, SWEEP, chest, 0.3f);
            epicImpact(post, age, HIT, chest, 0.55f);
            snapImpact(post, age, ECHO, chest, 0.25f);
        }
    }


    // Gungnir

    public static final class Gungnir extends Fx {

        /**
         * The phase ticks are not in order of time: after IMPACT 154 come DESCEND 166, CLOSE 168,
         * SHATTER 186, LAND 200 and SHATTERED 204. Shifting one can reorder the camera shots,
         * which test ages in that time order.
         */
        private static final int BIND = 6;
        private static final int LEAP = 10;

        private static final int HOVER = 44;
        private static final int RAISE = 48;
        private static final int CALL = 56;
        private static final int OPEN = 60;
        private static final int OPENED = 80;
        private static final int POINT = 84;
        private static final int EMERGE = 90;

        private static final int IMPACT = 154;
        private static final int CLOSE = 168;
        private static final int DESCEND = 166;
        private static final int LAND = 200;
        private static final int SHATTER = 186;
        private static final int SHATTERED = 204;
        /** Radius of the particle ring around the portal. */
        private static final double PORTAL = 16.0;

        /** Length of the cutscene in ticks. */
        private static final int LENGTH = 222;


        private final Vec3 targetFeet;
        private final Vec3 hover;
        private final Vec3 land;

        /** Horizontal axes relating the caster and the target. */
        private final Vec3 side;
        private final Vec3 across;
        /** The portal position, derived from the hover point. */
        private final Vec3 portal;
        /** Shaft direction and reach from the portal to the target. */
        private final Vec3 axis;
        private final double reach;
        /** Tick at which the spear is released. */
        private final float release;
        /** Size of the spear, derived from the reach. */
        private final double giant;
        /** The two axes of the shaft's cross section. */
        private final Vec3 wings;
        private final Vec3 flat;
        /** Four points around the target's feet. */
        private final Vec3[] anchors = new Vec3[4];
        /** Target's body height. */
        private final double height;

        public Gungnir(FxPayload payload) {
            super(payload);
            anim = Anims.gungnir();
            // The payload's aim, extra and aux vectors are reused here as the target's feet, the
            // hover point and the landing point.
            targetFeet = aim;
            hover = extra;
            land = aux;
            // side, across, portal, axis, reach, release and giant all come from LancerMoves, so
            // release and giant follow the portal-to-target distance.
            side = LancerMoves.Gungnir.side(targetFeet, origin, forward);
            across = LancerMoves.Gungnir.across(side);
            portal = LancerMoves.Gungnir.portalFromHover(hover, side);
            axis = LancerMoves.Gungnir.axis(targetFeet, portal);
            reach = LancerMoves.Gungnir.reach(targetFeet, portal);
            release = LancerMoves.Gungnir.release(reach);
            giant = LancerMoves.Gungnir.giant(reach);

            // right lies horizontal and at right angles to the shaft; axis × right is also at
            // right angles to the shaft, so their normalised sum sits 45 degrees between them, and
            // flat is at right angles to both wings and the shaft.
            Vec3 right = axis.cross(UP).normalize();
            // Cross-section axes perpendicular to the shaft.
            wings = right.add(axis.cross(right).normalize()).normalize();
            flat = wings.cross(axis).normalize();
            // Places anchors at 45, 135, 225 and 315 degrees from side, 3.4 blocks out from the
            // feet and 0.05 above them.
            for (int i = 0; i < 4; i++) {
                Vec3 spoke = turn(side, 45.0 + 90.0 * i);
                anchors[i] = targetFeet.add(spoke.scale(3.4)).add(0.0, 0.05, 0.0);
            }
            // Falls back to 1.8 when the target entity is not found; the height is read once and
            // kept for the rest of the effect.
            Entity victim = target();
            height = victim != null ? victim.getBbHeight() : 1.8;
        }

        /** Rotates a vector about the vertical axis by the given degrees, dropping its height. */
        private static Vec3 turn(Vec3 v, double degrees) {
            // A rotation in the x/z plane about the vertical: (1, 0, 0) turned 90 degrees gives
            // (0, 0, 1). Any height in v is dropped.
            double rad = Math.toRadians(degrees);
            double cos = Math.cos(rad);
            double sin = Math.sin(rad);
            return new Vec3(v.x * cos - v.z * sin, 0.0, v.x * sin + v.z * cos);
        }

        /** The caster's path at the given age. */
        private Vec3 path(float age) {
            return LancerMoves.Gungnir.path(origin, hover, land, age);
        }

        private Vec3 tip(float age) {
            return LancerMoves.Gungnir.tip(targetFeet, portal, age);
        }

        private Vec3 chest() {
            return targetFeet.add(0.0, height * 0.6, 0.0);
        }

        /** Where the link meets the caster: above the head before the point, then reaching from the hand toward the target. */
        private Vec3 handTip(Vec3 at, float age) {
            // Before POINT the link starts 3.3 above the given position, offset 0.2 along across.
            // From POINT on it starts at a palm 1.3 up and reaches 1.9 blocks from the palm toward
            // the target's chest.
            if (age < POINT) {
                return at.add(0.0, 3.3, 0.0).add(across.scale(0.2));
            }
            Vec3 palm = at.add(0.0, 1.3, 0.0);
            return palm.add(chest().subtract(palm).normalize().scale(1.9));
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int age) {
            // Sounds run first each tick, before the view turn and the shakes.
            sounds(age);

            // Only the caster's own view is turned, every tick from the leap until the cutscene
            // length, toward the target's feet from where path places the caster at this age.
            if (mine && age >= LEAP && age < LENGTH) {
                Vec3 casterPos = path(age);
                Vec3 toTarget = targetFeet.subtract(casterPos);
                // Positive pitch looks down in Minecraft. With the target 10 below and 10 across,
                // -toTarget.y is 10 and the angle is 45 degrees down. The clamp keeps it between 30
                // up and 80 down.
                double pitch = Math.atan2(-toTarget.y, Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z));
                LancerFx.turn(toTarget, Mth.clamp((float) Math.toDegrees(pitch), -30f, 80f));
            }

            if (age == BIND) {
                FxManager.shake(targetFeet, 0.3f, 40.0);
            }
            if (age == LEAP) {
                FxManager.shake(origin, 0.4f, 40.0);
            }
            if (age == OPEN || age == OPENED) {
                FxManager.shake(portal, 0.35f, 200.0);
            }
            // Rounds release up to a whole tick so an integer age can match it: a release of 120.3
            // shakes at 121, the same tick sounds() uses for the release boom.
            if (age == (int) Math.ceil(release)) {
                FxManager.shake(portal,0.6f, 200.0);
            }
            if (age == IMPACT) {
                FxManager.shake(targetFeet, 1.0f, 120.0);
            }
            if (age == IMPACT + 5) {
                FxManager.shake(targetFeet, 0.6f, 120.0);
            }
            if (age == SHATTER) {
                FxManager.shake(targetFeet, 0.3f, 80.0);
            }

            // Motes drifting down around the open portal.
            if (age > OPENED && age < CLOSE) {
                for (int i = 0; i < 2; i++) {
                    double angle = random.nextDouble() * Math.PI * 2.0;
                    double spread = PORTAL * (1.0 + 0.4 * random.nextDouble());
                    Vec3 at = portal.add(Math.cos(angle) * spread, -0.3, Math.sin(angle) * spread);
                    particle(level, ParticleTypes.END_ROD, at, 0.0, -0.06, 0.0);
                }
            }

            // Motes rising over the target after the shatter.
            if (age > SHATTERED && age < SHATTERED + 20 && age % 2 == 0) {
                Vec3 at = targetFeet.add(gauss(2.5), 0.3 + random.nextFloat() * 5.0, gauss(2.5));
                particle(level, ParticleTypes.END_ROD, at, 0.0, 0.04, 0.0);
            }
        }

        @Override
        public boolean pins() {
            // Pinning ends at 206, passes stop after 242, and the effect counts as finished after
            // 252.
            return age < SHATTERED + 2;
        }

        @Override
        public ItemStack heldItem(float pt) {
            return LancerFx.spear();
        }

        @Override
        public boolean finished() {
            return age > SHATTERED + 48;
        }

        @Override
        public void passes(Frame frame, List<Pass> out) {
            float age = ticks(frame);
            if (age > SHATTERED + 38) {
                return;
            }
            Vec3 feet = casterFeet(frame.partial());
            Vec3 spearTip = tip(age);
            // The spear counts as in flight from EMERGE up to tick 204; only then does slot 0
            // carry its size.
            boolean flight = age >= EMERGE && age < OPENED + 125;


            // The aim point: the live target until the impact, then the stored chest.
            Entity victim = target();
            // Follows the live target, interpolated for the frame, until the impact; afterwards,
            // or when no entity is found, it uses the fixed chest point.
            Vec3 aim = victim != null && age < IMPACT ? victim.getPosition(frame.partial()).add(0.0, height * 0.6, 0.0) : chest();

            // Slot layout: 0 spear tip, 1 to 3 cross-section axes and the point tick, 4 hand tip,
            // 5 side, 6 to 9 anchors, 10 aim, 11 to 18 leap trail, 19 landing, 20 caster feet, 21
            // spear tip again, 22 a point 3 above the portal. Most fourth components carry a tick
            // or a weight.
            float[] pts = pts(24);

            // Spear tip, with its size while in flight.
            put(pts, 0, rel(frame, spearTip), flight ? (float) giant : 0.0f);


            // Cross-section axes, target height and the point tick.
            put(pts, 1, wings, 16.0f);
            put(pts, 2, flat, (float) height);
            put(pts, 3, Vec3.ZERO, POINT);

            // Hand tip, faded in around the call.
            float fade = window(age, CALL - 1.0f, CALL, OPEN + 4.0f, OPEN + 10.0f);
            put(pts, 4, rel(frame, handTip(feet, age)), fade);

            put(pts, 5, side, 13.0f);

            for (int i = 0; i < 4; i++) {
                put(pts, 6 + i, rel(frame,anchors[i]), i);
            }

            put(pts, 10, rel(frame,aim), DESCEND);
            // leap is the gap between where the caster is drawn and where path puts them, and it
            // is added to every trail sample so the trail starts from the drawn feet.
            Vec3 leap = feet.subtract(path(Mth.clamp(age, LEAP, LEAP + 36)));
            // Eight samples 1.2 ticks apart; slot 11 is always the drawn feet. A sample is live
            // only inside ticks 10 to 46, so at age 20 the sample for i = 3 (16.4) is live, and at
            // age 50 none are.
            for (int i = 0; i < 8; i++) {
                // Trail of the caster's leap, live only while the leap lasts.
                float sample = age - i * 1.2f;
                boolean live = sample >= LEAP && sample <= LEAP + 36;
                put(pts, 11 + i, rel(frame,(i == 0 ? feet : path(Mth.clamp(sample, LEAP, LEAP + 36)).add(leap)).add(0.0, 0.05, 0.0)), live ? 1.0f : 0.0f);
            }


            put(pts, 19, rel(frame,land), LAND);
            put(pts, 20, rel(frame,feet), RAISE);

            // The fourth component here comes from LancerMoves.Gungnir.out for this age and reach.
            put(pts, 21, rel(frame,spearTip), (float) LancerMoves.Gungnir.out(age, reach));

            put(pts, 22, rel(frame,portal.add(0.0, 3.0, 0.0)), OPENED);

            out.add(new Pass("lancer", u -> {
                // P0: effect kind, age, seed, reach.
                u.f4("P0", 3.0f, age, seedF * 30.0f, (float) reach);

                // P1: bind, leap, hover and call ticks.
                u.f4("P1", BIND, LEAP, HOVER, CALL);

                // P2: open, opened and emerge ticks, and the release.
                u.f4("P2", OPEN, OPENED, EMERGE, release);

                // P3: impact, close, shatter and shattered ticks.
                u.f4("P3", IMPACT, CLOSE, SHATTER, SHATTERED);

                u.pos("Origin", portal);
                u.pos("Target", targetFeet);
                u.pos("Caster", feet);
                u.dir("Facing", axis);
                u.vec4s("Pts", pts);
            }));
        }

        @Override
        public void screen(Frame frame, ScreenFx post) {
            float age = ticks(frame);
            Vec3 chest = chest();
            Vec3 flight = path(age);

            // fold is taken from window over CALL to CLOSE + 24 and darkens and desaturates the
            // screen; Math.max keeps any stronger desaturation already set on post.
            float fold = window(age, CALL, CALL + 14.0f, CLOSE, CLOSE + 24.0f);
            post.vignette(0x020820, fold * 0.42f);
            post.desaturate = Math.max(post.desaturate, fold * 0.2f);

            snapImpact(post, age, BIND, chest, 0.45f);
            snapImpact(post, age, LEAP, origin.add(0.0, 1.0, 0.0), 0.4f);
            // The call's impact sits at the hand tip, worked out from the caster's flight position
            // rather than the drawn feet.
            snapImpact(post, age, CALL, handTip(flight, age), 0.4f);
            snapImpact(post, age, OPENED, portal, 0.5f);
            snapImpact(post, age, POINT, flight.add(0.0, 1.2, 0.0), 0.5f);

            // Speed lines toward the portal from the spear's emergence until its release.
            post.speedLines(window(age, EMERGE, EMERGE + 10.0f, release, release + 1.0f) * 0.3f, uv(portal));

            // The release gets its own hit only when it comes well before the impact.

            if (IMPACT - release > 6.0f) {
                snapImpact(post, age, release, tip(age), 0.45f);
            }

            // Between release and impact the world looks stopped and speed lines converge on the
            // moving tip.
            float clash = window(age, release, release + 2.0f, IMPACT, IMPACT + 1.0f);
            post.stoppedWorld(clash * 0.4f);
            post.speedLines(clash, uv(tip(age)));
            epicImpact(post, age, IMPACT, targetFeet.add(0.0, 1.0, 0.0), 1.0f);

            snapImpact(post, age, IMPACT + 5, targetFeet.add(0.0, 3.0, 0.0), 0.7f);
            post.flash(SAPPHIRE, pulse(age, IMPACT + 3.0f, 0.2f) * 0.3f);
            // The shatter hit sits 10 blocks back along the shaft, toward the portal from the
            // target's feet.
            snapImpact(post, age, SHATTER, targetFeet.add(axis.scale(-10.0)), 0.5f);
            post.flash(0xE6EEFF, pulse(age, SHATTER, 0.3f) * 0.2f);
        }

        @Override
        public int cutsceneLength() {
            // LENGTH also bounds the view turning in onTick and the last camera shot.
            return LENGTH;
        }

        // Sounds, faded out with the camera's distance for other players.

        private void play(SoundEvent event, Vec3 at, float volume, float pitch) {
            // The caster always gets full gain, since a distance of 0 gives 1.33 and clamps to 1.
            // Other players hear full volume within 48 blocks, fading to silence at 192: at 120
            // blocks the gain is 0.5. Gains at or below 0.01 are skipped.
            float gain = (float) Mth.clamp(1.0 - (((mine ? 0.0 : FxManager.camera().distanceTo(at)) - 48.0)) / 144.0, 0.0, 1.0);
            if (gain > 0.01f) {
                // forUI plays without a position, which is why the distance fade is worked out
                // here; volume times gain is capped at 1.
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, Math.min(1.0f, volume * gain)));
            }
        }

        private void play(Holder<SoundEvent> event, Vec3 at, float volume, float pitch) {
            // Unwraps registry-held sound events for the overload above.
            play(event.value(), at, volume, pitch);
        }

        /**
         * Each cue fires on the tick its age equals; t is the release rounded up, matching the
         * release shake in onTick.
         */
        private void sounds(int age) {
            Vec3 chest = chest();
            Vec3 target = targetFeet;
            Vec3 gate = portal;
            Vec3 above = hover;
            int t = (int) Math.ceil(release);

            if (age == 0) {
                play(SoundEvents.CHAIN_PLACE, chest, 1.0f, 0.6f);
                play(SoundEvents.EVOKER_PREPARE_SUMMON, chest, 0.7f, 0.7f);
                play(SoundEvents.BELL_RESONATE, chest, 0.6f, 0.6f);
            }
            if (age == BIND) {
                play(SoundEvents.CHAIN_HIT, chest, 1.0f, 0.5f);
                play(SoundEvents.CHAIN_BREAK, chest, 0.8f, 1.2f);
                play(SoundEvents.ANVIL_LAND, chest, 0.5f, 1.4f);
                play(SoundEvents.TRIAL_SPAWNER_OMINOUS_ACTIVATE, chest, 0.8f, 1.0f);
            }
            if (age == LEAP) {
                play(SoundEvents.BREEZE_WIND_CHARGE_BURST, origin, 1.0f, 0.6f);
                play(SoundEvents.ENDER_DRAGON_FLAP, origin, 1.0f, 0.6f);
                play(SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, origin, 0.9f, 0.6f);
                play(SoundEvents.TRIDENT_RIPTIDE_3, origin, 1.0f, 0.9f);
            }
            if (age == LEAP + 8 || age == LEAP + 18) {
                play(SoundEvents.ENDER_DRAGON_FLAP, path(age), 0.6f, 0.75f);
                play(SoundEvents.PHANTOM_SWOOP, path(age), 0.5f, 0.7f);
            }
            if (age == HOVER) {
                play(SoundEvents.BEACON_POWER_SELECT, above, 0.7f, 0.8f);
            }
            if (age == RAISE) {
                play(SoundEvents.BEACON_ACTIVATE, above, 1.0f, 1.2f);
                play(SoundEvents.CONDUIT_ACTIVATE, above, 1.0f, 0.8f);
            }
            if (age == CALL) {
                play(SoundEvents.LIGHTNING_BOLT_THUNDER, above, 0.9f, 0.7f);
                play(SoundEvents.TRIDENT_THUNDER, above, 1.0f, 1.2f);
                play(SoundEvents.AMETHYST_BLOCK_RESONATE, above, 1.0f, 0.7f);
            }
            if (age == OPEN) {
                play(SoundEvents.RAID_HORN, gate, 1.0f, 0.8f);
                play(SoundEvents.END_PORTAL_SPAWN, gate, 0.7f, 1.1f);
                play(SoundEvents.RESPAWN_ANCHOR_CHARGE, gate, 1.0f, 0.5f);
                play(SoundEvents.BELL_BLOCK, gate, 1.0f, 0.5f);
            }
            if (age == OPENED - 12) {
                play(SoundEvents.BELL_RESONATE, gate, 1.0f, 0.6f);
                play(SoundEvents.CONDUIT_AMBIENT, gate, 1.0f, 0.7f);
            }
            if (age == OPENED) {
                play(SoundEvents.BELL_BLOCK, gate, 1.0f, 0.45f);
                play(SoundEvents.AMETHYST_BLOCK_RESONATE, gate, 1.0f, 0.5f);
                play(SoundEvents.BEACON_ACTIVATE, gate, 1.0f, 0.5f);
            }
            if (age == POINT) {
                play(SoundEvents.PLAYER_ATTACK_SWEEP, above, 1.0f, 0.6f);
                play(SoundEvents.TRIDENT_RIPTIDE_2, above, 1.0f, 0.7f);
            }
            if (age == EMERGE) {
                play(SoundEvents.WARDEN_SONIC_CHARGE, gate, 1.0f, 0.5f);
                play(SoundEvents.PORTAL_TRIGGER, gate, 0.8f, 0.5f);
                play(SoundEvents.TRIDENT_RIPTIDE_3, gate, 1.0f, 0.5f);
            }

            // The charge: a clatter that quickens and rises in volume and pitch.
            if (age > EMERGE && age < IMPACT - 6) {
                float build = (age - EMERGE) / 64.0f;
                int spacing = Math.max(2, Math.round(8.0f - 6.0f * build));
                if ((age - EMERGE) % spacing == 0) {
                    play(SoundEvents.ANVIL_LAND, tip(age), 0.25f + 0.25f * build, 0.5f + 0.4f * build);
                }
            }

            if (age == t) {
                play(SoundEvents.WARDEN_SONIC_BOOM, gate, 1.0f, 0.7f);
                play(SoundEvents.WARDEN_SONIC_BOOM, gate, 1.0f, 1.0f);
                play(SoundEvents.LIGHTNING_BOLT_THUNDER, gate, 1.0f, 0.6f);
                play(SoundEvents.BREEZE_WIND_CHARGE_BURST, gate, 1.0f, 0.4f);
            }

            // Lead-in cues 16, 8 and 3 ticks before the impact, all at the target.
            if (age == IMPACT - 16) {
                play(SoundEvents.PHANTOM_SWOOP, target, 1.0f, 0.45f);
                play(SoundEvents.ELYTRA_FLYING, target, 0.6f, 1.6f);
            }
            if (age == IMPACT - 8) {
                play(SoundEvents.WARDEN_SONIC_BOOM, target, 1.0f, 0.6f);
            }
            if (age == IMPACT - 3) {
                play(SoundEvents.BREEZE_WIND_CHARGE_BURST, target, 1.0f, 0.5f);
            }
            if (age == IMPACT) {

                play(SoundEvents.GENERIC_EXPLODE, target, 1.0f, 0.6f);
                play(SoundEvents.GENERIC_EXPLODE, target, 1.0f, 0.4f);
                play(SoundEvents.DRAGON_FIREBALL_EXPLODE, target, 1.0f, 0.6f);
                play(SoundEvents.LIGHTNING_BOLT_IMPACT, target, 1.0f, 0.5f);
                play(SoundEvents.LIGHTNING_BOLT_THUNDER, target, 1.0f, 0.5f);
                play(SoundEvents.MACE_SMASH_GROUND_HEAVY, target, 1.0f, 0.5f);
                play(SoundEvents.WITHER_BREAK_BLOCK, target, 1.0f, 0.6f);
                play(SoundEvents.TRIDENT_THUNDER, target, 1.0f, 0.7f);
                play(SoundEvents.CHAIN_BREAK, chest, 1.0f, 0.7f);
                play(SoundEvents.ANVIL_LAND, target, 0.8f, 0.4f);
            }
            if (age == IMPACT + 5) {
                play(SoundEvents.GENERIC_EXPLODE, target, 0.8f, 0.5f);
            }
            if (age == DESCEND) {
                play(SoundEvents.LIGHTNING_BOLT_THUNDER, target, 0.7f, 0.4f);
            }

            if (age == CLOSE) {
                play(SoundEvents.BEACON_DEACTIVATE, gate, 1.0f, 0.6f);
                play(SoundEvents.CONDUIT_DEACTIVATE, gate, 1.0f, 0.7f);
            }

            if (age == SHATTER) {
                play(SoundEvents.AMETHYST_CLUSTER_BREAK, target, 1.0f, 0.6f);
                play(SoundEvents.GLASS_BREAK, target, 1.0f, 0.6f);
                play(SoundEvents.BELL_RESONATE, target, 1.0f, 1.2f);
                play(SoundEvents.TOTEM_USE, target, 0.5f, 1.5f);
            }

            // Chimes at ticks 190, 194, 198 and 202, their pitch rising 0.05 per tick past the
            // shatter, from 1.0 up to 1.6.
            if (age > SHATTER && age < SHATTERED
                    && (age - SHATTER) % 4 == 0) {
                play(SoundEvents.AMETHYST_BLOCK_CHIME, target, 0.8f, 0.8f + 0.05f * (age - SHATTER));
            }
            if (age == LAND) {
                play(SoundEvents.MACE_SMASH_GROUND, land, 0.7f, 1.2f);
            }

        }

        // The camera, one shot per phase of the move.

        @Override
        public CameraPose camera(float age) {
            // Each branch returns, so shots are chosen by the first threshold the age falls under:
            // 6, 10, 20, 42, 48, 60, 82, 90, 110, 124, 136, 152, 166, 186, 200, then the last shot
            // to LENGTH. Each shot's t is taken from span over its own range.
            Vec3 side = this.side;
            Vec3 across = this.across;
            Vec3 opposite = side.scale(-1.0);
            Vec3 chest = chest();
            Vec3 flight = path(age);
            Vec3 spearTip = tip(age);
            // How high the portal sits above the target; the side-on shot drops by a quarter of it
            // to frame the whole run.
            double rise = portal.y - targetFeet.y;

            if (age < BIND) {
                // Behind the caster, looking at the target.
                Vec3 toward = LancerMoves.flatDir(origin, targetFeet, forward);
                Vec3 at = origin.subtract(toward.scale(2.4)).add(Move.rightOf(toward).scale(0.9))
                        .add(0.0, 1.9, 0.0);
                return new CameraPose(Terrain.above(at, 0.3), chest, 58.0f, 0.0f);
            }

            if (age < BIND + 4) {
                // Close beside the bound target.
                float t = LancerFx.smooth(CameraPose.span(age,BIND, BIND + 4));
                Vec3 at = targetFeet.add(side.scale(2.4 - 0.4 * t)).add(across.scale(1.8)).add(0.0, 0.6, 0.0);
                return new CameraPose(Terrain.above(at, 0.3), chest, 60f - 6f * t, -8f * t);
            }

            // The horizontal leap heading, from origin toward the hover point, shared by the
            // launch and chase shots.
            Vec3 fly = hover.subtract(origin).normalize();
            if (age < BIND + 14) {
                // Low behind the launch point, following the leap.
                float t = LancerFx.smooth(CameraPose.span(age,BIND + 4, BIND + 14));
                Vec3 at = origin.subtract(new Vec3(fly.x, 0, fly.z).scale(2.5)).add(across.scale(1.6)).add(0.0, 0.3, 0.0);
                return new CameraPose(Terrain.above(at, 0.3), flight.add(0.0, 1.0, 0.0), 76f + 16f * t, 0.0f);
            }

            if (age < HOVER - 2) {
                // Chasing the caster through the air.
                float t = LancerFx.smooth(CameraPose.span(age,BIND + 14, HOVER - 2));
                Vec3 at = flight.subtract(fly.scale(6.5 - 1.5 * t)).add(across.scale(1.8)).add(0.0, -0.6, 0.0);
                return new CameraPose(at, flight.add(fly.scale(5.0)).add(0.0, 1.0, 0.0), 84f - 8f * t, 4f - 8f * t);
            }

            if (age < RAISE) {
                // Orbiting the hover point.
                float t = LancerFx.smooth(CameraPose.span(age,HOVER - 2, RAISE));
                // Starts 7 across and 3 to the side of the hover point and swings 20 degrees
                // around it as t grows.
                Vec3 at = CameraPose.orbit(hover.add(across.scale(7.0)).add(side.scale(3.0)).add(0.0, 0.4, 0.0), hover, -20.0 * t);
                return new CameraPose(at, flight.add(0.0, 1.2, 0.0), 70f, 2f * t);
            }

            if (age < OPEN) {
                // Below the hovering caster, tilting up toward the portal.
                float t = LancerFx.smooth(CameraPose.span(age,RAISE, OPEN));
                Vec3 at = hover.add(side.scale(3.0)).add(across.scale(-2.2)).add(0.0, -3.8, 0.0);
                // The gaze only starts drifting toward the portal at CALL - 2, reaching halfway
                // there by OPEN.
                Vec3 gaze = hover.add(0.0, 2.6, 0.0).lerp(portal, 0.5 * LancerFx.smooth(CameraPose.span(age,CALL - 2, OPEN)));
                return new CameraPose(at, gaze, 72f - 4f * t, 0.0f);
            }

            if (age < OPENED + 2) {
                // Far below, framing the opening portal.
                float t = LancerFx.smooth(CameraPose.span(age,OPEN, OPENED + 2));
                Vec3 at = hover.add(side.scale(10.0 - 3.0 * t)).add(across.scale(7.0)).add(0.0, -13.0 + 3.0 * t, 0.0);
                return new CameraPose(at, portal.lerp(hover, 0.35), 90f - 8f * t, -4f * t);
            }

            if (age < EMERGE) {
                // In front of the caster as they point at the target.
                float t = LancerFx.smooth(CameraPose.span(age,OPENED + 2, EMERGE));
                Vec3 toward = chest().subtract(hover.add(0, 1.3, 0)).normalize();
                Vec3 camera = hover.add(0, 1.3, 0).add(toward.scale(4.2 - 1.2 * t)).add(across.scale(0.8));
                return new CameraPose(camera, hover.add(0,1.4,0), 60f - 6f * t, 6f);
            }

            if (age < EMERGE + 20) {
                // Orbiting the portal as the spear emerges.
                float t = LancerFx.smooth(CameraPose.span(age,EMERGE, EMERGE + 20));
                Vec3 at = CameraPose.orbit(portal.add(across.scale(20.0)).add(side.scale(2.0)).add(0.0, -5.0, 0.0), portal, 35.0 * t);
                return new CameraPose(at, portal.lerp(spearTip, 0.7), 74f - 6f * t, 4f * t);
            }

            if (age < IMPACT - 30) {
                // Side-on to the whole run from the portal to the target.
                float t = LancerFx.smooth(CameraPose.span(age,EMERGE + 20, IMPACT - 30));
                Vec3 midline = portal.lerp(targetFeet, 0.5);
                // The camera's distance scales with the portal-to-target distance, from 0.95 to
                // 0.83 of it, so the whole run stays in frame.
                Vec3 at = midline.add(across.scale(portal.distanceTo(targetFeet) * (0.95 - 0.12 * t))).add(0.0, -rise * 0.25, 0.0);
                return new CameraPose(Terrain.above(at, 0.5), midline.lerp(spearTip, 0.4), 72f, 0.0f);
            }

            if (age < IMPACT - 18) {
                // Alongside the descending spear, kept below the portal.
                float t = LancerFx.smooth(CameraPose.span(age,IMPACT - 30, IMPACT - 18));
                Vec3 at = spearTip.subtract(axis.scale(5.0)).add(across.scale(8.0)).add(side.scale(1.5));
                // Keeps the camera at least 4 blocks below the portal while it tracks the falling
                // tip.
                at = new Vec3(at.x, Math.min(at.y, portal.y - 4.0), at.z);
                return new CameraPose(Terrain.above(at, 0.5), spearTip.add(axis.scale(4.0 + 6.0 * t)), 78f + 8f * t, -6f);
            }

            if (age < IMPACT - 2) {
                // At the target, looking up at the incoming spear.
                float t = CameraPose.span(age,IMPACT - 18, IMPACT - 2);
                float z = t * t;
                Vec3 at = targetFeet.add(opposite.scale(4.5)).add(across.scale(3.0)).add(0.0, 0.4, 0.0);
                at = Terrain.above(at, 0.25);
                Vec3 gaze = spearTip.lerp(chest, 0.2 * z);
                return new CameraPose(at, gaze, 34f + 52f * z, 6f * z);
            }

            if (age < DESCEND) {
                // Wide shot of the impact.
                float t = LancerFx.smooth(CameraPose.span(age,IMPACT - 2, DESCEND));
                Vec3 at = targetFeet.add(opposite.scale(22.0 + 4.0 * t)).add(across.scale(10.0)).add(0.0, 1.4, 0.0);
                at = Terrain.above(at, 0.5);
                return new CameraPose(at, targetFeet.add(0.0, 9.0, 0.0), 78f, 0.0f);
            }

            if (age < SHATTER) {
                // Panning along the planted shaft.
                float t = LancerFx.smooth(CameraPose.span(age,DESCEND, SHATTER));
                // The look point slides back up the planted shaft, from 0.1 to 0.8 of the spear
                // size.
                double back = giant * (0.1 + 0.7 * t);
                Vec3 press = tip(age).subtract(axis.scale(back));
                Vec3 at = press.add(across.scale(11.0)).add(side.scale(3.0)).add(0.0, -2.0, 0.0);
                at = Terrain.above(at, 0.5);
                return new CameraPose(at, press.subtract(axis.scale(6.0)), 70f, 0.0f);
            }

            if (age < LAND) {
                // Beside the descending caster, with the shaft in view.
                Vec3 press = tip(age).subtract(axis.scale(giant * 0.5));
                Vec3 at = flight.add(side.scale(7.0)).add(across.scale(3.5)).add(0.0, 1.2, 0.0);
                return new CameraPose(Terrain.above(at, 0.4), flight.add(0.0, 1.0, 0.0).lerp(press, 0.55),
                        72f, 0.0f);
            }

            // Pulling back from the landing spot toward the target.
            float t = LancerFx.smooth(CameraPose.span(age,LAND, LENGTH));
            Vec3 at = land.add(side.scale(3.0 + 3.0 * t)).add(across.scale(1.4 + 0.8 * t)).add(0.0, 1.7 + 1.2 * t, 0.0);
            return new CameraPose(Terrain.above(at, 0.4), targetFeet.add(0.0, 6.0 - 2.0 * t, 0.0), 70f, 0.0f);
        }
    }

}
