package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.client.anim.Anim;
import dev.beldazo.ultimatebattle.client.anim.BodyPose;
import dev.beldazo.ultimatebattle.client.anim.Tilt;
import dev.beldazo.ultimatebattle.client.beast.BeastFrame;
import dev.beldazo.ultimatebattle.client.beast.Claws;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;
import dev.beldazo.ultimatebattle.client.clone.Clone;
import dev.beldazo.ultimatebattle.client.drone.Drone;
import dev.beldazo.ultimatebattle.client.drone.DroneAim;
import dev.beldazo.ultimatebattle.client.realm.Prop;
import dev.beldazo.ultimatebattle.client.sword.Blade;
import dev.beldazo.ultimatebattle.client.valkyrie.WingCue;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.server.Move;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * <p>Client-side state and scripted behavior for one active skill animation.</p>
 */
public abstract class Fx {
    /** The specific skill this performance realizes. */
    public final FightSkill skill;
    /** Pose playback sampled by {@link #pose(float)}, or null. */
    protected Anim anim;

    /** Immutable source payload that started this effect. */
    protected final FxPayload data;
    /** The payload's origin, aim, extra and auxiliary points. */
    protected final Vec3 origin, aim, extra, aux;
    /** Horizontal basis derived from the payload yaw. */
    protected final Vec3 forward, right;

    /** Raw payload seed. */
    protected final long seed;
    /** Value in [0,1] derived from the low 16 seed bits. */
    protected final float seedF;
    /** Local deterministic random source initialized from the seed. */
    protected final RandomSource random;

    /** Whether the local player caused this effect. */
    protected final boolean mine;

    /**
     * True if the local player is the caster, the target, or one of the
     * payload's linked ids.
     */
    final boolean involvesLocal;

    /** Like involvesLocal, but for the current viewer; falls back to involvesLocal without one. */
    final boolean involvesViewer() {
        // A viewer, when present, replaces the local player, and involvesLocal is ignored.
        var v = dev.beldazo.ultimatebattle.client.fx.FxManager.viewer();
        if (v == null) return involvesLocal;
        return data.caster() == v.getId() || targets(data, v.getId());
    }

    /** Whether the current viewer (or the local player, without a viewer) is the caster. */
    protected final boolean seenByCaster() {
        var v = FxManager.viewer();
        // Compares against the viewer when there is one, otherwise uses the caster check made at
        // construction.
        return v == null ? mine : (data.caster() == v.getId());
    }

    /** True when the entity is the target or appears in the payload's linked ids. */
    private static boolean targets(FxPayload d, int id) {
        if (d.target() == id) return true;
        // Linear scan, so a duplicated id is harmless.
        for (int i : d.ids()) if (i == id) return true;
        return false;
    }

    /** Effect age in ticks, counted once the intro is over. */
    protected int age = 0;
    /** Ticks already spent in the preroll. */
    protected int intro = 0;

    /** Instantiates state shared by all effects from the same synchronized payload. */
    protected Fx(FxPayload data) {
        this.skill = FightSkill.byIndex(data.skill());
        this.data = data;
        this.origin = data.origin();
        this.aim = data.aim();
        this.extra = data.extra();
        this.aux = data.aux();
        // Right is derived from this forward vector, so the two always share the payload yaw.
        this.forward = Move.forwardOf(data.yaw());
        this.right = Move.rightOf(forward);
        this.seed = data.seed();
        // Keeps only the low 16 bits and divides by 65535, so 0 maps to 0 and 0xFFFF maps to
        // exactly 1.0. For example, low bits 0x8000 give about 0.50001.
        this.seedF = (float) ((seed & 0xFFFFL) / 65535.0);
        // Seeded from the payload, so clients that make the same calls in the same order draw the
        // same sequence.
        this.random = RandomSource.create(seed);
        var minecraft = Minecraft.getInstance();
        // With no local player, mine and involvesLocal are both false.
        this.mine = minecraft.player != null && minecraft.player.getId() == data.caster();
        // Also counts when the local player is the target or one of the linked ids.
        this.involvesLocal = mine
                || (minecraft.player != null && targets(data, minecraft.player.getId()));
    }

