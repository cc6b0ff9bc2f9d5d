package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.client.anim.Anims;
import dev.beldazo.ultimatebattle.client.anim.Tilt;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;
import dev.beldazo.ultimatebattle.client.cine.Terrain;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.server.CelestialMoves;
import dev.beldazo.ultimatebattle.server.CosmicMoves;
import dev.beldazo.ultimatebattle.server.Move;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Cosmic cinematics: Comet Lance, Gravity Well, Event Horizon.
 */
public final class CosmicFx {

    /**
     * This is the flash colour for the Gravity Well burst and the Event Horizon landing.
     */
    private static final int NEBULA = 0xFF4FD8;

    private static final class CosmicHash {
        static double of(long seed, int index, int channel) {
            return CelestialMoves.hash(seed, index, channel);
        }
    }

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private CosmicFx() {
    }

    /**
     * This is a clamped smoothstep, so ends outside 0..1 hold at 0 or 1. For example, t = 0.25
     * gives 0.0625 * 2.5 = 0.15625.
     */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        return t * t * (3 - 2 * t);
    }

    /**
     * The horizontal part of {@code v}, or {@code fallback} if it is nearly vertical so no
     * direction can be derived.
     */
    private static Vec3 flat(Vec3 v, Vec3 fallback) {
        // A horizontal length under 0.001 counts as vertical.
        Vec3 f = new Vec3(v.x, 0, v.z);
        return f.lengthSqr() < 1.0e-6 ? fallback : f.normalize();
    }

    /**
     * Comet Lance: a comet flies from the caster's start point to the aim point, piercing
     * living entities along the way. The shader draws it; this side shakes the world and
     * records where each entity was hit.
     */
    public static final class CometLance extends Fx {
        private static final int FIRE = 7;
        private final Vec3 start;
        private final Vec3 end;
        private final float arrive;
        private final boolean locked;
        /**
         * Eight hit slots match shader point slots 2 to 9 in passes. hitAt stays -1 for an unused
         * slot.
         */
        private final Vec3[] hits = new Vec3[8];
        private final float[] hitAt = new float[8];
        private final Set<Integer> struck = new HashSet<>();
        private int count;

        public CometLance(FxPayload data) {
            super(data);
            anim = Anims.cometLance();
            start = extra;
            end = aim;
            arrive = (float) aux.x;
            locked = aux.y > 0.5;
            java.util.Arrays.fill(hitAt, -1f);
        }

        private Vec3 head(float tick) {
            return CosmicMoves.CometLance.head(start, end, arrive, tick);
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            if (tick == FIRE) {
                FxManager.shake(start, 0.2F, 16.0);
            }
            // Impact is the first whole tick at or after the arrival time. For example, arrive
            // 12.3 gives impact 13.
            int impact = Mth.ceil(arrive);
            // Each tick sweeps the segment from the previous head to the current one, so a fast
            // head cannot skip entities between samples. The box is widened by 2 so entities near
            // the segment become candidates for the precise distance test.
            if (tick > FIRE && tick <= impact) {
                Vec3 prev = head(tick - 1);
                Vec3 now = head(tick);
                // The head pierces every living entity it passes, each one once.
                for (var victim : level.getEntitiesOfClass(LivingEntity.class,
                        new net.minecraft.world.phys.AABB(prev, now).inflate(2.0),
                        e -> e.getId() != data.caster() && e.isAlive())) {
                    Vec3 chest = victim.position().add(0.0, victim.getBbHeight() * 0.6, 0.0);
                    // The hit radius grows with body size. For a 0.6 wide, 1.8 tall entity it is 1
                    // + 0.3 + 0.45 = 1.75 blocks from the swept segment. struck.add runs before
                    // the count check, so an entity beyond the eighth hit is marked struck but
                    // never recorded.
                    if (Move.segmentDistance(chest, prev, now)
                            <= 1.0 + victim.getBbWidth() * 0.5 + victim.getBbHeight() * 0.25
                            && struck.add(victim.getId()) && count < hits.length) {
                        hits[count] = chest;
                        hitAt[count++] = tick;
                        FxManager.shake(chest, 0.25F, 24.0);
                    }
                }
                Vec3 dir = end.subtract(start).normalize();
                Vec3 spark = now.subtract(dir.scale(2.0));
                particle(level, ParticleTypes.FIREWORK, spark,
                        gauss(0.03), gauss(0.03), gauss(0.03));
            }
            if (tick == impact) {
                FxManager.shake(end, 0.45F, 32.0);
            }
        }

        @Override
        public boolean pins() {
            return age < 15;
        }

        @Override
        public net.minecraft.world.item.ItemStack heldItem(float partial) {
            return staff();
        }

        @Override
        public void passes(Frame frame, java.util.List<Pass> out) {
            float tick = ticks(frame);
            // The pass is dropped 24 ticks after arrival.
            if (tick > arrive + 24) {
                return;
            }
            // Slot 0 is the start and slot 1 is the end, both with w = 0. Slots 2 to 9 are hits,
            // with w set to the hit tick.
            float[] pts = pts(24);
            put(pts, 0, rel(frame, start), 0);
            put(pts, 1, rel(frame, end), 0);
            for (int i = 0; i < 8; i++) {
                put(pts, 2 + i, hits[i] == null ? Vec3.ZERO : rel(frame, hits[i]),
                        hits[i] == null ? -1 : hitAt[i]);
            }
            out.add(new Pass("cosmic", u -> {
                // The first P0 component picks the effect within the shared "cosmic" program. It
                // is 1 here, 2 for Gravity Well, and 3 and 4 for Event Horizon.
                u.f4("P0", 1.0F, tick, FIRE, arrive);
                u.f4("P1", seedF * 10.0F, locked ? 1.0F : 0.0F, 0, 0);
                u.vec4s("Pts", pts);
            }));
        }

        @Override
        public void screen(Frame frame, ScreenFx fx) {
            float tick = ticks(frame);
            // The screen impacts match the onTick shakes: one at FIRE, one at each recorded hit
            // and one at impact.
            snapImpact(fx, tick, FIRE, start, 0.35F);
            for (int i = 0; i < count; i++) {
                snapImpact(fx, tick, hitAt[i], hits[i], 0.45F);
            }
            epicImpact(fx, tick, Mth.ceil(arrive), end, 0.5F);
        }
    }

    /**
     * Gravity Well: a well opens at the aim point, loose ground flies toward it and the
     * caught entities tumble until it bursts.
     */
    public static final class GravityWell extends Fx {
        private static final int PLANT = 6, PULL = 12, COLLAPSE = 44, BURST = 48;
        private final Vec3 center;
        private final double groundY;

        public GravityWell(FxPayload data) {
            super(data);
            anim = Anims.gravityWell();
            center = aim;
            // The well's ground plane is taken as 2.3 below the aim point. Debris spawns just
            // above it, the block under it gives the debris its texture, and the shader gets it
            // relative to the camera height.
            groundY = center.y - 2.3;
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            if (tick == PLANT) {
                FxManager.shake(center, 0.35F, 24.0);
            }
            // This gives a light shake on ticks 16, 20 and so on up to 40.
            if (tick > PULL && tick < COLLAPSE && tick % 4 == 0) {
                FxManager.shake(center, 0.06F, 24.0);
            }
            if (tick == BURST) {
                FxManager.shake(center, 0.9F, 40.0);
            }
            // Ground loosens and flies toward the hole while it opens.
            if (tick >= PLANT && tick < COLLAPSE) {
                // There are three tries per tick on a ring from 3 to 8 blocks out. Spots over air
                // spawn nothing. Speed is 7.5% of the offset per tick plus 0.06 lift, so a spot 8
                // blocks out moves 0.6 blocks per tick inward.
                for (int i = 0; i < 3; i++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    double r = 3.0 + random.nextDouble() * 5.0;
                    Vec3 spot = new Vec3(center.x + Math.cos(a) * r, groundY + 0.15,
                            center.z + Math.sin(a) * r);
                    BlockState state = level.getBlockState(BlockPos.containing(
                            spot.x, groundY - 0.5, spot.z));
                    if (!state.isAir()) {
                        Vec3 v = center.subtract(spot).scale(0.075).add(0.0, 0.06, 0.0);
                        particle(level, new BlockParticleOption(ParticleTypes.BLOCK, state),
                                spot, v.x, v.y, v.z);
                    }
                }
            }
        }

        @Override
        public boolean pins() {
            return age < 54;
        }

        /** Every caught entity tumbles from PULL on and settles again after the burst. */
        @Override
        public Tilt tilt(int entityId, float partial) {
            int[] ids = data.ids();
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] != entityId) {
                    continue;
                }
                float t = age + partial;
                // Tumbling runs from PULL up to COLLAPSE + 16, which is tick 60.
                if (t < PULL || t > COLLAPSE + 16) {
                    return null;
                }
                // The spin speeds up over the pull; each entity gets its own offset.
                float stagger = (5.0F + 22.0F * CameraPose.span(t, PULL, COLLAPSE)) * (t - PULL);
                // Both angles fade to zero between ticks 52 and 60, after which tilt returns null.
                float out = 1.0F - CameraPose.span(t, COLLAPSE + 8, COLLAPSE + 16);
                return new Tilt((stagger + i * 47.0F) * out, 25.0F * (float) Math.sin(t * 0.3F + i) * out, 0.5F);
            }
            return null;
        }

        @Override
        public net.minecraft.world.item.ItemStack heldItem(float partial) {
            return staff();
        }

        @Override
        public void passes(Frame frame, java.util.List<Pass> out) {
            float tick = ticks(frame);
            // The pass is kept until tick 88, 40 ticks after the burst.
            if (tick > COLLAPSE + 44) {
                return;
            }
            float size = CosmicMoves.GravityWell.size(tick);
            out.add(new Pass("cosmic", u -> {
                u.f4("P0", 2.0F, tick, seedF * 10.0F, size);
                // The beats are sent so the shader's timeline matches onTick.
                u.f4("P1", PLANT, PULL, COLLAPSE, BURST);
                u.f4("P2", (float) (groundY - frame.camera().y), 0.0F, 0.0F, 0.0F);
                u.pos("Origin", center);
            }));
        }

        @Override
        public void screen(Frame frame, ScreenFx fx) {
            float tick = ticks(frame);
            snapImpact(fx, tick, PLANT, center, 0.4F);
            fx.zoom(window(tick, PULL, PULL + 6, COLLAPSE + 4, COLLAPSE + 10) * 0.12F, uv(center));
            fx.stoppedWorld(window(tick, COLLAPSE, COLLAPSE + 1, BURST, BURST + 1) * 0.5F);
            epicImpact(fx, tick, BURST, center, 0.85F);
            fx.flash(NEBULA, pulse(tick, BURST + 3, 0.3F) * 0.2F);
        }
    }

    /**
     * Event Horizon: a portal swallows the target and the caster follows it into space,
     * where the target is dragged around a black hole in several grinding passes, thrown
     * out through an exit portal and dropped from a sky portal back onto its starting
     * spot. Both entities are placed every tick from the shared move geometry, and the
     * local caster's view is steered along the way.
     */
    public static final class EventHorizon extends Fx {
        // Beats in ticks.
        private static final int KICK = 6;
        private static final int SWALLOW = 14;   // snap at the entry portal
        private static final int ENTER = 18;     // the caster follows in
        private static final int REVEAL = 30;
        private static final int GRAB = 46;
        /**
         * camera() reads PASSES[0], [1] and [2] and tests them in rising order, so at least three
         * passes are expected, ascending and between GRAB and WIND.
         */
        private static final int PASSES[] = CosmicMoves.EventHorizon.PASSES;
        private static final int PASS_LEN = 20;
        private static final int WIND = 130;     // the passes are over
        private static final int KICK2 = 138;    // the target is thrown
        private static final int EXIT = 146;     // through the exit portal
        /**
         * This is the same tick as EXIT. onTick uses this name to end the view steering, while
         * camera() switches shots on EXIT.
         */
        private static final int CASTER_EXIT = 146; // the caster's view stops following
        private static final int IMPACT = 159;   // the target lands
        /**
         * This is the same tick as IMPACT. LAND keys the landing shake, sparkles and late camera
         * shots, while IMPACT ends entity placement and tilt.
         */
        private static final int LAND = 159;
        private static final int END = 205;

        private final Vec3 targetStart;
        private final Vec3 space;        // where the space scene sits
        private final Vec3 hole;         // centre of the black hole
        private final double height;     // target height
        private final Vec3 front;        // caster's approach point in front of the target
        private final Vec3 landing;      // caster's landing spot
        private final Vec3 portal;       // anchors derived from the server's move geometry
        private final Vec3 sky;
        private final Vec3 exit;

        public EventHorizon(FxPayload data) {
            super(data);
            anim = Anims.eventHorizon();
            targetStart = aim;
            space = extra;
            hole = CosmicMoves.EventHorizon.hole(space, forward);
            // Height falls back to 1.8 and gap to 0.6 when the payload sends nothing positive. The
            // default gap puts the approach point 1.5 blocks in front of the target.
            height = aux.x > 0 ? aux.x : 1.8;
            double gap = aux.y > 0 ? aux.y : 0.6;
            front = targetStart.subtract(forward.scale(1.2 + gap * 0.5));
            landing = targetStart.subtract(forward.scale(1.8));
            portal = CosmicMoves.EventHorizon.portal(targetStart, forward);
            sky = CosmicMoves.EventHorizon.skyPortal(targetStart);
            exit = CosmicMoves.EventHorizon.exitPortal(hole, forward);
        }

        /** Where the target is at a tick, on the move's path. */
        private Vec3 target(float tick) {
            return CosmicMoves.EventHorizon.targetAt(targetStart, forward, forward, space, tick);
        }

        /** Where the caster is at a tick, on the move's path. */
        private Vec3 caster(float tick) {
            return CosmicMoves.EventHorizon.casterAt(origin, front, targetStart, forward,
                    forward, space, landing, tick);
        }

        private double theta(float tick) {
            return CosmicMoves.EventHorizon.orbit(tick)[0];
        }

        private Vec3 travel(float tick) {
            return CosmicMoves.EventHorizon.tangent(forward, theta(tick));
        }

        /** Horizontal direction away from the hole. */
        private Vec3 outward(Vec3 at) {
            Vec3 radial = at.subtract(hole);
            // When the point sits straight above or below the hole, backward is used instead.
            return flat(radial, forward.scale(-1.0));
        }

        /** Peak impact strength across every pass at a tick (0..1). */
        private float grind(float tick) {
            float g = 0.0F;
            for (int p : PASSES) {
                g = Math.max(g, window(tick, p, p + 1, p + PASS_LEN - 1, p + PASS_LEN + 2));
            }
            return g;
        }

        @Override
        protected void onTick(Minecraft mc, ClientLevel level, int tick) {
            if (tick == KICK) {
                FxManager.shake(targetStart, 0.5F, 32.0);
            }
            if (tick == ENTER) {
                FxManager.shake(caster(tick), 0.35F, spaceShakeRange());
            }
            if (tick == GRAB) {
                FxManager.shake(caster(tick), 0.3F, spaceShakeRange());
            }
            // A negative pass index means no pass is running. k counts ticks into the pass: there
            // is a shake every third tick, stronger at k = 0, plus a closing shake at the pass's
            // last tick, k = 19.
            int pass = CosmicMoves.EventHorizon.pass(tick);
            if (pass >= 0) {
                int k = tick - PASSES[pass];
                if (k % 3 == 0) {
                    FxManager.shake(target(tick), k == 0 ? 0.35F : 0.1F, spaceShakeRange());
                }
                if (k == PASS_LEN - 1) {
                    FxManager.shake(target(tick), 0.4F, spaceShakeRange()); // end of a pass
                }
            }
            if (tick == KICK2) {
                FxManager.shake(target(tick), 0.8F, spaceShakeRange()); // the throw
            }
            if (tick == LAND) {
                FxManager.shake(targetStart, 1.0F, 64.0);
            }
            // Sparkles around the landing spot.
            if (tick > LAND && tick < LAND + 40 && tick % 2 == 0) {
                Vec3 ash = targetStart.add(gauss(2.2), 0.2 + random.nextFloat() * 1.5, gauss(2.2));
                particle(level, ParticleTypes.END_ROD, ash, 0.0, 0.03, 0.0);
            }
            // Both entities follow the move's path, one tick at a time.
            Entity targetEntity = target();
            // The target is driven from KICK + 1 to IMPACT - 1 and the caster from ENTER. Outside
            // these ticks both move on their own.
            if (targetEntity != null && tick > KICK && tick < IMPACT) {
                place(targetEntity, target(tick - 1), target(tick));
            }
            Entity casterEntity = caster();
            if (casterEntity != null && tick >= ENTER && tick < IMPACT) {
                place(casterEntity, caster(tick - 1), caster(tick));
                // Clearing the caster's velocity keeps leftover motion from adding to the placed
                // path.
                casterEntity.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            }
            LocalPlayer player = mc.player;
            // Only the local caster's view is steered. The yaw faces the hole until GRAB, follows
            // the orbit until KICK2, and then faces the exit portal. Pitch is 28 during the orbit
            // and 5 otherwise.
            if (mine && player != null && tick >= ENTER && tick < IMPACT) {
                // Steer the local caster's view: toward the hole, along the orbit, then at
                // the exit portal.
                float yaw;
                float pitch;
                if (tick < CASTER_EXIT) {
                    yaw = Move.yawOf(
                            tick < GRAB ? hole.subtract(caster(tick))
                                    : tick < KICK2 ? travel(tick) : exit.subtract(caster(tick)));
                    pitch = tick >= GRAB && tick < KICK2 ? 28.0F : 5.0F;
                } else {
                    // After the exit: straight ahead, looking down.
                    yaw = Move.yawOf(forward);
                    pitch = 40.0F;
                }
                // Yaw, head and body are all set so none of them lags behind the steered view.
                player.setYRot(yaw);
                player.setYHeadRot(yaw);
                player.setYBodyRot(yaw);
                player.setXRot(pitch);
            }
        }

        /**
         * The radius is large enough that every space shake reaches the whole scene.
         */
        private double spaceShakeRange() {
            return 400.0; // shakes in space reach the whole scene
        }

        /** Tumbles the target through its ride; other entities are left alone. */
        @Override
        public Tilt tilt(int entityId, float partial) {
            if (entityId != data.target()) {
                return null;
            }
            float t = age + partial;
            // A flip into the portal, a wobble on the way in, a roll onto the side for the
            // passes, then a flip through the exit and a head-down fall.
            if (t <= KICK || t >= IMPACT) {
                return null;
            } else if (t < SWALLOW) {
                // The flip is -38 degrees per tick over 8 ticks, reaching -304 by SWALLOW.
                return new Tilt(-38.0F * (t - KICK), 0.0F, 0.5F);
            } else if (t < GRAB) {
                return new Tilt(25.0F * (float) Math.sin(t * 0.21F),
                        18.0F * (float) Math.sin(t * 0.13F), 0.5F);
            } else if (t < PASSES[0]) {
                float s = smooth(CameraPose.span(t, GRAB, PASSES[0]));
                // The roll eases from 0 to 80 degrees while the third value eases to 0. This
                // matches the start of the pass phase, which holds 80 and 0.
                return new Tilt(0.0F, 80.0F * s, 0.5F * (1.0F - s)); // roll onto the side
            } else if (t < WIND) {
                // Shudder while a pass grinds.
                return new Tilt(4.0F * grind(t) * (float) Math.sin(t * 3.1F), 80.0F, 0.0F);
            } else if (t < KICK2) {
                float s = smooth(CameraPose.span(t, WIND, KICK2));
                return new Tilt(-25.0F * s, 80.0F * (1.0F - s), 0.5F * s); // roll back upright
            } else if (t < EXIT) {
                // The flip is -45 degrees per tick over 8 ticks, a full -360 by EXIT. The target
                // then stays head-down.
                return new Tilt(-(t - KICK2) * 45.0F, 0.0F, 0.5F); // flip through the exit
            } else {
                return new Tilt(180.0F, 0.0F, 0.5F); // falling head-down
            }
        }

        /**
         * Moves an entity from one point to the next with its interpolation cancelled; a
         * jump of more than 20 blocks is placed without a trail.
         */
        private static void place(Entity e, Vec3 from, Vec3 to) {
            // A jump of more than 20 blocks between path points is placed with no trail, so the
            // render does not streak an entity across the world. This covers the hop between the
            // start area and the space scene.
            if (from.distanceTo(to) > 20.0) {
                from = to;
            }
            // Pending interpolation is cancelled before placing, so it cannot pull the entity back
            // off the path.
            var h = e.getInterpolation();
            if (h != null) {
                h.cancel();
            }
            // The old position is set to the previous path point, so rendering interpolates
            // between the two path ticks.
            e.setOldPosAndRot(from, e.getYRot(), e.getXRot());
            e.setPos(to);
        }

        @Override
        public net.minecraft.world.item.ItemStack heldItem(float partial) {
            return staff();
        }

        @Override
        public void passes(Frame frame, java.util.List<Pass> out) {
            float tick = ticks(frame);
            if (tick > END + 10) {
                return;
            }
            // Every point slot is sent; unused ones carry w = -1000.
            float[] pts = pts(24);
            // Every one of the 24 slots is sent, so w = -1000 marks a slot that is not in use.
            for (int k = 0; k < 24; k++) {
                pts[k * 4 + 3] = -1000.0F;
            }
            // Portal openings: entry portal, exit portal in space, sky portal.
            float openA = 2.6F * CosmicMoves.EventHorizon.opening(tick, 2.0F, 8.0F, 20.0F, 27.0F);
            float openB = 4.2F * CosmicMoves.EventHorizon.opening(tick, 126.0F, 134.0F, 150.0F, 157.0F);
            float openC = 4.4F * CosmicMoves.EventHorizon.opening(tick, 139.0F, 145.0F, 161.0F, 171.0F);
            put(pts, 0, rel(frame, portal), openA);                          // entry portal
            put(pts, 1, CosmicMoves.EventHorizon.portalNormal(forward), 0);  // entry portal normal
            put(pts, 2, rel(frame, exit), openB);                            // exit portal
            // The exit normal points from the throw point toward the exit portal.
            put(pts, 3, exit.subtract(target(KICK2)).normalize(), 0);        // exit portal normal
            put(pts, 4, rel(frame, sky), openC);                             // sky portal
            // The grind spot under the target, lit while a pass runs.
            float grind = grind(tick);
            Vec3 livePos = target(tick);
            Vec3 liveHole = new Vec3(livePos.x, hole.y + 0.02, livePos.z);
            put(pts, 5, rel(frame, liveHole), grind);
            float[] spk = sparks(frame, liveHole, tick, grind);
            // Direction of travel, then the trail of recent grind spots (age in ticks, -1
            // outside a pass).
            put(pts, 6, travel(tick), grind > 0.01F ? 16.0F : 0);
            // There are twelve trail samples, each one tick further back. w holds the sample's age
            // in ticks, or -1 when that sample fell outside a pass.
            for (int j = 0; j < 12; j++) {
                float sample = tick - j;
                boolean struck = CosmicMoves.EventHorizon.pass(sample) >= 0 && sample <= tick;
                Vec3 cut = target(sample);
                put(pts, 7 + j, rel(frame, new Vec3(cut.x, hole.y + 0.03, cut.z)),
                        struck ? (float) j : -1);
            }
            // Channel 19: burst centre on the target, hot while it grinds.
            float burst = Math.max(grind, 0.6F * window(tick, PASSES[0], PASSES[0] + 2, WIND, KICK2 + 4));
            put(pts, 19, rel(frame, livePos.add(0.0, height * 0.5, 0.0)), burst);
            // Anchors at the throw and at the first kick.
            put(pts, 20, rel(frame, target(KICK2).add(0.0, height * 0.6, 0.0)), KICK2);
            put(pts, 21, rel(frame, targetStart.add(0.0, height * 0.6, 0.0)), KICK);
            // The space scene is on from the swallow until the exit.
            float active = (tick >= SWALLOW - 1 && tick <= EXIT + 1) ? 1.0F : 0.0F;
            float visor = window(tick, ENTER - 0.5F, ENTER + 1.5F, REVEAL - 4, REVEAL + 0.5F);
            // The flash is zeroed before REVEAL, so only the falling side of the pulse shows.
            float flash = pulse(tick, REVEAL, 0.35F) * 0.85F * (tick >= REVEAL ? 1.0F : 0.0F);
            Vec3 wizFeet = casterFeet(frame.partial());
            // Near the hole, an extra pass draws the space backdrop.
            if (active > 0.5F && viewerInSpace(frame)) {
                out.add(new Pass("cosmic", u -> {
                    u.f4("P0", 4.0F, tick, seedF * 10.0F, active);
                    u.f4("P3", 7.0F, 2.6F, 6.5F, 0);
                    u.pos("Origin", hole);
                }, true));
            }
            out.add(new Pass("cosmic", u -> {
                u.f4("P0", 3.0F, tick, seedF * 10.0F, active);
                u.f4("P1", openA, openB, openC, visor);
                u.f4("P2", KICK, KICK2, LAND, burst);
                u.f4("P3", 7.0F, 2.6F, 6.5F, flash);
                u.pos("Origin", hole);
                u.pos("Target", targetStart);
                u.pos("Caster", wizFeet);
                u.dir("Facing", forward);
                u.vec4s("Pts", pts);
                u.vec4s("Spk", spk);
            }));
        }

        /** Sixteen sparks thrown off the grind spot; all zeros while nothing grinds. */
        private float[] sparks(Frame frame, Vec3 liveHole, float tick, float grind) {
            float[] spk = new float[128];
            if (grind <= 0.01F) {
                return spk;
            }
            Vec3 toward = travel(tick);
            Vec3 side = toward.cross(UP).normalize();
            for (int i = 0; i < 16; i++) {
                double khash = CosmicHash.of(seed, i, 1);
                double ahash = CosmicHash.of(seed, i, 2);
                double shash = CosmicHash.of(seed, i, 3);
                // k cycles through 0..1 as tick advances. For example, khash 0.3 with a rate of
                // 0.3 per tick gives (0.3 + 3.0) % 1 = 0.3 at tick 10.
                double k = (khash + tick * (0.22 + 0.2 * ahash)) % 1.0;
                // thrown back against the travel direction, spread sideways and upwards
                Vec3 dir = toward.scale(-(0.70 + 0.90 * ahash))
                        .add(0.0, 0.25 + 0.90 * shash, 0.0)
                        .add(side.scale((khash - 0.5) * 1.6)).normalize();
                Vec3 from = liveHole.add(dir.scale(k * (1.5 + 3.0 * shash)));
                Vec3 to = from.add(dir.scale((0.3 + 0.6 * ahash) * (1.0 - k * 0.5)));
                Vec3 a = rel(frame, from);
                Vec3 b = rel(frame, to);
                // Each spark uses eight floats: start xyz, phase k, end xyz, alpha. Sixteen sparks
                // fill the 128 slots.
                int o = i * 8;
                spk[o] = (float) a.x;
                spk[o + 1] = (float) a.y;
                spk[o + 2] = (float) a.z;
                spk[o + 3] = (float) k;
                spk[o + 4] = (float) b.x;
                spk[o + 5] = (float) b.y;
                spk[o + 6] = (float) b.z;
                // fades as the spark travels
                spk[o + 7] = (float) (grind * (1.0 - k));
            }
            return spk;
        }

        /** Whether the camera is close enough to the hole to see the space scene. */
        private boolean viewerInSpace(Frame frame) {
            return frame.camera().distanceTo(hole) < 260.0;
        }

        @Override
        public void screen(Frame frame, ScreenFx fx) {
            float tick = ticks(frame);
            epicImpact(fx, tick, KICK, targetStart.add(0.0, height * 0.6, 0.0), 0.75F);
            snapImpact(fx, tick, SWALLOW, portal, 0.5F);
            if (viewerInSpace(frame)) {
                fx.speedLines(window(tick, ENTER, ENTER + 2, REVEAL - 3, REVEAL) * 0.8F,
                        new float[] { 0.5F, 0.5F });
                // Darken the edges while in space.
                fx.vignette(0x05000A, window(tick, REVEAL, REVEAL + 6, EXIT, EXIT + 2) * 0.4F);

                Vec3 targetMid = target(tick).add(0.0, height * 0.5, 0.0);
                snapImpact(fx, tick, GRAB, targetMid, 0.6F);
                float g = grind(tick);
                fx.speedLines(g * 0.55F, uv(targetMid));
                fx.aberration = Math.max(fx.aberration, g * 0.4F);
                for (int p : PASSES) {
                    snapImpact(fx, tick, p, targetMid, 0.45F);
                    snapImpact(fx, tick, p + PASS_LEN - 1, targetMid, 0.6F);
                }
                fx.stoppedWorld(window(tick, KICK2 - 1, KICK2, KICK2 + 2, KICK2 + 4) * 0.6F);
                epicImpact(fx, tick, KICK2, target(KICK2).add(0.0, height * 0.6, 0.0), 0.9F);
            }
            // The fall from the sky portal and the landing.
            fx.speedLines(window(tick, KICK2 + 8, KICK2 + 9, LAND, KICK2 + 22) * 0.8F,
                    uv(sky));
            epicImpact(fx, tick, LAND, targetStart.add(0.0, 1.0, 0.0), 1.0F);
            fx.flash(NEBULA, pulse(tick, KICK2 + 24, 0.25F) * 0.3F);
        }

        /** Length of the cutscene in ticks. */
        @Override
        public int cutsceneLength() {
            // The cutscene ends at END, 205 ticks.
            return END;
        }

        @Override
        public CameraPose camera(float tick) {
            Vec3 fwd = forward;
            Vec3 rt = right;
            Vec3 mid = targetStart.add(0.0, height * 0.6, 0.0);
            if (tick < KICK) {
                // Behind the caster as it closes in on the target.
                float t = smooth(tick / KICK);
                // The camera covers half the approach toward the front point during the first KICK
                // ticks.
                Vec3 behind = origin.lerp(front, 0.5 * t).subtract(fwd.scale(3.2))
                        .add(rt.scale(2.0)).add(0.0, 0.7, 0.0);
                return new CameraPose(Terrain.above(behind, 0.3), mid, 70.0F, 0.0F);
            } else if (tick < ENTER) {
                // From the side, between the target and the entry portal.
                float s = CameraPose.span(tick, KICK, ENTER);
                Vec3 start = targetStart.lerp(portal, 0.5);
                Vec3 behind = start.add(rt.scale(7.5 - 1.5 * s))
                        .subtract(fwd.scale(1.0)).add(0.0, 1.4 + 0.8 * s, 0.0);
                return new CameraPose(Terrain.above(behind, 0.3),
                        start.add(0.0, 0.3, 0.0).add(fwd.scale(0.4 * s)),
                        72.0F - 6.0F * s, -4.0F * s);
            } else if (tick < REVEAL) {
                // Behind the caster, looking at the hole, the FOV narrowing.
                float s = CameraPose.span(tick, ENTER, REVEAL);
                Vec3 wiz = caster(tick);
                Vec3 toHole = hole.subtract(wiz).normalize();
                return new CameraPose(wiz.subtract(toHole.scale(3.5)).add(0.0, 1.2, 0.0),
                        hole, 100.0F - 20.0F * s, 0.0F);
            } else if (tick < GRAB) {
                // A wide view from a ring around the hole, drawing closer.
                float s = smooth(CameraPose.span(tick, REVEAL, GRAB));
                Vec3 ring = CosmicMoves.EventHorizon.ring(hole, fwd, -0.36,
                        70.0 - 16.0 * s, 13.0 - 3.0 * s);
                Vec3 toward = target(tick).lerp(hole, 0.4);
                return new CameraPose(ring, toward, 62.0F - 4.0F * s, 0.0F);
            } else {
                // From here on the shots are framed around the target's orbit.
                Vec3 star = target(tick);
                Vec3 along = travel(tick);
                Vec3 face = outward(star);
                if (tick < PASSES[0]) {
                    // Outside and above, before the first pass.
                    Vec3 press = star.add(face.scale(6.0)).subtract(along.scale(2.0))
                            .add(0.0, 2.5, 0.0);
                    return new CameraPose(press, star.add(0.0, 0.6, 0.0), 68.0F, 0.0F);
                } else if (tick < PASSES[0] + PASS_LEN) {
                    // Trailing the target through the first pass.
                    Vec3 trail = star.subtract(along.scale(8.0)).add(face.scale(3.2))
                            .add(0.0, 2.4, 0.0);
                    return new CameraPose(trail, star.add(along.scale(2.0)).add(0.0, 0.5, 0.0),
                            72.0F, 6.0F);
                } else if (tick < PASSES[1]) {
                    // Wide, outside the orbit.
                    Vec3 wide = star.add(face.scale(7.0)).add(0.0, 3.5, 0.0);
                    return new CameraPose(wide, star, 66.0F, 0.0F);
                } else if (tick < PASSES[1] + PASS_LEN) {
                    // Ahead of the target through the second pass.
                    Vec3 post = star.add(along.scale(4.8)).subtract(face.scale(1.4))
                            .add(0.0, 1.3, 0.0);
                    return new CameraPose(post, star.add(0.0, 0.5, 0.0).subtract(along.scale(0.5)),
                            74.0F, -6.0F);
                } else if (tick < PASSES[2]) {
                    // Overhead.
                    Vec3 overhead = star.add(0.0, 8.0, 0.0).add(face.scale(2.0));
                    return new CameraPose(overhead, star, 64.0F, 0.0F);
                } else if (tick < WIND) {
                    // Swinging half way around the target during the last pass.
                    double arc = Math.PI * CameraPose.span(tick, PASSES[2], WIND);
                    Vec3 high = face.scale(Math.cos(arc) * 6.0)
                            .add(along.scale(Math.sin(arc) * 6.0)).add(0.0, 1.5, 0.0);
                    return new CameraPose(star.add(high), star.add(0.0, 0.6, 0.0),
                            72.0F, (float) (10.0 * Math.sin(arc)));
                } else if (tick < KICK2) {
                    // Beside the caster, framing caster and target together.
                    Vec3 wiz = caster(tick);
                    Vec3 beside = wiz.lerp(star, 0.5).add(0.0, 0.8, 0.0);
                    Vec3 low = wiz.add(face.scale(4.5)).subtract(along.scale(0.5)).add(0.0, 1.0, 0.0);
                    return new CameraPose(low, beside, 66.0F, 0.0F);
                } else if (tick < EXIT) {
                    // Behind the throw point, watching the target fly to the exit portal.
                    float s = CameraPose.span(tick, KICK2, EXIT);
                    // The camera is anchored at the throw point, not the moving target, so it
                    // stays still while the target flies away.
                    Vec3 grip = CosmicMoves.EventHorizon.grip(targetStart, forward, forward, space, KICK2);
                    Vec3 downBore = exit.subtract(grip).normalize();
                    return new CameraPose(grip.subtract(downBore.scale(5.0)).add(0.0, 1.8, 0.0),
                            target(tick), 70.0F + 10.0F * s, 0.0F);
                } else if (tick < EXIT + 5) {
                    // Below the sky portal as the target drops out of it.
                    Vec3 seat = sky.add(rt.scale(9.0)).subtract(fwd.scale(3.0)).add(0.0, -2.5, 0.0);
                    return new CameraPose(seat, target(tick).add(0.0, height * 0.5, 0.0),
                            72.0F, 0.0F);
                } else if (tick < IMPACT) {
                    // Low beside the landing spot, following the fall.
                    Vec3 wide = targetStart.add(rt.scale(5.0)).subtract(fwd.scale(4.0))
                            .add(0.0, 0.5, 0.0);
                    return new CameraPose(Terrain.above(wide, 0.3), target(tick).add(0.0, height * 0.5, 0.0),
                            82.0F, 0.0F);
                } else if (tick < LAND + 14) {
                    // A wide view of the landing.
                    Vec3 bench = targetStart.subtract(fwd.scale(13.0)).add(rt.scale(8.0))
                            .add(0.0, 3.0, 0.0);
                    return new CameraPose(Terrain.above(bench, 0.4), targetStart.add(0.0, 1.0, 0.0),
                            72.0F, 0.0F);
                } else {
                    // Pulling back and up from behind the caster's landing spot.
                    float t = smooth(CameraPose.span(tick, LAND + 14, END));
                    Vec3 eye = landing.subtract(fwd.scale(3.5 + 3.0 * t)).add(rt.scale(2.2 + 1.0 * t))
                            .add(0.0, 1.4 + 1.4 * t, 0.0);
                    return new CameraPose(Terrain.above(eye, 0.4), targetStart.add(0.0, 1.0 + 1.5 * t, 0.0),
                            70.0F, 0.0F);
                }
            }
        }
    }
}
