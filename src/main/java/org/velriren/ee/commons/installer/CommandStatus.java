/*
 * Status tags whose toString gives the bracketed text that InstallerIO.printStatus appends after
 * padded output.
 */
package org.velriren.ee.commons.installer;

public enum CommandStatus {
    OK("[OK]"),
    KO("[KO]"),
    UNKNOWN("[UNKNOWN]");

    String value;

    CommandStatus(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
