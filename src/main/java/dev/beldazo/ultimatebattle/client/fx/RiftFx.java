/*
 * Client-side cutscene effects for three rift moves: each is built from an FxPayload and driven
 * once per tick by onTick and once per frame by passes, screen and, where overridden, tilt, props
 * and camera. Scripted positions and several tick tables come from RiftMoves helpers. Portals and
 * marker points are packed into a point array through portal and put. A portal takes two
 * consecutive slots, its position with opening size, then its facing with its kind; a marker keeps
 * a tick or weight in its fourth component. That array then goes to a "rift" shader pass, and
 * carried entities are moved with place so their jumps render without smearing.
 */
package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.client.anim.Anims;
import dev.beldazo.ultimatebattle.client.anim.Tilt;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;
import dev.beldazo.ultimatebattle.client.cine.Terrain;
import dev.beldazo.ultimatebattle.client.realm.Prop;
import dev.beldazo.ultimatebattle.client.realm.PropRenderer;
import dev.beldazo.ultimatebattle.client.realm.RealmTextures;
import dev.beldazo.ultimatebattle.client.realm.RealmVolume;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.server.CelestialMoves;
import dev.beldazo.ultimatebattle.server.LancerMoves;
import dev.beldazo.ultimatebattle.server.Move;
import dev.beldazo.ultimatebattle.server.RiftMoves;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Rift cutscenes: the Blink Gate, the Rift Ricochet and Three Realms. */
public final class RiftFx {
    /**
     * Only a holder of static helpers and the nested effect classes, so it is never instantiated.
     */
    private RiftFx() {}

    /**
     * Local alias so the easing used by the trails and tilts is the same curve the camera poses
     * use.
     */
    private static float smooth(float t) { return CameraPose.smooth(t); }

    /**
     * Unit facings handed to portal for gates that open upward (floor portals) or downward
     * (ceiling, drop and sky portals).
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 DOWN = new Vec3(0, -1, 0);
    /**
     * Portal kinds, written into the fourth component of a portal's facing slot; they are floats
     * because they travel in the vec4 point array, not as ints.
     */
    private static final float NETHER_PORTAL = 0, END_PORTAL = 1, GATEWAY = 2, TEAR = 3;
    /**
     * Shared by every effect in this file and created lazily by eye(), so the item is not built
     * until a rift cutscene first asks for it.
     */
    private static ItemStack eyeStack;

    /**
     * Returns the same cached stack on every call after the first; each effect's heldItem returns
     * it.
     */
    static ItemStack eye() {
        if (eyeStack == null) eyeStack = new ItemStack(UltimateBattle.RIFT_SHARD);
        return eyeStack;
    }

    /**
     * Writes one portal as two slots: slot i holds the camera-relative centre with the opening
     * size in w, and slot i + 1 holds the facing with the kind in w. Callers must therefore step
     * portal indices by two, as the gate loops do with 4 + 2 * i.
     */
    private static void portal(Frame f, float[] p, int i, Vec3 c, float open, Vec3 facing, float kind) {
        put(p, i, rel(f, c), open); put(p, i + 1, facing, kind);
    }

    /**
     * Thin delegates to Fx so the portal and marker code here reads without the class prefix.
     */
    private static void put(float[] p, int i, Vec3 v, float w) { Fx.put(p, i, v, w); }
    private static Vec3 rel(Frame f, Vec3 v) { return Fx.rel(f, v); }

    /** Teleport an entity rendered-smooth between two absolute spots: snap its old position
        onto the start point so the interpolator doesn't drag it across the map. */
    private static void place(Entity e, Vec3 prev, Vec3 now) {
        // Any move longer than 12 blocks in one tick counts as a jump, so the old position is set
        // equal to the new one and the entity appears at the destination instead of sliding there
        // over the frame.
        if (prev.distanceTo(now) > 12) prev = now; // a teleport, not a step
        InterpolationHandler h = e.getInterpolation();
        // Dropping any pending interpolation first keeps the handler from later overwriting the
        // position set below.
        if (h != null) h.cancel();
        // The old position feeds render interpolation, so between ticks the entity is drawn moving
        // from prev to now.
        e.setOldPosAndRot(prev, e.getYRot(), e.getXRot());
        e.setPos(now);
    }

    /** Turn the local player toward a direction, with the given pitch. */
    private static void turn(Vec3 dir, float pitch) {
        LocalPlayer me = Minecraft.getInstance().player;
        // A direction with almost no horizontal length, such as straight up, gives no usable yaw,
        // so the player is left as is; a missing local player also ends the call.
        if (me == null || dir.horizontalDistanceSqr() < 1e-6) return;
        float yaw = Move.yawOf(dir);
        // Yaw is set on the entity, head and body together so none of the three lags behind the
        // others on the next frame.
        me.setYRot(yaw); me.setYHeadRot(yaw); me.setYBodyRot(yaw);
        me.setXRot(pitch);
    }

    /**
     * Builds a rift pass with the Nether volume textures bound and the same uniforms the Three
     * Realms volume pass sets, including mode 4 in P0.x and the same trailing true flag.
     */
    static Pass primePass() {
        RealmVolume vol = RealmVolume.NETHER;
        return new Pass("rift", u -> {
            u.f4("P0", 4, 0, 0, 0); u.f4("P1", 1, 1, 0, 0);
            u.texture3D("Volume", vol.texture());
            u.texture3D("LightVol", vol.lightTexture());
            // The volume corner is placed 100000 blocks off the camera on every axis, so the bound
            // volume sits far outside the view.
            u.pos("VolCorner", FxManager.camera().add(100000, 100000, 100000));
            u.f4("VolSize", vol.sx, vol.sy, vol.sz, 1); RealmTextures.bind(u, vol);
        }, true);
    }

    /** Blink Gate: an entry gate and an exit gate by the foe. */
    public static final class BlinkGate extends Fx {
        /**
         * Ticks of the Blink Gate script: the gates open from OPEN, the caster turns at EXIT, the
         * kick shake lands at KICK, the gates close from CLOSE, and the player is pinned until
         * FREE.
         */
        private static final int OPEN = 1, ENTER = 6, EXIT = 8, KICK = 11, CLOSE = 15, FREE = 20;

        /**
         * True when the payload's aux.x is above 0.5; it changes the exit facing computed below.
         */
        private final boolean locked;
        private final Vec3 face;

        public BlinkGate(FxPayload p) {
            super(p);
            anim = Anims.blinkGate();
            locked = aux.x > 0.5;
            // The exit facing is worked out once here and reused for the turn, the exit portal and
            // the kick point, so all three agree.
            face = RiftMoves.BlinkGate.exitFacing(forward, locked);
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            // Only the caster's own client turns its player, at EXIT, to face out of the foe's
            // gate with a pitch of 6.
            if (mine && tick == EXIT) turn(face, 6);
            if (tick == KICK) FxManager.shake(aim, 0.35f, 24);
            // Bursts come at tick 3 and at EXIT (8), each putting 6 portal particles around both
            // the entry gate at extra and the exit gate at aim.
            if ((tick == OPEN + 2 || tick == EXIT) && tick < CLOSE)
                for (Vec3 c : new Vec3[]{RiftMoves.BlinkGate.portalAt(extra), RiftMoves.BlinkGate.portalAt(aim)})
                    for (int i = 0; i < 6; i++)
                        particle(level, ParticleTypes.PORTAL, c.add(gauss(0.4), gauss(0.6), gauss(0.4)),
                                gauss(0.3), gauss(0.3), gauss(0.3));
        }

        /**
         * The caster stays pinned for the first 20 ticks, a few ticks past the close window that
         * starts at tick 15.
         */
        @Override public boolean pins() { return age < FREE; }
        @Override public ItemStack heldItem(float partial) { return eye(); }

