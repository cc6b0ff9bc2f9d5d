/*
 * Applies a chain of full-screen shader passes to the game's main render target and writes the
 * result back into its color texture. render first copies color and depth into snapshot textures.
 * It then draws each pass, alternating between two full-size RGBA8 targets, or writing into a
 * half-size target with two outputs. It can then run a five-level bloom chain and composite
 * everything into the main color texture. Programs are compiled by name through warm, poll and
 * program, and a name that fails to build is remembered as broken until clearPrograms. The
 * bindings, toggles and masks that render changes are saved by GlState first and restored in a
 * finally block.
 */
package dev.beldazo.ultimatebattle.client.fx;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.beldazo.ultimatebattle.UltimateBattle;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

public final class FxRenderer {
    /**
     * Number of bloom mip levels, where level i is the screen size shifted right by i + 1. For
     * 1920x1080, level 0 is 960x540 and level 4 is 60x33.
     */
    private static final int BLOOM_LEVELS = 5;
    /**
     * Texture units 0 to 15, whose 2D, 3D and sampler bindings GlState saves and restores, and
     * which render clears of sampler objects.
     */
    private static final int UNITS = 16;

    /** Programs the last render call drew, in order (kept to one call, so it never grows): the host's frame report reads them. */
    private static final List<String> DRAWN = new ArrayList<>();
    /**
     * A name is in at most one of programs, broken and pending, because warm checks all three and
     * finish moves a removed pending entry into programs or broken.
     */
    private final Map<String, ShaderProgram> programs = new HashMap<>();
    private final Set<String> broken = new HashSet<>();
    private final Map<String, ShaderProgram.Pending> pending = new HashMap<>();
    /**
     * Reused for every matrix upload in setMatrix, so no buffer is allocated per uniform.
     */
    private final FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
    private final Binder binder = new Binder();
    /**
     * Must stay equal to the GL_TEXTURE15 used in bind; Binder hands out extra units only below
     * this index.
     */
    private static final int BLANK_3D_UNIT = 15;

    // A 1x1 3D texture for 3D samplers that have nothing else bound.
    private int blank3D;

