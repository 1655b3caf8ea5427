package org.velriren.ee.commons.app.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.velriren.ee.commons.threat.Match;
import org.velriren.ee.commons.web.CIDRRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to check rules against a string.
 * <p>
 * The rules can be matched using regexes (find with :, full match otherwise), prefix (^), contains (_), CIDR range (/)
 * and equality (=).
 * <p>
 * public visibility.
 */
public class AbstractRuleChecker implements RuleChecker {

    static final Logger logger = LoggerFactory.getLogger(AbstractRuleChecker.class);

    /**
     * Static and keyed by the full rule string, so every checker instance shares the Rule built by
     * whichever instance first met that string.
     */
    private static final Map<String, Rule> cache = new ConcurrentHashMap<String, Rule>();

    /**
     * Constant for empty white list.
     */
    public static final List<Integer> WHITE_LIST_MATCH = Collections.unmodifiableList(new ArrayList<Integer>(0));

    /**
     * Constant for white list of matches.
     */
    public static final List<Match> WHITE_LIST_MATCHES = Collections.unmodifiableList(new ArrayList<Match>(0));

    /**
     * Constant for no black list matches.
     */
    public static final List<Match> NO_BLACK_LIST_MATCHES = Arrays.asList((Match) RuleMatcher.EMPTY_MATCH);

    /**
     * Constant for no black list.
     */
    protected static final List<Integer> NO_BLACKLIST = Arrays.asList(Integer.MAX_VALUE);

    /**
     * Constant for the null character.
     */
    private static final char NULL_CHAR = 0;

    /**
     * Null replacement regex to remove null chars.
     */
    private static final Pattern NULL_REPLACEMENT = Pattern.compile(Character.toString(NULL_CHAR));

    private Rule createRule(final char matchType, final boolean equality, final String realRule) {
        switch (matchType) {
        // A malformed CIDR rule gets doCheck returning !equality, so check() is always false in
        // either polarity. For example, with equality true, doCheck returns false, and false==true
        // gives false. With equality false, doCheck returns true, and true==false gives false.
        case '/':
            try {
                final CIDRRange range = new CIDRRange(realRule);
                return new Rule(equality) {
                    @Override
                    boolean doCheck(String input) {
                        try {
                            return range.isInRange(input);
                        } catch (IllegalArgumentException e) {
                            // Input that is not a parseable address counts as not in range.
                            return false;
                        }
                    }
                };
            } catch (final Exception e) {
                return new Rule(equality) {
                    @Override
                    boolean doCheck(String input) {
                        return !equality;
                    }
                };
            }

        case '=':
            return new Rule(equality) {
                boolean doCheck(String input) {
                    return realRule.equals(input);
                }
            };
        case '^':
            return new Rule(equality) {
                boolean doCheck(String input) {
                    return (input != null) && input.startsWith(realRule);
                }
            };
        case '_':
            return new Rule(equality) {
                boolean doCheck(String input) {
                    return (input != null) && input.contains(realRule);
                }
            };
        // ':' means find anywhere. Any other unlisted type character means a full match.
        default:
            try {
                final Pattern javaPattern = Pattern.compile(realRule);
                return new Rule(equality) {
                    boolean doCheck(String input) {
                        if (input == null) {
                            return false;
                        }
                        boolean find = matchType == ':';
                        if (find) {
                            return javaPattern.matcher(input).find();
                        } else {
                            return javaPattern.matcher(input).matches();
                        }
                    }
                };
            } catch (PatternSyntaxException e) {
                // try with jRegex
                try {
                    final jregex.Pattern p = new jregex.Pattern(realRule);
                    return new Rule(equality) {
                        boolean doCheck(String input) {
                            if (input == null) {
                                return false;
                            }
                            boolean find = matchType == ':';
                            if (find) {
                                return p.matcher(input).find();
                            } else {
                                return p.matcher(input).matches();
                            }
                        }
                    };
                } catch (jregex.PatternSyntaxException e1) {
                    logger.error("Pattern:{} cannot be compiled", realRule);
                    // As with a bad CIDR, an uncompilable pattern makes check() always false.
                    return new Rule(equality) {
                        boolean doCheck(String input) {
                            return !equality;
                        }
                    };
                }
            }
        }
    }

    /**
     * Check a rule with an input value.
     *
     * @param rule
     *            Rule path
     * @param input
     *            Parameter value to check
     * @return true if and only if a rule match to the parameter value
     */
    public boolean checkRule(String rule, String input) {
        return getRule(rule).check(input);
    }

    /**
     * Get the rule from the cache or builds the rule if it is not built.
     *
     * @param rule the rule to build
     * @return a new rule
     */
    protected Rule getRule(final String rule) {
        Rule r = cache.get(rule);
        if (r == null) {
            // The rule format is: char 0 is '=' for a normal check, anything else negates. Char 1
            // is the match type, and the rest is the pattern. For example, "=^/admin" is prefix
            // "/admin", and "!:foo" is negated find of "foo". Strings shorter than 2 chars throw.
            boolean equality = rule.charAt(0) == '=';
            char matchType = rule.charAt(1);
            String realRule = rule.substring(2);

            r = createRule(matchType, equality, realRule);
            // Invalid patterns are cached too, so the error is logged only once per rule string.
            cache.put(rule, r);
        }

        return r;
    }

    /**
     * Class that represents a rule.
     */
    abstract class Rule {

        /**
         * true if the check should be = versus !=.
         */
        private final boolean equality;

        /**
         * Constructor.
         *
         * @param equality true if the rule check should be = versus !=.
         */
        public Rule(boolean equality) {
            this.equality = equality;
        }

