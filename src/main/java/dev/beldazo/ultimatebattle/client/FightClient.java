package dev.beldazo.ultimatebattle.client;

import dev.beldazo.ultimatebattle.BattleMaskItem;
import dev.beldazo.ultimatebattle.Combo;
import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.client.beast.BeastLocomotion;
import dev.beldazo.ultimatebattle.client.beast.BurnLayer;
import dev.beldazo.ultimatebattle.client.beast.ClawLayer;
import dev.beldazo.ultimatebattle.client.cine.Director;
import dev.beldazo.ultimatebattle.client.drone.DroneClient;
import dev.beldazo.ultimatebattle.client.fx.FxManager;
import dev.beldazo.ultimatebattle.client.realm.RealmVolume;
import dev.beldazo.ultimatebattle.client.reaper.ScytheLayer;
import dev.beldazo.ultimatebattle.client.valkyrie.FeatherParticle;
import dev.beldazo.ultimatebattle.client.valkyrie.KneeLayer;
import dev.beldazo.ultimatebattle.client.valkyrie.ValkyrieClient;
import dev.beldazo.ultimatebattle.client.valkyrie.WingLayer;
import dev.beldazo.ultimatebattle.net.BattleStatePayload;
import dev.beldazo.ultimatebattle.net.BeastPayload;
import dev.beldazo.ultimatebattle.net.CastPayload;
import dev.beldazo.ultimatebattle.net.CooldownPayload;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.net.MarkPayload;
import dev.beldazo.ultimatebattle.net.SteerPayload;
import dev.beldazo.ultimatebattle.server.BasicMoves;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.particle.FlameParticle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FightClient implements ClientModInitializer {
    // Server-sent lunge positions, consumed one per client tick.
    private static final java.util.ArrayDeque<Vec3> STEER = new java.util.ArrayDeque<>();
    private static boolean steering;

    /** Client clock: ticks while playing and not paused. */
    private static int clock;

    private static int lastSwipe = -100;

    // The basic-attack chain, shared by every path that fires a basic hit.
    private static final Combo.State CHAIN = new Combo.State();
    private static Style chainStyle;

    public void onInitializeClient() {
        FightKeys.register();
        ParticleProviderRegistry.getInstance().register(UltimateBattle.VIOLET_FLAME, FlameParticle.Provider::new);
        ParticleProviderRegistry.getInstance().register(UltimateBattle.FEATHER, FeatherParticle.Provider::new);

        // Fight layers on every avatar renderer (players only).
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((entityType, renderer, registration, ctx) -> {
            // Only avatar (player) renderers get the fight layers.
            if (renderer instanceof AvatarRenderer<?> avatar) {
                registration.register(new ClawLayer(avatar));
                registration.register(new BurnLayer(avatar));
                registration.register(new WingLayer(avatar));
                registration.register(new KneeLayer(avatar));
                registration.register(new ScytheLayer(avatar));
            }
        });

        ClientState.load();
        BattleMaskItem.clientInBattle = BattleClient::localInBattle; // lets the mask item ask whether we're in battle

        // Server pushes the battle membership.
        ClientPlayNetworking.registerGlobalReceiver(BattleStatePayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> BattleClient.apply(payload)));

        // Lunge steering points, consumed one per tick in steer(); a stop payload ends the lunge.
        ClientPlayNetworking.registerGlobalReceiver(SteerPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> {
                    // Clearing steering here means steer() will not zero the velocity afterwards.
                    if (payload.stop()) { STEER.clear(); steering = false; }
                    else STEER.add(payload.to());
                }));

        ClientPlayNetworking.registerGlobalReceiver(BeastPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> BattleClient.applyBeast(payload)));

        ClientPlayNetworking.registerGlobalReceiver(MarkPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> CipherMarks.apply(payload)));

        // Server-triggered effects.
        ClientPlayNetworking.registerGlobalReceiver(FxPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> FxManager.start(payload)));

        // Server-sent cooldown lengths, mirrored for the HUD.
        ClientPlayNetworking.registerGlobalReceiver(CooldownPayload.TYPE, (payload, ctx) -> ctx.client().execute(() -> {
            FightSkill skill = FightSkill.byIndex(payload.skill());
            // Unknown skill indexes are ignored.
            if (skill != null) ClientState.cooldown(skill, payload.ticks());
        }));

        // On join: prepare the realm volumes and start background preloading.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            RealmVolume.NETHER.prepare();
            RealmVolume.END.prepare();
            Preloader.background();
        });

        // Clear transient client state when leaving a world so it can't carry into the next one.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            CHAIN.reset();
            FxManager.clear();
            ClientState.reset();
            BattleClient.clear();
            CipherMarks.clear();
            DroneClient.clear();
            ValkyrieClient.clear();
            ScytheLayer.clear();
            BeastLocomotion.clear();
        });

        // Apply the lunge steering at the start of the tick, before physics.
        ClientTickEvents.START_CLIENT_TICK.register(FightClient::steer);
        ClientTickEvents.END_CLIENT_TICK.register(FightClient::tick);

        // The mod's own HUD element, hidden while the style screen is open.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("ultimate_battle", "hud"), (graphics, partialTick) -> {
            float pt = partialTick.getGameTimeDeltaPartialTick(true);
            if (!dev.beldazo.ultimatebattle.client.cine.Director.hideHud()
                    && !(Minecraft.getInstance().gui.screen() instanceof StyleScreen)) {
                BattleHud.render(graphics, pt);
                FightHud.render(graphics, pt);
            }
            // Cipher marks ignore Director.hideHud() and hide only behind the style screen. The FX
            // and cutscene HUD layers always draw.
            if (!(Minecraft.getInstance().gui.screen() instanceof StyleScreen)) CipherMarks.render(graphics, pt);
            FxManager.renderHud(graphics, pt);
            dev.beldazo.ultimatebattle.client.cine.Director.renderHud(graphics, pt);
        });

        // Vanilla HUD elements are hidden while the cutscene hides the HUD or the style screen is open; the ones
        // BattleHud replaces are also skipped while it owns the vanilla bars.
        for (Identifier id : new Identifier[]{ VanillaHudElements.HOTBAR, VanillaHudElements.CROSSHAIR,
                VanillaHudElements.ARMOR_BAR, VanillaHudElements.HEALTH_BAR, VanillaHudElements.FOOD_BAR,
                VanillaHudElements.AIR_BAR, VanillaHudElements.MOUNT_HEALTH, VanillaHudElements.INFO_BAR,
                VanillaHudElements.EXPERIENCE_LEVEL, VanillaHudElements.HELD_ITEM_TOOLTIP,
                VanillaHudElements.MOB_EFFECTS, VanillaHudElements.OVERLAY_MESSAGE, VanillaHudElements.SCOREBOARD,
                VanillaHudElements.BOSS_BAR }) {
            // Whether BattleHud replaces this element is decided once, at registration.
            boolean owned = BattleHud.REPLACES.contains(id);
            HudElementRegistry.replaceElement(id, element -> (graphics, partialTick) -> {
                if (dev.beldazo.ultimatebattle.client.cine.Director.hideHud()
                        || Minecraft.getInstance().gui.screen() instanceof StyleScreen) return;
                if (owned && BattleHud.owningVanillaBars()) return;
                element.extractRenderState(graphics, partialTick);
            });
        }

        // Chat always shows with the chat screen open; otherwise it hides during cutscenes, local skills and the style screen.
        HudElementRegistry.replaceElement(VanillaHudElements.CHAT, element -> (graphics, partialTick) -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.gui.screen() instanceof ChatScreen
                    || (!dev.beldazo.ultimatebattle.client.cine.Director.hideHud()
                    && !FxManager.localSkillActive()
                    && !(minecraft.gui.screen() instanceof StyleScreen))) {
                element.extractRenderState(graphics, partialTick);
            }
        });
    }

    /**
     * Steps the local player through a lunge: one queued point per tick becomes the velocity. When none remain,
     * the player is stopped.
     */
    private static void steer(Minecraft mc) {
        // With no player, queued points are discarded so they can't apply to a later player.
        if (mc.player == null) { STEER.clear(); steering = false; return; }
        // Trim a backlog so the lunge never lags far behind.
        while (STEER.size() > 4) STEER.poll();
        Vec3 to = STEER.poll();
        if (to != null) {
            // The velocity is the whole gap to the target point, so one tick of movement aims to
            // land on it.
            mc.player.setDeltaMovement(to.subtract(mc.player.position()));
            steering = true;
        } else if (steering) {
            // Velocity is zeroed only once, on the first tick after the queue runs dry. After that
            // the player's own movement is left alone.
            mc.player.setDeltaMovement(Vec3.ZERO);
            steering = false;
        }
    }

    private static void tick(Minecraft mc) {
        // All Lancer and swipe timings (pressAt, queuedAt, spearBackAt, chargeAt, lastSwipe) are
        // in this clock's ticks. They freeze while paused.
        if (mc.player != null && !mc.isPaused()) clock++;
        ClientState.tick();
        // Drop a cocked spear once the Lancer can no longer throw it.
        if (charging && (mc.player == null || !BattleClient.localInBattle() || ClientState.style() != Style.LANCER
                || BattleClient.localBeast() || FxManager.localSkillRunning())) charging = false;
        RealmVolume.NETHER.texture();
        RealmVolume.END.texture();
        Preloader.warmWorld(mc);
        if (!mc.isPaused()) {
            Director.tick();
            FxManager.tick(mc);
        }
        Targeting.tick(mc);
        BattleClient.tick(mc);
        ValkyrieClient.tick(mc);
        if (!mc.isPaused()) DroneClient.tick(mc);
    }

    // Lancer press state: whether the attack is held and the tick it came down.
    private static boolean lancerDown;
    private static int pressAt = -100;

    // Lancer jab queue: a quick release waits here until the chain lets it fire, and is dropped once stale.
    private static int queuedAt = -100;
    private static boolean charging;
    private static int chargeAt;
    // Tick before which the hand can't attack again after a throw.
    private static int spearBackAt = -100;
    private static final int QUEUE = 6;

    /** Handles a fight key: 0 opens the style screen, 1-3 cast skills, 4 skips a cutscene or toggles cutscenes. */
    public static void press(int action) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        switch (action) {
            case 0 -> StyleScreen.open();
            // Skills 1/2/3. In Beast Mode they use the beast skills instead.
            case 1, 2, 3 ->
                    cast(mc, BattleClient.localBeast()
                            ? dev.beldazo.ultimatebattle.FightSkill.beast(action - 1)
                            : ClientState.style().skill(action - 1));
            // Skip the running cutscene; if there is none, toggle the cutscene setting.
            case 4 -> {
                if (!dev.beldazo.ultimatebattle.client.cine.Director.skip()) {
                    ClientState.setCutscenes(!ClientState.cutscenes());
                    mc.player.sendOverlayMessage(Component.literal("Ultimate cutscenes: "
                            + (ClientState.cutscenes() ? "ON" : "OFF")).withStyle(net.minecraft.ChatFormatting.GOLD));
                }
            }
            default -> { }
        }
    }

    /** Beast Mode attack = a one-handed swipe. Returns true whenever the Beast consumes the input. */
    public static boolean beastSwipe(Minecraft mc, boolean offhand) {
        if (mc.player == null || !BattleClient.localBeast()) return false;
        int casted = clock;
        // The -100 start lets the first swipe through right away. Pinned or cooling-down input is
        // still consumed, so no normal attack happens.
        if (FxManager.pinsLocal() || casted - lastSwipe < dev.beldazo.ultimatebattle.FightSkill.BEAST_SWIPE.cooldown)
            return true; // pinned or still on cooldown - but still consume
        lastSwipe = casted;
        net.minecraft.world.entity.LivingEntity locked = Targeting.current();
        FightSkill swipe = offhand ? FightSkill.BEAST_SWIPE_LEFT : FightSkill.BEAST_SWIPE;
        // -1 means no locked target.
        ClientPlayNetworking.send(new CastPayload(swipe.ordinal(), locked == null ? -1 : locked.getId()));
        dev.beldazo.ultimatebattle.PortCommon.swing(mc.player, offhand ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND, net.minecraft.world.item.component.SwingAnimation.DEFAULT, false);
        return true;
    }

    /** The local player has a Lancer spear cocked. */
    public static boolean charging() {
        return charging;
    }

    /** Basic attack. Returns true if the input was consumed. */
    public static boolean basicAttack(Minecraft mc) {
        // Outside battle or in Beast Mode the click is not consumed.
        if (mc.player == null || !BattleClient.localInBattle() || BattleClient.localBeast()) return false;
        FightSkill skill = Combo.skill(ClientState.style());
        if (skill == null) return false;
        // The Lancer doesn't fire on press: the press is recorded, and release or hold decides jab or charge.
        if (skill == FightSkill.LANCER_BASIC) {
            // A press while the spear is cocked is swallowed without being recorded.
            if (!charging) { lancerDown = true; pressAt = clock; }
            return true;
        }
        chainHit(mc, skill);
        return true;
    }

    /** One basic-chain hit. Returns true if it fired. */
    private static boolean chainHit(Minecraft mc, FightSkill playerBasic) {
        LocalPlayer player = mc.player;
        // Switching style resets the chain so hit counts don't carry across styles.
        if (playerBasic.style != chainStyle) { chainStyle = playerBasic.style; CHAIN.reset(); } // a new style is a new chain
        int casted = clock;
        // No Lancer jab while charging or before the thrown spear is back.
        if (playerBasic == FightSkill.LANCER_BASIC && (charging || casted < spearBackAt)) return false;
        if (FxManager.pinsLocal() || FxManager.localSkillRunning()
                || dev.beldazo.ultimatebattle.client.cine.Director.active()
                || !CHAIN.ready(casted, 0)) return false;
        int hit = CHAIN.step(casted);
        // Only free-falling or jumping counts as airborne: water, creative flight and elytra
        // gliding do not.
        boolean airborne = !player.onGround() && !player.isInWater()
                && !player.getAbilities().flying && !player.isFallFlying();
        int variant = Combo.variant(playerBasic.style, hit, airborne, player.isSprinting());
        if (Combo.sprint(variant)) player.setSprinting(false);
        CHAIN.advance(playerBasic.style, casted, hit, variant);
        net.minecraft.world.entity.LivingEntity locked = Targeting.current();
        ClientPlayNetworking.send(new CastPayload(playerBasic.ordinal(), locked == null ? -1 : locked.getId()));
        dev.beldazo.ultimatebattle.PortCommon.swing(player, InteractionHand.MAIN_HAND, swingOf(playerBasic, hit), false);
        return true;
    }

    /** The hand animation for a basic hit: Lancer hits other than step 1 stab (4 ticks on step 2, else 8);
     *  everything else swings normally. */
    public static SwingAnimation swingOf(FightSkill playerBasic, int hit) {
        // Step 1 uses the default swing, step 2 a 4-tick stab, and step 3 onwards an 8-tick stab.
        if (playerBasic != FightSkill.LANCER_BASIC || hit == 1) return SwingAnimation.DEFAULT;
        return new SwingAnimation(net.minecraft.world.item.SwingAnimationType.STAB, hit == 2 ? 4 : 8);
    }

    /** How long the spear has been cocked, or negative when nothing is cocked. */
    public static float chargeTicks(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // Example: chargeAt 100, clock 110, partialTick 0.5 gives 10.5. A result of -1 means
        // nothing is cocked.
        return charging && mc.player != null ? clock - chargeAt + partialTick : -1;
    }

    /** Attack held: for the Lancer a long enough hold cocks the spear; otherwise it's a basic attack. */
    public static void basicHeld(Minecraft mc) {
        // Non-Lancer styles and Beast Mode treat every held call as a plain basic attack.
        if (mc.player == null || ClientState.style() != Style.LANCER || BattleClient.localBeast()) {
            basicAttack(mc);
            return;
        }
        int casted = clock;
        // A hold cancels any jab queued by an earlier quick release.
        queuedAt = -100; // a held press is no longer a queued jab
        if (charging) return;
        // A hold with no recorded press starts its timing now.
        if (!lancerDown) { lancerDown = true; pressAt = casted; }
        // Cocking needs the attack held at least 5 ticks, e.g. press at tick 20 cocks at tick 25
        // at the earliest. It also waits for the thrown spear's return, pins, running skills and
        // cutscenes.
        if (casted - pressAt < 5 || casted < spearBackAt || FxManager.pinsLocal()
                || FxManager.localSkillRunning() || dev.beldazo.ultimatebattle.client.cine.Director.active()) return;
        lancerDown = false;
        charging = true;
        chargeAt = casted;
        mc.player.setSprinting(false);
        ClientPlayNetworking.send(new CastPayload(FightSkill.LANCER_CHARGE.ordinal(), -1));
    }

    /** The thrown spear is back: the hand may attack again shortly. */
    public static void spearBack() {
        if (Minecraft.getInstance().player != null)
            spearBackAt = Math.min(spearBackAt, clock + 3);
    }

    /** Attack released: a cocked spear is thrown; a quick release queues a jab; a slow one is dropped. */
    public static void basicReleased(Minecraft mc) {
        if (mc.player == null) return;
        int casted = clock;
        if (charging) {
            charging = false;
            net.minecraft.world.entity.LivingEntity locked = Targeting.current();
            ClientPlayNetworking.send(new CastPayload(FightSkill.LANCER_JAVELIN.ordinal(),
                    locked == null ? -1 : locked.getId()));
            // After a throw, attacks are blocked for 85 ticks unless spearBack() brings that
            // forward.
            spearBackAt = casted + BasicMoves.LancerJavelin.LIFE + 2;
            // The next jab after a throw starts a fresh chain.
            CHAIN.reset();
            dev.beldazo.ultimatebattle.PortCommon.swing(mc.player, InteractionHand.MAIN_HAND,
                    net.minecraft.world.item.component.SwingAnimation.DEFAULT, false);
            return;
        }
        if (lancerDown) {
            lancerDown = false;
            // A release fewer than 7 ticks after the press queues a jab. A longer hold that never
            // cocked the spear fires nothing.
            if (casted - pressAt < 7) queuedAt = casted; // quick release = a jab wanted now
        }
        if (queuedAt < 0) return;
        // Drop the queued jab once it fires, goes stale, or no longer applies.
        if (casted - queuedAt > QUEUE || ClientState.style() != Style.LANCER || BattleClient.localBeast()
                || chainHit(mc, FightSkill.LANCER_BASIC)) queuedAt = -100;
    }

    /** An attack click in battle: a basic attack, or a plain swing when aiming at a block. */
    public static boolean battleClick(Minecraft mc) {
        // The block swing only happens when the basic attack did not consume the click.
        if (basicAttack(mc)) return true;
        if (mc.player != null && BattleClient.localInBattle()
                && mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            dev.beldazo.ultimatebattle.PortCommon.swing(mc.player, InteractionHand.MAIN_HAND,
                    net.minecraft.world.item.component.SwingAnimation.DEFAULT, true);
            return true;
        }
        return false;
    }

    /** Casts a skill unless it is still recharging or needs a locked target that is missing. */
    private static void cast(Minecraft mc, FightSkill skill) {
        int left = ClientState.remaining(skill);
        if (left > 0) {
            mc.player.sendOverlayMessage(Component.literal(skill.title + " is recharging - "
                    + ((left + 19) / 20) + "s").withStyle(net.minecraft.ChatFormatting.RED));
            return; // still on cooldown
        }
        // Only lock-on skills send a target; all others send -1.
        net.minecraft.world.entity.LivingEntity locked = skill.lockOn() ? Targeting.current() : null;
        // A required target that is missing blocks the cast locally, so nothing is sent.
        if (skill.target == FightSkill.Target.REQUIRED && locked == null) {
            mc.player.sendOverlayMessage(Component.literal(
                    skill.title + ": aim your crosshair at an enemy to lock on")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        ClientPlayNetworking.send(new CastPayload(skill.ordinal(), locked == null ? -1 : locked.getId()));
    }

}