    /** Drives lead-in and common lifetime progression before subclass hooks. */
    final void tick(Minecraft minecraft, ClientLevel level) {
        // While the preroll runs, only intro advances. onTick is not called and age stays 0, so
        // scripted ages count from the end of the intro.
        if (inIntro()) {
            intro++;
            return;
        }
        onTick(minecraft, level, age);
        age++;
    }

    /** Per-tick hook for subclasses, given the effect age. */
    protected void onTick(Minecraft minecraft, ClientLevel level, int tickAge) {
    }

    /** Returns true once the effect may be dropped from the manager. */
    public boolean finished() {
        // Lingers 30 ticks past the duration. With a duration of 40, the effect is finished once
        // age reaches 71.
        return age > skill.duration + 30;
    }

    /** True while the preroll is still running. */
    public boolean inIntro() {
        return intro < skill.preroll();
    }

    /** Introduction age interpolated with the current client partial tick. */
    public float introTicks(float partial) {
        // Clamped so the partial tick never pushes the intro past the preroll length on the last
        // intro tick.
        return Math.min(intro + partial, skill.preroll());
    }

    /** Integer active-effect tick that drives scripted behavior. */
    public int age() {
        return age;
    }

    /** Entity id of the caster. */
    public int casterId() {
        return data.caster();
    }

    /** Adds the render passes this effect wants drawn; none by default. */
    public void passes(Frame frame, List<Pass> out) {
    }

    /** Adds screen-space effects; none by default. */
    public void screen(Frame frame, ScreenFx out) {
    }

    /** Shows the title card during the local player's own ultimate intro. */
    public void hud(GuiGraphicsExtractor graphics, Frame frame) {
        // Only the caster sees the title card of their own ultimate.
        if (mine && skill.ultimate() && inIntro()) {
            // Passes the smoothed intro time together with the total preroll, so the card can
            // compute its own progress.
            Callouts.titleCard(graphics, skill, introTicks(frame.partial()), skill.preroll());
        }
    }

    /** Caster body pose overriding vanilla at draw time, or null. */
    public BodyPose pose(float partial) {
        // Samples at age + partial, and age stays 0 during the preroll.
        return anim == null ? null : anim.sample(age + partial);
    }

    /** Item the caster holds, or null. */
    public ItemStack heldItem(float partial) {
        return null;
    }

    /** Lazily created katana stack. */
    protected static ItemStack sword() { return sword == null
            ? (sword = new ItemStack(dev.beldazo.ultimatebattle.UltimateBattle.BATTLE_KATANA))
            : sword; }

    /** Lazily created jian stack. */
    protected static ItemStack jian() { return jian == null
            ? (jian = new ItemStack(
                    dev.beldazo.ultimatebattle.UltimateBattle.CELESTIAL_JIAN))
            : jian; }

    /** Lazily created singularity staff stack. */
    protected static ItemStack staff() { return staff == null
            ? (staff = new ItemStack(
                    dev.beldazo.ultimatebattle.UltimateBattle.SINGULARITY_STAFF))
            : staff; }

    /** Lazily created Valkyr blade stack. */
    protected static ItemStack valkyr() { return valkyr == null
            ? (valkyr = new ItemStack(
                    dev.beldazo.ultimatebattle.UltimateBattle.VALKYR_BLADE))
            : valkyr; }

    /** Lazily created cipher dagger stack. */
    protected static ItemStack dagger() { return dagger == null
            ? (dagger = new ItemStack(
                    dev.beldazo.ultimatebattle.UltimateBattle.CIPHER_DAGGER))
            : dagger; }
    /**
     * One stack per item is shared by every effect and created on first use, so callers must not
     * modify a returned stack.
     */
    private static ItemStack sword, jian, staff, valkyr, dagger;

    /** A drone's render basis this instant, when this skill writes one. */
    public DroneAim droneAim(int tick) {
        return null;
    }

    /** Adds drones to draw; none by default. */
    public void drones(float partial, List<Drone> out) {
    }

    /** Adds props to draw; none by default. */
    public void props(float partial, List<Prop> out) {
    }

    /** Adds sword blades to draw; none by default. */
    public void blades(float partial, List<Blade> out) {
    }

