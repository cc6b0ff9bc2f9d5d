package dev.beldazo.ultimatebattle.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.client.BattleClient;
import dev.beldazo.ultimatebattle.client.ClientState;
import dev.beldazo.ultimatebattle.client.anim.BodyPose;
import dev.beldazo.ultimatebattle.client.anim.Tilt;
import dev.beldazo.ultimatebattle.client.beast.BeastFrame;
import dev.beldazo.ultimatebattle.client.beast.BeastLocomotion;
import dev.beldazo.ultimatebattle.client.beast.Claws;
import dev.beldazo.ultimatebattle.client.cine.Director;
import dev.beldazo.ultimatebattle.client.clone.Clone;
import dev.beldazo.ultimatebattle.client.drone.Drone;
import dev.beldazo.ultimatebattle.client.drone.DroneAim;
import dev.beldazo.ultimatebattle.client.realm.Prop;
import dev.beldazo.ultimatebattle.client.realm.RealmTextures;
import dev.beldazo.ultimatebattle.client.realm.RealmVolume;
import dev.beldazo.ultimatebattle.client.sword.Blade;
import dev.beldazo.ultimatebattle.client.valkyrie.ValkyrieCamera;
import dev.beldazo.ultimatebattle.client.valkyrie.WingCue;
import dev.beldazo.ultimatebattle.net.FxPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/**
 * Runs the client-side fight effects: {@link #start} creates an {@link Fx} from an
 * {@link FxPayload}, the manager ticks the live effects, draws their passes and the 2D screen
 * effects, and owns the camera shake.
 */
public final class FxManager {
    private FxManager() {
    }

    /**
     * Cap on live effects. start() evicts before adding a new one once it is reached.
     */
    private static final int MAX_ACTIVE = 16;
    private static final List<Fx> ACTIVE = new ArrayList<>();
    private static final FxRenderer RENDERER = new FxRenderer();
    private static final ScreenFx SCREEN = new ScreenFx();
    /** Shader programs waiting to be handed to the renderer for compiling. */
    private static final ArrayDeque<String> WARM = new ArrayDeque<>();
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    /**
     * Eye position of the last drawn frame. Used for shake distance, projection and uv.
     */
    private static Vec3 camera = Vec3.ZERO;
    /**
     * Shake build-up from 0 to 1, raised by shake() and lowered each tick.
     */
    private static float trauma;
    /**
     * The shake applied this frame, 0 to 1, set in draw() for our own view only.
     */
    private static float shakeNow;
    /** Set by the tick pass for whichever effect is animating right now, read by {@link #shake}. */
    private static Fx ticking;
    /**
     * Set once the rift's realm pass has been drawn with both realms built, so the passes a rift
     * needs are compiled ahead of the first real rift.
     */
    private static boolean realmPrimed;

