/*
 * A command group with a display name and the prefix used to build command codes.
 */
package org.velriren.ee.commons.installer;

public interface Group {

    String getName();

    String getPrefix();
}