    /** Adds clone bodies to draw; none by default. */
    public void clones(float partial, List<Clone> out) {
    }

    /** Tilt for the given entity, or null when the skill doesn't tilt it. */
    public Tilt tilt(int entityId, float partial) {
        return null;
    }

    /** Beast frame, or null when this effect has none. */
    public BeastFrame beast(float partial) {
        return null;
    }

    /** Burn amount; 0 by default. */
    public float burn(float partial) {
        return 0f;
    }

    /** True when this effect ends the beast form. */
    public boolean endsBeast() {
        return false;
    }

    /** Claws state, or null. */
    public Claws claws(float partial) {
        return null;
    }

    /** Wing cues, or null. */
    public WingCue wings(float partial) {
        return null;
    }

    /** Hover factor; 1 by default. */
    public float hover(float partial) {
        return 1f;
    }

    /** Whether the caster should be hidden; false by default. */
    public boolean hidesCaster(float partial) {
        return false;
    }

    /** True during the intro and for the skill's duration. */
    public boolean pins() {
        // After the duration this turns false, even though finished() keeps the effect alive for
        // 30 more ticks.
        return inIntro() || age < skill.duration;
    }

    /** Ticks of cutscene this effect wants, or 0 for a passive effect. */
    public int cutsceneLength() {
        return 0;
    }

    /** The camera this frame uses if a cutscene is active, or null. */
    public CameraPose camera(float t) {
        return null;
    }

    /** Elapsed render age, including partial tick, for smooth shader motion. */
    protected float ticks(Frame f) {
        return (float) age + f.partial();
    }

    /** Elapsed visual time in seconds, including partial tick. */
    protected float seconds(Frame f) {
        // There are 20 ticks per second, so age 30 plus partial 0.5 gives 1.525 seconds.
        return ((float) age + f.partial()) / 20f;
    }

