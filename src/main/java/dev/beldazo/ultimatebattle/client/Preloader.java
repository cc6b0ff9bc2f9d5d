/*
 * Warms the mod up ahead of play and reports how far it has got. step() is polled repeatedly on
 * one thread. Its first call starts a background thread that scans and loads the mod's classes,
 * and queues main-thread asset jobs. Each later call runs one job, starts the sound read-ahead
 * once the class scan is done, and polls the shader preload. The class scan gives constants() the
 * class bytes, and constants() yields SoundEvents field names that preloadSounds() and collect()
 * turn into sound files. warmWorld() is separate: it runs once per level when called with a level
 * and a ready camera.
 */
package dev.beldazo.ultimatebattle.client;

import java.util.Set;

/**
 * Warms the mod up while the game loads: its classes are loaded in the
 * background, the sounds they refer to are read ahead, its textures and meshes
 * are loaded and the effect shaders are built. The load screen shows the
 * progress.
 */
public final class Preloader {
    /** How long the class and sound preloads are waited for before giving up on them. */
    private static final long WAIT_NANOS = 30_000_000_000L;
    /**
     * Upper-case start, then upper-case letters, digits or underscores, as in "AMBIENT_CAVE". A
     * mixed-case name like "Foo" does not match.
     */
    private static final java.util.regex.Pattern CONSTANT =
            java.util.regex.Pattern.compile("[A-Z][A-Z0-9_]*");
    private static final String SOUND_EVENTS = "net/minecraft/sounds/SoundEvents";
    /**
     * Filled once by queueJobs() and drained one job per step() call. ArrayDeque is not
     * synchronised, so only the thread calling step() may touch it.
     */
    private static final java.util.ArrayDeque<Runnable> JOBS = new java.util.ArrayDeque<>();
    /**
     * Written by the background loader thread and read by step() for progress, hence atomic here
     * and volatile for classesTotal.
     */
    private static final java.util.concurrent.atomic.AtomicInteger CLASSES_LOADED =
            new java.util.concurrent.atomic.AtomicInteger();
    private static volatile int classesTotal;
    private static int jobsTotal;
    /**
     * Null until background() runs, which makes it the once-only guard. Its result is the set of
     * constant-like names found in classes that mention SoundEvents.
     */
    private static java.util.concurrent.CompletableFuture<java.util.Set<String>> classes;
    /**
     * Null until the class scan completes; once set it never goes back to null, so the sound
     * read-ahead starts at most once.
     */
    private static java.util.concurrent.CompletableFuture<?> sounds;
    private static int soundFiles;
    private static long started;
    private static long soundsStarted;
    /**
     * Keeps the summary log line to the first call that reaches full completion.
     */
    private static boolean finished;

    /**
     * Held weakly so a level that has been left can still be collected. A new level object fails
     * the identity check in warmWorld() and gets warmed again.
     */
    private static java.lang.ref.WeakReference<net.minecraft.client.multiplayer.ClientLevel> warmedLevel =
            new java.lang.ref.WeakReference<>(null);

    private Preloader() {
    }

    /**
     * Start loading the classes on a low-priority daemon thread, so the game
     * can exit around it. Only the first call does anything.
     */
    public static void background() {
        // A plain null check with no locking, so concurrent first calls are not guarded against.
        if (classes != null) {
            return;
        }
        // The executor starts a new thread for the task it is given; supplyAsync hands it exactly
        // one task.
        classes = java.util.concurrent.CompletableFuture.supplyAsync(Preloader::loadClasses, task -> {
            Thread thread = new Thread(task, "Star Battle preload");
            thread.setDaemon(true);
            // Priority 2 is below the normal priority of 5, so the scan yields to the game's
            // threads.
            thread.setPriority(2);
            thread.start();
        });
    }

