/*
 * Each constant joins its name segments with dots once, in the constructor, and both dotFormat
 * methods read that stored name.
 */
package org.velriren.ee.commons;

/**
 * Package prefixes. The names are kept as segments and joined at run time, so relocating the
 * agent's own libraries does not rewrite them.
 */
public enum Packages {

    ORG_SPRINGFRAMEWORK("org", "springframework"),
    ORG_SPRINGFRAMEWORK_SAMPLES("org", "springframework", "samples"),
    ORG_APACHE("org", "apache"),
    COM_JACKSON("com", "fasterxml", "jackson"),
    FREEMARKER("freemarker"),
    INTERNAL_LIB("libl"),
    INTERNAL_ORG_SPRINGFRAMEWORK("libl", "org", "springframework"),
    INTERNAL_ORG_APACHE("libl", "org", "apache"),
    INTERNAL_COM_JACKSON("libl", "com", "fasterxml", "jackson"),
    ORG_HDIV("org", "velriren");

    private final String name;

    /**
     * ("libl", "org", "apache") becomes "libl.org.apache"; a dot goes only between segments, never
     * first or last.
     */
    Packages(String... segments) {
        StringBuilder sb = new StringBuilder();
        for (String segment : segments) {
            if (sb.length() != 0) {
                sb.append('.');
            }
            sb.append(segment);
        }
        this.name = sb.toString();
    }

    public String dotFormat() {
        return name;
    }

    /**
     * The suffix is appended as given, with no dot added: ORG_APACHE.dotFormat(".commons") gives
     * "org.apache.commons".
     */
    public String dotFormat(String suffix) {
        return name + suffix;
    }
}
