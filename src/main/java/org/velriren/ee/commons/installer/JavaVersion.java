/*
 * Parses a dotted Java version string into numeric major, minor, security and build parts, and
 * orders versions by comparing those parts in that sequence. Parts absent from the string are
 * stored as null.
 */
package org.velriren.ee.commons.installer;

public class JavaVersion implements Comparable<JavaVersion> {

    private final String version;

    private final Integer major;
    private final Integer minor;
    private final Integer security;
    private final Integer build;

    public JavaVersion() {
        this(System.getProperty("java.version"));
    }

    /**
     * For "1.8.0_292", the parts are major 1, minor 8, security 0 and build 292. For "11.0.2",
     * build is null, and for "17", every part after major is null. Any non-numeric piece, such as
     * "17-ea", throws NumberFormatException.
     */
    public JavaVersion(String version) {
        this.version = version;

        final String[] splittedV = this.version.split("\\.");

        major = Integer.valueOf(splittedV[0]);

        minor = splittedV.length > 1 ? Integer.valueOf(splittedV[1]) : null;

        if (splittedV.length > 2) {
            String[] splittedLastTerm = splittedV[2].split("_");
            security = Integer.valueOf(splittedLastTerm[0]);
            build = splittedLastTerm.length > 1 ? Integer.valueOf(splittedLastTerm[1]) : null;
        } else {
            security = null;
            build = null;
        }
    }

    public String getVersion() {
        return version;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public Integer getSecurity() {
        return security;
    }

    public Integer getBuild() {
        return build;
    }

    @Override
    public String toString() {
        return version;
    }

    @Override
    public int compareTo(JavaVersion jv) {
        if (this.major != jv.getMajor()) {
            return major.compareTo(jv.getMajor());
        }

        // A missing part is treated as Integer.MIN_VALUE, so "11" sorts below "11.0".
        Integer minorV1 = this.minor != null ? this.minor : Integer.MIN_VALUE;
        Integer minorV2 = jv.getMinor() != null ? jv.getMinor() : Integer.MIN_VALUE;

        if (minorV1 != minorV2) {
            return minorV1.compareTo(minorV2);
        }

        Integer securityV1 = this.security != null ? this.security : Integer.MIN_VALUE;
        Integer securityV2 = jv.getSecurity() != null ? jv.getSecurity() : Integer.MIN_VALUE;

        if (securityV1 != securityV2) {
            return securityV1.compareTo(securityV2);
        }

        Integer buildV1 = this.build != null ? this.build : Integer.MIN_VALUE;
        Integer buildV2 = jv.getBuild() != null ? jv.getBuild() : Integer.MIN_VALUE;

        return buildV1.compareTo(buildV2);
    }

    /**
     * Matches the old "1.8.x" numbering scheme, in which the major part is 1 and the minor part is
     * 8.
     */
    public boolean isJava8() {
        return major == 1 && minor == 8;
    }
}
