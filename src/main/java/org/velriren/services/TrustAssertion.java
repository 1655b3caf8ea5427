/*
 * A runtime-retained annotation, so its members can be read by reflection. String members default
 * to the EMPTY marker because annotation members cannot be null, and
 * TrustAssertionUtils.isNotEmpty treats that marker, null and "" alike as unset. The numeric
 * defaults are the int extremes or zero, so an unset bound adds no constraint.
 */
package org.velriren.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * States what a parameter, field or method value is: the id of an entity (idFor or plainIdFor), no
 * entity (idFor = NoEntity), or a value with allowed values and input constraints.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD, ElementType.TYPE })
public @interface TrustAssertion {

    /**
     * "EMPTY" marks a String member as not set.
     */
    String EMPTY = "EMPTY";

    // The void container class marks "unset", since a Class member cannot default to null.
    Class<?> idFor() default SecureIdContainer.VoidSecureIdContainer.class;

    /**
     * Entity name, for an entity without a class.
     */
    String plainIdFor() default EMPTY;

    /**
     * Regular expression the origin of the value must match.
     */
    String originMask() default EMPTY;

    SubEntityValidationType validationType() default SubEntityValidationType.ENTITY;

    /**
     * Whether collection elements are validated, as "name[*].field".
     */
    boolean wildcardCollection() default false;

    Type type() default Type.FROM_JAVA;

    SuggestType suggestType() default SuggestType.INTERNAL;

    // min and max default to the full int range, so only bounds set explicitly narrow it.
    int min() default Integer.MIN_VALUE;

    int max() default Integer.MAX_VALUE;

    int step() default 0;

    int minLength() default 0;

    int maxLength() default Integer.MAX_VALUE;

    String pattern() default "";

    boolean required() default false;

    /**
     * No warnings for the element.
     */
    boolean ignored() default false;

    /**
     * Allowed values.
     */
    String[] values() default {};

    // The class is named rather than instantiated here, so the chosen Options type must have a
    // no-argument constructor.
    Class<? extends Options<?>> options() default Options.NoOptions.class;

    String[] args() default {};
}
