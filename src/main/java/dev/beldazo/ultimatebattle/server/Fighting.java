/*
 * Runs server-side combat: client skill requests are routed by kind to slotted skills, Beast
 * swipes, Wing Flap, Lancer charge/throw or basic combos, and each path checks battle state,
 * per-player cooldown arrays and the moves already in flight. An accepted request builds a Move,
 * sends its FX packet to nearby players, and queues it in the shared active list. Each call to
 * tick counts cooldowns down, steps every unfinished move, retires finished ones, and only then
 * admits moves launched during stepping. All state is static and shared by every player, and clear
 * drops all of it.
 */
package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.BattleMaskItem;
import dev.beldazo.ultimatebattle.Combo;
import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.net.CooldownPayload;
import dev.beldazo.ultimatebattle.net.FxPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Server-side skill engine: accepts requests, enforces cooldowns,
 * broadcasts {@link FxPayload}s, steps active moves, and runs the
 * {@link BasicMoves} combos. */
public final class Fighting {

    /**
     * Lock-on reach; request accepts a target up to LOCK_RANGE + 4, so 44 blocks.
     */
    public static final double LOCK_RANGE = 40.0;

    /**
     * Players farther than this from the caster get no FX packet; the caster itself always gets
     * one.
     */
    private static final double FX_RANGE = 192.0;

    /**
     * ACTIVE holds the moves being simulated; STARTED buffers moves launched while tick iterates
     * ACTIVE, since adding to ACTIVE during its for-each loop would throw
     * ConcurrentModificationException.
     */
    private static final List<Move> ACTIVE  = new ArrayList<>();
    private static final List<Move> STARTED = new ArrayList<>();
    /**
     * True only inside tick's step loop; launch reads it to choose STARTED over ACTIVE.
     */
    private static boolean stepping;

    /**
     * Remaining cooldown ticks per player, indexed by FightSkill ordinal; each array is created
     * lazily with one slot per skill and counted down in tick.
     */
    private static final Map<UUID, int[]> COOLDOWNS = new HashMap<>();

    /**
     * Per-player basic combo state, created on the first basic tap and kept until clear.
     */
    private static final Map<UUID, BasicMoves.Chain> CHAINS = new HashMap<>();

    public static final float UNSTOPPABLE_TAKEN = 0.7F;

    private Fighting() {}

    /** True for players that can't be attacked: creative or spectator
     * players, or any player on a world with PvP off. Mobs are never immune. */
    public static boolean immune(Entity entity) {
        // Creative and spectator players are immune anywhere; the PvP check applies only when the
        // player's level is a ServerLevel.
        return entity instanceof Player p
                && (p.isCreative() || p.isSpectator()
                || (p.level() instanceof ServerLevel l && !l.isPvpAllowed()));
    }

    /** Titan unstoppability: true while a Titan in battle has one of its
     * Titan moves running. */
    public static boolean unstoppable(Entity entity) {
        // Requires an in-battle ServerPlayer with Titan style, then looks for a running move whose
        // skill is a Titan skill; only ACTIVE is scanned, so a move still buffered in STARTED does
        // not count yet.
        if (!(entity instanceof ServerPlayer sp)
                || !Battle.in(sp) || Battle.style(sp) != Style.TITAN) return false;
        for (Move mv : ACTIVE)
            if (mv.caster == sp && mv.skill.style == Style.TITAN) return true;
        return false;
    }

    /** True while {@code who} has a slotted skill (slot 0-2) in flight. */
    public static boolean busy(ServerPlayer who) {
        // Scans ACTIVE without checking done(), so a finished move still counts until tick's
        // removal pass, and a move still in STARTED does not count.
        for (Move mv : ACTIVE)
            if (mv.caster == who && mv.skill.slot <= 2) return true;
        return false;
    }