    /**
     * Does a slice of work. Returns progress 0 to 1.
     */
    public static float step() {
        if (started == 0L) {
            started = System.nanoTime();
            background();
            queueJobs();
        }
        if (!JOBS.isEmpty()) {
            // Only one job per call, so each call stays short and the load screen keeps refreshing
            // between jobs.
            run(JOBS.poll());
        }
        // The sound read-ahead needs the names the class scan collected, so it can only start
        // after that future completes.
        if (sounds == null && classes.isDone()) {
            soundsStarted = System.nanoTime();
            sounds = preloadSounds(classes.getNow(Set.of()));
        }
        // Progress of the effect shader preload, 0 to 1.
        float shaders = dev.beldazo.ultimatebattle.client.fx.FxManager.preload();
        long now = System.nanoTime();
        // After 30 s the class load counts as done even if it is still running, so a stuck scan
        // cannot hold the load screen forever.
        boolean classesDone = classes.isDone() || now - started > WAIT_NANOS;
        // Once the sounds have started, they count as done when finished or 30 s after they
        // started. If they never started, 30 s after the first step() is enough.
        boolean soundsDone = sounds != null && (sounds.isDone() || now - soundsStarted > WAIT_NANOS)
                || sounds == null && now - started > WAIT_NANOS;
        // Weights are classes 1, sounds 2, jobs 1 and shaders 6, out of 10. The partial class
        // share is capped at 0.9 until the future completes. Example: classes done (1), sounds
        // pending (0), 5 of the 11 jobs still queued (6/11 ≈ 0.545), shaders at 0.5 (3). That
        // gives (1 + 0 + 0.545 + 3) / 10 ≈ 0.45.
        float progress = ((classes.isDone() ? 1.0f : classesTotal == 0 ? 0.0f
                : 0.9f * CLASSES_LOADED.get() / classesTotal)
                + (sounds != null && sounds.isDone() ? 2.0f : 0.0f)
                + (jobsTotal == 0 ? 1.0f : (float) (jobsTotal - JOBS.size()) / jobsTotal)
                + 6.0f * shaders) / 10.0f;
        // Held below 1 until every part is done or timed out. After a timeout, 1.0 is returned
        // even though the weighted sum would still be lower.
        if ((!classesDone || !soundsDone || !JOBS.isEmpty()) || shaders < 1.0f) {
            return Math.min(progress, 0.99f);
        }
        if (!finished) {
            finished = true;
            dev.beldazo.ultimatebattle.UltimateBattle.LOGGER.info(
                    "Star Battle preload: {} classes, {} sound files, {} assets, "
                            + "every effect shader built and drawn",
                    CLASSES_LOADED.get(), soundFiles, jobsTotal);
        }
        return 1.0f;
    }

    /**
     * The job was already polled off the queue, so a job that throws is logged and not retried,
     * and later jobs still run.
     */
    private static void run(Runnable job) {
        try {
            job.run();
        } catch (RuntimeException exception) {
            dev.beldazo.ultimatebattle.UltimateBattle.LOGGER
                    .warn("Star Battle preload step failed: {}", exception.toString());
        }
    }

    /** Every texture the tick will otherwise have to read, then the renderers' own warm-ups. */
    private static void queueJobs() {
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        for (var texture : java.util.List.of(
                dev.beldazo.ultimatebattle.client.beast.BeastRenderer.TEXTURE,
                dev.beldazo.ultimatebattle.client.beast.BeastRenderer.GLOW,
                dev.beldazo.ultimatebattle.client.beast.BeastRenderer.GLOVES,
                dev.beldazo.ultimatebattle.client.beast.BeastRenderer.GLOVES_GLOW,
                dev.beldazo.ultimatebattle.client.drone.DroneRenderer.TEXTURE,
                dev.beldazo.ultimatebattle.client.drone.DroneRenderer.GLOW,
                dev.beldazo.ultimatebattle.client.valkyrie.WingRenderer.TEXTURE)) {
            // Requesting each texture from the texture manager loads it now rather than on its
            // first draw.
            JOBS.add(() -> minecraft.getTextureManager().getTexture(texture));
        }
        JOBS.add(dev.beldazo.ultimatebattle.client.realm.RealmTextures::preload);
        JOBS.add(dev.beldazo.ultimatebattle.client.beast.BeastRenderer::warm);
        JOBS.add(dev.beldazo.ultimatebattle.client.drone.DroneRenderer::warm);
        JOBS.add(dev.beldazo.ultimatebattle.client.valkyrie.WingRenderer::warm);
        // Seven textures plus four warm-ups give 11 jobs. The total is taken after every add, so
        // the job share of progress is measured against the full queue.
        jobsTotal = JOBS.size();
    }

