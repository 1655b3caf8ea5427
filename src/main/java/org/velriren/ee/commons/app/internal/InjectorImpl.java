/*
 * Fills @Inject-annotated fields with services looked up in a ServiceRegistry, and keeps the
 * fields it cannot fill yet so they can be retried later. resolve walks the fields of a class and
 * wraps each empty annotated field in a FieldResolvable. It tries to wire that field at once;
 * failures go to pendingResolvables, which inject retries and verify logs. Static fields are also
 * kept in resolvedStatics so unwireStatic can set them back to null.
 */
package org.velriren.ee.commons.app.internal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.velriren.ee.commons.ReflectionUtils;
import org.velriren.ee.commons.app.Inject;
import org.velriren.ee.commons.app.Injector;
import org.velriren.ee.commons.app.ServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Injects services into fields annotated with {@link Inject}.
 * <p>
 * package private visibility.
 */
class InjectorImpl implements Injector {

    private static final Logger logger = LoggerFactory.getLogger(Injector.class);

    private final ServiceRegistry registry;

    /**
     * Package-visible list of fields still waiting for a service; the copy-on-write list lets
     * inject remove entries while it iterates over the list.
     */
    final List<Resolvable> pendingResolvables = new CopyOnWriteArrayList<Resolvable>();

    /**
     * Static fields wired through this injector, whether or not their first resolution succeeded,
     * kept so unwireStatic can clear them.
     */
    private final List<Resolvable> resolvedStatics = new CopyOnWriteArrayList<Resolvable>();

    public InjectorImpl(ServiceRegistry registry) {
        this.registry = registry;
    }

    public void resolve(Class<?> type) {
        // A null target means only static fields are considered, since there is no instance to
        // read or write.
        resolve(type, null);
    }

    public void resolve(Object target) {
        if (target != null) {
            // With an instance, both its instance fields and any static fields of its class are
            // considered.
            resolve(target.getClass(), target);
        }
    }

    private void resolve(Class<?> type, final Object target) {
        // find injectable fields
        ReflectionUtils.doWithFields(type, new ReflectionUtils.FieldCallback() {
            public void doWith(final Field f) {
                try {
                    // non-static field or static and statics wanted
                    if (target != null || Modifier.isStatic(f.getModifiers())) {
                        Inject inject = f.getAnnotation(Inject.class);
                        // field has @Inject annotation
                        if (inject != null) {
                            // only these fields are made accessible: other fields, such as those
                            // of a JDK proxy, may not be opened
                            f.setAccessible(true);
                            // Fields that already hold a value are left alone, so a field is never
                            // overwritten by a later resolve call.
                            if (f.get(target) == null) { // for static, it needs the class
                                Resolvable resolvable = new FieldResolvable(f, inject, target);
                                // The static is recorded before the resolve attempt, so it is
                                // cleared later even if it is only wired when some later service
                                // arrives.
                                if (target == null) {
                                    resolvedStatics.add(resolvable);
                                }
                                if (!resolvable.resolve(registry)) {
                                    pendingResolvables.add(resolvable);
                                }
                            }
                        }
                    }
                } catch (IllegalAccessException e) {
                    // The IllegalAccessException propagates unchanged and unwrapped; the throw
                    // keyword only satisfies the compiler, since rethrow never returns normally.
                    throw InjectorImpl.<RuntimeException>rethrow(e);
                }
            }
        });
    }

    /**
     * Rethrows the given throwable unchanged, even if it is a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // With T inferred as RuntimeException at the call site, the compiler accepts the checked
        // exception without a throws clause; generics are erased, so the cast does nothing at
        // runtime.
        throw (T) thrown;
    }

    /**
     * Retries every pending field against the current registry contents; the loop walks a snapshot
     * of the list, so removing a resolved entry does not disturb the iteration.
     */
    void inject(String serviceClassName, Object service) {
        // inject services into objects whose dependencies have not been resolved
        for (Resolvable resolvable : pendingResolvables) {
            if (resolvable.resolve(registry)) {
                pendingResolvables.remove(resolvable);
            }
        }
    }

    public void verify() {
        for (Resolvable resolvable : pendingResolvables) {
            logger.error("Unresolved wiring {}", resolvable);
        }
        // Once this list is emptied, unwireStatic only resets statics that are resolved after this
        // call.
        resolvedStatics.clear();
    }

    void unwireStatic() {
        for (Resolvable resolvable : resolvedStatics) {
            ((BaseResolvable) resolvable).set(null);
        }
    }

    private interface Resolvable {

        boolean resolve(ServiceRegistry registry);
    }

    private abstract class BaseResolvable implements Resolvable {

        private final Class<?> type;

        private final Inject inject;

        public BaseResolvable(Class<?> type, Inject inject) {
            this.inject = inject;
            this.type = type;
        }

        /**
         * Lookup order is the serviceName of the annotation, then a service registered under the
         * class name of the field type, then any service whose type matches. For example, with no
         * name and two registered services of the field type, neither under its class name, the
         * lookup throws instead of choosing one.
         */
        public boolean resolve(ServiceRegistry registry) {
            Object service = null;
            if (inject.serviceName().length() != 0) { // first check if it has name
                service = registry.getService(inject.serviceName());
            } else {
                // check if a service is registered under the type name
                String typeToString = type.getName();
                service = registry.getService(typeToString);
                if (service == null) {
                    // find by type
                    Collection<?> services = registry.getServices(type);
                    if (services.size() == 1) {
                        service = services.iterator().next();
                    } else if (services.size() > 1) {
                        // ambiguous match
                        throw new UnsupportedOperationException(
                                "Unable to determine service for type:" + this + " more than one match:" + services);
                    }
                }
            }

            if (service != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("{} wired to {}", this, service.getClass());
                }
                set(service);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("{} will be wired later", this);
                }
            }
            // Returning false keeps the entry pending, so inject can retry it when more services
            // are registered.
            return service != null;
        }

        protected abstract void set(Object service);

        @Override
        public String toString() {
            return "BaseResolvable [type=" + type + ", inject=" + inject + "]";
        }
    }

    private class FieldResolvable extends BaseResolvable {

        private final Field f;

        private final Object target;

        public FieldResolvable(Field f, Inject inject, Object target) {
            super(f.getType(), inject);
            this.target = target;
            this.f = f;
            this.f.setAccessible(true);
        }

        @Override
        protected void set(Object service) {
            ReflectionUtils.setField(f, target, service);
        }

        @Override
        public String toString() {
            return "FieldResolvable [f=" + f + ", target=" + (target != null ? target.getClass() : null) + ", toString()="
                    + super.toString() + "]";
        }
    }
}
