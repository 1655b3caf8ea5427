/*
 * Builds the manager list once in the constructor and freezes it into the array that getValues
 * returns. Wrappers and containers come first, each unwrapping one generic argument. Object comes
 * last with the DEFAULT resolver, so any reference class not accepted by an earlier entry falls to
 * it.
 */
package org.velriren.ee.commons.discovery.resolve;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.Packages;

/**
 * Eager implementation of the TypeManagerRepository
 *
 */
public class TypeManagerRepositoryImpl extends TypeManagerRepository {

    List<TypeManagerImpl> resolvers = new ArrayList<TypeManagerImpl>();

    TypeManagerImpl[] array;

    public TypeManagerRepositoryImpl() {
        registerIfPossible(Packages.ORG_SPRINGFRAMEWORK.dotFormat(".hateoas.ResourceSupport"),
                new ClassResolver.GenericTypeResolver(0));
        registerIfPossible(Packages.ORG_SPRINGFRAMEWORK.dotFormat(".http.HttpEntity"),
                new ClassResolver.GenericTypeResolver(0));
        register(Iterable.class, new ClassResolver.GenericTypeResolver(0));
        // For Map the index is 1, so Map<String, Foo> resolves through its value type Foo.
        register(Map.class, new ClassResolver.GenericTypeResolver(1));
        registerIfPossible("java.util.Optional", new ClassResolver.GenericTypeResolver(0));
        register(Object.class, ClassResolver.DEFAULT);
        array = resolvers.toArray(new TypeManagerImpl[0]);
    }

    @SuppressWarnings("unchecked")
    void registerIfPossible(String className, ClassResolver resolver) {
        // A class name that cannot be loaded is skipped, leaving no manager for it.
        try {
            Class clazz = Class.forName(className);
            register(clazz, resolver);
        } catch (Exception e) {
            // ignore
        }
    }

    @SuppressWarnings("unchecked")
    void register(Class clazz, ClassResolver resolver) {
        resolvers.add(new TypeManagerImpl(clazz, resolver));
    }

    @Override
    public TypeManager[] getValues() {
        return array;
    }

}
