package org.velriren.ee.commons.function;

import java.lang.reflect.Method;

/**
 * Predicate utilities.
 */
public class Predicates {
    /**
     * Shared empty varargs arrays, so the two-argument overloads allocate nothing.
     */
    private static final Predicate[] EMPTY = new Predicate[0];
    private static final BiPredicate[] BEMPTY = new BiPredicate[0];

    /**
     * Creates a Predicate that tests given class type.
     *
     * @param type to check
     * @param <T> parameter
     * @return predicate that tests class type
     */
    public static <T> Predicate<T> byType(final Class<?> type) {
        return new Predicate<T>() {
            @Override
            public boolean test(T t) {
                // Checks the runtime class, so subclasses match too. A null value throws
                // NullPointerException.
                return type.isAssignableFrom(t.getClass());
            }
        };
    }

    /**
     * Creates a Predicate that tests given method name.
     *
     * @param name method name
     * @return predicate that tests name
     */
    public static Predicate<Method> methodNamed(final String name) {
        return new Predicate<Method>() {
            @Override
            public boolean test(Method method) {
                // Matches by name alone, so every overload with that name passes.
                return method.getName().equals(name);
            }
        };
    }

    /**
     * Conjuction of two predicates to one - does not have null checks
     *
     * @param one first
     * @param two second
     * @param <T> type
     * @return conjuction
     */
    public static <T> Predicate<T> and(Predicate<T> one, Predicate<T> two) {
        // The empty array means only one and two are tested.
        return and(one, two, EMPTY);
    }

    /**
     * Conjuction of three predicates to one - does not have null checks
     *
     * @param one first
     * @param two second
     * @param others third and others
     * @param <T> type
     * @return conjuction
     */
    public static <T> Predicate<T> and(final Predicate<T> one, final Predicate<T> two, final Predicate<T>... others) {
        return new Predicate<T>() {
            @Override
            public boolean test(T t) {
                // The first two short-circuit. Once both pass, every remaining predicate still
                // runs, even after one returns false.
                boolean ok = one.test(t) && two.test(t);
                if (ok) {
                    for (Predicate<T> predicate : others) {
                        ok &= predicate.test(t);
                    }
                }

                return ok;
            }
        };
    }

    /**
     * Conjuction of two bi predicates to one - does not have null checks
     *
     * @param one first
     * @param two second
     * @param <T1> first type
     * @param <T2> second type
     * @return conjuction
     */
    public static <T1, T2> BiPredicate<T1, T2> and(BiPredicate<T1, T2> one, BiPredicate<T1, T2> two) {
        return and(one, two, BEMPTY);
    }

    /**
     * Conjuction of three bi predicates to one - does not have null checks
     *
     * @param one first
     * @param two second
     * @param others third and others
     * @param <T1> first type
     * @param <T2> second type
     * @return conjuction
     */
    public static <T1, T2> BiPredicate<T1, T2> and(final BiPredicate<T1, T2> one, final BiPredicate<T1, T2> two,
                                                   final BiPredicate<T1, T2>... others) {
        return new BiPredicate<T1, T2>() {
            @Override
            public boolean test(T1 t1, T2 t2) {
                // Same order as the single-value conjunction: once the first two pass, all others
                // run.
                boolean ok = one.test(t1, t2) && two.test(t1, t2);
                if (ok) {
                    for (BiPredicate<T1, T2> biPredicate : others) {
                        ok &= biPredicate.test(t1, t2);
                    }
                }

                return ok;
            }
        };
    }
}
