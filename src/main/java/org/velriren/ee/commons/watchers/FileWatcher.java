/*
 * Base for a background watcher of one file. watch starts a daemon thread that runs the subclass's
 * loop, but only if the file exists, and registers a shutdown hook that calls close. Subclasses
 * report events through notifyListeners, which passes only modify events on to every listener.
 * running keeps the loop going, and ready marks that the loop has started.
 */
package org.velriren.ee.commons.watchers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.velriren.ee.commons.function.Consumer;

public abstract class FileWatcher implements Runnable {

	protected List<Consumer<File>> listeners = new ArrayList<>();
	protected final File           file;
	/**
	 * Volatile, so a close called on another thread is seen by the loop.
	 */
	protected volatile boolean     running   = true;
	protected volatile boolean     ready     = false;

	public FileWatcher(File file) {
		this.file = file;
	}

	public void watch() {
		// If the file is missing, no thread starts and no listener ever fires.
		if (file.exists()) {
			Thread thread = new Thread(this, "AgentFileWatcher");
			thread.setDaemon(true);
			thread.start();
			Runtime.getRuntime().addShutdownHook(new Thread(this::close));
		}
	}

	protected void notifyListeners(EventType kind, File file) {
		// Other kinds, such as NONE, are dropped.
		if (kind == EventType.ENTRY_MODIFY) {
			for (Consumer<File> consumer : listeners) {
				consumer.accept(file);
			}
		}
	}

	public FileWatcher addListener(Consumer<File> listener) {
		listeners.add(listener);
		return this;
	}

	public void close() {
		running = false;
	}

	enum EventType {

		ENTRY_MODIFY,
		NONE;

		public static EventType of(Object type) {
			// Compares string forms, so any object printing as ENTRY_MODIFY matches, including the
			// NIO watch event kind; null becomes "null" and maps to NONE.
			if (EventType.ENTRY_MODIFY.name().equals(String.valueOf(type))) {
				return EventType.ENTRY_MODIFY;
			}

			return EventType.NONE;
		}
	}
}
