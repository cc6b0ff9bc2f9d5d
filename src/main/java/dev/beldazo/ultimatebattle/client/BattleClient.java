/*
 * Keeps a client-side record of which entity ids are in battle and with which style, filled from
 * server payloads by apply and applyBeast, and answers timing queries that animation code uses to
 * blend poses in. One static tick counter, clock, is advanced once per client tick by tick and
 * stamps every state change; the since-style queries subtract those stamps from clock plus the
 * partial tick. A fresh join also queues a particle effect that tickAbsorb replays each tick for
 * twelve ticks. Outgoing requests come from toggle, switchStyle and the auto-leave in tick, and
 * the local state only changes when the server's payload comes back through apply.
 */
package dev.beldazo.ultimatebattle.client;

import dev.beldazo.ultimatebattle.BattleMaskItem;
import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.client.anim.BodyPose;
import dev.beldazo.ultimatebattle.client.anim.ReaperAnims;
import dev.beldazo.ultimatebattle.client.anim.Stances;
import dev.beldazo.ultimatebattle.client.anim.TitanAnims;
import dev.beldazo.ultimatebattle.client.anim.ValkyrieAnims;
import dev.beldazo.ultimatebattle.client.fx.FxManager;
import dev.beldazo.ultimatebattle.net.BattleRequestPayload;
import dev.beldazo.ultimatebattle.net.BattleStatePayload;
import dev.beldazo.ultimatebattle.net.BeastPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Client-side mirror of who is in Ultimate Battle, plus per-entity timing for animations. */
public final class BattleClient {

    /**
     * Entity id to current style; holding an entry is what counts as being in battle.
     */
    private static final Map<Integer, Style> STATES = new HashMap<>();
    /**
     * Entity id to the clock value of its last join or leave; entries are only dropped by clear,
     * so since keeps counting after a leave.
     */
    private static final Map<Integer, Float> CHANGED = new HashMap<>();
    /** Beast state: entity id → { clock at start, duration in ticks }. */
    private static final Map<Integer, float[]> BEASTS = new HashMap<>();

    /**
     * Float so a partial tick can be added directly; clear does not reset it.
     */
    private static float clock;
    /**
     * Starting at -1000 makes the local since-queries report a large elapsed time before any
     * enter, leave or switch has happened.
     */
    private static float localEnteredAt = -1000f;
    private static float localLeftAt = -1000f;
    private static float localSwitchedAt = -1000f;
    /**
     * Set when tick has sent an auto-leave, so the request is not re-sent every tick; apply or
     * clear resets it.
     */
    private static boolean leaving;

    /**
     * Weapon stacks built on first use and then shared by every entity of the matching style.
     */
    private static ItemStack katana;
    private static ItemStack jian;
    private static ItemStack staff;
    private static ItemStack dagger;
    private static ItemStack spear;
    private static ItemStack eye;
    private static ItemStack valkyr;
    private static ItemStack scythe;
    private static ItemStack cleaver;

    private BattleClient() {}

    public static void apply(BattleStatePayload payload) {
        Style[] styles = Style.values();
        if (payload.style() < 0 || payload.style() >= styles.length) return;

        Minecraft minecraft = Minecraft.getInstance();
        boolean isLocal = minecraft.player != null && minecraft.player.getId() == payload.entity();

        if (payload.on()) {
            Style previous = STATES.put(payload.entity(), styles[payload.style()]);
            if (previous == null) {
                CHANGED.put(payload.entity(), clock);
                absorb(minecraft, payload.entity());
                if (isLocal) {
                    localEnteredAt = clock;
                    FxManager.warm(styles[payload.style()]);
                    leaving = false;
                }
            } else if (previous != styles[payload.style()] && isLocal) {
                localSwitchedAt = clock;
                FxManager.warm(styles[payload.style()]);
            }
        } else if (STATES.remove(payload.entity()) != null) {
            CHANGED.put(payload.entity(), clock);
            if (isLocal) {
                localLeftAt = clock;
                leaving = false;
            }
        }
    }

    // === Mask-absorb effect ===

    private static final int ABSORB_MOTES = 18;
    /**
     * Active absorb effects; tickAbsorb prunes them by age and clear empties them.
     */
    private static final List<Absorb> ABSORBING = new ArrayList<>();

    /**
     * jitter holds a per-mote offset with each axis in [-0.5, 0.5); delay holds a per-mote start
     * offset in [0, 4) ticks.
     */
    private record Absorb(int entity, float start, Vec3[] jitter, float[] delay) {}

