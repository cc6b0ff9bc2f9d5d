package dev.beldazo.ultimatebattle.client.realm;

import dev.beldazo.ultimatebattle.UltimateBattle;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import net.minecraft.world.phys.Vec3;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/**
 * A voxel realm loaded on a background thread and uploaded as 3D textures. An RG8 texture carries
 * the block id and the distance to the nearest solid block (capped at {@link #SKIP}); a parallel
 * R8 texture carries baked block light, found by a flood fill from the emitting voxels. Nothing is
 * loaded until {@link #prepare()} runs, and nothing is uploaded until {@link #texture()} is called
 * after the load has finished.
 */
public final class RealmVolume {
    public static final RealmVolume NETHER = new RealmVolume("nether", 0);
    /** Lowered by 38 blocks; a podium is carved at its centre when it loads. */
    public static final RealmVolume END = new RealmVolume("end", -38);

    private static final int SKIP = 15;

    private final String name;
    private final double drop;

    private CompletableFuture<ByteBuffer[]> pending;
    private int texture;
    private int lightTexture;

    public volatile int sx, sy, sz;
    public volatile double ox, oy, oz;
    /** The block names of this realm's palette. */
    public volatile String[] palette = new String[0];
    /** Spike positions read from the realm file, relative to the realm's centre and shifted by its drop. */
    public volatile List<Vec3> spikes = List.of();

    /** Loads one realm at a time, on a low-priority daemon thread. */
    private static final Executor LOADER = Executors.newSingleThreadExecutor(runnable -> {
        // Daemon, so a load still running never keeps the JVM alive; minimum priority leaves the
        // render thread ahead of it.
        Thread thread = new Thread(runnable, "Star Battle realm loader");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    private long started;

    private RealmVolume(String name, double drop) {
        this.name = name;
        this.drop = drop;
    }

    /** Starts loading the voxels in the background, unless already loading or loaded. */
    public void prepare() {
        // After a failed load both checks pass again, so calling prepare() retries the load.
        if (pending != null || texture != 0) {
            return;
        }
        started = System.nanoTime();
        pending = CompletableFuture.supplyAsync(() -> {
            try {
                return load();
            } catch (IOException | RuntimeException failure) {
                UltimateBattle.LOGGER.error("Could not load the Rift realm {}", name, failure);
                // A null result marks failure; texture() then drops the future and leaves the
                // handle at 0.
                return null;
            }
        }, LOADER);
    }

    /** True once the load has finished, successfully or not. */
    public boolean settled() {
        // pending is only cleared by texture(), so this turns true only after texture() has been
        // called once the load is done. A failed load leaves texture 0 and pending null.
        return texture != 0 || started != 0 && pending == null;
    }

    /** True once the volume has been uploaded and rendering can begin. */
    public boolean ready() {
        return texture != 0;
    }

    public int lightTexture() {
        return lightTexture;
    }

    /** The 3D texture handle, or 0 until the background load has finished; uploads on the calling GL thread. */
    public int texture() {
        // Only this method uploads, so it must be called on the thread that owns the GL context;
        // the future is read and cleared at most once.
        if (texture == 0 && pending != null && pending.isDone()) {
            ByteBuffer[] volumes = pending.getNow(null);
            pending = null;
            if (volumes != null) {
                // Save and restore the GL state the upload touches.
                int previousTexture = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);
                int previousUnpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
                int[] settings = {GL11.GL_UNPACK_ALIGNMENT, GL11.GL_UNPACK_ROW_LENGTH, GL11.GL_UNPACK_SKIP_ROWS,
                        GL11.GL_UNPACK_SKIP_PIXELS, GL12.GL_UNPACK_IMAGE_HEIGHT, GL12.GL_UNPACK_SKIP_IMAGES};
                int[] saved = new int[settings.length];
                for (int i = 0; i < settings.length; i++) {
                    saved[i] = GL11.glGetInteger(settings[i]);
                    // Alignment 1 with no row, image or skip offsets reads the buffers as tightly
                    // packed, since rows of sx or 2*sx bytes need not be a multiple of 4.
                    GL11.glPixelStorei(settings[i], i == 0 ? 1 : 0);
                }
                // With an unpack buffer bound, glTexImage3D would read an offset into that buffer
                // instead of the direct ByteBuffer.
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
                texture = upload(volumes[0], GL30.GL_RG8, GL30.GL_RG);
                lightTexture = upload(volumes[1], GL30.GL_R8, GL11.GL_RED);
                // Measured from prepare(), so this includes any wait before texture() was called.
                UltimateBattle.LOGGER.info("Rift realm {} ready after {} ms", name, (System.nanoTime() - started) / 1_000_000);
                GL11.glBindTexture(GL12.GL_TEXTURE_3D, previousTexture);
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousUnpack);
                for (int i = 0; i < settings.length; i++) {
                    GL11.glPixelStorei(settings[i], saved[i]);
                }
            }
        }
        return texture;
    }

