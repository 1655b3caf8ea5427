/*
 * Both lookups take the root of an unpacked application. They return a File only when the metadata
 * file exists, and null otherwise.
 */
package org.velriren.ee.commons;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Looks up Maven and jar metadata in an exploded application directory.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Returns the first META-INF/maven/&lt;group&gt;/&lt;artifact&gt;/pom.properties, in sorted path
     * order, under the root or under WEB-INF/classes; null if there is none.
     */
    public static File findPom(File appRoot) {
        if (appRoot == null) {
            return null;
        }
        // The root's own META-INF is searched before WEB-INF/classes. A hit in the first stops the
        // search, even if the second holds a path that sorts earlier.
        File[] mavenDirs = { new File(appRoot, "META-INF/maven"), new File(appRoot, "WEB-INF/classes/META-INF/maven") };
        for (File mavenDir : mavenDirs) {
            List<File> found = new ArrayList<File>();
            // listFiles returns null for a missing directory, a plain file or a read error, so
            // absent levels are skipped rather than failing. Only files exactly two levels down,
            // group then artifact, are considered.
            File[] groups = mavenDir.listFiles();
            if (groups != null) {
                for (File group : groups) {
                    File[] artifacts = group.listFiles();
                    if (artifacts != null) {
                        for (File artifact : artifacts) {
                            File pom = new File(artifact, "pom.properties");
                            if (pom.isFile()) {
                                found.add(pom);
                            }
                        }
                    }
                }
            }
            if (!found.isEmpty()) {
                // Files compare by path string, so the pick is repeatable whatever order the file
                // system lists entries in.
                Collections.sort(found);
                return found.get(0);
            }
        }
        return null;
    }

    /**
     * Returns META-INF/MANIFEST.MF under the root; null if there is none.
     */
    public static File findManifest(File appRoot) {
        if (appRoot == null) {
            return null;
        }
        File manifest = new File(appRoot, "META-INF/MANIFEST.MF");
        return manifest.isFile() ? manifest : null;
    }
}