        /**
         * Checks if the input is true or not.
         *
         * @param input the input text to check
         * @return true if the input matches the rule else false
         */
        public boolean check(String input) {
            // The doCheck result is inverted when equality is false.
            return doCheck(input) == equality;
        }

        /**
         * This is the method that each Rule should implement.
         *
         * @param input the input text to check
         * @return true if the input matches the rule
         */
        abstract boolean doCheck(String input);
    }

    /**
     * Class that returns a match on a rule.
     */
    public static class RuleMatcher implements Matcher {

        /**
         * Constant for empty match.
         */
        private static final Match EMPTY_MATCH = new Match("Empty", 0.0);

        private final Rule rule;

        private final Match match;

        /**
         * Constant for matches.
         */
        static final Match MATCH_FOUND = new Match("Match", 10.0);

        /**
         * Bootstrap existing rule with the default match score.
         *
         * @param rule the base rule
         */
        public RuleMatcher(Rule rule) {
            this(rule, MATCH_FOUND);
        }

        /**
         * Supply an existing rule with a description and score.
         *
         * @param rule the base rule
         * @param desc description
         * @param score relative error score
         */
        public RuleMatcher(Rule rule, String desc, double score) {
            this(rule, new Match(desc, score));
        }

        private RuleMatcher(Rule rule, Match match) {
            this.rule = rule;
            this.match = match;
        }

        public Match matches(String input) {
            // A null return means no match.
            if (rule.check(input)) {
                return match;
            } else {
                return null;
            }
        }

        @Override
        public String toString() {
            return rule.toString();
        }
    }

    /**
     * Returns the input string with char NULL removed if it exists.
     *
     * @param input String with possible NULL character
     * @return String with NULL character removed
     */
    private static String removeNullChar(String input) {
        // The regex replace runs only when a NUL is present. Null input is returned unchanged.
        if (input == null || input.indexOf(NULL_CHAR) == -1) {
            return input;
        }
        return NULL_REPLACEMENT.matcher(input).replaceAll("");
    }

    /**
     * Check the input against the white list and return a list of blacklist regexes input matched.
     *
     * @param whiteList the white list rules
     * @param blackList the black list rules
     * @param input the input value to check
     * @return list of matched blacklist regex indexes, empty list if whitelist approved
     */
    public final List<Integer> matches(List<String> whiteList, List<String> blackList, String input) {
        int i = 0;
        for (; i < whiteList.size(); i++) {
            // The whitelist sees the raw input and the first hit approves. A stack overflow counts
            // as no match here, but as a match for blacklist rules.
            if (safeCheckRule(whiteList.get(i), input, false)) {
                return WHITE_LIST_MATCH;
            }
        }

        if (blackList.isEmpty()) {
            // NO_BLACKLIST, a single Integer.MAX_VALUE, marks "no blacklist configured". An empty
            // result means whitelist approval or no blacklist hit.
            return NO_BLACKLIST;
        } else {
            // Blacklist rules see the input with NUL characters removed.
            String cleanInput = removeNullChar(input);

            // Holds the indexes of matching blackList rules, in ascending order.
            List<Integer> matches = new ArrayList<Integer>(2);
            for (i = 0; i < blackList.size(); i++) {
                if (safeCheckRule(blackList.get(i), cleanInput, true)) {
                    matches.add(i);
                }
            }

            return matches;
        }
    }

    /**
     * Check the input against the white list matchers and return the matches of the black list matchers.
     *
     * @param whiteList the white list matchers
     * @param blackList the black list matchers
     * @param input the input value to check
     * @return list of blacklist matches, empty list if whitelist approved
     */
    public List<Match> matchRules(List<Matcher> whiteList, List<Matcher> blackList, String input) {
        int i = 0;
        for (; i < whiteList.size(); i++)
            if (safeCheckRule(whiteList.get(i), input, false) != null)
                return WHITE_LIST_MATCHES;

        if (blackList.isEmpty()) {
            // NO_BLACK_LIST_MATCHES holds the single empty match with score 0.0, unlike the empty
            // whitelist result.
            return NO_BLACK_LIST_MATCHES;
        } else {
            String cleanInput = removeNullChar(input);

            List<Match> matches = new ArrayList<Match>(2);
            for (i = 0; i < blackList.size(); i++) {
                Match m = safeCheckRule(blackList.get(i), cleanInput, true);
                if (m != null)
                    matches.add(m);
            }

            return matches;
        }
    }

    /**
     * Checks a rule, logging at info level if a StackOverflowError is thrown while checking.
     *
     * @param rule rule path
     * @param input parameter value
     * @param matchOnSO returned if StackOverflowError occurs
     * @return result of the rule check, or matchOnSO on StackOverflowError
     */
    private boolean safeCheckRule(String rule, String input, boolean matchOnSO) {
        try {
            return checkRule(rule, input);
        } catch (StackOverflowError e) {
            // heavy regex backtracking can overflow the stack
            logger.info("StackOverflow matching regex " + rule);
            return matchOnSO;
        }
    }

    /**
     * Checks a matcher, logging at info level if a StackOverflowError is thrown while checking.
     *
     * @param rule the matcher
     * @param input parameter value
     * @param matchOnSO whether the matcher's match is returned if StackOverflowError occurs
     * @return the match, or null if there is none
     */
    private Match safeCheckRule(Matcher rule, String input, boolean matchOnSO) {
        try {
            return rule.matches(input);
        } catch (StackOverflowError e) {
            logger.info("StackOverflow matching regex " + rule);
            // On overflow, only a RuleMatcher can report its match. Other matchers yield null even
            // on the blacklist.
            return matchOnSO && rule instanceof RuleMatcher ? ((RuleMatcher) rule).match : null;
        }
    }

    /**
     * Match interface.
     */
    public interface Matcher {
        Match matches(String input);
    }
}
