/*
 * Builds full-screen OpenGL programs from a fixed vertex shader and a fragment shader assembled
 * from class-path resources. begin reads the sources, starts compiling and linking, and returns a
 * Pending. The caller polls ready and then calls finish, which checks status, frees the shader
 * objects and wraps the program, or calls discard to drop it. The wrapper's constructor records
 * sampler locations by type, and location caches name lookups. Background-compile support is
 * probed once and kept in a static field.
 */
package dev.beldazo.ultimatebattle.client.fx;

import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.opengl.ARBParallelShaderCompile;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.opengl.KHRParallelShaderCompile;
import org.lwjgl.system.MemoryStack;

/** One full-screen shader: vertex + one fragment, uniform locations cached. */
final class ShaderProgram {

    /**
     * One oversized triangle covers the screen without a vertex buffer: gl_VertexID 0, 1 and 2
     * pick (-1,-1), (3,-1) and (-1,3), and position * 0.5 + 0.5 maps the visible -1..1 square onto
     * 0..1 texture coordinates while the rest is clipped.
     */
    private static final String VERTEX = """
#version 150
out vec2 texCoord;
void main() {
    vec2 positions[3] = vec2[](vec2(-1.0, -1.0), vec2(3.0, -1.0), vec2(-1.0, 3.0));
    vec2 position = positions[gl_VertexID];
    gl_Position = vec4(position, 0.0, 1.0);
    texCoord = position * 0.5 + 0.5;
}
""";

    final int id;
    private final Map<String, Integer> locations = new HashMap<>();
    final int[] samplers2D;
    final int[] samplers3D;

