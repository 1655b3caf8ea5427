/*
 * Scans the template once, in the constructor, and keeps only the variable names: in order of
 * appearance, duplicates included, in an unmodifiable list. parse finds each brace-delimited
 * expression and addNames splits it according to its form.
 */
package org.velriren.ee.commons.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * URI template (RFC 6570 expressions and Spring-style {name:regex} variables) reduced to its
 * variable names: "/a/{id}{?x,y}" names id, x and y.
 */
public class UriTemplate {

    /**
     * A leading character from this set marks an RFC 6570 operator expression such as {?x} or
     * {/path}.
     */
    private static final String OPERATORS = "+#./;?&";

    private final String template;

    private final List<String> variableNames;

    public UriTemplate(String template) {
        this.template = template;
        this.variableNames = Collections.unmodifiableList(parse(template));
    }

    public List<String> getVariableNames() {
        return variableNames;
    }

    @Override
    public String toString() {
        return template;
    }

    private static List<String> parse(String template) {
        List<String> names = new ArrayList<String>();
        int i = 0;
        while ((i = template.indexOf('{', i)) != -1) {
            // Braces nest inside a regex such as {id:\d{1,3}}, so the matching brace is counted.
            int level = 1;
            int end = i + 1;
            while (end < template.length() && level > 0) {
                char c = template.charAt(end++);
                if (c == '{') {
                    level++;
                }
                else if (c == '}') {
                    level--;
                }
            }
            // The input ran out before the braces balanced, as in "/a/{id". A lone '}' outside any
            // expression is ignored.
            if (level > 0) {
                throw new IllegalArgumentException("Unclosed variable in URI template: " + template);
            }
            addNames(template.substring(i + 1, end - 1), names);
            // Scanning resumes after the closing brace, so braces inside a regex are never taken
            // for a new variable.
            i = end;
        }
        return names;
    }

    private static void addNames(String expression, List<String> names) {
        boolean operator = expression.length() > 0 && OPERATORS.indexOf(expression.charAt(0)) != -1;
        // Without an operator a colon means a regex. "{var:3}" also takes the else branch, but it
        // yields the same name, var.
        if (operator || expression.indexOf(':') == -1) {
            // {x,y}, {?x,y}, {&x}, ...: a list of variable specs, each maybe with a prefix length
            // or '*'
            for (String spec : expression.substring(operator ? 1 : 0).split(",")) {
                int end = spec.indexOf(':');
                spec = (end == -1 ? spec : spec.substring(0, end)).trim();
                if (spec.endsWith("*")) {
                    spec = spec.substring(0, spec.length() - 1);
                }
                // Empty specs, such as those from "{}" or "{x,}", add nothing.
                if (spec.length() > 0) {
                    names.add(spec);
                }
            }
        }
        else {
            // {id:regex}; the regex may hold commas and braces
            names.add(expression.substring(0, expression.indexOf(':')).trim());
        }
    }
}