    public static void start(FxPayload payload) {
        FightSkill skill = FightSkill.byIndex(payload.skill());
        if (skill == null || Minecraft.getInstance().level == null) {
            return;
        }

        // A javelin follow-up confirms the caster's javelin already thrown instead of starting a
        // new effect.
        if (skill == FightSkill.LANCER_JAVELIN && BasicFx.LancerJavelin.followUp(payload)) {
            // Searched newest first, so the caster's most recent thrown javelin gets the
            // confirmation.
            for (int index = ACTIVE.size() - 1; index >= 0; index--) {
                if (ACTIVE.get(index) instanceof BasicFx.LancerJavelin volley
                        && volley.casterId() == payload.caster() && volley.thrown()) {
                    volley.confirm(payload);
                    return;
                }
            }
            // A follow-up with no matching thrown javelin is dropped without creating an effect.
            return;
        }

        Fx created = switch (skill) {
            case BLADE_BASIC, MARTIAL_BASIC, KI_BASIC, SHADOW_BASIC, THUNDER_BASIC,
                 MIRAGE_BASIC, CELESTIAL_BASIC, COSMIC_BASIC, ABYSS_BASIC, CIPHER_BASIC,
                 LANCER_BASIC, LANCER_CHARGE, LANCER_JAVELIN, RIFT_BASIC ->
                BasicFx.create(skill, payload);
            case IAI_FLASH -> new BladeFx.IaiFlash(payload);
            case CRESCENT_WAVE -> new BladeFx.CrescentWave(payload);
            case THOUSAND_CUTS -> new BladeFx.ThousandCuts(payload);
            case RUSH_COMBO -> new MartialFx.RushCombo(payload);
            case QUAKE_STOMP -> new MartialFx.QuakeStomp(payload);
            case METEOR_FIST -> new MartialFx.MeteorFist(payload);
            case KI_BARRAGE -> new KiFx.KiBarrage(payload);
            case AURA_BURST -> new KiFx.AuraBurst(payload);
            case SPIRIT_CANNON -> new KiFx.SpiritCannon(payload);
            case SHADOW_STEP -> new ShadowFx.ShadowStep(payload);
            case SHADOW_BIND -> new ShadowFx.ShadowBind(payload);
            case ECLIPSE_BARRAGE -> new ShadowFx.EclipseBarrage(payload);
            case LIGHTNING_STEP -> new ThunderFx.LightningStep(payload);
            case STORM_FIELD -> new ThunderFx.StormField(payload);
            case RAIJIN_DESCENT -> new ThunderFx.RaijinDescent(payload);
            case MIRROR_SPLIT -> new MirageFx.MirrorSplit(payload);
            case PHANTOM_LEGION -> new MirageFx.PhantomLegion(payload);
            case INFINITE_MIRAGE -> new MirageFx.InfiniteMirage(payload);
            case FLYING_SWORD -> new CelestialFx.FlyingSword(payload);
            case TRIGRAM_ARRAY -> new CelestialFx.TrigramArray(payload);
            case CELESTIAL_ATTACK -> new CelestialFx.CelestialAttack(payload);
            case COMET_LANCE -> new CosmicFx.CometLance(payload);
            case GRAVITY_WELL -> new CosmicFx.GravityWell(payload);
            case EVENT_HORIZON -> new CosmicFx.EventHorizon(payload);
            case RENDING_CLAW -> new AbyssFx.RendingClaw(payload);
            case FERAL_POUNCE -> new AbyssFx.FeralPounce(payload);
            case ABYSSAL_FUSION -> new AbyssFx.AbyssalFusion(payload);
            case RAVAGE -> new AbyssFx.Ravage(payload);
            case CRATER_POUNCE -> new AbyssFx.CraterPounce(payload);
            case DEVOUR -> new AbyssFx.Devour(payload);
            case BEAST_STOMP -> new AbyssFx.BeastStomp(payload);
            case BEAST_REVERT -> new AbyssFx.BeastRevert(payload);
            case BEAST_SWIPE, BEAST_SWIPE_LEFT -> new AbyssFx.BeastSwipe(payload);
            case MARK_DASH -> new CipherFx.MarkDash(payload);
            case SWARM_PROTOCOL -> new CipherFx.SwarmProtocol(payload);
            case ORBITAL_LOCK -> new CipherFx.OrbitalLock(payload);
            case DRONE_SHOT -> new CipherFx.DroneShot(payload);
            case PIERCING_LUNGE -> new LancerFx.PiercingLunge(payload);
            case CRESCENT_SWEEP -> new LancerFx.CrescentSweep(payload);
            case GUNGNIR -> new LancerFx.Gungnir(payload);
            case BLINK_GATE -> new RiftFx.BlinkGate(payload);
            case RIFT_RICOCHET -> new RiftFx.RiftRicochet(payload);
            case THREE_REALMS -> new RiftFx.ThreeRealms(payload);
            case SKYWARD_REND -> new ValkyrieFx.SkywardRend(payload);
            case FEATHER_GALE -> new ValkyrieFx.FeatherGale(payload);
            case VALHALLA_ASCENSION -> new ValkyrieFx.ValhallaAscension(payload);
            case WING_FLAP -> new ValkyrieFx.WingFlap(payload);
            case VALKYRIE_BASIC -> new ValkyrieFx.Basic(payload);
            case HOOK_REAP -> new ReaperFx.HookReap(payload);
            case DEATH_WHIRL -> new ReaperFx.DeathWhirl(payload);
            case FINAL_HARVEST -> new ReaperFx.FinalHarvest(payload);
            case REAPER_BASIC -> new ReaperFx.Basic(payload);
            case EARTHSPLITTER -> new TitanFx.Earthsplitter(payload);
            case IRON_CYCLONE -> new TitanFx.IronCyclone(payload);
            case SIEGE_BREAKER -> new TitanFx.SiegeBreaker(payload);
            case TITAN_BASIC -> new TitanFx.Basic(payload);
        };

        // Cap the live count. Basics are the disposable tier, so the oldest basic goes first;
        // with no basic live, the oldest effect goes.
        while (ACTIVE.size() >= MAX_ACTIVE) {
            // drop starts at 0, so with no basic live the oldest effect (index 0) is evicted. The
            // loop leaves the size below MAX_ACTIVE before the add.
            int drop = 0;
            for (int index = 0; index < ACTIVE.size(); index++) {
                if (ACTIVE.get(index).skill.basic()) {
                    drop = index;
                    break;
                }
            }
            ACTIVE.remove(drop);
        }
        // Any real skill ends the caster's held lancer charge.
        if (!skill.basic()) {
            // Runs before the add. created is passed as keep so the new effect is never released
            // by its own start.
            release(payload.caster(), FightSkill.LANCER_CHARGE, created);
        }
        ACTIVE.add(created);
        // Only the local player's own effects drive the cinematic.
        if (created.mine) {
            Director.play(created);
        }
    }