    /**
     * Queues nothing if the world or entity is not loaded yet, so a join seen before the entity
     * exists shows no effect.
     */
    private static void absorb(Minecraft minecraft, int entity) {
        if (minecraft.level == null || minecraft.level.getEntity(entity) == null) return;
        RandomSource r = minecraft.level.getRandom();
        Vec3[] jitter = new Vec3[ABSORB_MOTES];
        float[] delay = new float[ABSORB_MOTES];
        for (int i = 0; i < ABSORB_MOTES; i++) {
            jitter[i] = new Vec3(r.nextDouble() - 0.5, r.nextDouble() - 0.5, r.nextDouble() - 0.5);
            delay[i] = r.nextFloat() * 4f;
        }
        ABSORBING.add(new Absorb(entity, clock, jitter, delay));
    }

    private static void tickAbsorb(Minecraft minecraft) {
        if (minecraft.level == null) {
            ABSORBING.clear();
            return;
        }
        // An effect lives 12 ticks; a mote takes 5 ticks from its delay, so with delays under 4
        // every mote finishes by about tick 9.
        ABSORBING.removeIf(a -> clock - a.start > 12f);
        for (Absorb a : ABSORBING) {
            Entity entity = minecraft.level.getEntity(a.entity);
            if (entity == null) continue;
            boolean firstPerson = entity == minecraft.player && minecraft.options.getCameraType().isFirstPerson();
            // Where the mask "appears" on the face, and where motes gather and pop.
            Vec3 fwd = Vec3.directionFromRotation(0, entity.getYRot());
            // Horizontal perpendicular of fwd, e.g. fwd (0, 0, 1) gives (-1, 0, 0).
            Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
            Vec3 faceTarget;
            Vec3 poof;
            // In first person the points are placed relative to the eye and look direction so the
            // motes stay in view; particles and spread are also smaller.
            if (firstPerson) {
                Vec3 eye = entity.getEyePosition();
                faceTarget = eye.add(entity.getLookAngle().scale(0.8)).add(right.scale(0.4)).add(0, -0.35, 0);
                poof = eye.add(fwd.scale(0.3)).add(0, -0.9, 0);
            } else {
                faceTarget = entity.position().add(fwd.scale(0.35)).add(right.scale(0.4)).add(0, 0.85, 0);
                poof = entity.position().add(0, entity.getBbHeight() * 0.6, 0);
            }
            float age = clock - a.start;
            for (int i = 0; i < ABSORB_MOTES; i++) {
                // Mote progress from 0 to 1; a mote with delay 2 is drawn only while age is
                // between 2 and 7.
                float mt = (age - a.delay[i]) / 5f;
                if (mt < 0 || mt > 1) continue;
                // Motes start near the face or around the gather point and ease into the gather point.
                Vec3 from = i % 3 == 2
                        ? poof.add(a.jitter[i].normalize().scale(firstPerson ? 0.7 : 1.3))
                        : faceTarget.add(a.jitter[i].scale(0.3));
                // Indices 2, 5, 8 and so on start on a sphere of radius 1.3 (0.7 in first person)
                // around the gather point, the rest near the face; squaring mt eases in, so at mt
                // 0.5 a mote is only a quarter of the way along.
                Vec3 pos = from.lerp(poof, mt * mt);
                // Multiples of 5 take the first colour, other even indices the second, odd ones
                // the third; e.g. i=10 first, i=4 second, i=3 third.
                int color = i % 5 == 0 ? 0xE82848 : (i % 2 == 0 ? 0x2A1640 : 0x0C0A12);
                minecraft.level.addParticle(new DustParticleOptions(color, firstPerson ? 0.5f : 0.8f), pos.x, pos.y, pos.z, 0, 0, 0);
            }
        }
    }

    /**
     * A positive duration starts or restarts the timer at the current clock; zero or a negative
     * value ends it.
     */
    public static void applyBeast(BeastPayload payload) {
        if (payload.ticks() > 0) {
            BEASTS.put(payload.entity(), new float[]{ clock, payload.ticks() });
        } else {
            BEASTS.remove(payload.entity());
        }
    }

    /**
     * Checks only that an entry exists, not whether its duration has run out; entries stay until a
     * non-positive payload or clear.
     */
    public static boolean beast(int entity) {
        return BEASTS.containsKey(entity);
    }

