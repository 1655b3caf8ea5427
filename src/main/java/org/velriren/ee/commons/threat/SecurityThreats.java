package org.velriren.ee.commons.threat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velriren.ee.commons.agent.services.sensitive.ClassifierRecord;
import org.velriren.ee.commons.app.SecurityInfo;
import org.velriren.ee.commons.app.model.AttackLog;

/**
 * Stores the security information pending to be sent: attacks, vulnerabilities,
 * artifacts, dependencies and classifier records
 */
public class SecurityThreats {

  /**
   * Holds non-blocked attacks, and the set drops any equal to one already pending. Blocked attacks
   * go in the list and are all kept.
   */
  private final Set<AttackLog> notifiedAttacks = new HashSet<>();
  private final List<AttackLog> attacks = new ArrayList<>();

  final Set<SourceCodeVulnerability> vulnerabilities = new HashSet<>();
  private final Set<String> artifacts = new HashSet<>();

  private final List<Dependency> dependencies = new ArrayList<>();

  private final List<ClassifierRecord> classifierRecords = new ArrayList<>();

  private Runnable counter;

  // stores the info directly, without any filtering
  IntervalFilter internalFilter = new IntervalFilter() {
    @Override
    public boolean addInfo(SecurityInfo info) {
      return doAddInfo(info);
    }

    @Override
    public void intervalEnded() {
      // nothing to do
    }
  };
  // entry point for added info, starts as the internal filter
  IntervalFilter filter = internalFilter;

  public SecurityThreats() {
  }

  public SecurityThreats(Runnable counter) {
    this.counter = counter;
  }

  /**
   * Checks if there is any pending information
   * @return true if there is something to be shown
   */
  public boolean hasThreats() {
    //make sure filters have time to send pending data
    filter.intervalEnded();
    return !attacks.isEmpty() ||
        !notifiedAttacks.isEmpty() ||
        !vulnerabilities.isEmpty() ||
        !artifacts.isEmpty() ||
        !classifierRecords.isEmpty();
  }

  /**
   * Copies and clears under the collection's lock, so an item added concurrently lands in this
   * batch or the next, never in neither.
   */
  private <T> List<T> prepareToSend(List<T> log) {
    List<T> ret;
    synchronized (log) {
      ret = new ArrayList<>(log);
      log.clear();
    }
    return ret;
  }

  /**
   * Locks the list before the set, so other code holding both must use this order to avoid
   * deadlock. Blocked attacks come first in the result.
   */
  private <T> List<T> prepareToSend(List<T> log, Set<T> log2) {
    List<T> ret;
    synchronized (log) {
      synchronized (log2) {
        ret = new ArrayList<>(log);
        ret.addAll(log2);
        log.clear();
        log2.clear();
      }
    }
    return ret;
  }

  private <T> Set<T> prepareToSend(Set<T> log) {
    Set<T> ret;
    synchronized (log) {
      ret = new HashSet<>(log);
      log.clear();
    }
    return ret;
  }

  /**
   * The cast is unchecked, so callers must pass an info matching the element type.
   */
  private <T> boolean add(Collection<T> log, Object info) {
    boolean ret;
    synchronized (log) {
      ret = log.add((T) info);
    }
    return ret;
  }

  /**
   * Get the list of attacks that are pending to be sent, and clean it
   *
   * @return the list of attacks to send
   */
  public List<AttackLog> getAttacksToSend() {
    return prepareToSend(attacks, notifiedAttacks);
  }

  /**
   * Get the list of static analysis issues that are pending to be sent, and clean it
   *
   * @return the list of static analysis issues to send
   */
  public Set<SourceCodeVulnerability> getVulnerabilitiesToSend() {
    return prepareToSend(vulnerabilities);
  }

  /**
   * Get the list of libraries that are pending to be sent, and clean it
   * @return list of libraries
   */
  Set<String> getArtifactsToSend() {
    return prepareToSend(artifacts);
  }

  /**
   * Get the list of dependencies that are pending to be sent, and clean it
   *
   * @return list of dependencies
   */
  List<Dependency> getDependenciesToSend() {
    return prepareToSend(dependencies);
  }

  /**
   * List of risky data flow findings
   *
   * @return a list of Classifier records
   */
  List<ClassifierRecord> getClassifierRecords() {
    return prepareToSend(classifierRecords);
  }

  /**
   * This method adds the information about a security item to the security manager
   *
   * @param info An attack, vulnerability, artifact or classifier record
   * @return true if the info was added or false if its a repeated event
   */
  public boolean addInfo(SecurityInfo info) {
    return filter.addInfo(info);
  }

  /**
   * Returns true only for a new entry; unrecognised types are ignored and return false. counter
   * runs once per added item.
   */
  private boolean doAddInfo(SecurityInfo info) {
    boolean added = false;
    if (info instanceof SourceCodeVulnerability) {
      added = add(vulnerabilities, info);
    } else if (info instanceof AttackLog) {
      if (((AttackLog) info).getActionTaken() == AttackLog.ActionTaken.BLOCK) {
        added = add(attacks, info);
      } else {
        added = add(notifiedAttacks, info);
      }
    } else if (info instanceof Artifact) {
      // Artifacts are deduplicated by their toString value. A Dependency is also queued in the
      // list, but only the artifact set decides the result.
      added = add(artifacts, info.toString());
      if (info instanceof Dependency) {
        add(dependencies, info);
      }
    } else if (info instanceof ClassifierRecord) {
      added = add(classifierRecords, info);
    }

    if (added && counter != null) {
      counter.run();
    }
    return added;
  }


}