    public static void tick(Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        if (level == null) {
            clear();
            return;
        }
        // Effects are removed through the iterator, both when finished and when they throw.
        Iterator<Fx> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            Fx fx = iterator.next();
            // Held only for the duration of this tick, so shake() can tell which effect asked
            // for it; outside a tick nothing is gated.
            ticking = fx;
            try {
                fx.tick(minecraft, level);
            } catch (RuntimeException exception) {
                // Drop the one effect that threw so it cannot break the client tick or throw
                // again next tick.
                UltimateBattle.LOGGER.error("Fight effect {} failed", fx.skill, exception);
                // An effect that throws is removed before its finished() check, so it never ticks
                // again.
                iterator.remove();
                continue;
            } finally {
                ticking = null;
            }
            if (fx.finished()) {
                iterator.remove();
            }
        }
        // Decays after every tick whether or not anything ticked. A full trauma of 1 fades to 0 in
        // 25 ticks.
        trauma = Math.max(0f, trauma - 0.04f);
    }

    /** Drop every effect, the cinematic and all shake. */
    public static void clear() {
        ACTIVE.clear();
        Director.clear();
        trauma = 0f;
        shakeNow = 0f;
    }

    /**
     * Add camera shake from a world position, fading out with distance up to {@code range}. An
     * effect ticking for a fight the local player is not part of shakes nothing.
     */
    public static void shake(Vec3 at, float amount, double range) {
        // ticking is only set inside tick(), so shake requested from anywhere else always applies.
        if (ticking != null && !ticking.involvesLocal) {
            return;
        }
        // near falls linearly to 0 at range. With range 20 and the point 5 away, near is 0.75, so
        // an amount of 0.4 adds 0.3 to trauma, capped at 1.
        float near = (float) Mth.clamp(1.0 - camera.distanceTo(at) / range, 0, 1);
        trauma = Math.min(1f, trauma + amount * near);
    }

    /**
     * True while one of the local player's non-basic skills, other than the wing flap, is within
     * its duration plus 20 ticks.
     */
    public static boolean localSkillActive() {
        for (Fx fx : ACTIVE) {
            if (fx.mine && !fx.skill.basic() && fx.skill != FightSkill.WING_FLAP
                    && fx.age() < fx.skill.duration + 20) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while one of the local player's skills in slots 0 to 2 is in its intro or within its
     * duration.
     */
    public static boolean localSkillRunning() {
        for (Fx fx : ACTIVE) {
            // Only slots 0 to 2 count, and only within the duration itself, with no grace period
            // after it.
            if (fx.mine && fx.skill.slot <= 2
                    && (fx.inIntro() || fx.age() < fx.skill.duration)) {
                return true;
            }
        }
        return false;
    }

    /** Release every basic effect of the given skill on this caster, except {@code keep}. */
    static void release(int caster, FightSkill skill, Fx keep) {
        for (Fx fx : ACTIVE) {
            if (fx != keep && fx.skill == skill && fx.casterId() == caster
                    && fx instanceof BasicFx.Basic basic) {
                basic.release();
            }
        }
    }

    /** Wing state for the winged styles, null when none of ours is animating this caster. */
    public static WingCue wings(int casterId, float partialTick) {
        for (int index = ACTIVE.size() - 1; index >= 0; index--) {
            Fx fx = ACTIVE.get(index);
            if (fx.casterId() != casterId || fx.inIntro()) {
                continue;
            }
            WingCue cue = fx.wings(partialTick);
            if (cue != null) {
                return cue;
            }
        }
        return null;
    }

    /** The lowest hover factor any effect claims on this caster, 1 = unaffected. */
    public static float hover(int casterId, float partialTick) {
        float scale = 1f;
        for (Fx fx : ACTIVE) {
            if (fx.casterId() == casterId && !fx.inIntro()) {
                scale = Math.min(scale, fx.hover(partialTick));
            }
        }
        return scale;
    }

    /** Whether an effect is holding the local player in place right now. */
    public static boolean pinsLocal() {
        if (Minecraft.getInstance().player == null) {
            return false;
        }
        for (Fx fx : ACTIVE) {
            if (fx.mine && fx.pins()) {
                return true;
            }
        }
        return false;
    }

    /** The last pose each caster wore, for the blend out of it. */
    private static final Map<Integer, BodyPose> LAST_POSE = new HashMap<>();

    /** The body pose of a character: the newest effect's, else the battle pose, else null. */
    public static BodyPose pose(int casterId, float partialTick) {
        // Effects still in their intro do not drive the body yet; the newest effect wins.
        BodyPose driven = null;
        // The loop ends at the first caster effect, newest first, whose pose is not null.
        for (int index = ACTIVE.size() - 1; index >= 0 && driven == null; index--) {
            Fx fx = ACTIVE.get(index);
            if (fx.casterId() == casterId && !fx.inIntro()) {
                driven = fx.pose(partialTick);
            }
        }
        if (driven == null) {
            driven = BattleClient.pose(casterId, partialTick);
        }
        // Whatever just moved this body is what it falls from, so the hand-back blends from the
        // pose on screen instead of snapping to standing.
        if (driven != null) {
            // LAST_POSE only holds callers that are currently being driven. An undriven body has
            // its entry removed, so lastPose returns null for it.
            LAST_POSE.put(casterId, driven);
        } else {
            LAST_POSE.remove(casterId);
        }
        return driven;
    }

    /** The pose this body last wore while something drove it. */
    public static BodyPose lastPose(int casterId) {
        return LAST_POSE.get(casterId);
    }

    /** The effect-driven lean of a fighting character, any layer of it. */
    public static Tilt tilt(int entityId, float partialTick) {
        // Every effect is asked, not only the character's own, so an effect can lean a character
        // it did not cast. The oldest effect with a tilt wins here, unlike pose.
        for (Fx fx : ACTIVE) {
            if (fx.inIntro()) {
                continue;
            }
            Tilt tilt = fx.tilt(entityId, partialTick);
            if (tilt != null) {
                return tilt;
            }
        }
        return null;
    }

    /** Only the effect-driven pose of a character, without the battle-pose fallback of {@link #pose}. */
    public static BodyPose skillPose(int casterId, float partialTick) {
        for (int index = ACTIVE.size() - 1; index >= 0; index--) {
            Fx fx = ACTIVE.get(index);
            if (fx.casterId() != casterId || fx.inIntro()) {
                continue;
            }
            BodyPose pose = fx.pose(partialTick);
            if (pose != null) {
                return pose;
            }
        }
        return null;
    }

    /** Whether an effect has swallowed this character's whole body this frame. */
    public static boolean hidden(int casterId, float partialTick) {
        for (Fx fx : ACTIVE) {
            if (fx.casterId() == casterId && !fx.inIntro() && fx.hidesCaster(partialTick)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The creature form of a character, null when it has none. Effects are scanned newest first;
     * one that ends the form stops the scan and the fallback to plain beast locomotion.
     */
    public static BeastFrame beast(int casterId, float partialTick) {
        // An effect that ends the form stops the scan and the fallback below, but a newer effect's
        // frame still wins over it.
        boolean canceled = false;
        for (int index = ACTIVE.size() - 1; index >= 0; index--) {
            Fx fx = ACTIVE.get(index);
            if (fx.casterId() != casterId || fx.inIntro()) {
                continue;
            }
            BeastFrame frame = fx.beast(partialTick);
            if (frame != null) {
                return frame;
            }
            if (fx.endsBeast()) {
                canceled = true;
                break;
            }
        }
        // With no effect driving the form, a transformed character moves on its own locomotion.
        ClientLevel level = Minecraft.getInstance().level;
        if (!canceled && level != null
                && level.getEntity(casterId) instanceof LivingEntity self) {
            float[] pose = BeastLocomotion.pose(self, partialTick);
            float yaw = BeastLocomotion.yaw(self, partialTick);
            // A running swipe on this caster turns the body.
            for (Fx fx : ACTIVE) {
                if (fx instanceof AbyssFx.BeastSwipe swipe && fx.casterId() == casterId) {
                    yaw = swipe.turn(yaw, partialTick);
                }
            }
            // The locomotion pose is computed first, but a frame is only returned while
            // BattleClient still reports the beast form.
            return BattleClient.beast(casterId) ? new BeastFrame(pose, yaw, 1f, 1f) : null;
        }
        return null;
    }

    /**
     * The strongest burn any non-intro effect puts on this caster, null when none is above 0.
     */
    public static Float burn(int casterId, float partialTick) {
        float burn = 0f;
        for (Fx fx : ACTIVE) {
            if (fx.casterId() == casterId && !fx.inIntro()) {
                burn = Math.max(burn, fx.burn(partialTick));
            }
        }
        return burn > 0f ? burn : null;
    }

    /** Claw state of an Abyss character out of beast form, null for anyone else. */
    public static Claws claws(int casterId, float partialTick) {
        // Claws only apply to an Abyss character not in beast form.
        if (BattleClient.style(casterId) != Style.ABYSS || BattleClient.beast(casterId)) {
            return null;
        }
        // Effects still in their intro are asked too, unlike pose and tilt.
        for (int index = ACTIVE.size() - 1; index >= 0; index--) {
            Fx fx = ACTIVE.get(index);
            if (fx.casterId() == casterId) {
                Claws claws = fx.claws(partialTick);
                if (claws != null) {
                    return claws;
                }
            }
        }
        // No effect asks for claws: they stay at rest.
        return Claws.REST;
    }

    /** Every clone live this frame. */
    public static List<Clone> clones(float partialTick) {
        List<Clone> clones = new ArrayList<>();
        for (Fx fx : ACTIVE) {
            if (!fx.inIntro()) {
                fx.clones(partialTick, clones);
            }
        }
        return clones;
    }

    /** The drone aim of this caster, if an effect has one this tick. */
    public static DroneAim droneAim(int casterId) {
        // The newest effect's aim wins.
        for (int index = ACTIVE.size() - 1; index >= 0; index--) {
            Fx fx = ACTIVE.get(index);
            if (fx.casterId() == casterId && !fx.inIntro()) {
                // Drone aim is taken at the effect's whole-tick age, not interpolated by
                // partialTick.
                DroneAim aim = fx.droneAim(fx.age());
                if (aim != null) {
                    return aim;
                }
            }
        }
        return null;
    }

    /** Every drone an effect has out this frame. */
    public static void drones(float partialTick, List<Drone> out) {
        for (Fx fx : ACTIVE) {
            if (!fx.inIntro()) {
                fx.drones(partialTick, out);
            }
        }
    }

    /** Every prop an effect has in the world this frame. */
    public static void props(float partialTick, List<Prop> out) {
        for (Fx fx : ACTIVE) {
            if (!fx.inIntro()) {
                fx.props(partialTick, out);
            }
        }
    }

    /** Every blade an effect has in the world this frame. */
    public static void blades(float partialTick, List<Blade> out) {
        for (Fx fx : ACTIVE) {
            if (!fx.inIntro()) {
                fx.blades(partialTick, out);
            }
        }
    }

    /** The item an effect puts in this character's hand, null when none does. */
    public static ItemStack heldItem(int casterId, float partialTick) {
        // Effects in their intro can put an item in hand too. The newest one with an item wins.
        for (int index = ACTIVE.size() - 1; index >= 0; index--) {
            Fx fx = ACTIVE.get(index);
            if (fx.casterId() == casterId) {
                ItemStack stack = fx.heldItem(partialTick);
                if (stack != null) {
                    return stack;
                }
            }
        }
        return null;
    }

    /** Capture the world view matrix the current frame used. */
    public static void captureView(Matrix4fc matrix) {
        VIEW.set(matrix);
    }

    /** The projection too — with both, a world point has a place on the player's screen. */
    public static void captureProjection(Matrix4fc matrix) {
        PROJECTION.set(matrix);
    }

    /** Every shader program the effects use, queued for warming during preload. */
    private static final String[] ALL_PROGRAMS = {
            "depth_copy", "aura", "bloom_down", "bloom_up", "composite",
            "blade", "martial", "ki", "shadow", "thunder", "mirage", "celestial",
            "cosmic", "abyss", "cipher", "lancer", "rift", "valkyrie", "reaper", "basic"};
    /** The passes drawn once during preload; "@half" marks the half-resolution variant. */
    private static final String[] PRIMES = {
            "aura", "blade", "martial", "ki", "shadow", "thunder", "mirage", "celestial",
            "cosmic", "cosmic@half", "abyss", "cipher", "lancer", "rift", "rift@half", "valkyrie", "reaper", "basic"};
    /** Whether the warm-up has started. */
    private static boolean preloadStarted;
    /** How many of {@link #PRIMES} have been drawn for real. */
    private static int primed;
    /** Wall time spent drawing the primes. */
    private static long primeNanos;
    /** The time of the slowest prime. */
    private static long slowestPrime;
    private static String slowestPrimeName = "-";
    /** Which step the preload is on, shown next to the loading bar. */
    private static String preloadStep = "Starting";

    /**
     * Advance the loading-screen warm-up one step: compile every program, build both realms, then
     * draw each prime once. Returns progress from 0 to 1.
     */
    public static float preload() {
        RealmVolume nether = RealmVolume.NETHER;
        RealmVolume end = RealmVolume.END;
        if (!preloadStarted) {
            preloadStarted = true;
            nether.prepare();
            end.prepare();
            for (String name : ALL_PROGRAMS) {
                // WARM never holds a name twice. warm(Style) can queue the same programs before or
                // during preload.
                if (!WARM.contains(name)) WARM.add(name);
            }
        }
        // Hand queued programs to the renderer; keep going while it can compile in parallel.
        if (!WARM.isEmpty()) do {
            RENDERER.warm(WARM.poll());
        } while (!WARM.isEmpty() && RENDERER.parallel());
        RENDERER.poll();
        int programsDone = 0;
        for (String name : ALL_PROGRAMS) if (RENDERER.settled(name)) programsDone++;
        nether.texture();
        end.texture();
        // Each settled realm counts for one and a half items on the bar.
        int realmsDone = (nether.settled() ? 1 : 0) + (end.settled() ? 1 : 0);
        // A phase only starts once the one before it has settled.
        if (programsDone < ALL_PROGRAMS.length) preloadStep = "shaders";
        else if (realmsDone < 2) preloadStep = "realms";
        else if (primed < PRIMES.length) {
            // Draw each pass once for real, so its first use in a fight does not hitch.
            preloadStep = "first draws";
            // primed advances even when prime() returns without drawing, so each entry of PRIMES
            // is tried once and the bar still moves forward.
            prime(PRIMES[primed++]);
            if (primed == PRIMES.length) UltimateBattle.LOGGER.info(
                    "Star Battle drew its {} effect passes once in {} ms (slowest {}: {} ms)",
                    PRIMES.length, primeNanos / 1_000_000, slowestPrimeName, slowestPrime / 1_000_000);
        } else {
            preloadStep = "ready";
        }
        // 20 programs, 3 for the two realms at 1.5 each, and 18 primes make 41 items. With every
        // program and one realm settled, progress is (20 + 1.5) / 41, about 0.52.
        float total = ALL_PROGRAMS.length + 3f + PRIMES.length;
        return (programsDone + realmsDone * 1.5f + primed) / total;
    }

    /** Draw one prime pass once and time it. */
    private static void prime(String name) {
        boolean half = name.endsWith("@half");
        // Strips the 5 characters of "@half" to get the program name.
        String program = half ? name.substring(0, name.length() - 5) : name;
        // A program still compiling skips its prime. With the index already advanced, it is not
        // retried.
        if (!RENDERER.ready(program)) return;
        Pass pass;
        if (program.equals("rift") && half) {
            // The rift's realm pass needs both realms built; until then this prime waits.
            if (!RealmVolume.NETHER.ready() || !RealmVolume.END.ready()) return;
            pass = RiftFx.primePass();
            // Marks the rift realm pass as drawn, so draw() does not add it again.
            realmPrimed = true;
        }
        else if (program.equals("rift")) pass = new Pass(program, uniforms -> RealmTextures.bind(uniforms, null));
        else pass = new Pass(program, uniforms -> {}, half);
        long nanos = System.nanoTime();
        SCREEN.reset();
        // Drawn with the captured matrices, the camera at the origin and time 0. Only the compile
        // and first draw matter, not what lands on screen.
        RENDERER.render(List.of(pass), SCREEN, PROJECTION, VIEW, Vec3.ZERO, 0f);
        // Wait for the GPU so the timing includes the whole draw.
        GL11.glFinish();
        long cost = System.nanoTime() - nanos;
        primeNanos += cost;
        if (cost > slowestPrime) { slowestPrime = cost; slowestPrimeName = name; }
    }

    /** The phase the preload is on, for the loading screen's caption. */
    public static String preloadStep() {
        return preloadStep;
    }

    /**
     * Titan fights use the reaper program. Every other style uses its own id.
     */
    private static String program(Style style) { return style == Style.TITAN ? "reaper" : style.id; }

    /** Queue the programs a fight in this style needs. */
    public static void warm(Style style) {
        for (String name : new String[]{
                "depth_copy", "aura", "bloom_down", "bloom_up", "composite",
                "basic", program(style)}) {
            if (!WARM.contains(name)) WARM.add(name);
        }
    }

    /** The entity the current draw is being seen through, null when it is our own camera. */
    private static Entity viewer;

    /** Render the effect passes through the world camera. */
    public static void render(Camera camera, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        Entity entity = camera.entity();
        // A null camera entity or the local player both count as our own view.
        if (entity == null || entity == minecraft.player) {
            draw(camera, partialTick);
            return;
        }
        // Drawing through another entity's eye: restore our own camera and shake afterwards.
        Vec3 savedCamera = FxManager.camera;
        float savedShake = shakeNow;
        viewer = entity;
        try {
            draw(camera, partialTick);
        } finally {
            viewer = null;
            FxManager.camera = savedCamera;
            FxManager.shakeNow = savedShake;
        }
    }

    /** The entity being viewed through, null for our own camera. */
    static Entity viewer() {
        return viewer;
    }

    /** Whether effects are being drawn through our own eye rather than someone else's. */
    public static boolean localView() {
        return viewer == null;
    }

    private static void draw(Camera camera, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        // Keep warming queued programs between ticks.
        if (!WARM.isEmpty()) do {
            RENDERER.warm(WARM.poll());
        } while (!WARM.isEmpty() && RENDERER.parallel());
        RENDERER.poll();

        FxManager.camera = camera.position();
        // PROJECTION times VIEW. project and uv feed it camera-relative points, so VIEW is used
        // without the camera position.
        VIEW_PROJECTION.set(PROJECTION).mul(VIEW);
        // Drawn exactly once, in the first frame both realms exist, so every pass a rift needs
        // gets compiled.
        boolean prime = !realmPrimed && RENDERER.ready("rift")
                && RealmVolume.NETHER.ready() && RealmVolume.END.ready();
        // With nothing to draw, shakeNow is zeroed so applyShake stops shaking instead of keeping
        // the last value.
        if (ACTIVE.isEmpty() && trauma <= 0 && BattleClient.all().isEmpty() && !prime) {
            shakeNow = 0;
            return;
        }

        Frame frame = new Frame(minecraft, partialTick, FxManager.camera);
        List<Pass> passes = new ArrayList<>();
        // Screen effects are rebuilt every frame.
        SCREEN.reset();
        // realmPrimed keeps this prime pass to a single frame. prime() sets it too, so one set in
        // preload skips this.
        if (prime) { passes.add(RiftFx.primePass()); realmPrimed = true; }
        // The battle aura is drawn by BattleAura, not by an effect.
        BattleAura.passes(frame, passes);
        // The battle entry and switch cues only go on our own view.
        if (localView()) battleScreen(partialTick);
        for (Fx fx : ACTIVE) {
            if (fx.inIntro()) {
                // During an intro only the viewers it concerns get the stopped-world screen.
                if (fx.seenByCaster()) {
                    // The intro screen fades in over 4 intro ticks, so at 2 ticks it is at half
                    // strength.
                    float in = Math.min(1f, fx.introTicks(partialTick) / 4f);
                    SCREEN.vignette(0, 0.6f * in);
                    SCREEN.stoppedWorld(0.35f * in);
                    SCREEN.speedLines(0.35f * in, new float[]{0.5f, 0.5f});
                }
                continue;
            }
            // Every live effect past its intro adds passes, even one from a fight the viewer is
            // not in.
            fx.passes(frame, passes);
            // SCREEN is shared across every live effect, so only effects of the viewer's fight
            // may write it.
            if (fx.involvesViewer()) {
                fx.screen(frame, SCREEN);
            }
        }

        // Only our own view takes the shake.
        if (localView()) shakeNow = Math.min(1f, SCREEN.shake + trauma * trauma * 0.6f);
        // Nothing is rendered when there are no passes and the screen effects are idle. shakeNow
        // has already been updated above.
        if (passes.isEmpty() && SCREEN.idle()) return;

        // Game time wrapped at 24000 ticks and turned into seconds (÷20) keeps the shader time
        // small. It restarts every 1200 seconds.
        long time = minecraft.level == null ? 0 : minecraft.level.getGameTime() % 24000L;
        RENDERER.render(passes, SCREEN, PROJECTION, VIEW, FxManager.camera, (time + partialTick) / 20f);
    }

    /**
     * Whole-screen cues for a fight the local player is in: a flash, speed lines, aberration and
     * zoom in the style's colour right after entering, and a short flash after a style switch.
     */
    private static void battleScreen(float partialTick) {
        if (!BattleClient.localInBattle()) return;
        int color = ClientState.style().color;
        float entered = BattleClient.sinceEnter(partialTick);
        if (entered < 14f) {
            // entered 0 gives full strength. By 14 ticks the fade is exp(-4.9), about 0.007, so
            // the cut-off is invisible.
            float fade = (float) Math.exp(-entered * 0.35f);
            SCREEN.flash(color, 0.35f * fade);
            SCREEN.speedLines(0.6f * fade, new float[]{0.5f, 0.5f});
            SCREEN.aberration = Math.max(SCREEN.aberration, 0.7f * fade);
            SCREEN.zoom(0.3f * fade, new float[]{0.5f, 0.5f});
        }
        float switched = BattleClient.sinceSwitch(partialTick);
        // After 8 ticks the switch flash is down to 0.2 * exp(-4), about 0.004.
        if (switched < 8f) SCREEN.flash(color, 0.2f * (float) Math.exp(-switched * 0.5f));
    }

    /** Camera roll and shake, applied to the 3D view. */
    public static void applyShake(PoseStack poseStack) {
        float track = Director.roll() + ValkyrieCamera.roll();
        if (Math.abs(track) > 0.001f) poseStack.mulPose(Axis.ZP.rotationDegrees(track));
        float amount = shakeNow;
        if (amount <= 0.0001f) return;
        // Layered sines at unrelated frequencies read as shake rather than a wiggle.
        float t = (System.nanoTime() % 100_000_000_000L) / 1_000_000_000f;
        // At full shake, yaw swings at most 2.4 degrees, pitch 2.0 and roll 2.6.
        float yaw = (float) (Math.sin(t * 37.0) * 0.6 + Math.sin(t * 61.0) * 0.4) * 2.4f * amount;
        float pitch = (float) (Math.sin(t * 43.0 + 1.3) * 0.6 + Math.sin(t * 71.0) * 0.4) * 2.0f * amount;
        float roll = (float) Math.sin(t * 29.0 + 0.7) * 2.6f * amount;
        poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
    }

    public static void renderHud(GuiGraphicsExtractor graphics, float partialTick) {
        Frame frame = new Frame(Minecraft.getInstance(), partialTick, camera);
        for (Fx fx : ACTIVE) {
            // Only effects of a fight the local player is in draw HUD.
            if (fx.involvesLocal) fx.hud(graphics, frame);
        }
    }

    /** Project a world point to GUI pixels, or null when it is behind the camera. */
    public static float[] project(Vec3 world, GuiGraphicsExtractor graphics) {
        Vec3 relative = world.subtract(camera);
        Vector4f clip = VIEW_PROJECTION.transform(new Vector4f(
                (float) relative.x, (float) relative.y, (float) relative.z, 1f));
        // A clip w at or below 0.05 counts as behind or on the camera, which also keeps the divide
        // below away from zero.
        if (clip.w <= 0.05f) return null;
        float x = (clip.x / clip.w * 0.5f + 0.5f) * graphics.guiWidth();
        // GUI y grows downward, so the normalised y is flipped.
        float y = (1f - (clip.y / clip.w * 0.5f + 0.5f)) * graphics.guiHeight();
        return new float[]{x, y};
    }

    /**
     * A world point as clamped screen UV for the effect shaders, with the origin at the
     * bottom-left unlike {@link #project}; the centre when the point is behind the camera.
     */
    public static float[] uv(Vec3 world) {
        Vec3 relative = world.subtract(camera);
        Vector4f clip = VIEW_PROJECTION.transform(new Vector4f(
                (float) relative.x, (float) relative.y, (float) relative.z, 1f));
        if (clip.w <= 0.05f) return new float[]{0.5f, 0.5f};
        // Unlike project, y is not flipped and both axes are clamped to 0..1, so an off-screen
        // point sits on the edge.
        return new float[]{Mth.clamp(clip.x / clip.w * 0.5f + 0.5f, 0, 1),
                Mth.clamp(clip.y / clip.w * 0.5f + 0.5f, 0, 1)};
    }

    /** Eye position of the last drawn frame. */
    public static Vec3 camera() {
        return camera;
    }

    /** Drop compiled shader programs so they are built again. */
    public static void reloadShaders() {
        RENDERER.clearPrograms();
    }
}
