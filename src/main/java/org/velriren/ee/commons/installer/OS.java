/*
 * Picks the platform from the "os.name" system property, choosing WINDOWS when it contains
 * "Windows" and UNIX otherwise. It maps each platform to a script file extension.
 */
package org.velriren.ee.commons.installer;

public enum OS {

    UNIX(".sh"),
    WINDOWS(".bat");

    String extension;

    OS(String extension) {
        this.extension = extension;
    }

    /**
     * For example, "install" becomes "install.bat" on Windows and "install.sh" everywhere else.
     */
    public static String addExtension(String file) {
        OS os = System.getProperty("os.name").contains("Windows") ? WINDOWS : UNIX;
        return file + os.extension;
    }

    public static OS getCurrentOS() {
        return System.getProperty("os.name").contains("Windows") ? WINDOWS : UNIX;
    }

    public static boolean isWindows() {
        return (System.getProperty("os.name").contains("Windows"));
    }


}
