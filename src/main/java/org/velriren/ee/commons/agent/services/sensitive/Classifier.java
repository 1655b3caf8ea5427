/*
 * Contract for a sensitive-data classifier: its id, its application, the permissions and tracking
 * types it grants, a value parser that picks matching strings, a transformation, the roles it
 * covers, whether it looks at names or values, and an enabled flag that can be changed.
 */
package org.velriren.ee.commons.agent.services.sensitive;

import java.util.List;

import org.velriren.ee.commons.function.Predicate;

public interface Classifier
{
    enum Target {
        NAMES("Names", "Apply the classifier to HTTP parameter names, JSON property names, ..."),
        VALUES("Values", "Apply the classifier to the HTTP parameter values, JSON property values, ...");

        public final String value;
        public final String description;

        Target(String value, String description) {
            this.value = value;
            this.description = description;
        }

        /**
         * Matches the display value exactly and with case, so "Names" gives NAMES, while "names",
         * null or an unknown string all fall back to VALUES.
         */
        public static Target parse(String value) {
            if (value != null) {
                for (Target scope : values()) {
                    if (scope.value.equals(value)) {
                        return scope;
                    }
                }
            }
            return VALUES;
        }
    }

    String getId();

    String getApplicationName();

    boolean hasPermission(Permission permission);

    boolean hasTrackingType(TrackingType trackingType);

    Transformation getTransformation();
    Predicate<String> getValueParser();

    List<String> getRoles();
    Target getTarget();

    boolean isEnabled();
    void setEnabled(boolean enabled);
}
