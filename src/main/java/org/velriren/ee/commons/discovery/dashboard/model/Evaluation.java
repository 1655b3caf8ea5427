/*
 * Holds a completion rate with its list of warnings. The constructors chain into the (rate, list)
 * form, which stores the list as given.
 */
package org.velriren.ee.commons.discovery.dashboard.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Evaluation {

    /**
     * Shared instance with rate 1 and an empty warning list.
     */
    public static final Evaluation COMPLETED = new Evaluation(1);

    double completionRate;
    List<Warning> warning;

    public Evaluation(double completionRate) {
        this(completionRate, Collections.emptyList());
    }

    public Evaluation(double completionRate, String warning, String source) {
        // A null warning text gives an empty list. Otherwise the list is fixed-size and holds one
        // WARNING-type Warning carrying the source.
        this(completionRate, warning != null
                ? Arrays.asList(new Warning(warning, Warning.Type.WARNING, source))
                : Collections.emptyList());
    }

    public Evaluation(double completionRate, List<Warning> warning) {
        this.completionRate = completionRate;
        this.warning = warning;
    }

    public List<Warning> getWarning() {
        return warning;
    }

    public double getCompletionRate() {
        return completionRate;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Evaluation [completionRate=");
        builder.append(completionRate);
        builder.append(", ");
        // The warnings are left out of the text when the list is null, which can only happen
        // through the list constructor.
        if (warning != null) {
            builder.append("warning=");
            builder.append(warning);
        }
        builder.append("]");
        return builder.toString();
    }

}
