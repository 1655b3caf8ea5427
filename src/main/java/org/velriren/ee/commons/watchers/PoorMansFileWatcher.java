/*
 * Polling fallback: every timeout milliseconds (10000 by default), it compares the file's
 * last-modified time with the previous reading and notifies listeners on any change.
 */
package org.velriren.ee.commons.watchers;

import java.io.File;

class PoorMansFileWatcher extends FileWatcher {

	private final long timeout;

	PoorMansFileWatcher(File file) {
		this(file, 10000);
	}

	PoorMansFileWatcher(File file, long timeout) {
		super(file);
		this.timeout = timeout;
	}

	@Override
	public void run() {
		long ts = file.lastModified();
		ready = true;

		while (running) {
			try {
				Thread.sleep(timeout);
				// A missing file is skipped and ts is kept, so a deletion alone never fires.
				if (file.exists()) {
					long nts = file.lastModified();
					if (nts != ts) {
						ts = nts;
						notifyListeners(EventType.ENTRY_MODIFY, file);
					}
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag and ends the loop.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
