/*
 * Pairs a URI pattern string with the handler method it routes to, and bases equality and hashing
 * on both, so any instance built from the same pattern and method finds the same map or set entry.
 * Variable names are not stored; they are parsed from the pattern on each call.
 */
package org.velriren.ee.commons.discovery;

import java.lang.reflect.Method;
import java.util.List;

import org.velriren.ee.commons.web.URIUtils;

/**
 * A URI pattern and the handler method it maps to. Equal patterns of equal methods are equal, so
 * summaries can be found with any instance.
 */
public class UnboundHandlerPattern {

    public final String pattern;

    /**
     * Must not be null, like pattern, because hashCode and equals dereference both without checks.
     */
    private final HandlerMethod handlerMethod;

    public UnboundHandlerPattern(HandlerMethod handlerMethod, String pattern) {
        this.handlerMethod = handlerMethod;
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public HandlerMethod getHandlerMethod() {
        return handlerMethod;
    }

    public Method getMethod() {
        return handlerMethod.getMethod();
    }

    /**
     * Variable names of the pattern, in order.
     */
    public List<String> getVariableNames() {
        return URIUtils.getVariableNames(pattern);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal instances always hash alike.
        return 31 * pattern.hashCode() + handlerMethod.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UnboundHandlerPattern)) {
            return false;
        }
        UnboundHandlerPattern other = (UnboundHandlerPattern) obj;
        return pattern.equals(other.pattern) && handlerMethod.equals(other.handlerMethod);
    }

    @Override
    public String toString() {
        // Shows only the Java method name, so same-named methods of different classes print alike
        // while still being unequal.
        return pattern + " " + handlerMethod.getMethod().getName();
    }
}