    /** Validate a skill request, launch it, and start the server-side
     * cooldown. */
    public static void request(ServerPlayer player, int skillId, int targetId) {
        // byIndex can yield null for an unknown id; null passes the checks below until the slot
        // guard drops it.
        FightSkill skill = FightSkill.byIndex(skillId);
        // Swipes, Wing Flap and basics are routed before the slot and mask guard, so each of those
        // paths applies its own checks instead.
        if (skill == FightSkill.BEAST_SWIPE || skill == FightSkill.BEAST_SWIPE_LEFT) {
            swipe(player, skill, targetId);
            return;
        }
        if (skill == FightSkill.WING_FLAP) { flap(player); return; }
        if (skill != null && skill.basic()) { basic(player, skill, targetId); return; }
        // Skills outside slots 0-2, spectators, dead players and players without the mask are
        // dropped silently, with no message.
        if (skill == null || skill.slot > 2
                || player.isSpectator() || !player.isAlive()
                || !BattleMaskItem.holds(player)) return;
        if (!Battle.in(player)) { deny(player, "Enter Battle Mode first [R]"); return; }
        if (busy(player)) { deny(player, "Your previous skill is still going"); return; }
        // The skill's beast flag must equal the player's Beast Mode state: a beast skill outside
        // Beast Mode gets the first message, a normal skill inside it gets the second.
        if (skill.beast != BeastMode.in(player)) {
            deny(player, skill.beast
                    ? skill.title + " is a Beast Mode skill"
                    : "You are the beast - use its skills");
            return;
        }
        if (skill == FightSkill.DEVOUR && BeastMode.devoured(player)) {
            deny(player, "Devour is spent for this fusion"); return;
        }

        // Created on first use so a player with no cooldown history starts with every slot at 0.
        int[] mine = COOLDOWNS.computeIfAbsent(player.getUUID(),
                k -> new int[FightSkill.values().length]);
        if (mine[skill.ordinal()] > 0) {
            // Rounds ticks up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2s, 20 ticks gives
            // 39 / 20 = 1s.
            deny(player, skill.title + " is recharging - "
                    + (mine[skill.ordinal()] + 19) / 20 + "s");
            // Resends the remaining ticks so the client's cooldown display matches the server
            // after a rejected cast.
            sync(player, skill, mine[skill.ordinal()]);
            return;
        }

        LivingEntity locked = null;
        // Only lock-on skills take a target, with a 4-block tolerance past LOCK_RANGE; a missing,
        // dead, immune or too-distant entity leaves locked null, and skills that do not require a
        // target still launch without one.
        if (skill.lockOn() && targetId >= 0
                && player.level().getEntity(targetId) instanceof LivingEntity le
                && le != player && le.isAlive() && !immune(le) && le.distanceTo(player) <= LOCK_RANGE + 4) {
            locked = le;
        }
        if (skill.target == FightSkill.Target.REQUIRED && locked == null) {
            deny(player, skill.title + " needs a target - aim your crosshair at an enemy");
            return;
        }
        // Devour is marked spent only after every check has passed, just before launch.
        if (skill == FightSkill.DEVOUR) BeastMode.markDevoured(player);
        // A slotted skill interrupts any of the caster's basics in flight.
        for (Move mv : ACTIVE) {
            // Interrupting before start keeps a basic from running alongside the new slotted
            // skill.
            if (mv.caster == player && mv instanceof BasicMoves.Basic b) b.interrupt();
        }
        start(player, skill, locked);
        // The cooldown starts after launch from the skill's full value and is synced to the caster
        // at once.
        mine[skill.ordinal()] = skill.cooldown;
        sync(player, skill, skill.cooldown);
    }

    /** Launch a fight move for a player: broadcast FX and begin simulation. */
    public static void start(ServerPlayer caster, FightSkill skill, LivingEntity target) {
        // The same seed is stored in the move and carried in its FX packet.
        launch(caster, create(skill, caster, target,
                caster.getRandom().nextLong()));
    }

    /** Broadcast {@code mv}'s FX and queue it. Safe to call from a move's
     * own {@code step()}; new moves join once stepping ends. */
    private static void launch(ServerPlayer caster, Move mv) {
        LivingEntity target = mv.target;
        // The packet carries the skill ordinal, caster id, target id (-1 when none), the move's
        // origin, aim, extra and aux vectors, yaw, seed and ids; the move then joins STARTED if
        // tick is stepping, otherwise ACTIVE directly.
        tell(caster, new FxPayload(mv.skill.ordinal(), caster.getId(),
                target == null ? -1 : target.getId(),
                mv.origin, mv.aim(), mv.extra(), mv.aux(), mv.yaw, mv.seed, mv.ids()));
        (stepping ? STARTED : ACTIVE).add(mv);
    }

    /** Send one FX packet to everyone who could see the cast. */
    static void tell(ServerPlayer from, FxPayload fx) {
        // Only players in the caster's own level are considered, so other dimensions receive
        // nothing.
        for (ServerPlayer p : from.level().players()) {
            if (p == from || p.distanceTo(from) <= FX_RANGE)
                ServerPlayNetworking.send(p, fx);
        }
    }

