// Stand-in for the host (Fabric Loader): a loaded mod: its id and the roots its files are under.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

/**
 * Fabric Loader's ModContainer has no getId; there the id is read through getMetadata().
 */
public interface ModContainer {
    String getId();

    List<Path> getRootPaths();
}
