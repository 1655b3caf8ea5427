/*
 * Parses the template exactly as UriTemplate does and adds nothing of its own.
 */
package org.velriren.ee.commons.web;

/**
 * URI template whose variables may be left partly unexpanded; only the names are read here.
 */
public class PartialUriTemplate extends UriTemplate {

    public PartialUriTemplate(String template) {
        super(template);
    }
}