    /**
     * Overwrites the remaining cooldown rather than adding to it; passing 0 clears it, and the new
     * value is synced to the player.
     */
    public static void cooldown(ServerPlayer who, FightSkill skill, int ticks) {
        COOLDOWNS.computeIfAbsent(who.getUUID(),
                k -> new int[FightSkill.values().length])[skill.ordinal()] = ticks;
        sync(who, skill, ticks);
    }

    /**
     * Maps every non-basic skill to its Move class; the switch covers the whole enum, so a new
     * FightSkill constant without a case here fails to compile.
     */
    private static Move create(FightSkill skill, ServerPlayer caster, LivingEntity target, long seed) {
        return switch (skill) {
            case IAI_FLASH      -> new BladeMoves.IaiFlash(caster, target, seed);
            case CRESCENT_WAVE   -> new BladeMoves.CrescentWave(caster, seed);
            case THOUSAND_CUTS -> new BladeMoves.ThousandCuts(caster, target, seed);
            case RUSH_COMBO       -> new MartialMoves.RushCombo(caster, target, seed);
            case QUAKE_STOMP     -> new MartialMoves.QuakeStomp(caster, seed);
            case METEOR_FIST  -> new MartialMoves.MeteorFist(caster, target, seed);
            case KI_BARRAGE    -> new KiMoves.KiBarrage(caster, target, seed);
            case AURA_BURST        -> new KiMoves.AuraBurst(caster, seed);
            case SPIRIT_CANNON    -> new KiMoves.SpiritCannon(caster, target, seed);
            case SHADOW_STEP     -> new ShadowMoves.ShadowStep(caster, target, seed);
            case SHADOW_BIND        -> new ShadowMoves.ShadowBind(caster, seed);
            case ECLIPSE_BARRAGE -> new ShadowMoves.EclipseBarrage(caster, target, seed);
            case LIGHTNING_STEP     -> new ThunderMoves.LightningStep(caster, target, seed);
            case STORM_FIELD     -> new ThunderMoves.StormField(caster, seed);
            case RAIJIN_DESCENT  -> new ThunderMoves.RaijinDescent(caster, target, seed);
            case MIRROR_SPLIT      -> new MirageMoves.MirrorSplit(caster, target, seed);
            case PHANTOM_LEGION   -> new MirageMoves.PhantomLegion(caster, seed);
            case INFINITE_MIRAGE -> new MirageMoves.InfiniteMirage(caster, target, seed);
            case FLYING_SWORD      -> new CelestialMoves.FlyingSword(caster, target, seed);
            case TRIGRAM_ARRAY    -> new CelestialMoves.TrigramArray(caster, seed);
            case CELESTIAL_ATTACK -> new CelestialMoves.CelestialAttack(caster, target, seed);
            case COMET_LANCE    -> new CosmicMoves.CometLance(caster, target, seed);
            case GRAVITY_WELL -> new CosmicMoves.GravityWell(caster, seed);
            case EVENT_HORIZON    -> new CosmicMoves.EventHorizon(caster, target, seed);
            case RENDING_CLAW    -> new AbyssMoves.RendingClaw(caster, target, seed);
            case FERAL_POUNCE   -> new AbyssMoves.FeralPounce(caster, target, seed);
            case ABYSSAL_FUSION  -> new AbyssMoves.AbyssalFusion(caster, target, seed);
            case RAVAGE             -> new AbyssMoves.Ravage(caster, target, seed);
            case CRATER_POUNCE     -> new AbyssMoves.CraterPounce(caster, target, seed);
            case DEVOUR                 -> new AbyssMoves.Devour(caster, target, seed);
            case BEAST_STOMP         -> new AbyssMoves.BeastStomp(caster, seed);
            case BEAST_REVERT      -> new AbyssMoves.BeastRevert(caster, seed);
            // Both swipe hands use one class, told apart by the final flag: false here, true for
            // the left swipe.
            case BEAST_SWIPE      -> new AbyssMoves.BeastSwipe(caster, target, seed, false);
            case BEAST_SWIPE_LEFT -> new AbyssMoves.BeastSwipe(caster, target, seed, true);
            case MARK_DASH       -> new CipherMoves.MarkDash(caster, target, seed);
            case SWARM_PROTOCOL -> new CipherMoves.SwarmProtocol(caster, seed);
            case ORBITAL_LOCK     -> new CipherMoves.OrbitalLock(caster, seed);
            case DRONE_SHOT             -> new CipherMoves.DroneShot(caster, target, seed);

            case PIERCING_LUNGE -> new LancerMoves.PiercingLunge(caster, target, seed);
            case CRESCENT_SWEEP -> new LancerMoves.CrescentSweep(caster, seed);
            case GUNGNIR        -> new LancerMoves.Gungnir(caster, target, seed);
            case BLINK_GATE    -> new RiftMoves.BlinkGate(caster, target, seed);
            case RIFT_RICOCHET -> new RiftMoves.RiftRicochet(caster, target, seed);
            case THREE_REALMS -> new RiftMoves.ThreeRealms(caster, target, seed);
            case SKYWARD_REND    -> new ValkyrieMoves.SkywardRend(caster, target, seed);
            case FEATHER_GALE   -> new ValkyrieMoves.FeatherGale(caster, seed);
            case VALHALLA_ASCENSION -> new ValkyrieMoves.ValhallaAscension(caster, target, seed);
            case WING_FLAP      -> new ValkyrieMoves.WingFlap(caster, seed);
            case HOOK_REAP      -> new ReaperMoves.HookReap(caster, target, seed);
            case DEATH_WHIRL    -> new ReaperMoves.DeathWhirl(caster, seed);
            case FINAL_HARVEST  -> new ReaperMoves.FinalHarvest(caster, target, seed);
            case EARTHSPLITTER -> new TitanMoves.Earthsplitter(caster, target, seed);
            case IRON_CYCLONE -> new TitanMoves.IronCyclone(caster, seed);
            case SIEGE_BREAKER -> new TitanMoves.SiegeBreaker(caster, target, seed);
            // Basics need a combo step and variant, which only basic() computes, so reaching here
            // is an error.
            case BLADE_BASIC, MARTIAL_BASIC, KI_BASIC, SHADOW_BASIC,
                 THUNDER_BASIC, MIRAGE_BASIC, CELESTIAL_BASIC, COSMIC_BASIC,
                 ABYSS_BASIC, CIPHER_BASIC, LANCER_BASIC, LANCER_CHARGE,
                 LANCER_JAVELIN, RIFT_BASIC, VALKYRIE_BASIC, REAPER_BASIC,
                 TITAN_BASIC -> throw new IllegalArgumentException("basic attacks start through basic()");
        };
    }

