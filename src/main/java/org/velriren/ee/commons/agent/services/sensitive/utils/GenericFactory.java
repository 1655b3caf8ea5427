package org.velriren.ee.commons.agent.services.sensitive.utils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.PropertyUtils;
import org.velriren.ee.commons.agent.services.sensitive.CheckerTarget;
import org.velriren.ee.commons.agent.services.sensitive.Classifier;

public class GenericFactory {

    /**
     * Reads only fields declared on the given class; inherited fields are not included.
     */
    public static Map<String, String> getProperties(Class<?> instance, Object value) throws IllegalArgumentException, IllegalAccessException {
        Field[] fields = instance.getDeclaredFields();
        return PropertyUtils.getProperties(
                Arrays.asList(fields), "", value, true);
    }

    public static <T> T setProperties(Class<T> clazz, Map<String, String> properties)
            throws InstantiationException,IllegalAccessException {
        // Needs an accessible no-argument constructor. Properties are applied only to fields
        // declared directly on clazz.
        T instance = clazz.newInstance();
        PropertyUtils.setProperties(Arrays.asList(clazz.getDeclaredFields()),"", instance,
                properties);
        return instance;
    }

    /**
     * Returns an empty list when the class has no CheckerTarget annotation. Otherwise it returns
     * the fixed-size list of the declared targets.
     */
    public static List<Classifier.Target> getTargets(Class<?> instance) {        
        CheckerTarget checker = instance.getAnnotation(CheckerTarget.class);
        if(checker != null){
            return Arrays.asList(checker.forTarget());
        }
        return Collections.emptyList();
    }

}
