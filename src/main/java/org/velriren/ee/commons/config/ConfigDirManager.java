/*
 * Resolves paths against the config dir, asking the supplier each time so that every call sees its
 * current value.
 */
package org.velriren.ee.commons.config;

import java.io.File;

import org.velriren.ee.commons.function.BooleanSupplier;
import org.velriren.ee.commons.function.Supplier;

/**
 * Resolves files in the configuration dir. The root dir is the one configured before the server
 * folder is appended; it is kept as a JVM-wide system property, so a second class loader neither
 * appends the server folder again nor loses the root.
 */
class ConfigDirManager {

    static final String ROOT_MARKER = "org.velriren.ee.config.root";

    private final Supplier<String> dir;

    /**
     * @param testing accepted from the caller; the dirs resolve the same way in testing mode
     */
    ConfigDirManager(Supplier<String> dir, BooleanSupplier testing) {
        this.dir = dir;
    }

    /**
     * True only for the first call in the JVM, which records the current dir as the root.
     */
    boolean isConfigLoadForFirstTime() {
        // Locking on System.class, which every class loader shares, stops two loaders racing from
        // both recording a root.
        synchronized (System.class) {
            if (System.getProperty(ROOT_MARKER) != null) {
                return false;
            }
            String current = dir.get();
            // A null dir is stored as an empty string, which fileOnRootConfigDir treats as no
            // root.
            System.setProperty(ROOT_MARKER, current != null ? current : "");
            return true;
        }
    }

    /**
     * With a null dir, the File(String, String) constructor uses the path alone.
     */
    File fileOnConfigDir(String path) {
        return new File(dir.get(), path);
    }

    File fileOnRootConfigDir(String path) {
        String root = System.getProperty(ROOT_MARKER);
        if (root == null || root.isEmpty()) {
            // Without a recorded root, falls back to the parent of the current dir: dir
            // /cfg/server1 and path x give /cfg/x. The current dir must be non-null here.
            File parent = new File(dir.get()).getParentFile();
            return parent != null ? new File(parent, path) : new File(path);
        }
        return new File(root, path);
    }

    /**
     * Prefers the file in the current dir and falls back to the root only when it does not exist.
     */
    File fileOnAnyConfigDir(String path) {
        File file = fileOnConfigDir(path);
        return file.exists() ? file : fileOnRootConfigDir(path);
    }
}