    /** Beast Mode swipe: both hands share one cooldown, and only a target
     * within close reach is taken. */
    private static void swipe(ServerPlayer player, FightSkill skill, int targetId) {
        // Needs battle and Beast Mode and an idle, living player; unlike slotted skills there is
        // no mask check.
        if (!Battle.in(player) || !BeastMode.in(player)
                || busy(player) || !player.isAlive()) return;
        int[] mine = COOLDOWNS.computeIfAbsent(player.getUUID(),
                k -> new int[FightSkill.values().length]);
        // Both hands read and write the BEAST_SWIPE slot, so a left swipe waits on the right's
        // cooldown too; this path sends no cooldown sync.
        if (mine[FightSkill.BEAST_SWIPE.ordinal()] > 0) return;

        LivingEntity victim = null;
        // Reach is 9.2 blocks; a farther target leaves victim null, yet the swipe still launches
        // and its cooldown still starts.
        if (targetId >= 0 && player.level().getEntity(targetId) instanceof LivingEntity le
                && le != player && le.isAlive() && !immune(le)
                && le.distanceTo(player) <= 9.2) victim = le;

        mine[FightSkill.BEAST_SWIPE.ordinal()] = FightSkill.BEAST_SWIPE.cooldown;
        start(player, skill, victim);
    }

