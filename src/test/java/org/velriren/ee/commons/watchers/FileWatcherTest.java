/*
 * Checks FileWatcher notifications. A listener on one watched file must hear its modification,
 * even after a watcher on another file in the same directory is closed. A watcher for a file that
 * does not exist must never become ready. Watchers are created by FileWatcherFactory and started
 * with watch(); their ready flag is polled before files are changed, and close() must be called to
 * stop them.
 */
package org.velriren.ee.commons.watchers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velriren.ee.commons.function.Consumer;

class FileWatcherTest {

    @Test
    void listenerHearsAModificationOfTheWatchedFile(@TempDir Path dir) throws Exception {
        final File file = dir.resolve("agent.properties").toFile();
        Files.write(file.toPath(), "a=1".getBytes(StandardCharsets.UTF_8));
        final CountDownLatch modified = new CountDownLatch(1);
        final AtomicReference<File> seen = new AtomicReference<File>();
        // The listener stores the file it was given and releases the latch, so the main thread can
        // wait for the callback.
        FileWatcher watcher = FileWatcherFactory.newInstance(file).addListener(new Consumer<File>() {
            public void accept(File f) {
                seen.set(f);
                modified.countDown();
            }
        });
        // A second watcher on a file in the same directory checks that closing one watcher leaves
        // the other working.
        Path other = Files.write(dir.resolve("other.txt"), "x".getBytes(StandardCharsets.UTF_8));
        FileWatcher otherWatcher = FileWatcherFactory.newInstance(other.toFile());
        watcher.watch();
        otherWatcher.watch();
        try {
            // Waits up to five seconds for both watchers to report ready; after the deadline it
            // continues anyway, and the later await decides the outcome.
            long end = System.currentTimeMillis() + 5000;
            while (!(watcher.ready && otherWatcher.ready) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            // closing another watcher leaves this one watching
            otherWatcher.close();
            // The closed watcher's file is changed first, then the watched file; only the watched
            // file's listener is expected to fire.
            Files.write(other, "y".getBytes(StandardCharsets.UTF_8));
            Files.write(file.toPath(), "a=2".getBytes(StandardCharsets.UTF_8));
            // The wait is long because file change detection can be slow on some platforms.
            assertTrue(modified.await(15, TimeUnit.SECONDS));
            assertEquals(file, seen.get());
        } finally {
            watcher.close();
        }
    }

    @Test
    void nothingStartsForAMissingFile(@TempDir Path dir) throws IOException {
        FileWatcher watcher = FileWatcherFactory.newInstance(dir.resolve("missing").toFile());
        // watch() on a missing file returns without the watcher becoming ready.
        watcher.watch();
        assertTrue(!watcher.ready);
    }
}
