// Stand-in for the host (Minecraft): the game's part of the start, called by the loader's Launcher through the game
// class loader. Opens a GL 3.3 core context on a hidden GLFW window with a main render target of real GL textures,
// starts the client on its title screen (the mod's preload screen runs first), then an integrated server with the local
// player joined, and runs one frame after every tick. Commands come from standard input, one per line; each is echoed
// as "> <command>", its results follow as plain lines, and "ok" (or "error <message>") ends it. EOF quits.
package net.minecraft.client.main;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.beldazo.ultimatebattle.client.fx.FxRenderer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * The game is driven by hand here instead of running its own loop. start opens the window, builds
 * the client and ticks past the preload screen; run then feeds it commands. Each tick advances the
 * server, then the client, then draws one frame. The report commands print what that frame left in
 * mc and passes, the state that frame and the commands share.
 */
public final class Main {
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;
    /** Each frame is drawn at the end of the tick before it. */
    private static final float PARTIAL_TICK = 1.0F;
    private static final String PLAYER = "Player";
    /** Ticks the preload screen may take before the start gives up. */
    private static final int PRELOAD_LIMIT = 12_000;

    private final PrintStream out = System.out;
    private long window;
    private int framebuffer;
    private Minecraft mc;
    private MinecraftServer server;
    private List<String> passes = List.of();

    /**
     * The arguments are ignored. The game's entry point parses its launch options from them, while
     * this one takes all its input from standard input.
     */
    public static void main(String[] args) throws IOException {
        new Main().run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    private void run(BufferedReader in) throws IOException {
        try {
            start();
            for (String line; (line = in.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                out.println("> " + line);
                boolean more;
                try {
                    // A RuntimeException ends only that command with an error line and reading
                    // continues, so a bad command (for example, tp with two numbers) does not end
                    // the run. Only quit or EOF does.
                    more = command(line.split("\\s+"));
                    out.println("ok");
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    out.println("error " + e);
                    more = true;
                }
                out.flush();
                if (!more) break;
            }
        } finally {
            // This also runs when start throws, so each resource is released only if it was made;
            // a window handle of 0 means no window was created.
            if (server != null) server.stop();
            if (window != 0) GLFW.glfwDestroyWindow(window);
            GLFW.glfwTerminate();
        }
    }

    // ----- The start -----

    private void start() {
        openWindow();
        mc = new Minecraft(new Window(window, WIDTH, HEIGHT));
        RenderSystem.initRenderer(new GpuDevice(false)); // GL's default clip depth runs -1..1
        mc.gameRenderer.setMainRenderTarget(mainTarget());
        mc.getEntityRenderDispatcher().onResourceManagerReload();
        mc.gui.setScreen(new TitleScreen());
        out.println("screen open " + screenName());
        int ticks = 0;
        // Setting TitleScreen may leave another screen in front. Ticking until TitleScreen is
        // current lets that screen finish, and the start fails after 12,000 ticks.
        while (!(mc.gui.screen() instanceof TitleScreen)) {
            if (++ticks > PRELOAD_LIMIT) throw new IllegalStateException("no title screen after " + PRELOAD_LIMIT + " ticks");
            tick();
        }
        out.println("screen open " + screenName() + " after " + ticks + " ticks");
        connect();
        out.println("ready");
        out.flush();
    }

    /** A hidden window with a GL 3.3 core context, current on this (the render) thread. */
    private void openWindow() {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW cannot start: no display (run under xvfb-run -a)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "Minecraft", 0, 0);
        if (window == 0) throw new IllegalStateException("no OpenGL 3.3 core context");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        System.err.println("GL " + GL11.glGetString(GL11.GL_VERSION) + " on " + GL11.glGetString(GL11.GL_RENDERER));
    }

    /** The main render target: a framebuffer with real color and depth textures. */
    private RenderTarget mainTarget() {
        int color = texture(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
        int depth = texture(GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);
        framebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, color, 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depth, 0);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("main framebuffer incomplete: " + status);
        return new RenderTarget(WIDTH, HEIGHT, new GlTexture("Main / Color", color), new GlTexture("Main / Depth", depth));
    }

    private static int texture(int internal, int format, int type) {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, WIDTH, HEIGHT, 0, format, type, 0L);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return id;
    }