    /** One tap of the cycle: launch this player's next move if the chain is
     * ready; early taps are dropped. */
    private static void basic(ServerPlayer player, FightSkill skill, int targetId) {
        // The basic's style must match the player's battle style, so a tap for another style is
        // ignored; Beast Mode blocks basics entirely.
        if (!Battle.in(player) || Battle.style(player) != skill.style
                || BeastMode.in(player) || busy(player) || !player.isAlive()
                || player.isSpectator() || !BattleMaskItem.holds(player)) return;
        BasicMoves.Chain chain = CHAINS.computeIfAbsent(player.getUUID(), k -> new BasicMoves.Chain());

        // Charge and javelin taps skip combo timing and go to the Lancer lifecycle.
        if (skill == FightSkill.LANCER_CHARGE || skill == FightSkill.LANCER_JAVELIN) {
            lancer(player, skill, targetId, chain);
            return;
        }
        // No lance basics while a javelin is out or a charge is held.
        if (skill == FightSkill.LANCER_BASIC && (javelinOut(player) || chargeOf(player) != null)) return;

        // Combo timing is measured in server ticks.
        int now = player.level().getServer().getTickCount();
        // Switching style resets the combo so a step count never carries over between styles.
        if (chain.style != skill.style) {
            chain.style = skill.style;
            chain.combo.reset();
        }
        // A tap the combo reports as not ready returns before any chain state changes.
        if (!chain.combo.ready(now, 2)) return;
        int step = chain.combo.step(now);
        // A fresh combo at step 0 clears the chain's charges and charge target, which the Thunder
        // and Reaper basics receive through chain.
        if (step == 0) { chain.charges = 0; chain.chargeTarget = -1; }

        // Water, creative flight and elytra gliding do not count as airborne; airborne and
        // sprinting together with style and step pick the variant.
        boolean airborne = !player.onGround() && !player.isInWater()
                && !player.getAbilities().flying && !player.isFallFlying();
        int variant = Combo.variant(skill.style, step, airborne, player.isSprinting());

        LivingEntity victim = null;
        // Basic targets are taken up to 44 blocks, the same as LOCK_RANGE + 4.
        if (targetId >= 0 && player.level().getEntity(targetId) instanceof LivingEntity le
                && le != player && le.isAlive() && !immune(le) && le.distanceTo(player) <= 44) {
            victim = le;
        }
        long seed = player.getRandom().nextLong();
        // Each style passes its own numeric arguments to BasicMoves.victim; Blade, Celestial,
        // Reaper and Titan route only variant 0 through it and hand other variants the raw victim.
        BasicMoves.Basic b = switch (skill) {
            case BLADE_BASIC -> new BasicMoves.BladeBasic(player,
                    variant == 0 ? BasicMoves.victim(player, victim, 3.6, step == 2 ? 1.5 : 1.0) : victim,
                    seed, step, variant);
            case MARTIAL_BASIC -> new BasicMoves.MartialBasic(player,
                    BasicMoves.victim(player, victim, 3.2, variant == 0 ? 1.0 : 3.0), seed, step, variant);
            case KI_BASIC -> new BasicMoves.KiBasic(player, victim, seed, step);
            case SHADOW_BASIC -> new BasicMoves.ShadowBasic(player,
                    BasicMoves.victim(player, victim, 3.0, 0.8), seed, step);
            case THUNDER_BASIC -> new BasicMoves.ThunderBasic(player,
                    BasicMoves.victim(player, victim, 3.2, 0.8), seed, step, chain);
            case MIRAGE_BASIC -> new BasicMoves.MirageBasic(player,
                    BasicMoves.victim(player, victim, 3.2, variant == 0 ? 1.0 : 3.8000000000000003), seed, step, variant);
            case CELESTIAL_BASIC -> new BasicMoves.CelestialBasic(player,
                    variant == 0 ? BasicMoves.victim(player, victim, 3.8, 1.0) : victim,
                    seed, step, variant);
            case COSMIC_BASIC -> new BasicMoves.CosmicBasic(player, victim, seed, step, variant);
            case ABYSS_BASIC -> new BasicMoves.AbyssBasic(player,
                    BasicMoves.victim(player, victim, 3.0, variant == 0 ? 0.8 : 3.0), seed, step, variant);
            case LANCER_BASIC -> new BasicMoves.LancerBasic(player,
                    BasicMoves.victim(player, victim, 3.9999999999999996, 0.8), seed, step);
            case RIFT_BASIC -> new BasicMoves.RiftBasic(player,
                    BasicMoves.victim(player, victim, step == 2 ? 7.0 : step == 3 ? 6.0 : 3.0, step >= 2 ? 0.0 : 0.8),
                    seed, step);
            case VALKYRIE_BASIC -> new BasicMoves.ValkyrieBasic(player,
                    BasicMoves.victim(player, victim, 3.4, step == 3 ? 1.8 : step == 0 ? 1.6 : 1.0), seed, step);
            case REAPER_BASIC -> new BasicMoves.ReaperBasic(player,
                    variant == 0 ? BasicMoves.victim(player, victim, 4.0, step == 2 ? 1.6 : 1.0) : victim,
                    seed, step, variant, chain);
            case TITAN_BASIC -> new BasicMoves.TitanBasic(player,
                    variant == 0 ? BasicMoves.victim(player, victim, 4.5, step == 3 ? 1.8 : 1.0) : victim,
                    seed, step, variant);
            // The default branch builds Cipher basics and also catches any basic not listed above.
            default -> new BasicMoves.CipherBasic(player,
                    BasicMoves.victim(player, victim, 2.8, variant == 0 ? 0.8 : 3.0), seed, step, variant);
        };
        // The combo advances only once the move is built, so the recorded step and variant match
        // what is launched.
        chain.combo.advance(skill.style, now, step, variant);
        launch(player, b);
    }