    private ShaderProgram(int id) {
        this.id = id;
        List<Integer> tex2D = new ArrayList<>();
        List<Integer> tex3D = new ArrayList<>();
        // glGetActiveUniform writes each uniform's type into type and returns its name, which is
        // then resolved to a location.
        int uniforms = GL20.glGetProgrami(id, GL20.GL_ACTIVE_UNIFORMS);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            for (int i = 0; i < uniforms; i++) {
                int location = GL20.glGetUniformLocation(
                        id, GL20.glGetActiveUniform(id, i, size, type));
                // A negative location means the name has no location of its own, so it can't be
                // bound as a sampler.
                if (location < 0) {
                    continue;
                }
                if (type.get(0) == GL20.GL_SAMPLER_2D) {
                    tex2D.add(location);
                } else if (type.get(0) == GL20.GL_SAMPLER_3D) {
                    tex3D.add(location);
                }
            }
        }
        samplers2D = tex2D.stream().mapToInt(Integer::intValue).toArray();
        samplers3D = tex3D.stream().mapToInt(Integer::intValue).toArray();
    }

    int location(String name) {
        // Every lookup is cached, including -1 for a name the program lacks, so the driver is
        // asked about each name only once.
        return locations.computeIfAbsent(name, n -> GL20.glGetUniformLocation(id, n)).intValue();
    }

    void close() {
        GL20.glDeleteProgram(id);
    }

    private static Boolean parallel;

    /** Parallel compilation detected once; gates every completion poll. */
    static boolean parallel() {
        if (parallel == null) {
            GLCapabilities caps = GL.getCapabilities();
            if (caps.GL_KHR_parallel_shader_compile) {
                // -1 passes all bits set, which the extension takes as letting the driver choose
                // its thread count; KHR is preferred when both extensions exist.
                KHRParallelShaderCompile.glMaxShaderCompilerThreadsKHR(-1);
                parallel = true;
            } else if (caps.GL_ARB_parallel_shader_compile) {
                ARBParallelShaderCompile.glMaxShaderCompilerThreadsARB(-1);
                parallel = true;
            } else {
                parallel = false;
            }
        }
        return parallel;
    }

    private static final int COMPLETION_STATUS = 0x91B1;

    /** A program whose compile/link were started but not yet reaped. */
    static final class Pending {
        final String name;
        final int vertex;
        final int fragment;
        final int program;
        final long started;

        Pending(String name, int vertex, int fragment, int program, long started) {
            this.started = started;
            this.name = name;
            this.vertex = vertex;
            this.fragment = fragment;
            this.program = program;
        }

        /** True once the driver finished compiling — or instantly without parallel
         *  shader compilation, where linking is known complete the moment
         *  {@link #begin} returned. */
        boolean ready() {
            // Without background compilation true is returned at once. With it, the completion
            // query is checked instead of the link status, so this poll does not block.
            return !parallel() || GL20.glGetProgrami(program, COMPLETION_STATUS) != GL20.GL_FALSE;
        }

        /** Gather compile/link results, free the shader objects, wrap the program. */
        ShaderProgram finish() {
            // Vertex, fragment and link status are checked in that order, so the first failure's
            // info log (up to 32768 characters) becomes the exception message.
            try {
                check(vertex, name + ".vsh");
                check(fragment, name + ".fsh");
                if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL20.GL_FALSE) {
                    String log = GL20.glGetProgramInfoLog(program, 32768);
                    GL20.glDeleteProgram(program);
                    throw new IllegalStateException(name + " link failed: " + log);
                }
                return new ShaderProgram(program);
            } finally {
                // after linking the shader objects are no longer needed
                GL20.glDetachShader(program, vertex);
                GL20.glDetachShader(program, fragment);
                GL20.glDeleteShader(vertex);
                GL20.glDeleteShader(fragment);
            }
        }

        /** Free everything without waiting. */
        void discard() {
            // No status is queried, so a compile still running in the background is not waited on.
            GL20.glDeleteShader(vertex);
            GL20.glDeleteShader(fragment);
            GL20.glDeleteProgram(program);
        }
    }

    /** Start compiling; the fragment source is {@code common.glsl} followed by the preset
     *  file body. With parallel compilation the link runs in the background from here and
     *  is polled, not blocked on, at {@link Pending#ready}. */
    static Pending begin(String name) throws IOException {
        long started = System.nanoTime();
        parallel(); // probe the parallel-compile capability once
        String fragment = read("common.glsl") + "\n#line 1 1\n" + includes(read(name + ".fsh"));
        int vertex = start(GL20.GL_VERTEX_SHADER, VERTEX);
        int fragmentShader = start(GL20.GL_FRAGMENT_SHADER, fragment);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertex);
        GL20.glAttachShader(program, fragmentShader);
        // Output bindings only take effect at link time, so they must come before glLinkProgram.
        GL30.glBindFragDataLocation(program, 0, "fragColor"); // main target
        GL30.glBindFragDataLocation(program, 1, "fragAux"); // aux target
        GL20.glLinkProgram(program);
        return new Pending(name, vertex, fragmentShader, program, started);
    }

    /**
     * Replace {@code #include "file.glsl"} lines with the named file's contents.
     */
    private static String includes(String source) throws IOException {
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps trailing empty strings, so blank final lines survive; each line gets
        // its newline back.
        for (String line : source.split("\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#include \"") && trimmed.endsWith("\"")) {
                // Skips the ten characters of #include, a space and the opening quote, then drops
                // the closing quote, so #include "noise.glsl" reads noise.glsl under ROOT; the
                // inserted text is not scanned for further includes.
                out.append(read(trimmed.substring(10, trimmed.length() - 1))).append('\n');
            } else {
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    private static final String ROOT = "/assets/ultimate_battle/shaders/fx/";

    private static String read(String path) throws IOException {
        try (InputStream stream = ShaderProgram.class.getResourceAsStream(ROOT + path)) {
            if (stream == null) {
                throw new IOException("missing shader " + path);
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int start(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        // Compile status is left for finish, so a background compile is not forced to complete
        // here.
        GL20.glCompileShader(shader);
        return shader;
    }

    private static void check(int shader, String name) {
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL20.GL_FALSE) {
            throw new IllegalStateException(name + " compile failed: "
                    + GL20.glGetShaderInfoLog(shader, 32768));
        }
    }
}
