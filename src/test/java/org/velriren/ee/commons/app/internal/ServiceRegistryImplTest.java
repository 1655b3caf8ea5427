/*
 * Exercises the service registry. Fields marked @Inject are filled when a service of their type is
 * registered later, and injection fails when two services could fill a field. unregisterAll still
 * leaves an AppNameResolver available. Adapted services forward calls to methods with a matching
 * signature on an object that does not implement the interface.
 */
package org.velriren.ee.commons.app.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.app.Inject;
import org.velriren.ee.commons.app.services.AppNameResolver;

class ServiceRegistryImplTest {

    static class Foo {
    }

    static class Holder {
        @Inject
        Foo foo;
    }

    /**
     * Task implements neither Runnable nor Callable; it only has methods with their signatures,
     * which is what the adapter matches on.
     */
    public static class Task {
        int runs;

        public void run() {
            runs++;
        }

        public Object call() {
            throw new IllegalStateException("task failed");
        }
    }

    @Test
    void fieldsAreWiredWhenTheirServiceArrives() {
        ServiceRegistryImpl registry = new ServiceRegistryImpl();
        Holder holder = new Holder();
        registry.registerService("holder", holder);
        // No Foo is registered yet, so registering the holder leaves the field null instead of
        // failing.
        assertNull(holder.foo);
        Foo foo = registry.registerService(Foo.class, new Foo());
        // Registering Foo afterwards wires it into the holder that is already registered.
        assertSame(foo, holder.foo);

        registry.unregisterAll();
        assertNull(registry.getService(Foo.class));
        // After unregisterAll the registered Foo is gone, but an AppNameResolver is still
        // returned.
        assertNotNull(registry.getService(AppNameResolver.class));
    }

    @Test
    void severalServicesOfTheTypeAreAmbiguous() {
        ServiceRegistryImpl registry = new ServiceRegistryImpl();
        registry.registerService("a", new Foo());
        registry.registerService("b", new Foo());
        // With two Foo services registered, injecting the holder's Foo field has no single
        // candidate and throws.
        assertThrows(UnsupportedOperationException.class, () -> registry.registerService("holder", new Holder()));
    }

    @Test
    void adaptedServicesForwardBySignature() throws Exception {
        ServiceRegistryImpl registry = new ServiceRegistryImpl();
        Task task = new Task();
        Runnable runnable = registry.registerAdaptedService(Runnable.class, task);
        runnable.run();
        assertEquals(1, task.runs);
        assertSame(runnable, registry.getService(Runnable.class));

        Callable<?> callable = DynamicObjectAdapterFactory.adapt(Callable.class, task);
        // The adapted call runs Task.call, and its exception reaches the caller as the same type
        // rather than wrapped.
        assertThrows(IllegalStateException.class, callable::call);
        // An object that already implements the interface is returned as it is, not wrapped again.
        assertSame(runnable, DynamicObjectAdapterFactory.adapt(Runnable.class, runnable));
    }
}