    private int upload(ByteBuffer volume, int internalFormat, int format) {
        int handle = GL11.glGenTextures();
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, handle);
        // NEAREST: the shader needs the block ids, not a blend of them.
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL12.GL_CLAMP_TO_EDGE);
        GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, internalFormat, sx, sy, sz, 0, format, GL11.GL_UNSIGNED_BYTE, volume);
        return handle;
    }

    /** Blocks that are cleared to air before the volume is packed. */
    static boolean skipped(String block) {
        return block.endsWith("_roots")
                || block.endsWith("_fungus") || block.endsWith("_sprouts")
                || block.contains("vines") || block.endsWith("mushroom")
                || block.endsWith("fire") || block.endsWith("air");
    }

    /** Block light emitted by a palette entry. */
    static int emission(String block) {
        int stateStart = block.indexOf('[');
        return switch (stateStart < 0 ? block : block.substring(0, stateStart)) {
            case "minecraft:lava", "minecraft:glowstone", "minecraft:shroomlight", "minecraft:jack_o_lantern", "minecraft:sea_lantern" -> 15;
            case "minecraft:torch", "minecraft:wall_torch" -> 14;
            case "minecraft:magma_block" -> 3;
            default -> 0;
        };
    }

    /** Runs on the background loader thread; makes no GL calls. */
    private ByteBuffer[] load() throws IOException {
        InputStream stream = RealmVolume.class.getResourceAsStream("/assets/ultimate_battle/realm/" + name + ".bin");
        if (stream == null) {
            throw new IOException("missing realm " + name);
        }

        List<Vec3> spikeModels = new ArrayList<>();
        byte[] ids;
        int centreX, floorY, centreZ;
        String[] palette;
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(stream))) {
            // The first int is the file's magic and the second its version, which must be 1.
            if (in.readInt() != 0x52494654 || in.readInt() != 1) {
                throw new IOException("bad realm file " + name);
            }
            sx = in.readInt();
            sy = in.readInt();
            sz = in.readInt();
            centreX = in.readInt();
            floorY = in.readInt();
            centreZ = in.readInt();
            palette = new String[in.readInt()];
            for (int i = 0; i < palette.length; i++) {
                palette[i] = in.readUTF();
            }
            int spikeCount = in.readInt();
            for (int i = 0; i < spikeCount; i++) {
                // Java evaluates arguments left to right, so the three floats are read as x, y, z.
                spikeModels.add(new Vec3(in.readFloat() - centreX, in.readFloat() - floorY + drop, in.readFloat() - centreZ));
            }
            // sx*sy*sz must fit in an int; a file holding fewer id bytes ends the load with an
            // EOFException.
            ids = new byte[sx * sy * sz];
            in.readFully(ids);
        }

        if (this == END) {
            palette = podium(ids, palette, centreX, centreZ);
        }

        boolean[] skip = new boolean[palette.length];
        int[] emits = new int[palette.length];
        for (int i = 0; i < palette.length; i++) {
            skip[i] = skipped(palette[i]);
            emits[i] = emission(palette[i]);
        }
        for (int i = 0; i < ids.length; i++) {
            // Ids are unsigned palette indices, so a palette can address at most 256 entries; an
            // id past the palette's end throws, and prepare() logs that as a failed load.
            if (skip[ids[i] & 0xFF]) {
                // Id 0 means air everywhere below: the podium, the light fill and the distance
                // field all treat 0 as empty.
                ids[i] = 0;
            }
        }

        // Adding these to a file coordinate puts the centre column at x 0, z 0 and the floor at y
        // = drop, e.g. -38 for END.
        ox = -centreX;
        oy = -floorY + drop;
        oz = -centreZ;
        // Published only after every read succeeded; the volatile fields make them visible to the
        // render thread.
        this.palette = palette;
        spikes = spikeModels;

        return pack(ids, light(ids, emits));
    }

    /** Wall torches placed around the podium's centre pillar, one per facing. */
    static final String[] TORCHES = {
            "minecraft:wall_torch[facing=east]", "minecraft:wall_torch[facing=south]",
            "minecraft:wall_torch[facing=west]", "minecraft:wall_torch[facing=north]",
    };

    /**
     * Carves a bedrock and end stone podium around the realm's centre column, topped by a bedrock
     * pillar with a wall torch on each side. Returns the palette extended with the blocks it uses.
     */
    private String[] podium(byte[] ids, String[] palette, int centreX, int centreZ) {
        List<String> names = new ArrayList<>(List.of(palette));
        for (String block : new String[]{"minecraft:bedrock", "minecraft:end_stone"}) {
            if (!names.contains(block)) {
                names.add(block);
            }
        }
        // Both names are present after the loop, so indexOf never returns -1. The byte casts below
        // keep these indices, and those of the torches, only while the palette stays at 256
        // entries or fewer.
        int bedrock = names.indexOf("minecraft:bedrock");
        int endStone = names.indexOf("minecraft:end_stone");
        // The torch states are appended after the base palette.
        int torch = names.size();
        names.addAll(List.of(TORCHES));

        // Find the topmost solid block in the centre column.
        int floorY = sy - 1;
        // No bounds check here: centreX and centreZ must lie inside the volume. An empty column
        // stops at y 0.
        while (floorY > 0 && ids[index(centreX, floorY, centreZ)] == 0) {
            floorY--;
        }

        for (int dz = -4; dz <= 4; dz++) {
            for (int dy = -1; dy <= 3; dy++) {
                for (int dx = -4; dx <= 4; dx++) {
                    int x = centreX + dx;
                    int y = floorY + dy;
                    int z = centreZ + dz;
                    int r = dx * dx + dy * dy + dz * dz;
                    // 6.25 and 12.25 are 2.5 and 3.5 squared. For example, dx 2, dz 1 gives r 5,
                    // inside the core. dx 3, dz 1 gives r 10, in the ring, and dx 3, dz 2 gives r
                    // 13, which is skipped.
                    boolean core = r < 6.25;
                    if (!core && r >= 12.25 || !inside(x, y, z)) {
                        continue;
                    }
                    // Layer -1 is a bedrock core with an end stone ring. Layer 0 has an air core
                    // inside a bedrock rim, and layers 1 to 3 are air.
                    ids[index(x, y, z)] = dy < 0 ? (byte) (core ? bedrock : endStone) : dy > 0 ? 0 : (byte) (core ? 0 : bedrock);
                }
            }
        }
        // A four-block bedrock pillar at the centre.
        for (int dy = 0; dy < 4; dy++) {
            ids[index(centreX, floorY + dy, centreZ)] = (byte) bedrock;
        }
        // One wall torch on each side of the pillar.
        int[][] side = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        for (int i = 0; i < side.length; i++) {
            // Offsets +x, +z, -x, -z pair in order with the east, south, west and north entries of
            // TORCHES.
            ids[index(centreX + side[i][0], floorY + 2, centreZ + side[i][1])] = (byte) (torch + i);
        }
        return names.toArray(String[]::new);
    }

    private int index(int x, int y, int z) {
        // x varies fastest, then y, then z, matching a 3D texture of width sx, height sy and depth
        // sz.
        return (z * sy + y) * sx + x;
    }

    private boolean inside(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < sx && y < sy && z < sz;
    }

    /** Flood-fills block light from the emitters through air, losing one level per step. */
    private byte[] light(byte[] ids, int[] emits) {
        byte[] light = new byte[ids.length];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        for (int z = 0; z < sz; z++) {
            for (int y = 0; y < sy; y++) {
                for (int x = 0; x < sx; x++) {
                    int index = index(x, y, z);
                    int level = emits[ids[index] & 0xFF];
                    if (level > 0) {
                        light[index] = (byte) level;
                        queue.add(new int[]{x, y, z});
                    }
                }
            }
        }
        int[][] steps = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        while (!queue.isEmpty()) {
            int[] cell = queue.poll();
            // Uses the cell's current level, which may have risen since it was queued.
            int spread = light[index(cell[0], cell[1], cell[2])] - 1;
            if (spread <= 0) {
                continue;
            }
            for (int[] step : steps) {
                int x = cell[0] + step[0];
                int y = cell[1] + step[1];
                int z = cell[2] + step[2];
                if (!inside(x, y, z)) {
                    continue;
                }
                int index = index(x, y, z);
                // Light enters only air cells and only when it raises their level, so each cell is
                // raised at most 15 times and the fill ends. A level 3 emitter such as magma
                // lights air up to 2 steps away.
                if (ids[index] == 0 && light[index] < spread) {
                    light[index] = (byte) spread;
                    queue.add(new int[]{x, y, z});
                }
            }
        }
        return light;
    }

    /**
     * Builds the distance-to-solid field axis by axis, then packs block ids with distances into
     * one buffer and the light, scaled to 0..255, into another.
     */
    private ByteBuffer[] pack(byte[] ids, byte[] light) {
        int total = ids.length;
        byte[] distance = new byte[total];
        for (int i = 0; i < total; i++) {
            // Solid cells start at 0 and air at the cap, so a distance of 15 means no solid within
            // 14 cells.
            distance[i] = (byte) (ids[i] != 0 ? 0 : SKIP);
        }

        // Three passes, one per axis, each tightening the bound on the distance to the nearest solid cell.
        byte[] next = new byte[total];
        for (int axis = 0; axis < 3; axis++) {
            for (int z = 0; z < sz; z++) {
                for (int y = 0; y < sy; y++) {
                    for (int x = 0; x < sx; x++) {
                        int best = distance[index(x, y, z)];
                        // Offsets of best or more cannot improve best. Taking max(k, d) over the
                        // three axes in turn yields the Chebyshev distance. With a solid at
                        // (0,0,0), cell (3,1,0) gets 3 after the x pass along row y 0, then max(1,
                        // 3) = 3 in the y pass.
                        for (int k = 1; k < best; k++) {
                            for (int dir = -1; dir <= 1; dir += 2) {
                                int nx = x + (axis == 0 ? dir * k : 0);
                                int ny = y + (axis == 1 ? dir * k : 0);
                                int nz = z + (axis == 2 ? dir * k : 0);
                                if (inside(nx, ny, nz)) {
                                    best = Math.min(best, Math.max(k, distance[index(nx, ny, nz)]));
                                }
                            }
                        }
                        next[index(x, y, z)] = (byte) best;
                    }
                }
            }
            // Each pass reads only the previous pass's values, never ones written during the same
            // pass.
            System.arraycopy(next, 0, distance, 0, total);
        }

        ByteBuffer volume = BufferUtils.createByteBuffer(total * 2);
        ByteBuffer lightVolume = BufferUtils.createByteBuffer(total);
        for (int i = 0; i < total; i++) {
            volume.put(ids[i]);
            volume.put(distance[i]);
            // 17 maps level 15 to 255, so 0..15 spans the full 8-bit range.
            lightVolume.put((byte) (light[i] * 17));
        }
        // Flipping sets limit to the bytes written and position to 0, which glTexImage3D reads
        // from.
        volume.flip();
        lightVolume.flip();
        return new ByteBuffer[]{volume, lightVolume};
    }
}