    /** Walks the mod's own classes, loads them and returns the SoundEvents field names they mention. */
    private static java.util.Set<String> loadClasses() {
        long began = System.nanoTime();
        var constants = new java.util.HashSet<String>();
        var pending = new java.util.ArrayList<String>();
        var own = net.fabricmc.loader.api.FabricLoader.getInstance()
                .getModContainer("ultimate_battle").orElse(null);
        // Without the mod container, the scan returns no names and classesTotal stays 0, so the
        // class share shows 0 until the future completes.
        if (own == null) {
            return constants;
        }
        // There may be several root paths; each is walked, and a root without the package
        // directory is skipped.
        for (var root : own.getRootPaths()) {
            var source = root.resolve("dev/beldazo/ultimatebattle");
            if (!java.nio.file.Files.isDirectory(source)) {
                continue;
            }
            try (var files = java.nio.file.Files.walk(source)) {
                for (var file : (Iterable<java.nio.file.Path>) files::iterator) {
                    // Relative path with / separators on every platform, e.g.
                    // dev/beldazo/ultimatebattle/client/Targeting.class.
                    var name = root.relativize(file).toString().replace('\\', '/');
                    // Mixin classes and package-info files are neither scanned for sound names nor
                    // loaded.
                    if (!name.endsWith(".class") || name.contains("/mixin/")
                            || name.endsWith("package-info.class")) {
                        continue;
                    }
                    // The bytes are scanned for sound names first; the class name is queued for
                    // loading only after that.
                    constants(java.nio.file.Files.readAllBytes(file), constants);
                    // Drops ".class" (6 characters) and turns the path into a class name, e.g.
                    // dev.beldazo.ultimatebattle.client.Targeting.
                    pending.add(name.substring(0, name.length() - 6).replace('/', '.'));
                }
            } catch (java.io.IOException | RuntimeException exception) {
                // An I/O or runtime failure ends the walk of this root only. Classes already
                // queued from it are still loaded.
                dev.beldazo.ultimatebattle.UltimateBattle.LOGGER
                        .warn("Star Battle preload could not list its classes: {}", exception.toString());
            }
        }
        // Set before loading starts, so step() can show a partial share such as 0.9 × 40 / 80 =
        // 0.45.
        classesTotal = pending.size();
        // Preloader's own loader is used so the mod's classes resolve as they would in play.
        ClassLoader loader = Preloader.class.getClassLoader();
        int failed = 0;
        for (String name : pending) {
            try {
                // Throwable is caught so linkage errors and failed static initialisers are counted
                // and skipped rather than ending the thread.
                Class.forName(name, initialize(name), loader);
                CLASSES_LOADED.incrementAndGet();
            } catch (Throwable throwable) {
                failed++;
                dev.beldazo.ultimatebattle.UltimateBattle.LOGGER.debug(
                        "Star Battle preload skipped {}: {}", name, throwable.toString());
            }
        }
        dev.beldazo.ultimatebattle.UltimateBattle.LOGGER.info(
                "Star Battle preload loaded {} classes ({} skipped) in {} ms",
                CLASSES_LOADED.get(), failed, (System.nanoTime() - began) / 1_000_000L);
        return constants;
    }

    /**
     * Whether a class is initialised as well as loaded: the animation classes,
     * meshes and poses are, everything else is only loaded.
     */
    private static boolean initialize(String name) {
        // With no dot, lastIndexOf gives -1 and the simple name is the whole string. For
        // "…client.beast.BeastMesh", simple is "BeastMesh" and the class is initialised.
        int dot = name.lastIndexOf('.');
        String simple = name.substring(dot + 1);
        return name.startsWith("dev.beldazo.ultimatebattle.client.anim.")
                || simple.endsWith("Mesh") || simple.endsWith("Poses");
    }

