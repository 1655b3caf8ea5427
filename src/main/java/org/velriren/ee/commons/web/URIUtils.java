/*
 * Helpers over URI templates that list variable names and strip the query-style variable block
 * while keeping path variables.
 */
package org.velriren.ee.commons.web;

import java.util.List;

/**
 * URI utilities.
 */
public class URIUtils {

    public static List<String> getVariableNames(String url) {
        return new UriTemplate(url).getVariableNames();
    }

    public static String removeUriTemplateVariables(String originalUrl) {
        List<String> variablesNames = getVariableNames(originalUrl);
        StringBuilder sb = new StringBuilder();
        // With no variable names, the URL is returned as it was.
        if (!variablesNames.isEmpty()) {
            for (String variableName : variablesNames) {
                // Path variables, written as {name}, are left out of the block. Names page and
                // size that are not written that way build {?page,size}.
                if (!isPathVariable(originalUrl, variableName)) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(variableName);
                }
            }
            // If the assembled text does not appear verbatim, for example because of a different
            // order or spacing, replace finds nothing and the URL is unchanged.
            if (originalUrl.contains("{&")) {
                sb.insert(0, "{&");
            } else {
                sb.insert(0, "{?");
            }
            sb.append('}');
        }
        return originalUrl.replace(sb.toString(), "");
    }

    public static boolean isPathVariable(String uriTemplate, String variable) {
        // Matches only the exact {name} form.
        return uriTemplate.indexOf('{' + variable + '}') != -1;
    }
}
