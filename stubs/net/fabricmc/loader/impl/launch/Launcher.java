// Stand-in for the host (Fabric Loader): the start. Boots the real Mixin library, reads fabric.mod.json, calls the mod's
// entrypoints through the game class loader, then hands over to the game part of the start.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
    private static ClassLoader game;

    private Launcher() {}

    public static void main(String[] args) {
        startGame(launch(), args);
    }

    /**
     * Loader part of the start, once per JVM (Mixin bootstraps once): Mixin with the mod's configs on the CLIENT side
     * in its DEFAULT phase, every mixin applied (a target that doesn't match fails here), then the {@code main} and
     * {@code client} entrypoints. Returns the game class loader.
     */
    public static synchronized ClassLoader launch() {
        if (game != null) return game;
        System.getProperties().putIfAbsent("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        StandInMixinService service = (StandInMixinService) MixinService.getService();
        JsonObject mod = readModJson();
        // The side is always CLIENT here, while Fabric Loader sets CLIENT or SERVER to match the
        // environment it launches in.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        service.gotoPhase(MixinEnvironment.Phase.DEFAULT);
        MixinEnvironment env = MixinEnvironment.getCurrentEnvironment();
        service.transformer().couldTransformClass(env, Launcher.class.getName()); // makes Mixin select the configs
        service.transformer().audit(env); // loads every mixin target now, so every mixin is applied (or fails) at the start
        game = service.loader;
        Thread.currentThread().setContextClassLoader(game);
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        run(entrypoints, "main", "net.fabricmc.api.ModInitializer", "onInitialize");
        // No preLaunch or server entrypoints are ever run here, whereas Fabric Loader calls
        // preLaunch ones before the game starts and server ones on a dedicated server.
        run(entrypoints, "client", "net.fabricmc.api.ClientModInitializer", "onInitializeClient");
        return game;
    }

    /** The game part of the start (GL context, game, frames, commands): the game's own main, loaded through {@code game}. */
    static void startGame(ClassLoader game, String[] args) {
        try {
            Class.forName("net.minecraft.client.main.Main", true, game).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start the game", e);
        }
    }

    /** The first fabric.mod.json on the classpath. */
    private static JsonObject readModJson() {
        // Only this one fabric.mod.json is read, so only one mod's mixin configs and entrypoints
        // load, whereas Fabric Loader gathers them from every mod.
        try (InputStream in = StandInMixinService.APP.getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("No fabric.mod.json on the classpath");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Instantiates each entrypoint class of {@code key} in the game loader and calls the API interface's method on it. */
    private static void run(JsonObject entrypoints, String key, String api, String method) {
        if (entrypoints == null || !entrypoints.has(key)) return;
        try {
            Method call = game.loadClass(api).getMethod(method);
            for (JsonElement name : entrypoints.getAsJsonArray(key)) {
                call.invoke(Class.forName(name.getAsString(), true, game).getDeclaredConstructor().newInstance());
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call the " + key + " entrypoints", e);
        }
    }
}
