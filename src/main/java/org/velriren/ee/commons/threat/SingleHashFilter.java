/*
 * Remembers hashes seen so far to report repeats; clear forgets all of them.
 */
package org.velriren.ee.commons.threat;

import java.util.HashSet;
import java.util.Set;

/**
 * A filter that allows using a hash to avoid duplications
 */
public class SingleHashFilter {

  Set<Long> alreadySent = new HashSet<>();

  public boolean contains(SourceCodeVulnerability info) {
    return contains(info.getHash());
  }

  public boolean contains(long hash) {
    boolean ret;
    synchronized (alreadySent) {
      // Checking also records the hash, so the first call for a hash returns false and later calls
      // return true.
      ret = !alreadySent.add(hash);
    }
    return ret;
  }

  public void clear() {
    synchronized (alreadySent) {
      alreadySent.clear();
    }
  }
}
