/*
 * Holds the names of an executed method and of the application method that called it, plus a
 * display detail and optional stack frames set after construction.
 */
package org.velriren.ee.commons.agent.services.dataflow;

/**
 * A profiled call: the executed method and the application method that called it.
 */
public class CallerInfo {

    final String executedClassMethod;

    final String callerClassMethod;

    final String callerClassMethodDetail;

    StackTraceElement[] stacks;

    public CallerInfo(final String executedClassMethod, final String callerClassMethod, final String callerClassMethodDetail) {
        this.executedClassMethod = executedClassMethod;
        this.callerClassMethod = callerClassMethod;
        this.callerClassMethodDetail = callerClassMethodDetail;
    }

    public void setStacks(final StackTraceElement[] stacks) {
        this.stacks = stacks;
    }

    public boolean isSameCaller(final CallerInfo other) {
        // Two records match on the executed and caller methods alone; the detail text and the
        // stacks are ignored.
        return other != null && executedClassMethod.equals(other.executedClassMethod) && callerClassMethod.equals(other.callerClassMethod);
    }

    @Override
    public String toString() {
        return "CallerInfo [" + executedClassMethod + " from " + callerClassMethodDetail + "]";
    }

}