    /**
     * Reads a class file's constant pool and, if the class refers to {@code
     * net/minecraft/sounds/SoundEvents}, adds the constant-like names in it to
     * {@code keys}. Stops quietly on anything it does not understand.
     */
    private static void constants(byte[] classFile, java.util.Set<String> keys) {
        // A class file starts with a 4-byte magic, a 4-byte version and a 2-byte pool count, so
        // anything under 10 bytes is rejected.
        var data = java.nio.ByteBuffer.wrap(classFile);
        if (classFile.length < 10 || data.getInt() != 0xCAFEBABE) {
            return;
        }
        data.getInt();
        // The pool count is one more than the number of slots used, so slots run from 1 to count −
        // 1.
        int pool = data.getShort() & 0xFFFF;
        var names = new java.util.ArrayList<String>();
        boolean reached = false;
        for (int index = 1; index < pool; index++) {
            switch (data.get() & 0xFF) {
                // Tag 1 is a UTF-8 entry: a 2-byte length followed by that many bytes.
                case 1 -> {
                    byte[] bytes = new byte[data.getShort() & 0xFFFF];
                    data.get(bytes);
                    String value = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
                    // The internal class name is how a reference to SoundEvents shows up in the
                    // pool.
                    if (value.equals(SOUND_EVENTS)) {
                        reached = true;
                    } else if (value.length() > 2 && CONSTANT.matcher(value).matches()) {
                        names.add(value);
                    }
                }
                // Tag 15 (method handle) is a 1-byte kind plus a 2-byte index.
                case 15 -> data.position(data.position() + 3);
                // Class, string, method type, module and package entries each hold one 2-byte
                // index.
                case 7, 8, 16, 19, 20 -> data.position(data.position() + 2);
                // Integer, float, field, method, interface-method, name-and-type, dynamic and
                // invokedynamic entries are 4 bytes each.
                case 3, 4, 9, 10, 11, 12, 17, 18 -> data.position(data.position() + 4);
                case 5, 6 -> {
                    // Long and double entries take two pool slots.
                    data.position(data.position() + 8);
                    index++;
                }
                // An unknown tag means the rest of the pool can't be parsed. Returning here also
                // drops every name gathered so far.
                default -> {
                    return;
                }
            }
        }
        // Every constant-like name in the pool is kept, not just those tied to SoundEvents. Names
        // that are not SoundEvents fields fail the later getField lookup.
        if (reached) {
            keys.addAll(names);
        }
    }

    /**
     * Collects the sound files behind the named {@code SoundEvents} fields and
     * has the sound engine's buffer library read them ahead of time.
     *
     * Which file a random event plays is itself a random choice, so a plain
     * weighted set is drawn several times rather than once.
     */
    private static java.util.concurrent.CompletableFuture<?> preloadSounds(java.util.Set<String> keys) {
        try {
            var mojang = net.minecraft.client.Minecraft.getInstance().getSoundManager();
            // Keyed by path, so a file shared by several events is read once. Insertion order is
            // kept.
            var pending = new java.util.LinkedHashMap<net.minecraft.resources.Identifier,
                    net.minecraft.client.resources.sounds.Sound>();
            // A fixed seed makes the random draws the same on every launch.
            var random = net.minecraft.util.RandomSource.create(1L);
            for (String key : keys) {
                net.minecraft.sounds.SoundEvent event;
                try {
                    // getField only finds public fields. A collected name that is not such a field
                    // throws NoSuchFieldException and is skipped by the catch.
                    java.lang.reflect.Field field = net.minecraft.sounds.SoundEvents.class.getField(key);
                    // field.get(null) below needs a static field.
                    if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    Object value = field.get(null);
                    // The field may hold the event itself or a Holder wrapping it. Anything else
                    // leaves event null and is skipped.
                    event = value instanceof net.minecraft.sounds.SoundEvent direct ? direct
                            : value instanceof net.minecraft.core.Holder<?> holder
                                    && holder.value() instanceof net.minecraft.sounds.SoundEvent reference
                                    ? reference : null;
                } catch (ReflectiveOperationException ignore) {
                    continue;
                }
                if (event == null) {
                    continue;
                }
                collect(mojang.getSoundEvent(event.location()),
                        mojang, pending, random, 0);
            }
            // Counted before the read, so the summary log reports the file count even if some
            // reads fail.
            soundFiles = pending.size();
            // With nothing to read, an already-completed future lets step() treat the sounds as
            // done straight away.
            if (pending.isEmpty()) {
                return java.util.concurrent.CompletableFuture.completedFuture(null);
            }
            // Reaches the sound engine's buffer library through mixin accessors. The exceptionally
            // stage turns a failed read into normal completion, so step() sees it as done.
            return ((dev.beldazo.ultimatebattle.client.mixin.SoundEngineAccess)
                    ((dev.beldazo.ultimatebattle.client.mixin.SoundManagerAccess) mojang).ultimateBattle$engine())
                    .ultimateBattle$buffers().preload(pending.values()).exceptionally(exception -> {
                        dev.beldazo.ultimatebattle.UltimateBattle.LOGGER
                                .warn("Star Battle preload: some sounds could not be read: {}",
                                        exception.toString());
                        return null;
                    });
        } catch (RuntimeException exception) {
            // Any runtime failure while resolving also returns a completed future, so step() does
            // not wait out the 30 s timeout.
            dev.beldazo.ultimatebattle.UltimateBattle.LOGGER
                    .warn("Star Battle preload could not read the sounds: {}", exception.toString());
            return java.util.concurrent.CompletableFuture.completedFuture(null);
        }
    }

