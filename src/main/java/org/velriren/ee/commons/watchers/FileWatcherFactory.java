/*
 * Picks the NIO watch-service watcher when java.nio.file.WatchService is present, otherwise the
 * polling watcher; the presence check runs once, at class load.
 */
package org.velriren.ee.commons.watchers;

import java.io.File;

import org.velriren.ee.commons.ClassUtils;

public class FileWatcherFactory {

	private static final boolean WATCH_SERVICE_AVAILABLE = ClassUtils.isPresent("java.nio.file.WatchService");

	private FileWatcherFactory() {
	}

	public static FileWatcher newInstance(File file) {
		return WATCH_SERVICE_AVAILABLE ? new JDK7PlusFileWatcher(file) : new PoorMansFileWatcher(file);
	}
}
