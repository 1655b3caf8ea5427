/*
 * Exercises the class-loading helpers. A class is injected into a loader from a ".loadclass"
 * resource. Class bytes are written under the configuration directory only while LOG_CLASSES is
 * on. A transformer whose function fails hands back null. Each config value is set through
 * setValueForRecover, and its returned handle is closed in finally so the previous value comes
 * back for later tests.
 */
package org.velriren.ee.commons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.AutoCloseable;
import org.velriren.ee.commons.function.Function;

class ClassLoaderUtilsTest {

    /**
     * Empty class whose compiled bytes are the payload for both injection and saving.
     */
    public static class Helper {
    }

    /**
     * The resource name is relative to Helper's package, so this reads the compiled nested class
     * from the class path; the stream is closed even when reading fails.
     */
    private static byte[] helperBytes() throws Exception {
        InputStream in = Helper.class.getResourceAsStream("ClassLoaderUtilsTest$Helper.class");
        try {
            return IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }

    @Test
    void helperClassIsInjectedFromItsLoadclassResource() throws Exception {
        // the agent jar ships helpers as a/b/C.loadclass; the test classes directory stands for it
        File classes = new File(ClassLoaderUtilsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File resource = new File(classes, "org/velriren/ee/commons/ClassLoaderUtilsTest$Helper.loadclass");
        Files.write(resource.toPath(), helperBytes());
        // With a null parent and no URLs this loader cannot find Helper by itself, so any Helper
        // it ends up with was defined from the .loadclass bytes.
        URLClassLoader isolated = new URLClassLoader(new URL[0], null);
        try {
            Class<?> injected = ClassLoaderUtils.loadClass(Helper.class.getName(), isolated);
            // The defining loader must be the isolated one, not the test class path loader.
            assertSame(isolated, injected.getClassLoader());
            // A second call returns the very same Class object, so the class is defined once per
            // loader and reused afterwards.
            assertSame(injected, ClassLoaderUtils.loadClass(Helper.class.getName(), isolated));
            // A name with no matching resource surfaces as FileNotFoundException.
            assertThrows(FileNotFoundException.class, () -> ClassLoaderUtils.loadClass("no.such.Helper", isolated));
        } finally {
            // Removing the written resource leaves the test classes directory as it was for other
            // tests.
            resource.delete();
            isolated.close();
        }
    }

    @Test
    void classFilesAreSavedUnderTheConfigDirOnlyWhenEnabled(@TempDir Path dir) throws Exception {
        byte[] data = helperBytes();
        File saved = dir.resolve("classes/a/B.class").toFile();
        AutoCloseable configDir = ConfigProperty.HDIV_CONFIG_DIR.setValueForRecover(dir.toString());
        try {
            ClassLoaderUtils.saveClassFile(data, "a/B");
            // With LOG_CLASSES at its default nothing is written; the target path is the config
            // dir, then "classes/", then the internal name, then ".class".
            assertSame(false, saved.exists());
            AutoCloseable logClasses = ConfigProperty.LOG_CLASSES.setValueForRecover(true);
            try {
                ClassLoaderUtils.saveClassFile(data, "a/B");
            } finally {
                logClasses.close();
            }
        } finally {
            configDir.close();
        }
        // Checked after both handles are closed: the file written while the flag was on remains,
        // and its bytes match the input exactly.
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
    }

    @Test
    void failingTransformerKeepsTheOriginalBytes() throws Exception {
        BaseTransformer transformer = new BaseTransformer(new Function<BaseTransformer.Info, byte[]>() {
            public byte[] apply(BaseTransformer.Info info) {
                throw new NoClassDefFoundError(info.className);
            }
        });
        // NoClassDefFoundError is an Error, not an Exception, yet transform still returns null,
        // which under the ClassFileTransformer convention its arguments follow means the class
        // keeps its original bytes.
        assertNull(transformer.transform(null, "a/B", null, null, new byte[] { 1 }));
    }
}