    /** Lancer lifecycle over one shared chain: tap to charge, tap to throw
     * at the charge's current strength. */
    private static void lancer(ServerPlayer player, FightSkill skill, int targetId, BasicMoves.Chain chain) {
        // Looks up this player's live charge before deciding between charging and throwing.
        BasicMoves.LancerCharge charge = chargeOf(player);
        if (skill == FightSkill.LANCER_CHARGE) {
            // A charge tap is ignored while a charge is live or a javelin is still out, so each
            // player has at most one of either.
            if (charge == null && !javelinOut(player)) {
                launch(player, new BasicMoves.LancerCharge(player, player.getRandom().nextLong()));
            }
            return;
        }
        // A javelin release needs a charge in progress.
        if (charge == null) return;
        // The percent from release() becomes the javelin's strength.
        int percent = charge.release();
        LivingEntity victim = null;
        // Javelin targets are taken up to 42 blocks; without one the javelin still flies.
        if (targetId >= 0 && player.level().getEntity(targetId) instanceof LivingEntity le
                && le != player && le.isAlive() && !immune(le) && le.distanceTo(player) <= 42) {
            victim = le;
        }
        launch(player, new BasicMoves.LancerJavelin(player, victim, player.getRandom().nextLong(), percent));
        // A throw restarts the basic combo.
        chain.combo.reset();
    }

    /**
     * Returns the player's first unfinished charge in ACTIVE; finished charges awaiting removal
     * and charges still in STARTED are skipped.
     */
    private static BasicMoves.LancerCharge chargeOf(ServerPlayer who) {
        for (Move mv : ACTIVE)
            if (mv.caster == who && mv instanceof BasicMoves.LancerCharge lc && !mv.done()) return lc;
        return null;
    }

    /**
     * A javelin counts as out only while it is an unfinished LancerJavelin of skill LANCER_JAVELIN
     * with variant above 0.
     */
    private static boolean javelinOut(ServerPlayer who) {
        for (Move mv : ACTIVE)
            if (mv.caster == who && mv instanceof BasicMoves.LancerJavelin
                    && mv.skill == FightSkill.LANCER_JAVELIN && !mv.done()
                    && ((BasicMoves.Basic) mv).variant > 0) return true;
        return false;
    }

    /**
     * Returns the live list itself, so callers must not modify it while tick is iterating.
     */
    static List<Move> moves() {
        return ACTIVE;
    }

    /** Valkyrie Wing Flap: starts its cooldown, clears fall distance and
     * launches the flap when off cooldown. */
    private static void flap(ServerPlayer player) {
        // No mask check here; the flap's cooldown starts and fall distance resets before the move
        // launches.
        if (!Battle.in(player) || Battle.style(player) != Style.VALKYRIE
                || BeastMode.in(player) || !player.isAlive() || player.isSpectator()) return;
        int[] mine = COOLDOWNS.computeIfAbsent(player.getUUID(),
                k -> new int[FightSkill.values().length]);
        if (mine[FightSkill.WING_FLAP.ordinal()] > 0) return;
        mine[FightSkill.WING_FLAP.ordinal()] = FightSkill.WING_FLAP.cooldown;
        player.resetFallDistance();
        start(player, FightSkill.WING_FLAP, null);
    }