    /** Walks one event down to its files, rolling the odds on the way. */
    private static void collect(net.minecraft.client.sounds.Weighted<net.minecraft.client.resources.sounds.Sound> rolled,
            net.minecraft.client.sounds.SoundManager mojang,
            java.util.Map<net.minecraft.resources.Identifier, net.minecraft.client.resources.sounds.Sound> pending,
            net.minecraft.util.RandomSource random, int depth) {
        // Each hop adds 1 to depth, so a chain of event references, or a cycle, stops after depth
        // 4.
        if (rolled == null || depth > 4) {
            return;
        }
        if (rolled instanceof net.minecraft.client.resources.sounds.Sound sound) {
            if (sound.getType() == net.minecraft.client.resources.sounds.Sound.Type.SOUND_EVENT) {
                // An entry pointing at another event: follow it.
                collect(mojang.getSoundEvent(sound.getLocation()),
                        mojang, pending, random, depth + 1);
                return;
            }
            if (sound.shouldStream() || sound == net.minecraft.client.sounds.SoundManager.EMPTY_SOUND
                    || sound == net.minecraft.client.sounds.SoundManager.INTENTIONALLY_EMPTY_SOUND) {
                // Streamed and empty sounds are not read ahead.
                return;
            }
            // The first Sound seen for a path is kept; later duplicates are ignored.
            pending.putIfAbsent(sound.getPath(), sound);
        } else if (rolled instanceof net.minecraft.client.sounds.WeighedSoundEvents set) {
            // A set's variants are read directly instead of drawn.
            for (var variant : ((dev.beldazo.ultimatebattle.client.mixin.WeighedSoundEventsAccess) set)
                    .ultimateBattle$variants()) {
                // Every variant is followed regardless of its weight.
                collect(variant, mojang, pending, random, depth + 1);
            }
        } else {
            // Other weighted kinds are drawn 8 times. Repeated picks of the same file collapse in
            // the map.
            for (int roll = 0; roll < 8; roll++) {
                collect(rolled.getSound(random), mojang, pending, random, depth + 1);
            }
        }
    }

