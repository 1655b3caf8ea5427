/*
 * Key-based store of values attached to a request, read back as a type the caller chooses.
 */
package org.velriren.ee.commons.analyzers;

public interface RequestContext {

    <T> T getContext(String key);

    void setContext(String key, Object req);

    <T> T removeContext(String key);
}
