/*
 * Checks card-number detection, which needs both a known brand prefix and a passing Luhn check.
 * Also checks the masking in StringUtils.complyPCIDSS, which only changes values while
 * PCI_COMPLIANCE is on.
 */
package org.velriren.ee.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.AutoCloseable;

class CreditCardsTest {

    @Test
    void cardNumbersAreFoundByBrandAndLuhnCheck() {
        // Spaces between digit groups are accepted; the next line shows dashes are too, and the
        // found number comes back with its separators as written.
        assertTrue(CreditCards.isCreditCardNumber("4111 1111 1111 1111"));
        assertEquals("4111-1111-1111-1111", CreditCards.findCreditCardNumber("paid with 4111-1111-1111-1111 today"));
        // Changing the last digit by one breaks the Luhn checksum, so a valid Visa prefix alone is
        // not enough.
        assertFalse(CreditCards.isCreditCardNumber("4111111111111112"));
        assertEquals(CreditCardType.AMEX, CreditCards.checkCreditCardType("378282246310005"));
        // 2223 lies in the Mastercard 2-series range, so the brand is not decided by a leading 5
        // alone.
        assertEquals(CreditCardType.MASTERCARD, CreditCards.checkCreditCardType("2223003122003222"));
        // passes Luhn, but 9 starts no brand
        assertNull(CreditCards.checkCreditCardType("9111111111111111"));
        // Thirteen digits starting with 1 match no brand, so no number is found in the text.
        assertNull(CreditCards.findCreditCardNumber("order 1234567890123"));
    }

    @Test
    void pciModeHidesValuesHoldingACardNumber() {
        String value = "card 4111111111111111";
        // With PCI off the very same instance comes back, not a copy.
        assertSame(value, StringUtils.complyPCIDSS(value));
        AutoCloseable pci = ConfigProperty.PCI_COMPLIANCE.setValueForRecover(true);
        try {
            // A value holding a card number is replaced by a whole fixed text, not by a copy with
            // only the digits masked.
            assertSame("PCI Protection ***********************", StringUtils.complyPCIDSS(value));
            // Values without a card number pass through unchanged even in PCI mode.
            assertSame("no card", StringUtils.complyPCIDSS("no card"));
        } finally {
            pci.close();
        }
    }
}