        @Override
        public void passes(Frame f, List<Pass> out) {
            // ticks(f) gives the fractional tick for this frame, so openings and pulses move
            // smoothly between ticks.
            float t = ticks(f);
            // After tick 26 the gates have had time to close, so nothing is drawn.
            if (t > 26) return;
            float[] g = pts(24);

            // The entry gate is given tick bounds 1, 4, 15 and 19 and the exit gate 2, 5, 15 and
            // 19, so it starts one tick later; both results are scaled by 1.15 to give the drawn
            // size.
            float open1 = RiftMoves.opening(t, OPEN, OPEN + 3, CLOSE, CLOSE + 4) * 1.15f;
            float open2 = RiftMoves.opening(t, 2, OPEN + 4, CLOSE, CLOSE + 4) * 1.15f;
            // The entry gate at extra faces backward along forward; the exit gate at aim faces
            // along face, so the two tears look in opposite ways.
            portal(f, g, 0, RiftMoves.BlinkGate.portalAt(extra), open1, forward.scale(-1), TEAR);
            portal(f, g, 2, RiftMoves.BlinkGate.portalAt(aim), open2, face, TEAR);

            // The kick point in front of the foe's gate, keyed to the kick tick.
            Vec3 kick = aim.add(face.scale(1.3)).add(0, 1.1, 0);
            // Slot 4 carries the kick point with the KICK tick in w, for the shader to time its
            // effect there.
            put(g, 4, rel(f, kick), KICK);

            out.add(new Pass("rift", u -> {
                // P0 carries 1 in x for this effect, the frame tick, a seed scaled by 10, and 2 in
                // w; the Ricochet pass sends 5 there and the Three Realms tear pass sends TEAR.
                u.f4("P0", 1, t, seedF * 10, 2);
                u.vec4s("Pts", g);
                RealmTextures.bind(u, null);
            }));
        }

        @Override
        public void screen(Frame f, ScreenFx s) {
            float t = ticks(f);
            // The snap impact at EXIT is centred one block above the foe's base position.
            snapImpact(s, t, EXIT, aim.add(0, 1, 0), 0.3f);
            // This must match the kick point above, so the impact lands where the kick is drawn.
            epicImpact(s, t, KICK, aim.add(face.scale(1.3)).add(0, 1.1, 0), 0.5f);
            // A violet flash pulses around EXIT, its peak scaled to 0.18 so it tints the screen
            // rather than whiting it out.
            s.flash(0x9B4DFF, pulse(t, EXIT, 0.6f) * 0.18f);
        }
    }

    /** Rift Ricochet: the kicked foe bounces along a relay of gates, and a gate
        under the foe ends it. */
    public static final class RiftRicochet extends Fx {
        /**
         * HITS is the shared tick table for when the foe strikes each relay gate; the code reads
         * indices 0 to GATES - 1.
         */
        private static final int OPEN = 1, KICK = 6, HITS[] = RiftMoves.RiftRicochet.HITS;
        /**
         * FREE is only 10, so the caster is released soon after the kick at tick 6 while the foe
         * is still carried; TOP is when the spin stops and the foe lies flat until SLAM.
         */
        private static final int TOP = 28, SLAM = 32, CLOSE = 35, FREE = 10;
        /**
         * Relay gate count; the gates array holds one more entry past these, read as gates[GATES],
         * which is the drop gate under the slam.
         */
        private static final int GATES = 4;
        /**
         * How many ticks back along the path the trail reaches from its newest point.
         */
        private static final float TRAIL = 2.4f;

        private final boolean locked;
        /**
         * Taken from aux.y; it sets the half-height offset when placing the foe, the gate paths
         * and the gate size.
         */
        private final double height;
        private final Vec3 dir;
        private final Vec3[] gates;
        /**
         * One facing per relay gate; the drop gate uses DOWN instead, so it has no entry here.
         */
        private final Vec3[] facings = new Vec3[GATES];
        /**
         * Gate scale from the foe's height, clamped to 0.9 to 1.6: a height of 1.8 gives 0.55 +
         * 0.54 = 1.09, 0.5 gives 0.7 and is raised to 0.9, and 4 gives 1.75 and is cut to 1.6.
         */
        private final float size;

        public RiftRicochet(FxPayload p) {
            super(p);
            anim = Anims.riftRicochet();
            locked = aux.x > 0.5;
            height = aux.y;
            // Flat direction from caster to foe, falling back on forward per the helper; it
            // orients the entry and exit gates and the relay layout.
            dir = CelestialMoves.flatDir(origin, aim, forward);
            // The relay positions depend on the seed, so every client that gets the same payload
            // builds the same layout.
            gates = RiftMoves.RiftRicochet.gates(aim, dir, seed, height);
            for (int i = 0; i < GATES; i++) facings[i] = RiftMoves.RiftRicochet.gateFacing(gates, aim, height, i);
            size = (float) Mth.clamp(0.55 + height * 0.3, 0.9, 1.6);
        }

        /** The foe's carried point at tick t along the gate relay. */
        private Vec3 foeAt(float t) { return RiftMoves.RiftRicochet.foeAt(gates, aim, height, t); }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            // The kick shake happens in both the locked and free variants; everything after the
            // return below is only for a locked foe.
            if (tick == KICK) FxManager.shake(aim, 0.25f, 20);

            if (!locked) return;
            // The first payload id is the carried foe; if that entity is not loaded on this
            // client, only the gate shakes and particles run.
            Entity ent = level.getEntity(data.ids()[0]);
            // foeAt is offset upward by half the height before use, so this is subtracted to turn
            // that point back into an entity position.
            Vec3 halfHeight = new Vec3(0, height * 0.5, 0);
            // The foe is moved only strictly between KICK and SLAM; each tick it is placed from
            // last tick's point to this one, so rendering interpolates along the scripted relay.
            if (ent != null && tick > KICK && tick < SLAM)
                place(ent, foeAt(tick - 1).subtract(halfHeight), foeAt(tick).subtract(halfHeight));

            for (int i = 0; i < GATES; i++)
                if (tick == HITS[i]) {
                    // Shake strength grows with each gate, from 0.12 at the first to 0.24 at the
                    // fourth.
                    FxManager.shake(gates[i], 0.12f + 0.04f * i, 18);
                    for (int k = 0; k < 6; k++)
                        particle(level, ParticleTypes.PORTAL, gates[i].add(gauss(0.3), gauss(0.5), gauss(0.3)),
                                gauss(0.4), gauss(0.4), gauss(0.4));
                }
            // The slam gets the strongest shake in this effect, 0.45 with a 32-block reach.
            if (tick == SLAM) FxManager.shake(aim, 0.45f, 32);
        }

        @Override
        public Tilt tilt(int id, float partial) {
            // Uses the frame's partial tick so the spin is smooth between ticks.
            float t = age + partial;
            // No tilt unless the foe is locked, the time is inside the carried window (KICK, SLAM
            // + 1), and the asked-for id is the carried foe.
            if (!locked || t <= KICK || t >= SLAM + 1 || data.ids()[0] != id) return null;
            // From TOP on the foe is held at 180 degrees, flat, until the window ends.
            if (t >= TOP) return new Tilt(180, 0, 0.5f);
            // The spin speeds up over time: 38 degrees per tick plus 1.6 times the elapsed ticks
            // squared. At t = 11, 5 ticks in, that is 190 + 40 = 230 degrees; at t = 16 it is 380
            // + 160 = 540, which wraps to 180.
            return new Tilt(((t - KICK) * 38 + (t - KICK) * (t - KICK) * 1.6f) % 360,
                    25 * (float) Math.sin(t * 0.7f), 0.5f);
        }

        /**
         * The caster is pinned only for the first 10 ticks.
         */
        @Override public boolean pins() { return age < FREE; }
        @Override public ItemStack heldItem(float partial) { return eye(); }

