/*
 * Names each CSRF setting of an application and maps it to its key in a shared property map.
 * Values are read and written through getValue and setValue.
 */
package org.velriren.ee.commons.analyzers.http;

import java.util.Map;

/**
 * CSRF properties of a Web Application
 */
public enum CSRFProperty {

    POLICY("policy"),

    SAME_DOMAIN_MANDATORY("sameDomainMandatoryCSRF"),

    BLOCK_GETS("CSRFBlockGETs"),

    INLINE("inlineCSRFToken"),

    TOKEN_NAME("CSRFTokenName"),

    TOKEN_VALUE("CSRFTokenValue");

    public final String propertyName;

    private CSRFProperty(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * The result type is inferred at the call site, so a value of the wrong type fails only at the
     * caller's assignment. An absent key yields whatever values.get returns.
     */
    @SuppressWarnings("unchecked")
    public <E> E getValue(Map<String, Object> values) {
        return (E) values.get(propertyName);
    }

    public <E> void setValue(Map<String, Object> values, E value) {
        values.put(propertyName, value);
    }

}
