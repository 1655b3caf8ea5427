/*
 * Keeps two lists that start empty. Both getters return the lists themselves, so callers fill and
 * change them in place, and every holder of this object sees the change.
 */
package org.velriren.ee.commons.threat;

import java.util.ArrayList;
import java.util.List;

/**
 * The evidence gathered for one property of a library, with the strings that weigh in its
 * identification.
 */
public class EvidenceCollection {

    private final List<Evidence> list = new ArrayList<>();

    private final List<String> weightedStrings = new ArrayList<>();

    public List<Evidence> getEvidence() {
        return list;
    }

    public List<String> getWeighting() {
        return weightedStrings;
    }

    @Override
    public String toString() {
        return "EvidenceCollection [list=" + list + ", weightedStrings=" + weightedStrings + "]";
    }
}
