// Stand-in for the host (Fabric Loader): the loader's view of the game: the config folder (system
// property ultimate_battle.configDir, default ./run/config) and the one mod, found by the
// fabric.mod.json at the root of its classes (a folder or a jar).
package net.fabricmc.loader.api;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private ModContainer mod;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The folder mods keep their settings in; made if missing. */
    public Path getConfigDir() {
        Path dir = Path.of(System.getProperty("ultimate_battle.configDir", "run/config")).toAbsolutePath();
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Only the one mod whose fabric.mod.json is first on the classpath can be found here. Any
     * other id gives an empty Optional, including the ids Fabric Loader always provides, such as
     * minecraft and java.
     */
    public Optional<ModContainer> getModContainer(String id) {
        ModContainer found = mod();
        return found != null && found.getId().equals(id) ? Optional.of(found) : Optional.empty();
    }

    private synchronized ModContainer mod() {
        if (mod != null) return mod;
        URL url = FabricLoader.class.getClassLoader().getResource("fabric.mod.json");
        if (url == null) return null;
        try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            String id = JsonParser.parseReader(reader).getAsJsonObject().get("id").getAsString();
            Path root = root(url.toURI());
            mod = new ModContainer() {
                public String getId() { return id; }
                public List<Path> getRootPaths() { return List.of(root); }
            };
            return mod;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The folder or jar root that holds fabric.mod.json. */
    private static Path root(URI uri) throws IOException {
        if (uri.getScheme().equals("jar")) {
            try {
                return FileSystems.newFileSystem(uri, Map.of()).getPath("/");
            } catch (FileSystemAlreadyExistsException e) {
                return FileSystems.getFileSystem(uri).getPath("/");
            }
        }
        return Path.of(uri).getParent();
    }
}