    /** Cipher drone assist: fires a drone shot at {@code target} when the
     * drone is off cooldown and no drone shot is already running. */
    public static void droneAssist(ServerPlayer player, LivingEntity target) {
        // Only style, mask, idleness and the target's state are checked; Battle.in is not required
        // on this path.
        if (Battle.style(player) != Style.CIPHER || !BattleMaskItem.holds(player)
                || busy(player) || target == player || !target.isAlive() || immune(target)) return;
        int[] mine = COOLDOWNS.computeIfAbsent(player.getUUID(),
                k -> new int[FightSkill.values().length]);
        if (mine[FightSkill.DRONE_SHOT.ordinal()] > 0) return;
        // Even with the cooldown elapsed, a drone shot still in ACTIVE blocks a new one; no
        // cooldown sync is sent.
        for (Move mv : ACTIVE)
            if (mv.caster == player && mv.skill == FightSkill.DRONE_SHOT) return; // one drone shot at a time
        mine[FightSkill.DRONE_SHOT.ordinal()] = FightSkill.DRONE_SHOT.cooldown;
        start(player, FightSkill.DRONE_SHOT, target);
    }

    private static void deny(ServerPlayer who, String why) {
        // Shown in red on the action-bar overlay instead of chat.
        who.sendOverlayMessage(Component.literal(why).withStyle(ChatFormatting.RED));
    }

    private static void sync(ServerPlayer who, FightSkill skill, int ticks) {
        // Sends only to the affected player, carrying the skill ordinal and remaining ticks.
        ServerPlayNetworking.send(who, new CooldownPayload(skill.ordinal(), ticks));
    }

    /** Replay all running cooldowns to a player. */
    public static void syncAll(ServerPlayer who) {
        // No array means the player never had a cooldown, so nothing is sent; only entries above 0
        // are replayed.
        int[] mine = COOLDOWNS.get(who.getUUID());
        if (mine == null) return;
        for (FightSkill s : FightSkill.values())
            if (mine[s.ordinal()] > 0) sync(who, s, mine[s.ordinal()]);
    }

    /** Tick all fight moves and cooldowns. */
    public static void tick(MinecraftServer server) {
        // In-battle Valkyries have fall distance reset on every tick call.
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            if (Battle.style(p) == Style.VALKYRIE && Battle.in(p))
                p.resetFallDistance();
        // Every stored array counts down, including those of players no longer online; entries
        // stop at 0.
        for (int[] mine : COOLDOWNS.values())
            for (int i = 0; i < mine.length; i++)
                if (mine[i] > 0) mine[i]--;

        // Set before stepping so launches from inside step() go to STARTED; the finally resets it
        // even if an Error escapes.
        stepping = true;
        try {
            for (Move mv : ACTIVE) {
                // Finished moves are skipped here but stay in ACTIVE until the removal pass below.
                if (mv.done()) continue;
                // Catching per move keeps one failing move from halting the rest of the step pass.
                try {
                    mv.step();
                } catch (RuntimeException e) {
                    UltimateBattle.LOGGER.error("Fight move {} failed", mv.skill, e);
                    mv.age = Integer.MAX_VALUE >> 1; // retire it
                }
            }
        } finally {
            stepping = false;
        }
        // Removal runs after stepping, through the iterator, so no list is modified during the
        // for-each above.
        Iterator<Move> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Move mv = it.next();
            if (mv.done()) {
                // finish runs before removal for every completed move.
                mv.finish();
                it.remove();
                // A charge that ended without a throw: tell nearby players
                // the javelin is gone.
                if (mv instanceof BasicMoves.LancerCharge lc && !lc.thrown()) {
                    ServerPlayer owner = mv.caster;
                    // The removal FX reuses the javelin skill id with target -1, zero vectors,
                    // seed 0 and no ids.
                    tell(owner, new FxPayload(FightSkill.LANCER_JAVELIN.ordinal(),
                            owner.getId(), -1, owner.position(),
                            owner.getEyePosition(), Vec3.ZERO, Vec3.ZERO,
                            owner.getYRot(), 0, new int[0]));
                }
            }
        }
        // Moves launched during this pass are first stepped on the next tick call.
        ACTIVE.addAll(STARTED); // moves launched while stepping become active now
        STARTED.clear();
    }

    /**
     * Finishes every active move, then empties moves, cooldowns, combo chains and Marks for all
     * players.
     */
    public static void clear() {
        for (Move mv : ACTIVE) mv.finish();
        ACTIVE.clear();
        STARTED.clear();
        COOLDOWNS.clear();
        CHAINS.clear();
        Marks.clear();
    }
}
