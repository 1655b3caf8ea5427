/*
 * Dynamic-proxy handler that passes each call's method name and arguments to a callback before
 * invoking the same method on the target. The callback's Boolean result is ignored, so it cannot
 * stop the call.
 */
package org.velriren.ee.commons.analyzers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.velriren.ee.commons.function.BiFunction;

public class CallbackInvocationHandler implements InvocationHandler {

    private final Object target;

    private final BiFunction<String, Object[], Boolean> callBack;

    public CallbackInvocationHandler(final Object target, final BiFunction<String, Object[], Boolean> callBack) {
        this.target = target;
        this.callBack = callBack;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        callBack.apply(method.getName(), args);
        try {
            return method.invoke(target, args);
        } catch (final InvocationTargetException e) {
            // Unwrapping lets callers of the proxy see the target's own exception instead of an
            // InvocationTargetException.
            throw e.getCause();
        }
    }

    public static <T> T createProxy(final Class<T> clazz, final T realObject, final BiFunction<String, Object[], Boolean> callBack) {
        // Proxy requires clazz to be an interface, and the proxy class is defined in the current
        // thread's context class loader.
        return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { clazz },
                new CallbackInvocationHandler(realObject, callBack));
    }

}
