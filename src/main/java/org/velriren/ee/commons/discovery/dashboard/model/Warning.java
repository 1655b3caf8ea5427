/*
 * Immutable dashboard message. The public constructors cover two uses. One is a categorized
 * warning with a WarningType, level WARNING and no source. The other is a leveled message with a
 * source and no category. entityWarning builds the first kind for classes lacking secure-id
 * support, and allowsWarnings lets callers skip elements that opt out.
 */
package org.velriren.ee.commons.discovery.dashboard.model;

import java.lang.reflect.AnnotatedElement;

import org.velriren.services.TrustAssertion;

/**
 * A message shown on the dashboard, with its category, level and source.
 */
public class Warning {

    public enum Type {
        INFO, WARNING, ERROR
    }

    private final String message;

    private final WarningType warningType;

    private final Type type;

    private final String source;

    /**
     * The level is always WARNING and the source null.
     */
    public Warning(String message, WarningType warningType) {
        this(message, warningType, Type.WARNING, null);
    }

    /**
     * The category is null for messages built this way.
     */
    public Warning(String message, Type type, String source) {
        this(message, null, type, source);
    }

    private Warning(String message, WarningType warningType, Type type, String source) {
        this.message = message;
        this.warningType = warningType;
        this.type = type;
        this.source = source;
    }

    /**
     * For a value of a class that maps to no entity, e.g. "Request body Order should implement
     * SecureIdentifiable or SecureIdContainer".
     */
    public static Warning entityWarning(String prefix, Class<?> type) {
        return new Warning(prefix + type.getSimpleName() + " should implement SecureIdentifiable or SecureIdContainer",
                WarningType.IMPLEMENT_SECURE_ID);
    }

    /**
     * False for an element marked @TrustAssertion(ignored = true).
     */
    public static boolean allowsWarnings(AnnotatedElement element) {
        TrustAssertion assertion = element.getAnnotation(TrustAssertion.class);
        // An element without the annotation allows warnings; only ignored = true turns them off.
        return assertion == null || !assertion.ignored();
    }

    public String getMessage() {
        return message;
    }

    public WarningType getWarningType() {
        return warningType;
    }

    public Type getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String toString() {
        // The source appears in parentheses only when set, e.g. "ERROR: message (source)" or
        // "WARNING: message".
        return type + ": " + message + (source != null ? " (" + source + ")" : "");
    }
}
