/*
 * Watches the file's parent directory through the default file system's WatchService for modify
 * and create events, and forwards the events whose file name matches. run owns the service through
 * try-with-resources and loops on blocking polls until the key stops being valid or running is
 * cleared. close also closes the registered service, which makes a blocked take throw
 * ClosedWatchServiceException and ends run.
 */
package org.velriren.ee.commons.watchers;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.velriren.ee.commons.OptionalFeature;

@OptionalFeature
class JDK7PlusFileWatcher extends FileWatcher {

	/**
	 * The service this watcher registered; close closes only this one.
	 */
	private volatile WatchService registeredService;

	JDK7PlusFileWatcher(File file) {
		super(file);
	}

	@Override
	public void run() {

		try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
			// A directory is registered rather than the file, so events for sibling files arrive
			// too and are filtered by name below.
			Path path = file.getAbsoluteFile().getParentFile().toPath();
			path.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
			// Set only after registration succeeds, so a close called before this point just
			// clears running.
			registeredService = watchService;
			ready = true;
			boolean poll = true;
			while (poll && running) {
				poll = pollEvents(watchService);
			}
		} catch (IOException | InterruptedException | ClosedWatchServiceException e) {
			// ready turns true whether or not watching actually started.
			ready = true;
			Thread.currentThread().interrupt();
		}
	}

	protected boolean pollEvents(WatchService watchService) throws InterruptedException {
		// Blocks until a key with events is queued.
		WatchKey key = watchService.take();
		Path path = (Path) key.watchable();
		for (WatchEvent<?> event : key.pollEvents()) {
			File file = path.resolve((Path) event.context()).toFile();
			// Matches by name only; a CREATE event maps to NONE and notifyListeners drops it.
			if (this.file.getName().equals(file.getName())) {
				notifyListeners(EventType.of(event.kind()), this.file);
			}
		}
		// reset returns false once the directory can no longer be watched, which ends the loop in
		// run.
		return key.reset();
	}

	@Override
	public void close() {
		super.close();
		if (registeredService != null) {
			try {
				registeredService.close();
			} catch (IOException e) {
			}
		}
	}
}
