/*
 * One choice for InstallerIO.askForOption: the key the user types and the label shown next to it.
 */
package org.velriren.ee.commons.installer;

public interface Option {

    String getKey();
    String getLabel();
}
