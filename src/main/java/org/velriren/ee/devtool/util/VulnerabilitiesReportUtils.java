/*
 * Builds one string of inline style and script elements from bundled static files, so an HTML
 * report can carry its styling and behaviour inside the page. All CSS files come first, then all
 * scripts, each in list order, so the handlebars runtime is inlined before the scripts that follow
 * it.
 */
package org.velriren.ee.devtool.util;

import java.util.Arrays;
import java.util.List;

import org.velriren.ee.devtool.DevtoolUtils;

/**
 * This utils class contains methods that are used with HTML report general functionality
 *
 */
public class VulnerabilitiesReportUtils {

    /**
     * Prefix added to every listed path before DevtoolUtils.readHtmlFile reads it.
     */
    private static final String STATIC = "static/";
    private static final List<String> CSS_TO_READ = Arrays.asList("css/status.css",
            "css/api-ui.css",
            "css/toolbar.css",
            "css/layout.css",
            "css/color.css",
            "css/coverage.css",
            "libs/bootstrap-4.5.0-dist/css/bootstrap.min.css");

    private static final List<String> SCRIPT_TO_READ = Arrays.asList(
            "libs/handlebars/handlebars.runtime.min-v4.7.6.js",
            "js/customhelpers.js",
            "js/templates.js",
            "js/api-ui-bundle.js",
            "js/hdiv-sidenav.js",
            "js/hdiv-toolbar.js",
            "js/main.js",
            "js/json-filter.js",
            "js/summary-vulnerabilities.js",
            "libs/bootstrap-4.5.0-dist/js/bootstrap.min.js",
            "libs/font-awesome/js/all.min.js");

    /**
     * Each file's content is placed between its own tags exactly as readHtmlFile returns it, with
     * no escaping.
     */
    public static String getInlineScriptsAndCssForReport() {

        StringBuilder sb = new StringBuilder();

        for (String fileToRead : CSS_TO_READ) {
            sb.append("<style>").append(DevtoolUtils.readHtmlFile(STATIC + fileToRead)).append("</style>");
        }


        for (String fileToRead : SCRIPT_TO_READ) {
            sb.append("<script>").append(DevtoolUtils.readHtmlFile(STATIC + fileToRead)).append("</script>");
        }

        return sb.toString();
    }
}
