package org.velriren.ee.commons.agent.services.sensitive.utils;

import java.util.regex.Pattern;

import org.velriren.ee.commons.agent.services.sensitive.CheckerTarget;
import org.velriren.ee.commons.agent.services.sensitive.Classifier;
import org.velriren.ee.commons.function.Predicate;

/**
 * Predicate that uses regular expressions.
 */
@CheckerTarget(forTarget = {Classifier.Target.VALUES,Classifier.Target.NAMES})
public class RegexPredicate implements Predicate<String> {
    // Must be set before test or getPattern is called.
    Pattern pattern;
    public void setPattern(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    public String getPattern() {
        return pattern.toString();
    }

    public RegexPredicate pattern(String pattern){
        this.pattern = Pattern.compile(pattern);
        return this;
    }

    public boolean test(String target) {
        // matches() requires the entire string to match, not just a substring.
        return pattern.matcher(target).matches();
    }

}