        @Override
        public void passes(Frame f, List<Pass> out) {
            float t = ticks(f);
            // After tick 43 every gate and trail window has ended, so nothing is drawn.
            if (t > 43) return;
            float[] g = pts(24);

            // The kick gate closes earlier for a locked foe (ticks 9 to 13) than for a free one
            // (11 to 15); it is drawn at 0.6 of full size.
            float openIn = RiftMoves.opening(t, OPEN, OPEN + 3, locked ? KICK + 3 : KICK + 5,
                    locked ? KICK + 7 : KICK + 9) * 0.6f;
            // The blow-out gate uses the same close window but is scaled by the foe-based size
            // times 0.75.
            float openOut = RiftMoves.opening(t, 2, OPEN + 4, locked ? KICK + 3 : KICK + 5,
                    locked ? KICK + 7 : KICK + 9) * size * 0.75f;
            // Slots 0 to 3 hold the kick gate by the caster, facing back along dir, and the
            // blow-out gate by the foe, facing along dir.
            portal(f, g, 0, RiftMoves.RiftRicochet.kickAt(origin, dir), openIn, dir.scale(-1), TEAR);
            portal(f, g, 2, RiftMoves.RiftRicochet.blowAt(aim, dir, height), openOut, dir, TEAR);

            if (locked) {
                for (int i = 0; i < GATES; i++) {
                    // Each relay gate wakes at the previous gate's hit, or at KICK for the first,
                    // so gate i is already opening as the foe leaves gate i - 1.
                    int wake = i == 0 ? KICK : HITS[i - 1];
                    // It opens from one tick before its wake tick to two after, and closes from 2
                    // to 6 ticks after its own hit.
                    float open = RiftMoves.opening(t, wake - 1, wake + 2, HITS[i] + 2, HITS[i] + 6) * size;
                    // Relay gates fill slots 4 and 5, 6 and 7, 8 and 9, and 10 and 11.
                    portal(f, g, 4 + 2 * i, gates[i], open, facings[i], TEAR);
                }
                // The drop gate under the slammed foe.
                float dropOpen = RiftMoves.opening(t, HITS[GATES - 1] - 1, HITS[GATES - 1] + 3,
                        SLAM - 1, SLAM + 6) * (size + 0.5f);
                // The drop gate takes slots 12 and 13, one past the four relay gates, and is drawn
                // half a unit wider than they are.
                portal(f, g, 12, gates[GATES], dropOpen, DOWN, TEAR);

                // Trail points along the carried foe, fading out after the slam.
                if (t > KICK && t < SLAM + 2) {
                    // The fade's argument reaches 1 at SLAM + 2, where the enclosing window ends.
                    float a = 1 - smooth((t - SLAM) / 2.0f);
                    // Slots 14 to 17 sample the path going back in time: with TRAIL 2.4 the
                    // offsets are 2.4, 1.6, 0.8 and 0 ticks behind min(t, SLAM), never earlier
                    // than KICK, so slot 17 is the newest point.
                    for (int i = 0; i < GATES; i++)
                        put(g, 14 + i, rel(f, foeAt(Math.max(KICK, Math.min(SLAM, t) - TRAIL * (GATES - 1 - i) / (GATES - 1)))), a);
                }
            }
            // Slot 18 marks a point 0.6 beyond the blow-out gate, tagged with the KICK tick; it is
            // written in both variants.
            put(g, 18, rel(f, RiftMoves.RiftRicochet.blowAt(aim, dir, height).add(dir.scale(0.6))), KICK);
            if (locked) {
                // Slots 19 to 22 repeat the relay gate centres, each tagged with its own hit tick,
                // and slot 23 marks the slam spot with SLAM.
                for (int i = 0; i < GATES; i++) put(g, 19 + i, rel(f, gates[i]), HITS[i]);
                put(g, 23, rel(f, aim.add(0, 0.4, 0)), SLAM);
            }

            // 7 in P0.w for a locked run and 2 for a free one; P1.x repeats the locked state as 1
            // or 0.
            final float flag = locked ? 7 : 2;
            out.add(new Pass("rift", u -> {
                u.f4("P0", 5, t, seedF * 10, flag);
                u.f4("P1", locked ? 1 : 0, 0, 0, 0);
                u.vec4s("Pts", g);
                RealmTextures.bind(u, null);
            }));
        }

