// Stand-in for the host (Fabric Loader): the game's class loader. Child-first for the game, the mod and Mixin's generated
// classes, whose bytes all pass through Mixin; everything else (JDK, Mixin, libraries, this launch package) comes from the parent.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.spongepowered.asm.mixin.MixinEnvironment;

final class GameClassLoader extends ClassLoader {
    static { registerAsParallelCapable(); }

    private static final String SYNTHETIC = "org.spongepowered.asm.synthetic.";
    private static final String LAUNCH = GameClassLoader.class.getPackageName() + ".";
    private static final String[] OWN = {"net.minecraft.", "com.mojang.", "net.fabricmc.", "dev.beldazo.", SYNTHETIC};
    private final StandInMixinService mixin;
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    GameClassLoader(ClassLoader parent, StandInMixinService mixin) {
        super("game", parent);
        this.mixin = mixin;
    }

    static boolean owns(String name) {
        if (name.startsWith(LAUNCH)) return false;
        for (String prefix : OWN) if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!owns(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = getParent().getResource(path);
        byte[] bytes = null;
        if (name.startsWith(SYNTHETIC)) {
            bytes = mixin.transformer().generateClass(MixinEnvironment.getCurrentEnvironment(), name);
        } else if (url != null) {
            try (InputStream in = url.openStream()) {
                bytes = mixin.transformer().transformClassBytes(name, name, in.readAllBytes());
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length, url == null ? null : domain(url.toString(), path));
    }

    /** The code source is the class's classpath root (folder or jar), as a URL class loader would give it. */
    private ProtectionDomain domain(String url, String path) {
        String root = url.startsWith("jar:") ? url.substring(4, url.lastIndexOf("!/")) : url.substring(0, url.length() - path.length());
        return domains.computeIfAbsent(root, r -> {
            try {
                return new ProtectionDomain(new CodeSource(URI.create(r).toURL(), (Certificate[]) null), null, this, null);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }
}
