/*
 * Names a controller method by its declaring class name and a compact description built by
 * ClassUtils.
 */
package org.velriren.ee.commons.discovery.dashboard.model;

import java.lang.reflect.Method;

import org.velriren.ee.commons.ClassUtils;

public class MethodInfo {
    String controllerClass;
    String controllerMethodDesc;

    public MethodInfo(Method method) {
        this(method.getDeclaringClass().getName(), ClassUtils.toCompactString(method));
    }

    /**
     * Keeps the class and appends " - " plus the data, so description "m" with data "body" becomes
     * "m - body".
     */
    public MethodInfo subMethod(String data) {
        return new MethodInfo(getControllerClass(), getControllerMethodDesc() + " - " + data);
    }

    public MethodInfo(String clazz, String method) {
        this.controllerClass = clazz;
        this.controllerMethodDesc = method;
    }

    public String getControllerClass() {
        return controllerClass;
    }

    public String getControllerMethodDesc() {
        return controllerMethodDesc;
    }
}