    public static boolean localBeast() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && BEASTS.containsKey(minecraft.player.getId());
    }

    /**
     * Clamped at zero; e.g. start 100, duration 40, clock 130 and partial 0.5 give 40 - 30.5 = 9.5
     * ticks left.
     */
    public static float beastLeft(int entity, float partialTick) {
        float[] beast = BEASTS.get(entity);
        return beast == null ? 0f : Math.max(0f, beast[1] - (clock + partialTick - beast[0]));
    }

    public static Style style(int entity) {
        return STATES.get(entity);
    }

    /**
     * Returns the live map itself, so callers see later changes and any change they make alters
     * this state.
     */
    public static Map<Integer, Style> all() {
        return STATES;
    }

    /** Whether the entity is in battle. */
    public static boolean in(int entity) {
        return STATES.containsKey(entity);
    }

    public static boolean localInBattle() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && STATES.containsKey(minecraft.player.getId());
    }

    /** Current client clock (in ticks), including the partial tick. */
    public static float now(float partialTick) {
        return clock + partialTick;
    }

    /** Ticks since an entity's battle state last changed; 1000 if it never did. */
    public static float since(int entity, float partialTick) {
        // E.g. a join stamped at clock 50, read at clock 53 with partial 0.25, gives 3.25.
        Float at = CHANGED.get(entity);
        return at == null ? 1000f : clock + partialTick - at;
    }

    /**
     * Measured from the local timestamps, which clear leaves in place.
     */
    public static float sinceEnter(float partialTick) {
        return clock + partialTick - localEnteredAt;
    }

    public static float sinceLeave(float partialTick) {
        return clock + partialTick - localLeftAt;
    }

    public static float sinceSwitch(float partialTick) {
        return clock + partialTick - localSwitchedAt;
    }

    /**
     * Resets per-entity state on disconnect or similar; clock, the local timestamps and the cached
     * weapon stacks are kept.
     */
    public static void clear() {
        STATES.clear();
        CHANGED.clear();
        BEASTS.clear();
        ABSORBING.clear();
        leaving = false;
    }

    /** Leaves battle if already battling, otherwise joins at the current style. */
    public static void toggle() {
        // Both branches send the currently chosen style ordinal; only the on flag differs, and
        // nothing local changes until the server answers.
        if (Minecraft.getInstance().player == null) return;
        if (localInBattle()) {
            ClientPlayNetworking.send(new BattleRequestPayload(false, ClientState.style().ordinal()));
        } else {
            ClientPlayNetworking.send(new BattleRequestPayload(true, ClientState.style().ordinal()));
        }
    }

    /** Updates the local style choice instantly; while battling, also asks the server to switch. */
    public static void switchStyle(Style next) {
        // A style change is ignored while the local player is in beast state, leaving the stored
        // choice untouched.
        if (ClientState.style() == next) return;
        if (localBeast()) return;
        ClientState.setStyle(next);
        if (localInBattle()) {
            // Re-sending a join with the new ordinal is how a switch is requested; apply sees an
            // existing entry and records only the local switch time.
            ClientPlayNetworking.send(new BattleRequestPayload(true, next.ordinal()));
            // Pitch rises 0.1 per ordinal, e.g. ordinal 3 gives 1.8.
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_ATTACK_SWEEP, 1.5f + next.ordinal() * 0.1f, 0.4f));
        }
    }

    /** Runs every client tick: advances the clock and auto-leaves when the mask leaves the hands. */
    public static void tick(Minecraft minecraft) {
        // The clock advances before tickAbsorb so effects age this tick; it keeps advancing even
        // with no player.
        clock++;
        tickAbsorb(minecraft);
        if (minecraft.player == null) return;

        // Leaves automatically once the mask is no longer held, sending at most one request per
        // leave thanks to leaving.
        if (localInBattle() && !BattleMaskItem.holds(minecraft.player) && !leaving) {
            leaving = true;
            ClientPlayNetworking.send(new BattleRequestPayload(false, ClientState.style().ordinal()));
        }
    }

    /** The style's real weapon item, client-side only (never inserted into the world). */
    public static ItemStack heldItem(Entity entity) {
        // Returns null when not in battle, but ItemStack.EMPTY for a battle style with no weapon
        // mapped, so callers can tell the two apart.
        Style style = STATES.get(entity.getId());
        if (style == null) return null;
        if (style == Style.BLADE) {
            if (katana == null) {
                katana = new ItemStack(UltimateBattle.BATTLE_KATANA);
            }
            return katana;
        }
        if (style == Style.CELESTIAL) {
            if (jian == null) {
                jian = new ItemStack(UltimateBattle.CELESTIAL_JIAN);
            }
            return jian;
        }
        if (style == Style.COSMIC) {
            if (staff == null) {
                staff = new ItemStack(UltimateBattle.SINGULARITY_STAFF);
            }
            return staff;
        }
        if (style == Style.RIFT) {
            if (eye == null) {
                eye = new ItemStack(UltimateBattle.RIFT_SHARD);
            }
            return eye;
        }
        if (style == Style.TITAN) {
            if (cleaver == null) {
                cleaver = new ItemStack(UltimateBattle.TITAN_CLEAVER);
            }
            return cleaver;
        }
        if (style == Style.REAPER) {
            if (scythe == null) {
                scythe = new ItemStack(UltimateBattle.GRAVE_SCYTHE);
            }
            return scythe;
        }
        if (style == Style.VALKYRIE) {
            if (valkyr == null) {
                valkyr = new ItemStack(UltimateBattle.VALKYR_BLADE);
            }
            return valkyr;
        }
        if (style == Style.LANCER) {
            if (spear == null) {
                spear = new ItemStack(UltimateBattle.LANCER_SPEAR);
            }
            return spear;
        }
        if (style == Style.CIPHER) {
            if (dagger == null) {
                dagger = new ItemStack(UltimateBattle.CIPHER_DAGGER);
            }
            return dagger;
        }
        // Styles without a dedicated weapon in this chain land here.
        return ItemStack.EMPTY;
    }

    /** Style body pose (idle target overlaid with the smooth swing), fading in on enter. */
    public static BodyPose pose(int entity, float partialTick) {
        // Returns null outside battle; otherwise the weight is a smoothstep of time since joining
        // over 6 ticks.
        Style style = STATES.get(entity);
        if (style == null) return null;
        if (style == Style.TITAN) {
            // Smoothstep 3w² - 2w³: at 3 ticks w is 0.5, giving weight 0.95 × 0.5 = 0.475; from 6
            // ticks on it stays at 0.95.
            float w = Mth.clamp(since(entity, partialTick) / 6f, 0f, 1f);
            return TitanAnims.rest(entity, partialTick).withWeight(0.95f * w * w * (3f - 2f * w));
        }
        if (style == Style.REAPER) {
            float w = Mth.clamp(since(entity, partialTick) / 6f, 0f, 1f);
            return ReaperAnims.rest(entity, partialTick).withWeight(0.95f * w * w * (3f - 2f * w));
        }
        if (style == Style.VALKYRIE) {
            float w = Mth.clamp(since(entity, partialTick) / 6f, 0f, 1f);
            return ValkyrieAnims.hover(entity, partialTick).withWeight(0.95f * w * w * (3f - 2f * w));
        }
        // Remaining styles use a fixed arm guard given as right then left arm angles on three
        // axes, with the signature styles supplying full poses.
        BodyPose guard = switch (style) {
            //          rAx   rAy   rAz   lAx    lAy   lAz
            case BLADE -> BodyPose.arms(-0.55f, 0.25f, 0.05f, -0.35f, 0.35f, -0.05f); // two-handed grip, slight cant
            case MARTIAL -> BodyPose.arms(-1.0f, 0.35f, 0.15f, -1.15f, -0.35f,-0.15f); // fists loosely raised
            case KI -> BodyPose.arms(-0.45f, 0.0f, 0.35f, -0.45f, 0.0f, -0.35f);  // palms forward
            case SHADOW -> BodyPose.arms(-0.75f, 0.55f, 0.20f, -0.30f, 0.0f, -0.25f);  // blade hand guards, dagger back
            case THUNDER -> BodyPose.arms(-0.60f, 0.10f, 0.55f, -0.60f, -0.10f,-0.55f); // caster stance
            case MIRAGE -> BodyPose.arms(-1.20f, -0.45f, 0.0f, -1.20f, 0.45f, 0.0f);  // claws crossed out wide
            case CELESTIAL -> BodyPose.arms(-0.45f, 0.15f, 0.05f, -1.25f, 0.60f, 0.0f);  // shield arm toward the hit
            case COSMIC -> BodyPose.arms(-0.75f, -0.10f, 0.10f, -0.55f, 0.75f, -0.05f); // staff raised, orb out
            case ABYSS -> BodyPose.arms(-0.50f, 0.20f, 0.35f, -0.50f, -0.20f,-0.35f); // void split
            case CIPHER -> BodyPose.arms(-0.85f, -0.30f, 0.15f, -1.05f, 0.50f, -0.10f); // fast hands, blades low+forward
            case LANCER -> BodyPose.arms(-0.60f, 0.20f, 0.05f, -0.95f, 0.55f, -0.05f); // shield arm forward
            case RIFT -> BodyPose.arms(-0.95f, -0.15f, 0.10f, -0.40f, 0.30f, -0.20f); // dagger forward, shard back
            // Signature stances: a full non-symmetric guard.
            case VALKYRIE -> ValkyrieAnims.GUARD;
            case REAPER -> ReaperAnims.GUARD;
            case TITAN -> TitanAnims.GUARD;
        };
        // Same 6-tick smoothstep but peaking at 0.85; since a style switch does not restamp
        // CHANGED, a switched style appears at full weight at once.
        float w = Mth.clamp(since(entity, partialTick) / 6f, 0f, 1f);
        // Stances.apply layers per-style motion on top of the static guard before weighting.
        BodyPose full = Stances.apply(guard, style, entity, partialTick);
        return full.withWeight(0.85f * w * w * (3f - 2f * w));
    }

}