        @Override
        public void screen(Frame f, ScreenFx s) {
            float t = ticks(f);
            // The kick impact is centred on the blow-out gate, where the foe leaves the view.
            snapImpact(s, t, KICK, RiftMoves.RiftRicochet.blowAt(aim, dir, height), 0.35f);
            // Only a locked run has the relay, so only it gets the last-gate snap and the epic
            // slam impact.
            if (locked) {
                snapImpact(s, t, HITS[GATES - 1], gates[GATES - 1], 0.25f);
                epicImpact(s, t, SLAM, aim.add(0, 0.5, 0), 0.5f);
            }
        }
    }

    /** Three Realms: the foe is dragged through a portal into the Nether under ghast fire,
        kicked on into the End past the dragon, and dropkicked home through a sky portal. */
    public static final class ThreeRealms extends Fx {
        /**
         * Tick script for the first part: the portal opens under the foe, the stomp, the drop into
         * the floor portal, the caster's jump and the swallow, then arrival in the Nether, the
         * lava splash and the geyser that throws the foe out.
         */
        private static final int OPEN = 2, STOMP = 4, DROP = 8, JUMP = 10, SWALLOW = 13,
                NETHER = 16, SPLASH = 30, GEYSER = 82;
        /**
         * Parallel tables: SHOTS[s] is the tick shot s fires and SHOOTER[s] is the index of the
         * ghast that fires it; fireballs and the loops below are sized by SHOTS.length.
         */
        private static final int[] SHOOTER = RiftMoves.ThreeRealms.SHOOTER, SHOTS = RiftMoves.ThreeRealms.SHOTS;
        /**
         * Each fireball lands FLIGHT ticks after it fires, so the first lands at FIRST + 8 and
         * BARRAGE is the tick after that.
         */
        private static final int FLIGHT = 8, FIRST = SHOTS[0], BARRAGE = FIRST + FLIGHT + 1;
        /**
         * End and home ticks. CLOSE (164) falls between IMPACT (161) and LAND (168), and LENGTH
         * works out to 190.
         */
        private static final int END_OPEN = 84, KICK1 = 94, END = 102, CRYSTALS = 106,
                ROAR = 118, DRAGON_HIT = 132, GATE_OPEN = 134, KICK2 = 142, HOME = 148,
                CASTER_HOME = 150, DROPKICK = 156, IMPACT = 161, LAND = 168, CLOSE = 164,
                LENGTH = 178 + 12;
        /**
         * The first and last entries of the dragon timing table bound when the dragon exists,
         * flies and is drawn.
         */
        private static final float DRAGON_FROM = RiftMoves.ThreeRealms.DRAGON_TIMES[0],
                DRAGON_TO = RiftMoves.ThreeRealms.DRAGON_TIMES[RiftMoves.ThreeRealms.DRAGON_TIMES.length - 1];

        /**
         * realm is the payload's extra point, the anchor of both scripted worlds; right is the
         * sideways axis for the camera; lifted is where the foe stood at creation.
         */
        private final Vec3 targetStart, realm, right, lifted;
        private final Vec3 landing;
        /**
         * The foe's bounding-box height, or 1.8 when it is not loaded; it sets chest offsets and
         * goes to the shader in slot 19.
         */
        private final double height;

        private EnderDragon dragon;            // created when the dragon's flight begins
        private final List<EndCrystal> crystals = new ArrayList<>();
        private final List<Vec3> crystalAt = new ArrayList<>();
        /**
         * Four ghasts exist; SHOOTER entries index into this array.
         */
        private final Ghast[] ghasts = new Ghast[4];
        /**
         * One fireball prop per shot, created just before its shot fires and then kept.
         */
        private final LargeFireball[] fireballs = new LargeFireball[SHOTS.length];

        public ThreeRealms(FxPayload p) {
            super(p);
            anim = Anims.threeRealms();
            targetStart = aim;
            realm = extra;
            // landing is the payload's aux vector, the spot the caster ends on.
            landing = aux;
            right = Move.rightOf(forward);
            Entity t = target();
            // Height and lifted are sampled once here, so later changes to the foe's size or spot
            // do not move the script.
            height = t != null ? t.getBbHeight() : 1.8;
            lifted = t != null ? t.position() : targetStart;
            // Both volumes are prepared up front, because the draw switches from the Nether volume
            // to the End one partway through.
            RealmVolume.NETHER.prepare();
            RealmVolume.END.prepare();
        }

        // ---- the scripted trajectories ----

        private Vec3 target(float t) { return RiftMoves.ThreeRealms.targetAt(targetStart, forward, realm, t); }
        /**
         * The caster's path also takes the landing spot, since it ends there rather than where it
         * began.
         */
        private Vec3 caster(float t) { return RiftMoves.ThreeRealms.casterAt(origin, targetStart, forward, realm, landing, t); }
        private Vec3 dragonAt(float t) { return RiftMoves.ThreeRealms.dragonAt(realm, forward, t); }
        private Vec3 chest(float t) { return target(t).add(0, height * 0.6, 0); }

        /**
         * A camera within 300 blocks of the realm anchor counts as inside; it gates the volume
         * pass and the visit pulse.
         */
        private boolean viewerInRealm(Frame f) { return f.camera().distanceTo(realm) < 300; }

        /**
         * Yaw from a one-tick central difference of the path, half a tick each side of t; it also
         * serves the prop drawn each frame.
         */
        private float dragonYaw(float t) {
            // Because the difference spans only one tick, the heading has no defined yaw where the
            // path stops moving.
            Vec3 a = dragonAt(t + 0.5f), b = dragonAt(t - 0.5f);
            return Move.yawOf(a.subtract(b)) + 180; // the dragon's nose leads its travel
        }
        /**
         * The path helpers take a fractional t, so the same calls serve both the tick code and
         * per-frame drawing.
         */
        private Vec3 ghastAt(int i, float t) { return RiftMoves.ThreeRealms.ghastAt(realm, forward, i, t); }
        private Vec3 fireballAt(int s, float t) { return RiftMoves.ThreeRealms.fireballAt(targetStart, forward, realm, s, t); }

        // ---- scripted props: dragon + crystals (End), ghasts + fireballs (Nether) ----

        private void tickProps(ClientLevel level, int tick) {
            // The dragon, flown along its scripted path.
            if (tick >= DRAGON_FROM - 2 && tick <= DRAGON_TO) {
                // The dragon is kept on its path from two ticks before it appears until it leaves,
                // so its tail and wings have a run-up before the first drawn frame.
                Vec3 d = dragonAt(tick);
                float yaw = dragonYaw(tick);
                // Created on first need and owned by PropRenderer; it is a client-only prop, not
                // added to the level.
                if (dragon == null) {
                    dragon = PropRenderer.own(new EnderDragon(EntityTypes.ENDER_DRAGON, level));
                    // The flight history is filled with 64 copies of the start sample, so the tail
                    // segments start lined up instead of trailing from zero.
                    for (int i = 0; i < 64; i++) dragon.flightHistory.record(d.y, yaw);
                }
                // The new sample is recorded every tick after the pose is set, as the tail reads
                // its segments from this history.
                dragon.setPos(d);
                dragon.setYRot(yaw);
                dragon.flightHistory.record(d.y, yaw); // keep the flight history live for the tail
                dragon.oFlapTime = dragon.flapTime;    // wings follow a sine of these
                // Within 8 ticks of DRAGON_HIT the wings beat faster, 0.12 per tick against 0.07.
                dragon.flapTime += Math.abs(tick - DRAGON_HIT) < 8 ? 0.12f : 0.07f;
                dragon.tickCount++;
            }
            // The crystals, one on each spike of the End volume.
            if (tick >= END - 2 && tick < HOME) {
                // Crystals are built once, one for each spike offset in the End volume, in the
                // same order as crystalAt so props can pair them by index.
                if (crystals.isEmpty())
                    for (Vec3 spike : RealmVolume.END.spikes) {
                        Vec3 at = realm.add(spike);
                        EndCrystal ec = PropRenderer.own(new EndCrystal(level, at.x, at.y, at.z));
                        ec.setShowBottom(true);
                        ec.time = crystals.size() * 17; // staggered so they don't bob in sync
                        crystals.add(ec);
                        crystalAt.add(at);
                    }
                // Beams aim at the dragon while it flies.
                BlockPos beam = tick >= DRAGON_FROM && tick <= DRAGON_TO
                        ? BlockPos.containing(dragonAt(tick).add(0, 1, 0)) : null;
                // Every crystal's bob timer advances each tick, and its beam follows the block
                // containing the point just above the dragon, or clears when the dragon is absent.
                for (EndCrystal ec : crystals) {
                    ec.time++;
                    ec.setBeamTarget(beam);
                }
            }
            // Ghasts charge around their shots; each fireball prop spawns just before its shot.
            if (tick >= NETHER - 2 && tick < END) {
                // Ghasts are made two ticks before the Nether part starts and keep ticking until
                // the End part.
                for (int i = 0; i < ghasts.length; i++) {
                    if (ghasts[i] == null) ghasts[i] = PropRenderer.own(new Ghast(EntityTypes.GHAST, level));
                    ghasts[i].tickCount++;
                    // A ghast charges when it is the shooter of any shot whose window covers this
                    // tick: from 7 ticks before the first shot or 4 before the others, until 2
                    // ticks after.
                    boolean shooting = false;
                    for (int s = 0; s < SHOTS.length; s++)
                        shooting |= SHOOTER[s] == i && tick >= SHOTS[s] - (s == 0 ? 7 : 4) && tick <= SHOTS[s] + 2;
                    ghasts[i].setCharging(shooting);
                }
                // Fireball props appear two ticks before their shot and stay afterward; whether
                // each is drawn is decided in props.
                for (int s = 0; s < fireballs.length; s++) {
                    if (fireballs[s] == null && tick >= SHOTS[s] - 2)
                        fireballs[s] = PropRenderer.own(new LargeFireball(EntityTypes.FIREBALL, level));
                    if (fireballs[s] != null) fireballs[s].tickCount++;
                }
            }
        }

        // Fireball trails in flight, and the blast where each one meets the foe.
        private void tickFireballs(ClientLevel level, int tick) {
            // Runs every tick; fireballAt returns null when shot s is not in flight, which skips
            // the trail.
            for (int s = 0; s < SHOTS.length; s++) {
                Vec3 fb = fireballAt(s, tick);
                if (fb != null) {
                    // The step is the move over the last half tick, clamped so it never looks back
                    // before the shot; trails are drawn behind the ball along it.
                    Vec3 step = fb.subtract(fireballAt(s, Math.max(SHOTS[s], tick - 0.5f)));
                    particle(level, ParticleTypes.FLAME, fb.subtract(step).add(gauss(0.15), gauss(0.15), gauss(0.15)),
                            0, 0, 0);
                    // Smoke goes only on even ticks, one and a half steps behind the ball.
                    if (tick % 2 == 0)
                        particle(level, ParticleTypes.SMOKE, fb.subtract(step.scale(1.5)), 0, 0.02, 0);
                }
                // At landing, SHOTS[s] + FLIGHT, the blast is set 0.6 above the foe's scripted
                // position with an explosion, 10 lava and 12 flame particles.
                if (tick == SHOTS[s] + FLIGHT) {
                    Vec3 hit = target(tick).add(0, 0.6, 0);
                    particle(level, ParticleTypes.EXPLOSION, hit, 0, 0, 0);
                    for (int k = 0; k < 10; k++)
                        particle(level, ParticleTypes.LAVA, hit.add(gauss(0.8), 0, gauss(0.8)), 0, 0, 0);
                    for (int k = 0; k < 12; k++)
                        particle(level, ParticleTypes.FLAME, hit, gauss(0.25), 0.1 + random.nextFloat() * 0.3,
                                gauss(0.25));
                    // The first hit shakes harder, 0.5 against 0.3, and the 400-block reach covers
                    // the far-off realm.
                    FxManager.shake(hit, s == 0 ? 0.5f : 0.3f, 400);
                }
            }
        }

        @Override
        public void props(float partial, List<Prop> out) {
            // Props are posed from the fractional tick, so they move smoothly between the tick
            // updates above.
            float t = age + partial;
            // The dragon is drawn only once created and only inside its flight window, not during
            // the two run-up ticks.
            if (dragon != null && t >= DRAGON_FROM && t <= DRAGON_TO)
                out.add(new Prop(dragon, dragonAt(t), dragonYaw(t), 0));
            // Crystals show from END until HOME, a little narrower than the window in which they
            // are created and ticked.
            if (t >= END && t < HOME)
                for (int i = 0; i < crystals.size(); i++)
                    out.add(new Prop(crystals.get(i), crystalAt.get(i), 0, 0));
            if (t >= NETHER && t < END) {
                for (int i = 0; i < ghasts.length; i++) {
                    if (ghasts[i] != null) {
                        Vec3 p = ghastAt(i, t);
                        // Each ghast is turned to face the realm anchor from where it floats.
                        out.add(new Prop(ghasts[i], p, Move.yawOf(realm.subtract(p)), 0));
                    }
                }
                for (int s = 0; s < fireballs.length; s++) {
                    Vec3 fb = fireballAt(s, t);
                    // A fireball is drawn only once its prop exists and while it is in flight.
                    if (fireballs[s] != null && fb != null)
                        out.add(new Prop(fireballs[s], fb, 0, 0));
                }
            }
        }

        // ---- audio: the scripted beats, faded by distance from the camera ----

        private void play(SoundEvent s, Vec3 at, float vol, float pitch) {
            // Sound fades by camera distance: full within 48 blocks, half at 120 (1 - 72 / 144),
            // silent at 192 or more; the caster's own client always hears it at full.
            float f = (float) Mth.clamp(1 - (mine ? 0 :
                    (FxManager.camera().distanceTo(at) - 48.0) / 144.0), 0, 1);
            // Calls at 1% or less are dropped; the rest play as non-positional UI sounds with the
            // volume capped at 1.
            if (f > 0.01f)
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(s, pitch, Math.min(1, vol * f)));
        }
        private void play(Holder<SoundEvent> s, Vec3 at, float vol, float pitch) {
            play(s.value(), at, vol, pitch);
        }

        /**
         * The sound timeline, called once per tick; each cue fires on the exact tick it is keyed
         * to.
         */
        private void sounds(int tick) {
            // foe is the fixed starting spot, while victim follows the scripted path, so realm
            // sounds are measured from where the foe now is.
            Vec3 foe = targetStart, caster = caster(tick), victim = target(tick),
                    gate = RiftMoves.ThreeRealms.skyPortal(foe);

            // Tick 0 cues play at the caster as the move starts.
            if (tick == 0) {
                play(SoundEvents.ENDER_EYE_LAUNCH, caster, 1.0f, 0.7f);
                play(SoundEvents.BEACON_POWER_SELECT, caster, 0.7f, 1.2f);
            }
            if (tick == STOMP) {
                play(SoundEvents.MACE_SMASH_GROUND, foe, 1.0f, 0.8f);
                play(SoundEvents.PORTAL_TRIGGER, foe, 0.6f, 1.4f);
                play(SoundEvents.RESPAWN_ANCHOR_CHARGE, foe, 1.0f, 0.7f);
            }
            if (tick == SWALLOW) {
                play(SoundEvents.ENDERMAN_TELEPORT, foe, 1.0f, 0.7f);
                play(SoundEvents.GHAST_AMBIENT, foe, 0.5f, 0.7f);
            }
            if (tick == NETHER) {
                play(SoundEvents.GHAST_SCREAM, victim, 0.9f, 0.8f);
                play(SoundEvents.GHAST_AMBIENT, victim, 0.8f, 1.0f);
                play(SoundEvents.LAVA_AMBIENT, victim, 1.0f, 0.7f);
            }
            if (tick == NETHER + 6) play(SoundEvents.GHAST_AMBIENT, victim, 0.7f, 0.6f);

            // For each shot: a warning when charging begins (7 ticks ahead for the first shot, 4
            // for the others), the shot itself, then the blast when it lands FLIGHT ticks later;
            // pitch rises a little with each shot.
            for (int s = 0; s < SHOTS.length; s++) {
                Vec3 mouth = ghastAt(SHOOTER[s], tick);
                if (tick == SHOTS[s] - (s == 0 ? 7 : 4))
                    play(SoundEvents.GHAST_WARN, mouth, s == 0 ? 1.0f : 0.7f, 0.9f + 0.05f * s);
                if (tick == SHOTS[s])
                    play(SoundEvents.GHAST_SHOOT, mouth, 1.0f, 0.9f + 0.04f * s);
                if (tick == SHOTS[s] + FLIGHT) {
                    play(SoundEvents.GENERIC_EXPLODE, victim, s == 0 ? 1.0f : 0.75f, 0.9f + 0.06f * s);
                    play(SoundEvents.LAVA_POP, victim, 1.0f, 0.6f);
                }
            }
            if (tick == SPLASH) {
                play(SoundEvents.GENERIC_SPLASH, victim, 1.0f, 0.6f);
                play(SoundEvents.LAVA_EXTINGUISH, victim, 1.0f, 0.7f);
                play(SoundEvents.FIRECHARGE_USE, victim, 1.0f, 0.7f);
                play(SoundEvents.LAVA_POP, victim, 1.0f, 0.8f);
            }
            // Lava pops every 5 ticks after the splash, at ticks 35, 40 and so on up to 80, which
            // is ten pops, each at a random pitch from 0.7 to 1.0.
            if (tick > SPLASH && tick < GEYSER && (tick - SPLASH) % 5 == 0)
                play(SoundEvents.LAVA_POP, victim, 0.7f, 0.7f + 0.3f * random.nextFloat());
            if (tick == GEYSER) {
                play(SoundEvents.BLAZE_SHOOT, victim, 1.0f, 0.6f);
                play(SoundEvents.FIRECHARGE_USE, victim, 1.0f, 0.5f);
                play(SoundEvents.GENERIC_EXPLODE, victim, 0.7f, 1.4f);
                play(SoundEvents.LAVA_POP, victim, 1.0f, 0.5f);
            }
            // The kick cues are shared by both kicks; the dragon flap cues are placed at the
            // dragon rather than the foe.
            if (tick == END_OPEN) play(SoundEvents.END_PORTAL_SPAWN, victim, 0.6f, 1.3f);
            if (tick == KICK1 || tick == KICK2) {
                play(SoundEvents.PLAYER_ATTACK_KNOCKBACK, victim, 1.0f, 0.6f);
                play(SoundEvents.BREEZE_WIND_CHARGE_BURST, victim, 1.0f, 0.8f);
                play(SoundEvents.PLAYER_ATTACK_CRIT, victim, 1.0f, 0.9f);
            }
            if (tick == END) {
                play(SoundEvents.ENDERMAN_TELEPORT, victim, 1.0f, 0.5f);
                play(SoundEvents.PORTAL_TRAVEL, victim, 0.25f, 1.8f);
                play(SoundEvents.ENDER_DRAGON_AMBIENT, victim, 0.6f, 0.7f);
            }
            if (tick == CRYSTALS) {
                play(SoundEvents.BEACON_ACTIVATE, victim, 1.0f, 1.4f);
                play(SoundEvents.AMETHYST_BLOCK_RESONATE, victim, 1.0f, 0.9f);
            }
            // Three flaps are spaced across the dragon's flight, each played from where the dragon
            // is on that tick.
            if (tick == CRYSTALS + 4 || tick == ROAR + 6 || tick == GATE_OPEN + 2)
                play(SoundEvents.ENDER_DRAGON_FLAP, dragonAt(tick), 1.0f, 0.8f);
            if (tick == ROAR) play(SoundEvents.ENDER_DRAGON_GROWL, victim, 1.0f, 1.0f);
            if (tick == DRAGON_HIT) {
                play(SoundEvents.GENERIC_EXPLODE, victim, 0.9f, 0.8f);
                play(SoundEvents.PLAYER_ATTACK_KNOCKBACK, victim, 1.0f, 0.5f);
                play(SoundEvents.ENDER_DRAGON_HURT, victim, 0.7f, 0.6f);
                play(SoundEvents.ANVIL_LAND, victim, 0.6f, 0.6f);
            }
            if (tick == GATE_OPEN) play(SoundEvents.END_GATEWAY_SPAWN, victim, 1.0f, 1.0f);
            if (tick == HOME) {
                play(SoundEvents.ENDERMAN_TELEPORT, gate, 1.0f, 0.6f);
                play(SoundEvents.END_PORTAL_SPAWN, gate, 0.6f, 1.0f);
                play(SoundEvents.ELYTRA_FLYING, gate, 0.5f, 1.5f);
            }
            if (tick == DROPKICK) {
                play(SoundEvents.WARDEN_SONIC_BOOM, victim, 1.0f, 0.8f);
                play(SoundEvents.PLAYER_ATTACK_KNOCKBACK, victim, 1.0f, 0.5f);
            }
            if (tick == IMPACT) {
                play(SoundEvents.GENERIC_EXPLODE, foe, 1.0f, 0.6f);
                play(SoundEvents.GENERIC_EXPLODE, foe, 1.0f, 0.4f);
                play(SoundEvents.MACE_SMASH_GROUND_HEAVY, foe, 1.0f, 0.6f);
                play(SoundEvents.LIGHTNING_BOLT_IMPACT, foe, 0.9f, 0.6f);
                play(SoundEvents.END_PORTAL_SPAWN, foe, 0.5f, 0.6f);
            }
            if (tick == CLOSE) play(SoundEvents.BEACON_DEACTIVATE, gate, 1.0f, 0.8f);
            if (tick == LAND) play(SoundEvents.MACE_SMASH_GROUND, landing, 0.7f, 1.2f);
        }

        // ---- the scripted motion ----

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            // Sound goes first, then props, then fireball trails and blasts, each keyed to the
            // same tick.
            sounds(tick);
            tickProps(level, tick);
            tickFireballs(level, tick);

            // Shakes at each big hit; the realm ones reach 400 blocks, the stomp 40, the dropkick
            // 120 and the impact 80.
            if (tick == STOMP) FxManager.shake(targetStart, 0.35f, 40);
            if (tick == SPLASH || tick == GEYSER || tick == KICK1 || tick == KICK2)
                FxManager.shake(target(tick), 0.45f, 400);
            if (tick == DRAGON_HIT) FxManager.shake(target(tick), 0.8f, 400);
            if (tick == DROPKICK) FxManager.shake(target(tick), 0.6f, 120);
            if (tick == IMPACT) FxManager.shake(targetStart, 1.0f, 80);

            // Portal particles rise around the foe's starting spot on even ticks from tick 4
            // through NETHER.
            if (tick > OPEN && tick < NETHER + 1 && tick % 2 == 0)
                particle(level, ParticleTypes.PORTAL, targetStart.add(gauss(0.8), 0.2, gauss(0.8)),
                        0, 0.4, 0);
            // Falling ash on even ticks around the foe while in the Nether, within a few blocks of
            // it.
            if (tick > NETHER && tick < END && tick % 2 == 0)
                particle(level, ParticleTypes.WHITE_ASH, target(tick).add(gauss(5), gauss(3), gauss(5)),
                        0, -0.02, 0);
            // Reverse portal particles rise from the impact site on even ticks after IMPACT
            // through LENGTH.
            if (tick > IMPACT && tick < LENGTH + 1 && tick % 2 == 0)
                particle(level, ParticleTypes.REVERSE_PORTAL, targetStart.add(gauss(2.0),
                        0.2 + random.nextFloat() * 1.5, gauss(2.0)), 0, 0.03, 0);

            Entity t = target();
            // Before DROP a foe standing more than 0.05 above its start spot is pulled down over
            // the first ticks, each tick placed from last tick's pulled point to this one.
            if (t != null && tick < DROP && lifted.y - targetStart.y > 0.05)
                place(t, RiftMoves.ThreeRealms.pulledDown(lifted, targetStart, tick - 1),
                        RiftMoves.ThreeRealms.pulledDown(lifted, targetStart, tick));
            // From DROP until IMPACT the foe follows the scripted realm path; at IMPACT it is
            // released where it stands.
            if (t != null && tick >= DROP && tick < IMPACT)
                place(t, target(tick - 1), target(tick));
            Entity c = caster();
            // The caster is carried from JUMP until LAND, with its velocity cleared each tick so
            // its own motion does not push it off the path.
            if (c != null && tick >= JUMP && tick < LAND) {
                place(c, caster(tick - 1), caster(tick));
                c.setDeltaMovement(Vec3.ZERO);
            }
            // Only the caster's own client turns its view, using the scripted foe and caster
            // points with a pitch of 10.
            if (mine && tick >= JUMP && tick < LAND) // keep the caster facing the foe
                turn(target(tick).subtract(caster(tick)), 10);
        }

        @Override
        public Tilt tilt(int id, float partial) {
            // Only the effect's target gets a tilt; any other id gets null.
            if (id != data.target()) return null;
            float t = age + partial;
            // No tilt before the drop or after the impact, so the foe stands upright then.
            if (t < DROP || t >= IMPACT) return null;
            // Segments by time: a lean back to -20 degrees as it drops, a forward tumble at 22
            // degrees per tick while falling into the Nether, then a gentle bob in the lava.
            if (t < NETHER) return new Tilt(-20 * smooth((t - DROP) / 4), 0, 0.5f);
            if (t < SPLASH) return new Tilt((t - NETHER) * 22, 15 * (float) Math.sin(t * 0.3f), 0.5f); // the tumble
            if (t < GEYSER) return new Tilt(10 * (float) Math.sin(t * 0.7f), 8 * (float) Math.sin(t * 0.5f), 0.5f);
            // After the geyser the foe spins backward at 25 degrees per tick; in the End it sways
            // around -15; after the dragon's hit it spins backward at 30 degrees per tick.
            if (t < END) return new Tilt(-(t - GEYSER) * 25, 0, 0.5f);
            if (t < DRAGON_HIT) return new Tilt(-15 + 12 * (float) Math.sin(t * 0.15f),
                    14 * (float) Math.sin(t * 0.11f), 0.5f);
            // From HOME the foe is held at 180 degrees until IMPACT ends the tilt.
            if (t < HOME) return new Tilt(-(t - DRAGON_HIT) * 30, 20, 0.5f);
            return new Tilt(180, 0, 0.5f);                                        // flat on their back
        }

        /**
         * The caster stays pinned until six ticks after landing, tick 174.
         */
        @Override public boolean pins() { return age < LAND + 6; }
        @Override public ItemStack heldItem(float partial) { return eye(); }
        /**
         * The effect finishes 30 ticks after the cutscene, at tick 220, once its trailing
         * particles have had time to play.
         */
        @Override public boolean finished() { return age > LENGTH + 30; }

        // ---- the world draw: which volume, where, how much of it ----

        @Override
        public void passes(Frame f, List<Pass> out) {
            // Frame time in fractional ticks, shared by every opening, pulse and window below.
            float t = ticks(f);
            // Drawing stops at tick 200, ten ticks after the cutscene, while the effect itself
            // lives on until tick 220.
            if (t > LENGTH + 10) return;
            // world is the realm index for this time; 1 selects the Nether and 2 the End below,
            // and any value above 0 counts as being in a realm.
            int world = RiftMoves.ThreeRealms.world(t);
            boolean inRealm = world > 0 && viewerInRealm(f);
            float[] g = pts(24);

            // Six portals in order: under the foe, the Nether ceiling, the End entry, the End
            // arrival, the gateway and the sky portal home.
            Vec3 floor = RiftMoves.ThreeRealms.floorPortal(targetStart);
            Vec3 ceiling = RiftMoves.ThreeRealms.ceilingPortal(realm);
            Vec3 endPort = RiftMoves.ThreeRealms.endPortal(realm, forward);
            Vec3 endArr = RiftMoves.ThreeRealms.endArrival(realm, forward);
            Vec3 gate = RiftMoves.ThreeRealms.gateway(realm, forward);
            Vec3 sky = RiftMoves.ThreeRealms.skyPortal(targetStart);

            // Each portal opens and closes on its own window and is scaled to its own size: 2.2
            // for the floor portal, 1.6 for the gateway and 3.2 for the rest.
            float openIn = 2.2f * RiftMoves.opening(t, OPEN, OPEN + 4, NETHER + 1, NETHER + 5);
            float openUp = 3.2f * RiftMoves.opening(t, NETHER - 2, NETHER, SPLASH + 2, SPLASH + 8);
            float openEnd = 3.2f * RiftMoves.opening(t, END_OPEN, END_OPEN + 4, END, END + 1);
            float openTo = 3.2f * RiftMoves.opening(t, END - 1, END, CRYSTALS + 6, CRYSTALS + 12);
            float openGate = 1.6f * RiftMoves.opening(t, GATE_OPEN, GATE_OPEN + 4, HOME, HOME + 1);
            float openSky = 3.2f * RiftMoves.opening(t, HOME - 2, HOME, CASTER_HOME + 14, CASTER_HOME + 22);

            // The End entry portal faces from the portal back toward the point 13 blocks above the
            // realm anchor, where the kick comes from.
            Vec3 endFacing = endPort.subtract(realm.add(0, 13, 0)).normalize().scale(-1);
            portal(f, g, 0, floor, openIn, UP, NETHER_PORTAL);
            portal(f, g, 2, ceiling, openUp, DOWN, NETHER_PORTAL);
            portal(f, g, 4, endPort, openEnd, endFacing, END_PORTAL);
            portal(f, g, 6, endArr, openTo, forward, END_PORTAL);
            portal(f, g, 8, gate, openGate, UP, GATEWAY);
            portal(f, g, 10, sky, openSky, DOWN, END_PORTAL);
            // Slot 12 is the island centre with the realm index in w.
            put(g, 12, rel(f, RiftMoves.ThreeRealms.island(realm)), world);
            Entity foe = target();
            // Slot 19 prefers the foe's interpolated render position, so the shader follows the
            // entity as drawn, and falls back on the script when it is not loaded; w carries its
            // height.
            put(g, 19, rel(f, foe != null ? foe.getPosition(f.partial()) : target(t)), (float) height);
            put(g, 20, rel(f, target(SPLASH)), SPLASH);
            // Slot 21 follows the foe until KICK1 and then holds there, weighted by a window from
            // the geyser until the End arrival.
            float geyserToEnd = window(t, GEYSER, GEYSER + 2, KICK1, END);
            // Slots 13 to 18 are not written here; slots 20, 22 and 23 pin the splash point, the
            // dropkick chest and the impact spot to their ticks.
            put(g, 21, rel(f, target(Math.min(t, KICK1))), geyserToEnd);
            put(g, 22, rel(f, target(DROPKICK).add(0, height * 0.5, 0)), DROPKICK); // dropkick chest
            put(g, 23, rel(f, targetStart), IMPACT);

            // A pulse as each realm is entered, shown to the caster or a viewer inside the realm.
            float visited = pulse(t, NETHER, 0.4f) * (t >= NETHER ? 1 : 0)
                    + pulse(t, END, 0.4f) * (t >= END ? 1 : 0)
                    + pulse(t, HOME, 0.4f) * (t >= HOME ? 1 : 0);
            // The visit pulse is zeroed unless the viewer is the caster's view or inside the
            // realm; the sum of the three pulses is capped at 1 when sent.
            final float shown = !seenByCaster() && !inRealm ? 0 : visited;

            // Every non-End value of world, including 0, picks the Nether volume, but with world 0
            // inRealm is false and no volume is drawn.
            RealmVolume vol = world == 2 ? RealmVolume.END : RealmVolume.NETHER;
            // A texture id of 0 means no volume pass; it is 0 whenever the viewer is outside the
            // realm.
            final int VOL = inRealm ? vol.texture() : 0;
            // The volume's corner is its offset added to the realm anchor, so the volume lines up
            // with the scripted realm paths.
            final Vec3 CORNER = realm.add(vol.ox, vol.oy, vol.oz);
            // Only a viewer inside the realm gets the volume pass, which is added before the tear
            // pass.
            if (VOL != 0)
                out.add(new Pass("rift", u -> {
                    u.f4("P0", 4, t, seedF * 10, 0);
                    u.f4("P1", world, 1, 0, 0);
                    u.texture3D("Volume", VOL);
                    u.texture3D("LightVol", vol.lightTexture());
                    u.pos("VolCorner", CORNER);
                    u.f4("VolSize", vol.sx, vol.sy, vol.sz, 1);
                    RealmTextures.bind(u, vol);
                }, true));
            // The tear pass is always added; P2 and P3 hand it the key beat ticks so the shader
            // can time its own effects.
            out.add(new Pass("rift", u -> {
                u.f4("P0", TEAR, t, seedF * 10, 12);
                u.f4("P1", world, inRealm ? 1 : 0, Math.min(shown, 1), (float) realm.y);
                // The ticks are cast to floats for the vec4 uniforms; the Nether and End beats sit
                // in P2 and the home beats in P3.
                u.f4("P2", SPLASH, GEYSER, DRAGON_HIT, DROPKICK);
                u.f4("P3", IMPACT, CLOSE, KICK1, KICK2);
                // VolSize.w is 1 only when the volume pass above was added, so the tear pass knows
                // whether a real volume is there.
                u.f4("VolSize", vol.sx, vol.sy, vol.sz, VOL != 0 ? 1 : 0); // gates the real-volume dips
                RealmTextures.bind(u, null);
                u.pos("Origin", realm);
                u.pos("Target", targetStart);
                u.dir("Facing", forward);
                u.vec4s("Pts", g);
            }));
        }

        // ---- screen feedback: impacts, speed lines, flash and realm vignettes ----

        @Override
        public void screen(Frame f, ScreenFx s) {
            // Impacts run through the script, mostly centred on the foe's moving chest, 0.6 of its
            // height up.
            float t = ticks(f);
            Vec3 chest = chest(t);
            snapImpact(s, t, STOMP, targetStart, 0.4f);
            snapImpact(s, t, SPLASH, chest, 0.5f);
            // The first fireball's impact lands FLIGHT ticks after FIRST, the same tick
            // tickFireballs sets off its blast.
            snapImpact(s, t, FIRST + FLIGHT, chest, 0.45f);           // first fireball lands
            snapImpact(s, t, GEYSER, chest, 0.45f);
            epicImpact(s, t, KICK1, chest, 0.55f);
            epicImpact(s, t, DRAGON_HIT, chest, 0.75f);
            epicImpact(s, t, KICK2, chest, 0.55f);
            epicImpact(s, t, DROPKICK, chest, 0.7f);
            // Speed lines from the dropkick until the impact, aimed at the screen position of the
            // foe's starting spot.
            s.speedLines(window(t, DROPKICK, DROPKICK + 1, IMPACT, IMPACT + 1), uv(targetStart));
            epicImpact(s, t, IMPACT, targetStart.add(0, 1, 0), 1.0f);
            s.flash(0x9B4DFF, pulse(t, IMPACT + 2, 0.25f) * 0.3f);
            // A dark red tint in the Nether and a dark violet one in the End; none at home.
            int world = RiftMoves.ThreeRealms.world(t);
            if (world == 1) s.vignette(0x2A0500, 0.35f);
            else if (world == 2) s.vignette(0x0A0414, 0.4f);
        }

        // ---- the scripted frames ----

        @Override public int cutsceneLength() { return LENGTH; }

        @Override
        public CameraPose camera(float t) {
            // Camera shots are chosen by time in a chain of intervals: each branch covers from the
            // previous bound up to its own.
            Vec3 f = forward, r = right, mid = targetStart, foe = target(t), who = caster(t);
            // Flat direction from the caster's origin to the foe's start, used for the first
            // over-the-shoulder shot.
            Vec3 d = LancerMoves.flatDir(origin, mid, f);   // flat direction from the caster to the foe

            // Over the caster's shoulder as the portal opens.
            if (t < DROP) {
                // The shot eases in from 2.6 to 2.0 blocks ahead of the caster and 1.4 to its
                // right, narrowing from 58 to 50.
                float p = smooth(CameraPose.span(t, 0, DROP));
                Vec3 at = origin.add(d.scale(2.6 - 0.6 * p)).add(Move.rightOf(d).scale(1.4)).add(0, 0.35, 0);
                return new CameraPose(Terrain.above(at, 0.2), origin.add(0, 1.3, 0),
                        58 - 8 * p, -6);
            }
            // Orbiting down over the floor portal as the foe drops in.
            if (t < NETHER) {
                // The camera drops from 9 to 2.5 blocks above the floor portal while orbiting up
                // to 70 degrees, and widens from 70 to 95.
                float p = smooth(CameraPose.span(t, DROP, NETHER));
                Vec3 at = targetStart.add(r.scale(1.6)).add(0, 9.0 - 6.5 * p, 0);
                at = CameraPose.orbit(at, targetStart, 70.0 * p);
                return new CameraPose(at, targetStart.add(0, -2, 0),
                        70 + 25 * p * p, 10 * p);
            }
            // The foe falls into the Nether.
            if (t < SPLASH) {
                float p = smooth(CameraPose.span(t, NETHER, SPLASH));
                Vec3 at = foe.add(r.scale(6.5)).add(f.scale(2.0)).add(0, 2.5 - 1.5 * p, 0);
                // The camera is kept at least one block above the realm anchor so it does not sink
                // under the realm floor as the foe falls.
                at = new Vec3(at.x, Math.max(at.y, realm.y + 1), at.z);
                return new CameraPose(at, foe.add(0, height * 0.5, 0), 74 - 6 * p, 8 * (1 - p));
            }
            // Orbiting the realm before the first shot.
            if (t < FIRST - 6) {
                float p = smooth(CameraPose.span(t, SPLASH, FIRST - 6));
                Vec3 gaze = CameraPose.orbit(realm.add(r.scale(5.0)).add(0, 1.0, 0), realm, 55.0 * p);
                return new CameraPose(gaze, chest(t), 60 - 6 * p, -4);
            }
            // Behind the first ghast's mouth as it charges.
            if (t < FIRST + 1) {
                // The camera sits behind the charging ghast's mouth, pulling from 7.5 to 5 blocks
                // back, looking toward the ghast 2 above its position.
                float p = smooth(CameraPose.span(t, FIRST - 6, FIRST + 1));
                Vec3 ghast = ghastAt(SHOOTER[0], t);
                Vec3 mouth = RiftMoves.ThreeRealms.ghastMouth(realm, f, SHOOTER[0], t);
                Vec3 back = new Vec3(realm.x - ghast.x, 0, realm.z - ghast.z).normalize();
                Vec3 side = Move.rightOf(back);
                Vec3 at = mouth.add(back.scale(7.5 - 2.5 * p)).add(side.scale(2.6)).add(0, -1.6, 0);
                return new CameraPose(at, ghast.add(0, 2, 0), 58 - 8 * p, 3);
            }
            // Chasing the first fireball to the foe.
            if (t < BARRAGE) {
                // Linear time, not eased, so the chase keeps pace with the fireball.
                float p = CameraPose.span(t, FIRST + 1, BARRAGE);
                // The ball's time is clamped to 0.6 ticks before it lands, so the camera stops
                // short of the blast.
                Vec3 ball = fireballAt(0, Math.min(t, FIRST + FLIGHT - 0.6f));
                // The chase line runs from the mouth at the moment of the shot to the foe's chest
                // at landing, and the camera rides 4 blocks behind the ball along it.
                Vec3 mouth = RiftMoves.ThreeRealms.ghastMouth(realm, f, SHOOTER[0], FIRST);
                Vec3 line = chest(FIRST + FLIGHT).subtract(mouth).normalize();
                Vec3 side = Move.rightOf(new Vec3(line.x, 0, line.z).normalize());
                Vec3 at = ball.subtract(line.scale(4.0)).add(side.scale(1.2)).add(0, 1, 0);
                return new CameraPose(at, ball.lerp(chest(t), 0.65), 70 + 12 * p, -5 * p);
            }
            // The rest of the barrage, wide.
            if (t < 76) {
                // A wide shot of the remaining barrage until tick 76, easing slightly closer and
                // lower.
                float p = smooth(CameraPose.span(t, BARRAGE, 76));
                Vec3 at = realm.subtract(f.scale(6.5 - 1.5 * p)).add(r.scale(-5.5 + 1.0 * p))
                        .add(0, 3.0 - 0.8 * p, 0);
                return new CameraPose(at, chest(t).add(0, 2.5 - 1.0 * p, 0), 74 - 10 * p, 2);
            }
            // Close on the foe before the geyser.
            if (t < GEYSER) {
                // From tick 76 to the geyser the camera holds at a fixed spot beside the realm and
                // tracks the chest.
                float p = smooth(CameraPose.span(t, 76, GEYSER));
                Vec3 chase = realm.add(r.scale(3.4)).add(f.scale(2.2)).add(0, 0.7, 0);
                return new CameraPose(chase, chest(t), 62 - 4 * p, -4);
            }
            // The geyser, drifting toward the caster.
            if (t < KICK1) {
                // During the geyser the view turns a fifth of the way toward the caster and widens
                // from 74 to 88.
                float p = smooth(CameraPose.span(t, GEYSER, KICK1));
                Vec3 near = realm.add(r.scale(3.6)).subtract(f.scale(2.0)).add(0, 0.7, 0);
                Vec3 look = foe.add(0, 1, 0).lerp(who, 0.2 * p);
                return new CameraPose(near, look, 74 + 14 * p, 6 * p);
            }
            // The kick into the End portal, from above.
            if (t < END) {
                // From 13 above the realm the look point moves 70% of the way from the foe to the
                // End portal before the cut.
                float p = smooth(CameraPose.span(t, KICK1, END));
                Vec3 above = realm.add(0, 13, 0);
                Vec3 shot = above.add(r.scale(6.0)).subtract(f.scale(1.0)).add(0, 1.8, 0);
                Vec3 look = foe.add(0, 1, 0).lerp(RiftMoves.ThreeRealms.endPortal(realm, f), 0.7 * p);
                return new CameraPose(shot, look, 66 + 12 * p, -8 * p);
            }
            // End arrival: pulling back to take in the island.
            Vec3 endFloat = RiftMoves.ThreeRealms.endFloat(realm, f);
            // Ease-out timing makes the pull-back fast at first, from 5 to 22 blocks behind the
            // arrival point and rising 14.
            if (t < ROAR) {
                // The look point shifts 35% toward a point 12 above the island.
                float p = CameraPose.easeOut(CameraPose.span(t, END, ROAR));
                Vec3 from = endFloat.subtract(f.scale(5)).add(r.scale(2)).add(0, 1.0, 0);
                Vec3 to = endFloat.subtract(f.scale(22)).add(r.scale(16)).add(0, 14.0, 0);
                Vec3 look = endFloat.lerp(RiftMoves.ThreeRealms.island(realm).add(0, 12, 0), 0.35 * p);
                return new CameraPose(from.lerp(to, p), look, 60 + 22 * p, 0);
            }
            // The dragon closing in.
            if (t < DRAGON_HIT) {
                // The camera stands 6 to 3.5 blocks from the floating point, on the side away from
                // the dragon, so the dragon is framed coming toward it.
                float p = smooth(CameraPose.span(t, ROAR, DRAGON_HIT));
                Vec3 drag = dragonAt(t);
                // The dragon's offset is flattened before normalising, so height does not change
                // the camera's horizontal distance.
                Vec3 spike = endFloat.subtract(new Vec3(drag.x - endFloat.x, 0,
                        drag.z - endFloat.z).normalize().scale(6 - 2.5 * p)).add(0, 9.0 - 4 * p, 0);
                Vec3 at = spike.add(r.scale(1.5));
                return new CameraPose(at, drag.lerp(endFloat, 0.25 + 0.3 * p),
                        72 - 14 * p, 4 + 6 * p);
            }
            // The dragon's hit.
            if (t < KICK2) {
                // The camera rides alongside the foe, closing from 8.5 to 6.5 blocks to its right.
                float p = smooth(CameraPose.span(t, DRAGON_HIT, KICK2));
                Vec3 at = foe.add(r.scale(8.5 - 2 * p)).subtract(f.scale(2)).add(0, 2.0, 0);
                return new CameraPose(at, foe.add(0, 1, 0), 76 - 8 * p, -6);
            }
            // Kicked into the gateway.
            if (t < HOME) {
                // The camera sits below and ahead of the caster, looking 60% of the way from the
                // foe to the gateway, with a wide 80-degree view.
                Vec3 gate = RiftMoves.ThreeRealms.gateway(realm, f);
                Vec3 exit = who.add(0, -3.5, 0).add(f.scale(2.5)).add(r.scale(1.5));
                return new CameraPose(exit, foe.lerp(gate, 0.6), 80, 6);
            }
            // Back home: the dropkick down to the foe's start.
            if (t < IMPACT) {
                // Linear time so the widening, from 46 to 80, speeds up as the dropkick nears
                // impact.
                float p = CameraPose.span(t, HOME, IMPACT);
                Vec3 at = mid.add(r.scale(5.5)).add(f.scale(3.0)).add(0, 0.5, 0);
                // The camera is lifted above terrain at home, and the look starts 30% toward the
                // caster, moving fully onto the foe by the impact.
                return new CameraPose(Terrain.above(at, 0.3), foe.add(0, 1, 0).lerp(who, 0.3 * (1 - p)),
                        46 + 34 * p * p, 4 * p);
            }
            // The impact, held wide.
            if (t < IMPACT + 13) {
                // The 13 ticks after the impact hold a wide shot of the start spot, easing in from
                // 13 to 10 blocks back.
                float p = smooth(CameraPose.span(t, IMPACT, IMPACT + 13));
                Vec3 at = mid.subtract(f.scale(13 - 3 * p)).add(r.scale(7)).add(0, 1.0, 0);
                return new CameraPose(Terrain.above(at, 0.4), mid.add(0, 2, 0), 72 - 6 * p, 0);
            }
            // The caster's landing.
            float p = smooth(CameraPose.span(t, IMPACT + 13, LENGTH));
            // The last shot runs from IMPACT + 13 to LENGTH, orbiting -35 degrees around the
            // landing spot while looking 1.4 above it.
            Vec3 at = CameraPose.orbit(landing.add(f.scale(3.4)).add(r.scale(-1.2))
                    .add(0, 0.45, 0), landing, -35 * p);
            return new CameraPose(Terrain.above(at, 0.3), landing.add(0, 1.4, 0), 56, -4);
        }
    }
}
