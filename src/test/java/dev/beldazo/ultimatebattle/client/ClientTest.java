/*
 * A base class for client tests. join() builds a server and a client joined to it, stop() tears
 * both down after every test, and gl() creates one hidden GL context shared by the tests that
 * touch textures.
 */
package dev.beldazo.ultimatebattle.client;

import static org.lwjgl.glfw.GLFW.*;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.lwjgl.opengl.GL;

/** Shared set-up: a client joined to a fresh server, one GL context (the config dir is target/test-config, set in pom.xml). */
abstract class ClientTest {
    /**
     * Holds 0 until gl() succeeds. It is static, so the context outlives single tests and is
     * reused for the rest of the JVM.
     */
    private static long window;
    MinecraftServer server;
    Minecraft mc;

    /** A client joined to a fresh server as "Tester". */
    Minecraft join() {
        server = new MinecraftServer();
        mc = new Minecraft(new Window(0, 854, 480));
        mc.joinServer(server, "Tester");
        return mc;
    }

    @AfterEach
    void stop() {
        // The null checks cover tests that never called join().
        if (mc != null) mc.disconnect();
        if (server != null) server.stop();
    }

    /** A hidden GLFW window with a GL 3.3 core context, current on this thread (once per JVM; needs a display: xvfb-run). */
    static void gl() {
        // Returns at once once a window exists, so every test may call gl().
        if (window != 0) return;
        if (!glfwInit()) throw new IllegalStateException("GLFW could not start: run the tests under xvfb-run");
        glfwDefaultWindowHints();
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
        window = glfwCreateWindow(64, 64, "test", 0, 0);
        if (window == 0) throw new IllegalStateException("no GL 3.3 core context");
        glfwMakeContextCurrent(window);
        // Loads LWJGL's GL function pointers for the current context; GL calls made before this
        // fail.
        GL.createCapabilities();
    }
}