    /**
     * Created once, on first use. The texture is bound on whichever unit is active, which bind
     * sets to unit 15 first. The pixel unpack buffer is unbound so the direct byte buffer is read
     * from client memory, then rebound. Alignment 1 is needed for the single one-byte row, and is
     * set back to 4 afterwards.
     */
    private int blank3D() {
        if (blank3D == 0) {
            blank3D = GL11.glGenTextures();
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, blank3D);
            int pbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL30.GL_R8, 1, 1, 1, 0, GL11.GL_RED,
                    GL11.GL_UNSIGNED_BYTE, BufferUtils.createByteBuffer(4));
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        }
        return blank3D;
    }

    // Ping-pong buffers for full-resolution passes.
    private final int[] pingFbo = new int[2];
    private final int[] pingTex = new int[2];
    // Bloom mip chain: half-float targets, downsampled level by level and then upsampled back.
    private final int[] downFbo = new int[BLOOM_LEVELS];
    private final int[] downTex = new int[BLOOM_LEVELS];
    private final int[] upFbo = new int[BLOOM_LEVELS];
    private final int[] upTex = new int[BLOOM_LEVELS];
    private final int[][] size = new int[BLOOM_LEVELS][2];
    /**
     * outFbo wraps the main color texture, snapFbo holds snapColor and snapDepth, and halfFbo
     * writes halfTex and halfAux as two color attachments.
     */
    private int vao, outFbo, snapFbo, snapColor, snapDepth, halfFbo, halfTex, halfAux, halfWidth, halfHeight;
    private int depthSampler;
    /**
     * Size and depth internal format the targets were last allocated for; all start at 0, so the
     * first ensure with a nonzero size allocates.
     */
    private int width, height, depthFormat;
    /**
     * Origin for Binder.pos; replaced at the start of each render.
     */
    private Vec3 camera = Vec3.ZERO;

    public void render(List<Pass> passes, ScreenFx fx, Matrix4f projection, Matrix4f view, Vec3 camera, float time) {
        // Cleared before the early return below, so a frame that draws nothing reports an empty
        // list.
        DRAWN.clear();
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // Only GL-backed color and depth textures can be post-processed.
        if (!(main.getColorTexture() instanceof GlTexture color) || !(main.getDepthTexture() instanceof GlTexture depth)) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        this.camera = camera;
        // Captured before any state changes; the finally block restores it whether the passes
        // succeed or throw.
        GlState state = GlState.capture();
        try {
            // Must run before snapshot: it creates and sizes the targets and points outFbo at this
            // frame's color texture.
            ensure(main.width, main.height, color.glId(), depth.glId());
            snapshot(depth.glId());
            // Fixed state for full-screen draws: no depth test or writes, no blending, culling or
            // scissor, and every color channel written.
            GL11.glViewport(0, 0, width, height);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            // Sampler objects left by other code would override the filtering of the textures
            // bound below, so all sixteen units are cleared.
            for (int unit = 0; unit < UNITS; unit++) {
                GL33.glBindSampler(unit, 0);
            }
            // The VAO has no vertex attributes set up, so each three-vertex draw relies on the
            // vertex shader alone to place its triangle.
            GL30.glBindVertexArray(vao);

            // Computed once per frame and shared by every bind. The copies leave the caller's
            // matrices unchanged.
            Matrix4f invProjection = new Matrix4f(projection).invert();
            Matrix4f invView = new Matrix4f(view).invert();
            Matrix4f viewProjection = new Matrix4f(projection).mul(view);

            int source = snapColor; // Passes read the snapshot until one of them has drawn.
            // Index of the ping-pong target the next full-resolution pass writes to.
            int ping = 0;
            for (Pass item : passes) {
                ShaderProgram program = program(item.program());
                // Programs that are broken or failed to build are skipped without being recorded.
                if (program == null) {
                    continue;
                }
                DRAWN.add(item.half() ? item.program() + "@half" : item.program());
                // Half passes write both halfFbo attachments at half size, then restore the full
                // viewport. They do not change source or ping, so the next pass still reads the
                // same input, and later passes see this output through units 4 and 5.
                if (item.half()) {
                    GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, halfFbo);
                    GL11.glViewport(0, 0, halfWidth, halfHeight);
                    // bind sets OutSize to the full size, so it is overridden right after for the
                    // half target.
                    bind(program, source, invProjection, invView, viewProjection, time);
                    binder.f2("OutSize", halfWidth, halfHeight);
                    binder.f1("FirstPass", 1);
                    binder.f1("Loops", 1);
                    // Setup runs after the defaults, so a pass can override FirstPass, Loops or
                    // any other uniform set above.
                    item.setup().accept(binder);
                    GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
                    GL11.glViewport(0, 0, width, height);
                    continue;
                }
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, pingFbo[ping]);
                bind(program, source, invProjection, invView, viewProjection, time);
                // FirstPass is 1 only while the pass still reads the snapshot, meaning no
                // full-resolution pass has drawn yet.
                binder.f1("FirstPass", source == snapColor ? 1 : 0);
                binder.f1("Loops", 1);
                item.setup().accept(binder);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
                // The texture just written becomes the next input, and ping flips between 0 and 1.
                source = pingTex[ping];
                ping = ping ^ 1;
            }

            // Bloom runs only if a full-resolution pass drew and the strength is above 0.001;
            // half-only frames never bloom. A 0 result also disables Bloom in the composite.
            int bloom = source != snapColor && fx.bloom > 0.001f
                    ? bloom(source, invProjection, invView, viewProjection, time) : 0;
            ShaderProgram composite = program("composite");
            // The composite writes into the main color texture while reading the snapshot or a
            // ping texture, so it never samples its own target.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, outFbo);
            GL11.glViewport(0, 0, width, height);
            if (composite != null) {
                DRAWN.add("composite");
                bind(composite, source, invProjection, invView, viewProjection, time);
                // Unit 2 is free after bind; when bloom is 0, texture 0 is bound there.
                unit(2, bloom, "BloomSampler");
                binder.f1("HasFx", source == snapColor ? 0 : 1);
                binder.f1("Bloom", bloom != 0 ? fx.bloom : 0);
                binder.f4("Flash", fx.flashR, fx.flashG, fx.flashB, fx.flash);
                binder.f4("Vignette", fx.vignetteR, fx.vignetteG, fx.vignetteB, fx.vignette);
                binder.f4("Impact", fx.impact, fx.impactMode, fx.impactX, fx.impactY);
                binder.f4("Speed", fx.speed, fx.speedX, fx.speedY, 0);
                binder.f4("Zoom", fx.zoomBlur, fx.zoomX, fx.zoomY, 0);
                binder.f4("Grade", fx.desaturate, fx.contrast, fx.grain, fx.aberration);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            } else if (source != snapColor) {
                // The last write went to ping ^ 1. For two passes, the first writes target 0 and
                // the second writes target 1, leaving ping at 0, so target 1 is blitted.
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, pingFbo[ping ^ 1]);
                GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT,
                        GL11.GL_NEAREST);
            }
        } catch (RuntimeException exception) {
            // Only runtime exceptions are logged here, including incomplete-framebuffer errors
            // from check; the frame then continues with the restored state.
            UltimateBattle.LOGGER.error("Ultimate Battle post-processing failed", exception);
        } finally {
            state.restore();
        }
    }

    /** The names of the programs the last render call drew ("name@half" for half-resolution passes), then forgets them. */
    public static List<String> takeDrawn() {
        // The copy is unmodifiable, and clearing means a second call before the next render
        // returns an empty list.
        List<String> drawn = List.copyOf(DRAWN);
        DRAWN.clear();
        return drawn;
    }

    /** Returns the final combined bloom color texture, or 0 if bloom did not run. */
    private int bloom(int input, Matrix4f invProjection, Matrix4f invView, Matrix4f viewProjection, float time) {
        // Downsamples input through all five levels, then upsamples from the smallest back to
        // level 0. Each up step blends the previous result with the same-size down level. With
        // five levels, up levels 3 to 0 are written: level 3 reads downTex[4] plus downTex[3]. The
        // result is upTex[0], at half screen size. A missing bloom_down or bloom_up program
        // disables bloom.
        ShaderProgram down = program("bloom_down");
        ShaderProgram up = program("bloom_up");
        if (down == null || up == null) {
            return 0;
        }
        // Recorded once for the whole chain, not per level.
        DRAWN.add("bloom");
        // Each down level reads the previous one, and level 0 reads input. TexelSize describes the
        // texture being read, not the target.
        int source = input;
        int sourceWidth = width;
        int sourceHeight = height;
        for (int level = 0; level < BLOOM_LEVELS; level++) {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, downFbo[level]);
            GL11.glViewport(0, 0, size[level][0], size[level][1]);
            bind(down, source, invProjection, invView, viewProjection, time);
            binder.f2("TexelSize", 1f / sourceWidth, 1f / sourceHeight);
            // Only the first downsample reads the full-resolution image, so only it gets the
            // prefilter flag.
            binder.f1("Prefilter", level == 0 ? 1 : 0);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            source = downTex[level];
            sourceWidth = size[level][0];
            sourceHeight = size[level][1];
        }
        // Starts one level above the smallest, because downTex[4] itself is the starting source;
        // upTex[4] is allocated but never written.
        for (int level = BLOOM_LEVELS - 2; level >= 0; level--) {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, upFbo[level]);
            GL11.glViewport(0, 0, size[level][0], size[level][1]);
            bind(up, source, invProjection, invView, viewProjection, time);
            // Unit 2 is the slot bind leaves free; bind uses 0, 1, 3, 4 and 5.
            unit(2, downTex[level], "AuxSampler");
            binder.f2("TexelSize", 1f / sourceWidth, 1f / sourceHeight);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            source = upTex[level];
            sourceWidth = size[level][0];
            sourceHeight = size[level][1];
        }
        // Later draws into full-size targets need the full viewport back.
        GL11.glViewport(0, 0, width, height);
        return source;
    }

    /**
     * Makes the program current and binds inputs shared by every pass. Unit 0 holds input
     * (DiffuseSampler), 1 the snapshot depth, 2 is left for unit(), 3 the color snapshot, 4 and 5
     * the half-size outputs, 6 to 14 extra textures from Binder, and 15 the blank 3D texture.
     * Resetting binder.unit to 6 lets each pass reuse the extra units.
     */
    private void bind(ShaderProgram program, int input, Matrix4f invProjection, Matrix4f invView,
            Matrix4f viewProjection, float time) {
        GL20.glUseProgram(program.id);
        binder.program = program;
        binder.unit = 6;
        // 2D samplers point at unit 0 until a pass assigns them a texture.
        for (int location : program.samplers2D) {
            GL20.glUniform1i(location, 0);
        }
        // 3D samplers read the blank 3D texture on the last unit.
        if (program.samplers3D.length > 0) {
            // The blank 3D texture must sit on unit 15 to match BLANK_3D_UNIT.
            GL13.glActiveTexture(GL13.GL_TEXTURE15);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, blank3D());
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            for (int location : program.samplers3D) {
                GL20.glUniform1i(location, BLANK_3D_UNIT);
            }
        }
        // Unit 0 is reselected because the 3D branch may have left unit 15 active, and the input
        // must land on unit 0.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, input);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, snapDepth);
        // The color snapshot taken before post-processing.
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, snapColor);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        set1i(program.location("DiffuseSampler"), 0);
        set1i(program.location("DepthSampler"), 1);
        set1i(program.location("SceneSampler"), 3);
        GL13.glActiveTexture(GL13.GL_TEXTURE4);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, halfTex);
        GL13.glActiveTexture(GL13.GL_TEXTURE5);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, halfAux);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        set1i(program.location("HalfSampler"), 4);
        set1i(program.location("HalfAux"), 5);
        setMatrix(program.location("InvProj"), invProjection);
        setMatrix(program.location("InvView"), invView);
        setMatrix(program.location("ViewProj"), viewProjection);
        binder.f2("OutSize", width, height);
        binder.f1("GTime", time);
        // Tells shaders whether the device's clip-space depth runs from 0 to 1 instead of -1 to 1.
        binder.f1("DepthZeroToOne", RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1 : 0);
    }

    /**
     * Binds a 2D texture to a fixed unit and points the named sampler at it. It uses
     * binder.program, so it must follow bind. Unit 0 is left active.
     */
    private void unit(int index, int texture, String name) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + index);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        set1i(binder.program.location(name), index);
    }

    /**
     * Returns the cached program, or null for a broken name. Otherwise it starts a compile and
     * finishes it right away, blocking this frame. It returns null when warm could not even begin
     * one, since that marks the name broken and leaves nothing pending.
     */
    private ShaderProgram program(String name) {
        ShaderProgram loaded = programs.get(name);
        if (loaded != null || broken.contains(name)) {
            return loaded;
        }
        warm(name);
        // The program is needed now, so wait for its compile to finish.
        ShaderProgram.Pending rebuilt = pending.remove(name);
        if (rebuilt != null) {
            return finish(rebuilt);
        }
        return null;
    }

    /**
     * Turns a started compile into a cached program, or marks the name broken so no later call
     * retries it. Only the exception message is logged. The time logged runs from when the compile
     * began, not from this call.
     */
    private ShaderProgram finish(ShaderProgram.Pending item) {
        try {
            ShaderProgram built = item.finish();
            programs.put(item.name, built);
            long milliseconds = (System.nanoTime() - item.started) / 1_000_000L;
            UltimateBattle.LOGGER.info("Compiled fight shader {} in {} ms", item.name, milliseconds);
            return built;
        } catch (Exception exception) {
            broken.add(item.name);
            UltimateBattle.LOGGER.error("Could not build fight shader {}: {}", item.name, exception.getMessage());
            return null;
        }
    }

    /**
     * Drains compiles that finished in the background.
     */
    public void poll() {
        // Items that are not ready stay pending for a later call. An item is removed through the
        // iterator before finishing, which is safe because finish never touches pending.
        if (pending.isEmpty()) {
            return;
        }
        Iterator<ShaderProgram.Pending> iterator = pending.values().iterator();
        while (iterator.hasNext()) {
            ShaderProgram.Pending item = iterator.next();
            if (!item.ready()) {
                continue;
            }
            iterator.remove();
            finish(item);
        }
    }

    /** Settled means usable or permanently broken; either way the effect stops waiting. */
    public boolean settled(String name) {
        // A name still compiling is not settled, and neither is one never warmed.
        return programs.containsKey(name) || broken.contains(name);
    }

    public boolean ready(String name) {
        // False for names that are pending, broken or never requested.
        return programs.containsKey(name);
    }

    public boolean parallel() {
        return ShaderProgram.parallel();
    }

    /**
     * Starts compiling a program without waiting for it; {@link #poll()} finishes it once it is ready.
     */
    public void warm(String name) {
        // A no-op for any name already cached, broken or compiling. If begin throws, the name is
        // marked broken at once, so program() later returns null without retrying.
        if (programs.containsKey(name) || broken.contains(name) || pending.containsKey(name)) {
            return;
        }
        try {
            pending.put(name, ShaderProgram.begin(name));
        } catch (Exception exception) {
            broken.add(name);
            UltimateBattle.LOGGER.error("Could not build fight shader {}: {}", name, exception.getMessage());
        }
    }

    public void clearPrograms() {
        // Pending compiles are discarded and built programs closed. Forgetting broken names lets
        // the next warm or program call retry every name.
        pending.values().forEach(ShaderProgram.Pending::discard);
        pending.clear();
        programs.values().forEach(ShaderProgram::close);
        programs.clear();
        broken.clear();
    }

    /**
     * Creates every GL object once, reallocates the targets when size or depth format changes, and
     * attaches this frame's color texture to outFbo. An incomplete framebuffer throws from check.
     * The unpack buffer binding is restored in the finally block either way.
     */
    private void ensure(int newWidth, int newHeight, int colorId, int depthId) {
        // Texture allocations pass a null pointer, which a bound unpack buffer would read as an offset.
        int previousUnpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        try {
        // vao == 0 marks that nothing in this block has been created yet.
        if (vao == 0) {
            vao = GL30.glGenVertexArrays();
            for (int index = 0; index < 2; index++) {
                pingFbo[index] = GL30.glGenFramebuffers();
                pingTex[index] = GL11.glGenTextures();
            }
            for (int index = 0; index < BLOOM_LEVELS; index++) {
                downFbo[index] = GL30.glGenFramebuffers();
                downTex[index] = GL11.glGenTextures();
                upFbo[index] = GL30.glGenFramebuffers();
                upTex[index] = GL11.glGenTextures();
            }
            outFbo = GL30.glGenFramebuffers();
            snapFbo = GL30.glGenFramebuffers();
            halfFbo = GL30.glGenFramebuffers();
            halfTex = GL11.glGenTextures();
            halfAux = GL11.glGenTextures();
            snapColor = GL11.glGenTextures();
            snapDepth = GL11.glGenTextures();
            // Nearest-filtered, clamped sampler for reading the live depth texture.
            depthSampler = GL33.glGenSamplers();
            GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_EDGE);
            GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_EDGE);
            GL33.glSamplerParameteri(depthSampler, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
        }
        // The depth texture is bound on the active unit only to read its internal format; GlState
        // restores that unit's binding afterwards.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthId);
        int nextFormat = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
        // For example, resizing from 1920x1080 to 1280x720, or a depth format change in the main
        // target, reallocates every target.
        if (newWidth != width || newHeight != height || nextFormat != depthFormat) {
            // Reallocate whenever the size or the main target's depth format changes.
            width = newWidth;
            height = newHeight;
            depthFormat = nextFormat;
            allocate();
        }
        // outFbo is reattached on every call, so it always wraps the color texture passed in this
        // frame.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, outFbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorId, 0);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        check("output");
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousUnpack);
        }
    }

    private void allocate() {
        // The ping targets match the screen size in RGBA8; bloom and half targets use half floats.
        for (int index = 0; index < 2; index++) {
            texture(pingTex[index], width, height, GL30.GL_RGBA8, GL11.GL_UNSIGNED_BYTE);
            attach(pingFbo[index], pingTex[index]);
        }
        for (int index = 0; index < BLOOM_LEVELS; index++) {
            // Each level halves the previous one and is clamped to at least 1 pixel. A
            // 20-pixel-wide screen gives 10, 5, 2, 1 and then 1, since 20 >> 5 is 0.
            int levelWidth = Math.max(1, width >> (index + 1));
            int levelHeight = Math.max(1, height >> (index + 1));
            size[index][0] = levelWidth;
            size[index][1] = levelHeight;
            texture(downTex[index], levelWidth, levelHeight, GL30.GL_RGBA16F, GL11.GL_FLOAT);
            attach(downFbo[index], downTex[index]);
            texture(upTex[index], levelWidth, levelHeight, GL30.GL_RGBA16F, GL11.GL_FLOAT);
            attach(upFbo[index], upTex[index]);
        }
        // For positive sizes, width / 2 equals width >> 1, so the half target matches bloom level
        // 0. For example, 1921x1081 gives 960x540.
        halfWidth = Math.max(1, width / 2);
        halfHeight = Math.max(1, height / 2);
        texture(halfTex, halfWidth, halfHeight, GL30.GL_RGBA16F, GL11.GL_FLOAT);
        texture(halfAux, halfWidth, halfHeight, GL30.GL_RGBA16F, GL11.GL_FLOAT);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, halfFbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, halfTex, 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0 + 1, GL11.GL_TEXTURE_2D, halfAux, 0);
        // Both attachments are enabled as draw buffers, so a half pass writes its first output to
        // halfTex and its second to halfAux.
        GL20.glDrawBuffers(new int[] {GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT0 + 1});
        check("half");
        texture(snapColor, width, height, GL30.GL_RGBA8, GL11.GL_UNSIGNED_BYTE);
        // The snapshot depth keeps the main target's format when it is a known depth format,
        // otherwise it falls back to 32-bit float depth.
        boolean combined = isDepthStencil(depthFormat);
        int format = switch (depthFormat) {
            case GL14.GL_DEPTH_COMPONENT16, GL14.GL_DEPTH_COMPONENT24, GL14.GL_DEPTH_COMPONENT32,
                    GL30.GL_DEPTH24_STENCIL8, GL30.GL_DEPTH_COMPONENT32F, GL30.GL_DEPTH32F_STENCIL8 -> depthFormat;
            default -> GL30.GL_DEPTH_COMPONENT32F;
        };
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, snapDepth);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
        // Packed depth-stencil formats need the DEPTH_STENCIL pixel format with a matching packed
        // type. The 0L pointer only reserves storage, which works because ensure unbound the
        // unpack buffer.
        if (combined) {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format, width, height, 0, GL30.GL_DEPTH_STENCIL,
                    format == GL30.GL_DEPTH32F_STENCIL8 ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV
                            : GL30.GL_UNSIGNED_INT_24_8, 0L);
        } else {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format, width, height, 0,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
        }
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, snapFbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, snapColor, 0);
        // The depth texture goes to the attachment point matching its format.
        attachDepth(snapDepth, combined);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        check("snapshot");
    }

    /**
     * Captures color and depth before the first post pass: color is blitted, depth is written
     * by the depth_copy program.
     */
    private void snapshot(int depthTexture) {
        // snapFbo stays bound as the draw framebuffer after the blit, so the depth draw below
        // writes into snapDepth. With color writes off and the depth test set to ALWAYS, every
        // covered pixel takes the depth the program outputs. Without a depth_copy program,
        // snapDepth is left as it was.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, outFbo);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, snapFbo);
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        ShaderProgram copy = program("depth_copy");
        if (copy == null) {
            return;
        }
        // GlState does not record the depth function, so it is saved and restored here.
        int previousDepthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        GL11.glViewport(0, 0, width, height);
        GL11.glColorMask(false, false, false, false);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_ALWAYS);
        GL11.glDepthMask(true);
        GL20.glUseProgram(copy.id);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
        // The sampler overrides the depth texture's own parameters for this pass only.
        GL33.glBindSampler(1, depthSampler);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        set1i(copy.location("DepthSampler"), 1);
        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        // Clearing the sampler keeps it from affecting unit 1 in the passes that follow.
        GL33.glBindSampler(1, 0);
        GL11.glDepthFunc(previousDepthFunc);
        // Leaves depth off and all color channels writable, matching the state render sets next.
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glColorMask(true, true, true, true);
    }

    /**
     * Binds the texture to the active unit and sets linear filtering with clamped edges. It then
     * reserves storage without data, which relies on the unpack buffer ensure unbound.
     */
    private static void texture(int id, int w, int h, int internal, int type) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, w, h, 0, GL11.GL_RGBA, type, 0L);
    }

    /**
     * Throws through check if the framebuffer is incomplete, labelled "effect".
     */
    private static void attach(int fbo, int texture) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        check("effect");
    }

    private static boolean isDepthStencil(int format) {
        return format == GL30.GL_DEPTH24_STENCIL8 || format == GL30.GL_DEPTH32F_STENCIL8;
    }

    private static void attachDepth(int texture, boolean combined) {
        // Acts on whichever framebuffer is bound to GL_FRAMEBUFFER. The unused attachment point is
        // cleared first, so a format switch leaves no old depth texture attached there.
        if (combined) {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, 0, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, texture, 0);
        } else {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, 0, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, texture, 0);
        }
    }

    private static void check(String name) {
        // The status is checked on the framebuffer bound to GL_FRAMEBUFFER. The exception is
        // caught by render, which logs it.
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Incomplete " + name + " framebuffer: " + status);
        }
    }

    private static void set1i(int location, int value) {
        // A negative location means the program has no such uniform, so the value is silently
        // dropped.
        if (location >= 0) {
            GL20.glUniform1i(location, value);
        }
    }

    private void setMatrix(int location, Matrix4f value) {
        if (location >= 0) {
            // JOML writes the matrix column-major at the buffer's position without moving it.
            // Resetting the position first gives all 16 floats, uploaded with transpose false.
            matrix.clear();
            value.get(matrix);
            GL20.glUniformMatrix4fv(location, false, matrix);
        }
    }

    /** Uniform sink for pass setup; extra textures take units from 6 up to the blank 3D unit. */
    private final class Binder implements Uniforms {
        /**
         * Set by bind before any setup callback; the methods below assume it is non-null.
         */
        ShaderProgram program;
        int unit = 6;

        @Override public void texture(String name, int texture) { bindUnit(GL11.GL_TEXTURE_2D, name, texture); }
        @Override public void texture3D(String name, int texture) { bindUnit(GL12.GL_TEXTURE_3D, name, texture); }

        private void bindUnit(int target, String name, int texture) {
            int location = program.location(name);
            // Textures are skipped when the uniform is absent, the id is 0, or units 6 to 14 are
            // used up. That allows nine extra textures per pass, and a tenth is ignored. The unit
            // counter advances only when a texture is bound.
            if (location < 0 || texture == 0 || unit >= BLANK_3D_UNIT) {
                return;
            }
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(target, texture);
            // Clear any sampler object so the texture's own parameters apply.
            GL33.glBindSampler(unit, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL20.glUniform1i(location, unit);
            unit++;
        }

        @Override public void f1(String name, float x) { int l = program.location(name); if (l >= 0) GL20.glUniform1f(l, x); }
        @Override public void f2(String name, float x, float y) { int l = program.location(name); if (l >= 0) GL20.glUniform2f(l, x, y); }
        @Override public void f3(String name, float x, float y, float z) { int l = program.location(name); if (l >= 0) GL20.glUniform3f(l, x, y, z); }
        @Override public void f4(String name, float x, float y, float z, float w) { int l = program.location(name); if (l >= 0) GL20.glUniform4f(l, x, y, z, w); }
        @Override public void vec4s(String name, float[] values) {
            // Array uniforms may be found as "name[0]" or as the bare name, so both are tried. The
            // number of vec4s uploaded comes from the array length divided by four.
            int l = program.location(name + "[0]");
            if (l < 0) l = program.location(name);
            if (l >= 0) GL20.glUniform4fv(l, values);
        }
        @Override public void pos(String name, Vec3 position) {
            // Positions are sent relative to the camera, so large world coordinates lose less
            // precision when narrowed to float.
            Vec3 relative = position.subtract(camera);
            f3(name, (float) relative.x, (float) relative.y, (float) relative.z);
        }
    }

    /** GL state saved before the effects run and restored afterwards. */
    private record GlState(
            int drawFbo, int readFbo, int program, int vao, int activeTexture,
            int[] textures, int[] textures3d, int[] samplers, int[] viewport,
            boolean depthTest, boolean blend, boolean cull, boolean scissor,
            boolean depthMask, boolean[] colorMask
    ) {
        /**
         * Each unit is selected in turn to read its 2D, 3D and sampler bindings, then the original
         * active unit is reselected. The viewport is copied into a plain array before the buffer
         * goes out of scope.
         */
        static GlState capture() {
            IntBuffer viewport = BufferUtils.createIntBuffer(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            int[] textures = new int[UNITS];
            int[] textures3d = new int[UNITS];
            int[] samplers = new int[UNITS];
            for (int index = 0; index < UNITS; index++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + index);
                textures[index] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                textures3d[index] = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);
                samplers[index] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
            }
            GL13.glActiveTexture(activeTexture);
            ByteBuffer mask = BufferUtils.createByteBuffer(16);
            // Only the first four bytes of the mask buffer, red, green, blue and alpha, are read.
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
            return new GlState(
                    GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
                    GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
                    GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                    GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING),
                    activeTexture, textures, textures3d, samplers,
                    new int[] {viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3)},
                    GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                    GL11.glIsEnabled(GL11.GL_BLEND),
                    GL11.glIsEnabled(GL11.GL_CULL_FACE),
                    GL11.glIsEnabled(GL11.GL_SCISSOR_TEST),
                    GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                    new boolean[] {mask.get(0) != 0, mask.get(1) != 0, mask.get(2) != 0, mask.get(3) != 0});
        }

        /**
         * Restores capabilities, masks, program and VAO first. Then it rebinds every unit,
         * reselects the saved active unit, and sets both framebuffers and the viewport.
         */
        void restore() {
            toggle(GL11.GL_DEPTH_TEST, depthTest);
            toggle(GL11.GL_BLEND, blend);
            toggle(GL11.GL_CULL_FACE, cull);
            toggle(GL11.GL_SCISSOR_TEST, scissor);
            GL11.glDepthMask(depthMask);
            GL11.glColorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            for (int index = 0; index < UNITS; index++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + index);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[index]);
                GL11.glBindTexture(GL12.GL_TEXTURE_3D, textures3d[index]);
                GL33.glBindSampler(index, samplers[index]);
            }
            // Set after the loop, which leaves unit 15 active, so the captured active unit is what
            // remains.
            GL13.glActiveTexture(activeTexture);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }

        private static void toggle(int capability, boolean enabled) {
            if (enabled) {
                GL11.glEnable(capability);
            } else {
                GL11.glDisable(capability);
            }
        }
    }
}
