package org.velriren.ee.commons.app;

import java.util.Collection;

import org.velriren.ee.commons.function.Predicate;

/**
 * Provides an IoC container for services.
 */
public interface ServiceRegistry extends ServiceLocator {


    public <T> T registerService(Class<T> serviceClass, T service);

    public void unregisterService(Class<?> serviceClass);

    /**
     * Removes any service in this registry.
     */
    public void unregisterAll();

    /**
     * The object does not have to be typed as T; it is registered under serviceClass.
     */
    public <T> T registerAdaptedService(Class<T> serviceClass, Object adaptedService);

    public Collection<Object> getServices();

    public <T> Collection<T> getServices(Class<T> serviceClass);

    public Object getService(String className);

    public <T> Collection<T> filter(Predicate<Object> selector);

    public Collection<String> getServiceNames();

    /**
     * Provides this registry as a regular {@link Injector}.
     */
    public Injector getInjector();
}
