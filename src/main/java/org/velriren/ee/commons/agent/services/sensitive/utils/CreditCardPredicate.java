package org.velriren.ee.commons.agent.services.sensitive.utils;

import org.velriren.ee.commons.CreditCards;
import org.velriren.ee.commons.function.Predicate;

/**
 * Matches strings that CreditCards.isCreditCardNumber accepts.
 */
public class CreditCardPredicate implements Predicate<String>{

    public boolean test(String t) {
        return CreditCards.isCreditCardNumber(t);
    }


}
