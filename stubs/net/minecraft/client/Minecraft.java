// Stand-in for the host (Minecraft): the game client: the local player and its level mirror, the
// GUI and screens, options and key mappings, the camera, sounds, the renderers, and the tick that
// turns input into attacks, mining, item use and the chat screen. The launcher drives it through the host-side
// methods: joinServer / disconnect; each tick the server ticks (unless isPaused()) then tick(); each
// frame updateCamera(partialTick), the game renderer's frame, then extractGui().
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Minecraft {
    /** How far the player reaches: blocks and entities. */
    private static final double BLOCK_REACH = 4.5;
    private static final double ENTITY_REACH = 3.0;
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public final GameRenderer gameRenderer;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Entity crosshairPickEntity;

    private final Window window;
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager;
    private final EntityModelSet entityModels;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ItemModelResolver itemModelResolver;
    private final AtlasManager atlasManager;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private GuiGraphicsExtractor lastHud;
    private GuiGraphicsExtractor lastScreen;

    /** Host side: the client over an open window (the launcher then opens the title screen: {@code gui.setScreen(new TitleScreen())}). */
    public Minecraft(Window window) {
        instance = this;
        this.window = window;
        this.gui = new Gui(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.mouseHandler = new MouseHandler(this);
        this.textureManager = new TextureManager();
        this.atlasManager = new AtlasManager(textureManager);
        this.entityModels = new EntityModelSet();
        this.itemModelResolver = new ItemModelResolver();
        this.entityRenderDispatcher = new EntityRenderDispatcher(this, entityModels, itemModelResolver);
        this.gameRenderer = new GameRenderer(this);
        ServerGamePacketListenerImpl.clientSink = (serverPlayer, payload) -> {
            if (connection != null && serverPlayer == connection.serverPlayer()) ClientPlayNetworking.receive(payload);
        };
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // ----- Host side: connection -----

    /**
     * Joins {@code server} as {@code name}: the server lets the player in (its JOIN fires and what it
     * sends on join is delivered), the client builds its level and player, then the client JOIN fires.
     */
    public void joinServer(MinecraftServer server, String name) {
        var sink = ServerGamePacketListenerImpl.clientSink;
        ServerGamePacketListenerImpl.clientSink = (serverPlayer, payload) -> {
            if (serverPlayer.getScoreboardName().equals(name)) ClientPlayNetworking.receive(payload);
        };
        ServerPlayer serverPlayer;
        try {
            serverPlayer = server.joinPlayer(name);
        } finally {
            ServerGamePacketListenerImpl.clientSink = sink;
        }
        connection = new ClientPacketListener(this, serverPlayer.connection);
        setLevel(new ClientLevel(serverPlayer.level().dimension()));
        player = new LocalPlayer(this, level, name);
        player.setId(serverPlayer.getId());
        player.setPos(serverPlayer.position());
        player.setYRot(serverPlayer.getYRot());
        player.setXRot(serverPlayer.getXRot());
        player.setOnGround(serverPlayer.onGround());
        level.addEntity(player);
        cameraEntity = player;
        gameMode = new MultiPlayerGameMode(this, connection);
        connection.handleWorld();
        gui.setScreen(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, connection.sender(), this);
    }

    /** Leaves the world: the client DISCONNECT fires, the server lets the player go, the title screen returns. */
    public void disconnect() {
        if (connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        ServerPlayer serverPlayer = connection.serverPlayer();
        serverPlayer.getServer().disconnect(serverPlayer);
        connection = null;
        gameMode = null;
        player = null;
        cameraEntity = null;
        hitResult = null;
        crosshairPickEntity = null;
        level = null;
        tasks.clear();
        gui.setScreen(null);
    }

    /** Host side: the client level changed (a new mirror for another dimension); the local player moves into it. */
    public void setLevel(ClientLevel level) {
        if (this.level != null && player != null) this.level.removeEntity(player);
        this.level = level;
        if (player != null) {
            player.setLevel(level);
            level.addEntity(player);
        }
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    // ----- Tick -----

    /** Queues a task for the start of the next client tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isPaused() {
        // Any pause screen pauses the game here; Minecraft pauses only in an unpublished
        // single-player game.
        return gui.screen() != null && gui.screen().isPauseScreen();
    }

    /**
     * Host side: one client tick: the server's world arrives, queued tasks run, START fires, the GUI
     * ticks, input becomes attacks and item use, the local player moves, END fires, then the local
     * player's movement goes to the server.
     */
    public void tick() {
        if (connection != null) connection.handleWorld();
        while (!tasks.isEmpty()) tasks.poll().run();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        gui.tick();
        if (level != null && player != null) {
            pick();
            handleKeybinds();
            if (!isPaused()) {
                player.setOldPosAndRot();
                player.tick();
                level.tick(player);
            }
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (connection != null) connection.sendMovement();
    }

    /**
     * The hotbar, drop and swap-offhand keys, and a held use key, are not read here, though
     * Minecraft's tick acts on them.
     */
    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) options.setCameraType(options.getCameraType().cycle());
        while (options.keyChat.consumeClick()) gui.setScreen(new ChatScreen(""));
        boolean attacked = false;
        while (options.keyAttack.consumeClick()) attacked |= startAttack();
        while (options.keyUse.consumeClick()) startUseItem();
        continueAttack(gui.screen() == null && !attacked && options.keyAttack.isDown());
    }

    /** A click of the attack key: hits the entity or block in the crosshair, and swings. Returns whether a block broke at once. */
    private boolean startAttack() {
        if (hitResult == null) return false;
        if (hitResult instanceof EntityHitResult entityHit) {
            gameMode.attack(player, entityHit.getEntity());
        } else if (hitResult instanceof BlockHitResult blockHit && hitResult.getType() == HitResult.Type.BLOCK) {
            gameMode.startDestroyBlock(blockHit.getBlockPos(), blockHit.getDirection());
        }
        player.swing(InteractionHand.MAIN_HAND);
        // Always false in this stub. Minecraft gives true when the hit block is gone at once.
        return false;
    }

    /** The attack key held (or not): mining goes on at the block in the crosshair. */
    private void continueAttack(boolean pressed) {
        if (pressed && hitResult instanceof BlockHitResult blockHit && hitResult.getType() == HitResult.Type.BLOCK) {
            if (gameMode.continueDestroyBlock(blockHit.getBlockPos(), blockHit.getDirection())) player.swing(InteractionHand.MAIN_HAND);
        } else {
            gameMode.stopDestroyBlock();
        }
    }

    /** A click of the use key: the item in each hand in turn until one acts. */
    private void startUseItem() {
        // Only the item's own use is tried here. Minecraft first tries the entity or block under
        // the crosshair for each hand, and waits 4 ticks before a held use key acts again.
        for (InteractionHand hand : InteractionHand.values()) {
            if (gameMode.useItem(player, hand) != InteractionResult.PASS) return;
        }
    }

    /** What the crosshair is on: the nearest entity within reach, else the block, else a miss. */
    private void pick() {
        // Reach is fixed at 4.5 and 3 here. Minecraft takes it from the player's interaction-range
        // attributes and grows entity boxes by their pick radius.
        Entity viewer = getCameraEntity();
        Vec3 eye = viewer.getEyePosition(1.0F);
        Vec3 look = viewer.getLookAngle();
        BlockHitResult block = level.clip(new ClipContext(eye, eye.add(look.scale(BLOCK_REACH)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, viewer));
        double limit = block.getType() == HitResult.Type.MISS ? ENTITY_REACH : Math.min(ENTITY_REACH, block.getLocation().distanceTo(eye));
        Vec3 end = eye.add(look.scale(ENTITY_REACH));
        Entity best = null;
        Vec3 bestAt = null;
        for (Entity e : level.getEntities(viewer, new AABB(eye, end).inflate(1.0), e -> e.isAlive() && !e.isSpectator())) {
            var at = e.getBoundingBox().clip(eye, end);
            if (at.isPresent() && eye.distanceTo(at.get()) < limit) {
                limit = eye.distanceTo(at.get());
                best = e;
                bestAt = at.get();
            }
        }
        hitResult = best != null ? new EntityHitResult(best, bestAt) : block;
        crosshairPickEntity = best;
    }

    // ----- Frame -----

    /** Host side: places the camera for a frame {@code partialTick} of the way to the next tick. */
    public void updateCamera(float partialTick) {
        deltaTracker.update(partialTick, isPaused());
        if (level == null || getCameraEntity() == null) return;
        CameraType view = options.getCameraType();
        gameRenderer.mainCamera().setup(level, getCameraEntity(), !view.isFirstPerson(), view.isMirrored(), partialTick);
    }

    /** Reloads the resources: here the entity renderers are built afresh (done at once, so the future is complete). */
    public CompletableFuture<Void> reloadResourcePacks() {
        entityRenderDispatcher.onResourceManagerReload();
        return CompletableFuture.completedFuture(null);
    }

    /** Host side: records this frame's GUI: the HUD elements in one list, then the open screen in another. */
    public void extractGui() {
        int w = window.getGuiScaledWidth();
        int h = window.getGuiScaledHeight();
        lastHud = new GuiGraphicsExtractor(w, h);
        gui.extractRenderState(lastHud, deltaTracker);
        lastScreen = new GuiGraphicsExtractor(w, h);
        gui.extractScreen(lastScreen, (int) mouseHandler.xpos(), (int) mouseHandler.ypos(), deltaTracker);
    }

    /** Host side: what the HUD drew in the last frame (null before the first). */
    public GuiGraphicsExtractor lastHud() {
        return lastHud;
    }

    /** Host side: what the open screen drew in the last frame (null before the first). */
    public GuiGraphicsExtractor lastScreen() {
        return lastScreen;
    }

    // ----- Accessors -----

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }
}