    /** Resolves the caster from the current level or returns null when unavailable. */
    protected Entity caster() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? null : level.getEntity(data.caster());
    }

    /** Resolves the targeted entity from the current level or returns null. */
    protected Entity target() {
        ClientLevel level = Minecraft.getInstance().level;
        // A negative target id means no target, and the lookup is skipped.
        return level == null || data.target() < 0 ? null : level.getEntity(data.target());
    }

    /** Caster position for effects or the payload origin when no caster exists. */
    protected Vec3 casterFeet(float partial) {
        Entity e = caster();
        // Falls back to the payload origin when the caster is not loaded or there is no level.
        return e == null ? origin : e.getPosition(partial);
    }

    /** Approximate chest sample of {@code target}, with a caller-supplied fallback point. */
    protected Vec3 targetChest(float partial, Vec3 fallback) {
        Entity e = target();
        // Raises the point to 0.6 of the bounding box height. For a 1.8-tall entity that is 1.08
        // above the feet.
        return e == null ? fallback : e.getPosition(partial).add(0, e.getBbHeight() * 0.6, 0);
    }

    /**
     * Trapezoid envelope: rises over [fi0,fi1], holds, falls over [fo0,fo1].
     */
    protected static float window(float t, float fi0, float fi1, float fo0, float fo1) {
        // The 0.001 floor stops a zero-width ramp from dividing by zero and turns it into a step.
        // For example, window(25, 0, 10, 20, 30) gives in = 1 and out = 0.5, so the result is 0.5.
        float in = Mth.clamp((t - fi0) / Math.max(fi1 - fi0, 0.001f), 0f, 1f);
        float out = Mth.clamp((t - fo0) / Math.max(fo1 - fo0, 0.001f), 0f, 1f);
        // If the fall starts before the rise ends, the two ramps multiply.
        return in * (1f - out);
    }

    /** A one-shot pulse that is 1 at {@code t0} and decays by exp(-k) per tick. */
    protected static float pulse(float t, float t0, float k) {
        // Before t0 the pulse is 0. With k = 0.5, two ticks after t0 it is exp(-1), about 0.37.
        return t < t0 ? 0f : (float) Math.exp(-(t - t0) * k);
    }

    /** Projects a world point to screen UV. */
    protected static float[] uv(Vec3 world) {
        return FxManager.uv(world);
    }

    /**
     * A heavy landed blow: three stepped impact frames, then a decaying
     * screen flash, zoom, speed lines, chromatic aberration and shake.
     * @param t0  global age the blow lands
     * @param at  world point the hit lands on
     * @param k   overall strength 0..1
     */
    protected static void epicImpact(ScreenFx out, float age, float t0, Vec3 at, float k) {
        float u = age - t0;
        // Active only for u in [0, 12], 13 ticks inclusive. Outside that range nothing is written
        // and the aim is not projected.
        if (u < 0 || u > 12) return;
        float[] aim = uv(at);
        // One impact frame kind per tick for the first three ticks.
        if (u < 1f) out.impact(1f, 1, aim);
        else if (u < 2f) out.impact(1f, 2, aim);
        else if (u < 3f) out.impact(1f, 3, aim);
        // Full strength for the first three ticks, then an exponential decay.
        float thaw = u < 3f ? 1f : (float) Math.exp(-(u - 3f) * 0.45f);
        if (u >= 3f) out.flash(0xFFFFFF, 0.45f * k * thaw);
        out.zoom(0.7f * k * thaw, aim);
        out.speedLines(k * thaw, aim);
        // Max rather than assignment, so several impacts written into the same ScreenFx keep the
        // strongest value instead of overwriting or summing.
        out.aberration = Math.max(out.aberration, 1.3f * k * thaw);
        out.shake = Math.max(out.shake, 0.8f * k * thaw);
    }

    /**
     * A fast snap: a single impact frame, then a zoom, aberration and shake
     * that decay over a few ticks.
     * @param age global age now
     * @param t0  global age the hit lands
     */
    protected static void snapImpact(ScreenFx out, float age, float t0, Vec3 at, float k) {
        float u = age - t0;
        if (u < 0 || u > 6) return;
        float[] aim = uv(at);
        if (u < 1f) out.impact(1f, 3, aim);
        // No hold phase here. At u = 6, j is exp(-3.6), about 0.027.
        float j = (float) Math.exp(-u * 0.6f);
        out.zoom(0.35f * k * j, aim);
        out.aberration = Math.max(out.aberration, 0.7f * k * j);
        out.shake = Math.max(out.shake, 0.35f * k * j);
    }

    /**
     * Two short impact frames: {@code kind0} for the first 1.5 ticks after
     * {@code spawned}, then {@code kind1} until 3 ticks. {@code at} is a world point.
     */
    protected static void impactFrames(ScreenFx out, float age, float spawned, Vec3 at, int kind0, int kind1) {
        float u = age - spawned;
        if (u >= 0 && u < 3) {
            // The world point is projected only inside the three-tick window.
            out.impact(1f, u < 1.5f ? kind0 : kind1, uv(at));
        }
    }

    /**
     * Binds the supplied particle-style options and configured velocity to the
     * current level using an exact position.
     */
    protected static void particle(ClientLevel level, ParticleOptions type, Vec3 pos, double vx, double vy, double vz) {
        level.addParticle(type, true, false, pos.x, pos.y, pos.z, vx, vy, vz);
    }

    /** A gaussian scatter for velocity spread. {@code sd} is the spread. */
    protected double gauss(double sd) {
        return random.nextGaussian() * sd;
    }

    /** Allocates a {@code n * 4} packed point-buffer array: x, y, z and one per-point float. */
    protected static float[] pts(int n) {
        // Layout is four floats per point. Point i occupies slots 4i to 4i+3, for example i = 2
        // uses 8 to 11.
        return new float[n * 4];
    }

    /** Writes one point into a packed point buffer. @param w the per-point scalar. */
    protected static void put(float[] a, int i, Vec3 p, float w) {
        a[i * 4] = (float) p.x;
        a[i * 4 + 1] = (float) p.y;
        a[i * 4 + 2] = (float) p.z;
        a[i * 4 + 3] = w;
    }

    /** Converts a world point to a camera-relative point. */
    protected static Vec3 rel(Frame f, Vec3 worldPos) {
        // Subtracting the camera keeps coordinates small near the viewer before they are narrowed
        // to float.
        return worldPos.subtract(f.camera());
    }
}