    /** Starts an integrated server (its overworld and nether) and joins it. */
    private void connect() {
        if (mc.getConnection() != null) throw new IllegalStateException("already connected");
        if (server == null || !server.isRunning()) server = new MinecraftServer();
        mc.joinServer(server, PLAYER);
        out.println("connected " + mc.player.getId() + " " + mc.level.dimension().identifier());
    }

    // ----- Ticks and frames -----

    /** One game tick (the server's unless paused, then the client's), then one frame. */
    private void tick() {
        if (server != null && server.isRunning() && !mc.isPaused()) server.tick();
        mc.tick();
        frame();
    }

    /** Clears the main target, places the camera, renders the level (entities, hands, effects), then the GUI. */
    private void frame() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL11.glClearColor(0.47F, 0.65F, 1.0F, 1.0F);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        FxRenderer.takeDrawn();
        mc.updateCamera(PARTIAL_TICK);
        mc.gameRenderer.render(mc.getDeltaTracker(), true);
        mc.extractGui();
        passes = FxRenderer.takeDrawn();
    }

    // ----- Commands -----

    /** Runs one command; false to quit. */
    private boolean command(String[] a) {
        switch (a[0]) {
            case "key" -> {
                int action = a.length > 2 && a[2].equals("release") ? GLFW.GLFW_RELEASE : GLFW.GLFW_PRESS;
                mc.keyboardHandler.keyPress(window, action, new KeyEvent(key(arg(a, 1)), 0, 0));
            }
            case "click" -> {
                int button = switch (arg(a, 1)) {
                    case "left" -> 0;
                    case "right" -> 1;
                    default -> throw new IllegalArgumentException("click left|right");
                };
                // The press and release come in the same call with no tick between them; holdleft
                // keeps the left button down across the given number of ticks instead.
                mc.mouseHandler.onButton(button, true);
                mc.mouseHandler.onButton(button, false);
            }
            case "holdleft" -> {
                mc.mouseHandler.onButton(0, true);
                ticks(Integer.parseInt(arg(a, 1)));
                mc.mouseHandler.onButton(0, false);
            }
            case "mouse" -> {
                mc.mouseHandler.onMove(num(a, 1), num(a, 2));
                if (a.length > 3 && a[3].equals("click")) {
                    mc.mouseHandler.onButton(0, true);
                    mc.mouseHandler.onButton(0, false);
                }
            }
            case "scroll" -> mc.mouseHandler.onScroll(0, num(a, 1));
            case "tick" -> ticks(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "give" -> give(arg(a, 1));
            case "spawn" -> {
                Entity e = server.spawn(arg(a, 1), player().level(), num(a, 2), num(a, 3), num(a, 4));
                if (e == null) throw new IllegalArgumentException("unknown entity type " + a[1]);
                out.println("spawned " + e.getId() + " " + e.getType().id());
            }
            case "tp" -> player().teleportTo(num(a, 1), num(a, 2), num(a, 3));
            case "look" -> look((float) num(a, 1), (float) num(a, 2));
            case "hit" -> hit((float) num(a, 1));
            case "kill" -> player().kill(player().level());
            case "dimension" -> dimension(arg(a, 1));
            case "disconnect" -> {
                mc.disconnect();
                server.stop(); // leaving a single-player world stops its integrated server
                out.println("disconnected");
            }
            case "connect" -> connect();
            case "status" -> status();
            case "hud" -> draws("hud", mc.lastHud());
            case "screen" -> {
                out.println("screen open " + screenName());
                draws("screen", mc.lastScreen());
            }
            case "frame" -> frameReport();
            case "quit" -> {
                return false;
            }
            default -> throw new IllegalArgumentException("unknown command " + a[0]);
        }
        return true;
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** The server's player; the commands that act on it need a connection. */
    private ServerPlayer player() {
        if (mc.getConnection() == null) throw new IllegalStateException("not connected");
        return mc.getConnection().serverPlayer();
    }

    private void give(String id) {
        Identifier name = Identifier.parse(id);
        // air is mapped to Items.AIR directly. Any other id goes to the item registry and fails
        // only when the registry gives null.
        Item item = name.equals(Identifier.withDefaultNamespace("air")) ? Items.AIR : BuiltInRegistries.ITEM.getValue(name);
        if (item == null) throw new IllegalArgumentException("unknown item " + id);
        player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
    }

    /** The mouse turned the local player's view (no interpolation from the old view). */
    private void look(float yaw, float pitch) {
        var p = mc.player;
        if (p == null) throw new IllegalStateException("not connected");
        p.setYRot(yaw);
        p.setXRot(pitch);
        p.yRotO = p.getYRot();
        p.xRotO = p.getXRot();
        p.yHeadRot = p.getYRot();
    }

    /**
     * A mob's attack on the player: the nearest mob in the player's level hurts it (the hit knocks back from the
     * mob); with no mob about, a generic hit from in front of the player, then its knockback.
     */
    private void hit(float amount) {
        ServerPlayer p = player();
        ServerLevel level = p.level();
        Mob attacker = null;
        // This keeps the living Mob with the smallest squared distance to the player. Only a
        // strictly smaller distance replaces the current pick, so a tie keeps the mob found first.
        for (Entity e : level.entities()) {
            if (e instanceof Mob m && m.isAlive() && (attacker == null || m.distanceToSqr(p) < attacker.distanceToSqr(p))) attacker = m;
        }
        boolean hurt;
        if (attacker != null) {
            hurt = p.hurtServer(level, p.damageSources().mobAttack(attacker), amount);
        } else {
            hurt = p.hurtServer(level, p.damageSources().generic(), amount);
            Vec3 look = p.getLookAngle();
            if (hurt) p.knockback(0.4, look.x, look.z);
        }
        out.println(String.format(Locale.ROOT, "hit %s by %s health=%.1f", hurt ? "landed" : "blocked",
                attacker == null ? "none" : attacker.getId() + " " + attacker.getType().id(), p.getHealth()));
    }

    private void dimension(String id) {
        ServerPlayer p = player();
        for (ServerLevel level : server.getAllLevels()) {
            Identifier key = level.dimension().identifier();
            // An id matches the full key, the path, or the path with "the_" added. So
            // "minecraft:the_nether", "the_nether" and "nether" all select the nether.
            if (key.toString().equals(id) || key.getPath().equals(id) || key.getPath().equals("the_" + id)) {
                server.changeLevel(p, level);
                out.println("dimension " + key);
                return;
            }
        }
        throw new IllegalArgumentException("unknown dimension " + id);
    }

    // ----- Reports -----

    /** Players and entities (the server's, which owns them), action-bar messages, sounds and particles since the last status. */
    private void status() {
        out.println("screen open " + screenName());
        if (mc.getConnection() == null) {
            out.println("disconnected");
        } else {
            ServerPlayer p = player();
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity e : level.entities()) entity(e, level);
            }
            out.println("actionbar server " + text(p.lastOverlayMessage()));
            for (ServerLevel level : server.getAllLevels()) {
                for (var s : level.takeSounds()) {
                    out.println(String.format(Locale.ROOT, "sound server %s at=%s volume=%.2f pitch=%.2f", s.sound(),
                            vec(new Vec3(s.x(), s.y(), s.z())), s.volume(), s.pitch()));
                }
                for (var s : level.takeParticles()) {
                    out.println(String.format(Locale.ROOT, "particle server %s count=%d at=%s receivers=%d", s.particle(),
                            s.count(), vec(new Vec3(s.x(), s.y(), s.z())), s.receivers()));
                }
            }
        }
        out.println("actionbar client " + text(mc.gui.overlayMessage()));
        for (var s : mc.getSoundManager().engine().played()) {
            out.println(String.format(Locale.ROOT, "sound client %s volume=%.2f pitch=%.2f", s.getIdentifier(), s.getVolume(), s.getPitch()));
        }
        // Clearing after printing makes the next status list only the client sounds played since
        // this one.
        mc.getSoundManager().engine().clearPlayed();
        if (mc.level != null) {
            for (var s : mc.level.takeParticles()) {
                out.println("particle client " + s.particle() + " at=" + vec(new Vec3(s.x(), s.y(), s.z())));
            }
        }
    }

    private void entity(Entity e, ServerLevel level) {
        StringBuilder line = new StringBuilder(e instanceof ServerPlayer ? "player " : "entity ");
        line.append(e.getId()).append(' ').append(e instanceof ServerPlayer p ? p.getScoreboardName() : e.getType().id())
                .append(" dim=").append(level.dimension().identifier())
                .append(" pos=").append(vec(e.position())).append(" vel=").append(vec(e.getDeltaMovement()))
                .append(String.format(Locale.ROOT, " rot=%.1f,%.1f", e.getYRot(), e.getXRot()))
                .append(" ground=").append(e.onGround()).append(" gravity=").append(!e.isNoGravity())
                .append(" fire=").append(e.getRemainingFireTicks());
        if (e instanceof LivingEntity l) {
            line.append(String.format(Locale.ROOT, " health=%.2f/%.1f", l.getHealth(), l.getMaxHealth()))
                    .append(" alive=").append(l.isAlive())
                    .append(" main=").append(item(l.getItemInHand(InteractionHand.MAIN_HAND)))
                    .append(" off=").append(item(l.getItemInHand(InteractionHand.OFF_HAND)));
        }
        out.println(line);
        if (!(e instanceof LivingEntity l)) return;
        for (MobEffectInstance effect : l.getActiveEffects()) {
            out.println("effect " + e.getId() + " " + effect.getEffect().value() + " amplifier=" + effect.getAmplifier()
                    + " duration=" + effect.getDuration() + (effect.isVisible() ? "" : " hidden"));
        }
        for (AttributeInstance attribute : l.getAttributes().instances()) {
            for (AttributeModifier m : attribute.getModifiers()) {
                out.println(String.format(Locale.ROOT, "modifier %d %s %s %.4f %s value=%.4f", e.getId(),
                        attribute.getAttribute().value(), m.id(), m.amount(), m.operation(), attribute.getValue()));
            }
        }
    }

    /** What the HUD or the screen drew last frame: "<tag> <kind> [<text or sprite>] x0 y0 x1 y1 #ARGB". */
    private void draws(String tag, GuiGraphicsExtractor g) {
        if (g == null) return;
        for (GuiGraphicsExtractor.Drawn d : g.drawn()) {
            out.println(tag + " " + d.kind() + (d.what() == null ? "" : " " + d.what())
                    + String.format(Locale.ROOT, " %s %s %s %s #%08X", n(d.x0()), n(d.y0()), n(d.x1()), n(d.y1()), d.color())
                    + (d.kind().equals("gradient") ? String.format("->#%08X", d.color2()) : ""));
        }
    }

    /** What the renderer received last frame: the camera, the effect programs drawn, then every submission. */
    private void frameReport() {
        var camera = mc.gameRenderer.mainCamera();
        CameraRenderState state = mc.gameRenderer.levelRenderer().levelRenderState().cameraRenderState;
        // Forward is -Z turned by the orientation. Yaw is atan2(-x, z) wrapped into -180..180, and
        // pitch is asin(-y), clamped so rounding just past ±1 cannot give NaN. Looking along +Z
        // gives yaw 0, and looking straight down (forward y = -1) gives pitch 90. The "+ 0.0"
        // turns -0.0 into 0.0 before printing.
        Vector3f forward = state.orientation.transform(new Vector3f(0, 0, -1));
        out.println(String.format(Locale.ROOT, "camera pos=%s yaw=%.1f pitch=%.1f rot=%.4f,%.4f,%.4f,%.4f fov=%.1f detached=%s entity=%s",
                vec(state.pos), Mth.wrapDegrees(Math.toDegrees(Math.atan2(-forward.x, forward.z))) + 0.0,
                Math.toDegrees(Math.asin(Mth.clamp(-forward.y, -1, 1))) + 0.0,
                state.orientation.x, state.orientation.y, state.orientation.z, state.orientation.w, camera.fov(),
                camera.isDetached(), camera.entity() == null ? "none" : camera.entity().getId()));
        for (String pass : passes) out.println("pass " + pass);
        for (SubmitNodeStorage.Node node : mc.gameRenderer.submitNodeStorage().nodes()) {
            StringBuilder line = new StringBuilder("node [").append(node.source()).append("] ").append(node.kind())
                    .append(' ').append(node.what()).append(" type=").append(node.renderType())
                    .append(" at=").append(vec(node.origin()))
                    .append(String.format(" light=%X overlay=%d tint=#%08X outline=%d parts=%d", node.light(),
                            node.overlay(), node.tint(), node.outline(), node.parts().size()));
            for (Vector3f part : node.parts()) line.append(' ').append(vec(part));
            out.println(line);
        }
    }

    // ----- Helpers -----

    /** GLFW key code for a name: a letter, a digit, space, enter, escape, tab, backspace, shift, ctrl, f5, or an arrow (left/right/up/down). */
    private static int key(String name) {
        String k = name.toLowerCase(Locale.ROOT);
        // GLFW's letter codes and digit codes each run in one consecutive block, so an offset from
        // A or 0 gives the key; for example, "d" gives GLFW_KEY_A + 3.
        if (k.length() == 1 && k.charAt(0) >= 'a' && k.charAt(0) <= 'z') return GLFW.GLFW_KEY_A + k.charAt(0) - 'a';
        if (k.length() == 1 && Character.isDigit(k.charAt(0))) return GLFW.GLFW_KEY_0 + k.charAt(0) - '0';
        return switch (k) {
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "escape", "esc" -> GLFW.GLFW_KEY_ESCAPE;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "shift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "ctrl" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case "f5" -> GLFW.GLFW_KEY_F5;
            case "left" -> GLFW.GLFW_KEY_LEFT;
            case "right" -> GLFW.GLFW_KEY_RIGHT;
            case "up" -> GLFW.GLFW_KEY_UP;
            case "down" -> GLFW.GLFW_KEY_DOWN;
            default -> throw new IllegalArgumentException("unknown key " + name);
        };
    }

    private String screenName() {
        return mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getSimpleName();
    }

    private static String arg(String[] a, int i) {
        if (i >= a.length) throw new IllegalArgumentException(a[0] + ": missing argument " + i);
        return a[i];
    }

    private static double num(String[] a, int i) {
        return Double.parseDouble(arg(a, i));
    }

    private static String item(ItemStack stack) {
        return stack.isEmpty() ? "empty" : stack.getItem().toString();
    }

    private static String text(Component c) {
        return c == null ? "none" : "\"" + c.getString() + "\"";
    }

    private static String vec(Vec3 v) {
        return String.format(Locale.ROOT, "%.3f,%.3f,%.3f", v.x, v.y, v.z);
    }

    private static String vec(Vector3f v) {
        return String.format(Locale.ROOT, "%.3f,%.3f,%.3f", v.x, v.y, v.z);
    }

    /** A GUI coordinate: whole numbers plain, others to one decimal. */
    private static String n(float v) {
        // For example, 12.0 prints as "12" and 12.25 prints as "12.3".
        return v == Math.rint(v) ? Integer.toString((int) v) : String.format(Locale.ROOT, "%.1f", v);
    }
}
