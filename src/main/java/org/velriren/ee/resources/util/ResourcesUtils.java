/*
 * Serves help pages bundled on the classpath, checking the requested name against a strict pattern
 * before it is joined to a path.
 */
package org.velriren.ee.resources.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.velriren.ee.commons.IOUtils;

/**
 * Reads the resources shipped with the agent.
 */
public final class ResourcesUtils {

    /**
     * The file name comes from the request URL, so only plain page names are served.
     */
    private static final Pattern HELP_FILE = Pattern.compile("[a-z0-9_-]+\\.html");

    private ResourcesUtils() {
    }

    /**
     * The help page of a vulnerability type, read as UTF-8 from org/velriren/ee/resources/help/ on
     * the classpath, or null when the name is not a plain page name or the page does not exist.
     */
    public static String getVulnerabilitiesHelp(String file) {
        // Only lowercase letters, digits, '_' and '-' followed by ".html" pass, so names
        // containing '/', '..' or uppercase never reach the loader.
        if (file == null || !HELP_FILE.matcher(file).matches()) {
            return null;
        }
        InputStream in = ResourcesUtils.class.getResourceAsStream("/org/velriren/ee/resources/help/" + file);
        if (in == null) {
            return null;
        }
        try {
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            // Runs after both the return and an IOException, so the stream is closed on every path
            // past the null check.
            IOUtils.closeQuietly(in);
        }
    }
}
