/*
 * Holds services by name in insertion order and wires them together through an InjectorImpl
 * created over this registry. Each registration stores the service, fills the new service's own
 * @Inject fields, and then retries every field still waiting for a service. unregisterAll empties
 * the registry and clears wired static fields, keeping only the app name resolver.
 */
package org.velriren.ee.commons.app.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.app.Injector;
import org.velriren.ee.commons.app.ServiceRegistry;
import org.velriren.ee.commons.app.services.AppNameResolver;
import org.velriren.ee.commons.function.Predicate;
import org.velriren.ee.commons.function.Predicates;
import org.velriren.ee.commons.name.DefaultAppNameResolver;

/**
 * <p>
 * public visibility.
 */
public class ServiceRegistryImpl implements ServiceRegistry {

    /**
     * The LinkedHashMap keeps registration order, which is also the order in which filter and
     * by-type lookups return their matches.
     */
    Map<String, Object> services = new LinkedHashMap<String, Object>();

    /**
     * Injector for services and delegates.
     */
    InjectorImpl injector = new InjectorImpl(this);

    /**
     * Field initializers run before this constructor body, so the injector already exists when the
     * default resolver is registered.
     */
    public ServiceRegistryImpl() {
        // register app resolver
        registerService(AppNameResolver.class, new DefaultAppNameResolver());
    }

    public <T> T getService(Class<T> serviceClass) {
        // A service is found here only under the class's name; one registered under another name
        // is not returned, even if its type matches.
        return (T) services.get(serviceClass.getName());
    }

    public Object getService(String className) {
        return services.get(className);
    }

    public void registerService(String serviceClassName, Object service) {
        // A second registration under the same name replaces the first. The map is updated before
        // injection, so pending fields can find the new service.
        services.put(serviceClassName, service);

        // resolve for the bean
        injector.resolve(service);

        // inject dependencies for newly added resolvable
        injector.inject(serviceClassName, service);
    }

    public <T> T registerService(Class<T> serviceClass, T service) {
        registerService(serviceClass.getName(), service);
        return service;
    }

    public Collection<Object> getServices() {
        return services.values();
    }

    public Collection<String> getServiceNames() {
        return services.keySet();
    }

    public <T> T registerAdaptedService(Class<T> paramClass, Object param) {
        return registerService(paramClass, DynamicObjectAdapterFactory.adapt(paramClass, param));
    }

    @Override
    public void unregisterService(Class<?> paramClass) {
        services.remove(paramClass.getName());
    }

    @Override
    public <T> Collection<T> filter(Predicate<Object> predicate) {
        List<T> services = new ArrayList<T>();
        for (Object service : this.services.values()) {
            if (predicate.test(service)) {
                services.add((T) service);
            }
        }
        return services;
    }

    @Override
    public void unregisterAll() {
        AppNameResolver resolver = getService(AppNameResolver.class);
        // The resolver is read first because clear discards it; it is then registered again, which
        // also reruns injection for it.
        services.clear();
        injector.unwireStatic();
        if (resolver != null) {
            registerService(AppNameResolver.class, resolver);
        }
    }

    @Override
    public <T> Collection<T> getServices(Class<T> paramClass) {
        return filter(Predicates.byType(paramClass));
    }

    @Override
    public Injector getInjector() {
        return injector;
    }
}
