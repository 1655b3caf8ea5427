/*
 * Contract for rule matching; matches reports its result as a list of integers.
 */
package org.velriren.ee.commons.app.model;

import java.util.List;

/**
 * Checks values against rules and white/black lists of rules.
 */
public interface RuleChecker {

    boolean checkRule(String rule, String value);

    List<Integer> matches(List<String> whiteList, List<String> blackList, String value);
}