    /**
     * Once per level, resolves the weapon models in the contexts they are
     * drawn in and extracts the vanilla entities used as skill props, so the
     * first fight does not pay for it.
     */
    public static void warmWorld(net.minecraft.client.Minecraft minecraft) {
        var level = minecraft.level;
        // Nothing is done without a level and player, or when this exact level has already been
        // warmed.
        if (level == null || minecraft.player == null || warmedLevel.get() == level) {
            return;
        }
        // Wait until the camera is set up.
        if (!minecraft.gameRenderer.mainCamera().isInitialized()) {
            // Returning before warmedLevel is set means the next call tries again.
            return;
        }
        // Recorded before the warming runs, so a level that fails partway is not retried.
        warmedLevel = new java.lang.ref.WeakReference<>(level);
        long began = System.nanoTime();
        for (var item : new net.minecraft.world.item.Item[]{
                dev.beldazo.ultimatebattle.UltimateBattle.BATTLE_MASK,
                dev.beldazo.ultimatebattle.UltimateBattle.BATTLE_KATANA,
                dev.beldazo.ultimatebattle.UltimateBattle.CELESTIAL_JIAN,
                dev.beldazo.ultimatebattle.UltimateBattle.SINGULARITY_STAFF,
                dev.beldazo.ultimatebattle.UltimateBattle.CIPHER_DAGGER,
                dev.beldazo.ultimatebattle.UltimateBattle.LANCER_SPEAR,
                dev.beldazo.ultimatebattle.UltimateBattle.RIFT_SHARD,
                dev.beldazo.ultimatebattle.UltimateBattle.VALKYR_BLADE,
                dev.beldazo.ultimatebattle.UltimateBattle.VALKYRIE_FEATHER,
                dev.beldazo.ultimatebattle.UltimateBattle.GRAVE_SCYTHE,
                dev.beldazo.ultimatebattle.UltimateBattle.TITAN_CLEAVER}) {
            // Each item has its own try, so one bad model does not stop the rest.
            try {
                var stack = new net.minecraft.world.item.ItemStack(item);
                for (var context : java.util.List.of(
                        net.minecraft.world.item.ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                        net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                        net.minecraft.world.item.ItemDisplayContext.GUI,
                        net.minecraft.world.item.ItemDisplayContext.NONE)) {
                    // A fresh render state is used for each context and then discarded.
                    minecraft.getItemModelResolver().updateForTopItem(
                            new net.minecraft.client.renderer.item.ItemStackRenderState(), stack, context,
                            level, minecraft.player, 0);
                }
            } catch (RuntimeException exception) {
                dev.beldazo.ultimatebattle.UltimateBattle.LOGGER
                        .debug("Star Battle could not warm an item model: {}", exception.toString());
            }
        }
        // Wrapped in suppliers so that each entity is built inside the try below, where a failed
        // construction is caught.
        for (var spawn : java.util.List.of(
                (java.util.function.Supplier<net.minecraft.world.entity.Entity>) () -> {
                    var dragon = new net.minecraft.world.entity.boss.enderdragon.EnderDragon(
                            net.minecraft.world.entity.EntityTypes.ENDER_DRAGON, level);
                    // Fill the flight history, which the dragon's renderer reads.
                    for (int tick = 0; tick < 64; tick++) {
                        // Sixty-four records, all at the player's height, fill the history the
                        // dragon renderer reads.
                        dragon.flightHistory.record(minecraft.player.getY(), 0.0f);
                    }
                    return dragon;
                },
                () -> new net.minecraft.world.entity.boss.enderdragon.EndCrystal(level,
                        minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ()),
                () -> new net.minecraft.world.entity.monster.Ghast(
                        net.minecraft.world.entity.EntityTypes.GHAST, level),
                () -> new net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball(
                        net.minecraft.world.entity.EntityTypes.FIREBALL, level))) {
            try {
                var entity = dev.beldazo.ultimatebattle.client.realm.PropRenderer.own(spawn.get());
                // Each prop is placed at the player's position and extracted once with a partial
                // tick of 1.0.
                entity.setPos(minecraft.player.position());
                minecraft.getEntityRenderDispatcher().extractEntity(entity, 1.0f);
            } catch (RuntimeException exception) {
                dev.beldazo.ultimatebattle.UltimateBattle.LOGGER
                        .debug("Star Battle could not warm a prop: {}", exception.toString());
            }
        }
        // Logs how long the whole warm-up took, in milliseconds.
        dev.beldazo.ultimatebattle.UltimateBattle.LOGGER.info(
                "Star Battle warmed the weapon models and skill props in {} ms",
                (System.nanoTime() - began) / 1_000_000L);
    }
}
