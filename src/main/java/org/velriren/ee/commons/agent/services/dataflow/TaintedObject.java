/*
 * Holds a tainted value with its own list of ranges. It also takes a snapshot of the application
 * and HTTP request from ContextHolder when it is constructed, so both can be read later from
 * another thread. getRanges and getSources return the same list object, so an edit made through
 * either shows in both.
 */
package org.velriren.ee.commons.agent.services.dataflow;

import java.util.ArrayList;
import java.util.List;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;

/**
 * A tainted value with its ranges. The application and request current at creation are kept for
 * use outside the request thread.
 */
public class TaintedObject<T> implements TaintedInfo<T>, VulnerabilitySourceInfo {

    private final T value;

    private final List<TaintedRange> ranges;

    private final Application application;

    private final HttpRequest request;

    public TaintedObject(final T value, final List<TaintedRange> ranges) {
        this.value = value;
        // Copying the caller's list keeps later changes to that list from reaching this object. It
        // also turns an immutable input, such as the singleton list from ThreadLocalDataFlow, into
        // one that can be edited here.
        this.ranges = new ArrayList<>(ranges);
        application = ContextHolder.getApplication();
        request = ContextHolder.getHttpRequest();
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public String getValueAsString() {
        if (value == null) {
            return null;
        }
        // A char array becomes its text instead of the identity string that Object.toString gives
        // for arrays.
        return value instanceof char[] ? new String((char[]) value) : value.toString();
    }

    /**
     * The live list: changes to it change this object's ranges.
     */
    @Override
    public List<TaintedRange> getRanges() {
        return ranges;
    }

    @Override
    public List<TaintedRange> getSources() {
        return ranges;
    }

    public Application getApplication() {
        return application;
    }

    public HttpRequest getRequest() {
        return request;
    }

    @Override
    public String toString() {
        return TaintedUtils.formatTaintedWithParamNames(this);
    }

}
