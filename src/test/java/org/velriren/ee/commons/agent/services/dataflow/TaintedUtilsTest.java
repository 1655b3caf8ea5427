/*
 * Checks two text helpers for tainted values. The first finds every range of a needle in a string
 * while ignoring case and runs of whitespace. The second wraps ranges in ":+-" and "-+:" markers,
 * and the marked text is then shortened.
 */
package org.velriren.ee.commons.agent.services.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TaintedUtilsTest {

    @Test
    void relocationIgnoresCaseAndWhitespace() {
        // In "x = 'a  b'" the match starts at index 5 and ends before 9; the two spaces in the
        // text match the needle's single space, and "A" matches "a".
        assertEquals("[[5,9)]", TaintedUtils.findRangeForFlexibleContains("x = 'a  b'", "A b").toString());
        // Every occurrence is returned, in order of position.
        assertEquals("[[0,1), [4,5)]", TaintedUtils.findRangeForFlexibleContains("a + a", "a").toString());
        // A needle of only whitespace yields no range.
        assertTrue(TaintedUtils.findRangeForFlexibleContains("abc", "  ").isEmpty());
    }

    @Test
    void formattingMergesTouchingRangesAndKeepsMarkersWhole() {
        List<MutableRange> ranges = new ArrayList<>(Arrays.asList(new MutableRange(7, 9), new MutableRange(3, 5), new MutableRange(0, 3)));
        // Ranges arrive unsorted; [0,3) and [3,5) touch and merge into one marked "abcde", [7,9)
        // marks "hi", and "fg" and "j" stay outside markers.
        assertEquals(":+-abcde-+:fg:+-hi-+:j", TaintedUtils.formatRanges("abcdefghij", ranges));

        StringBuilder longValue = new StringBuilder("select ");
        for (int i = 0; i < 40; i++) {
            longValue.append('x');
        }
        String formatted = ":+-" + longValue + "-+:";
        // The 53-character input comes back as 31 characters: ten content characters kept on each
        // side of "[...]", with both markers left whole rather than split.
        String abbreviated = TaintedUtils.abbreviateFormattedTainted(formatted, "[...]", 40, 10);
        assertEquals(":+-select xxx[...]xxxxxxxxxx-+:", abbreviated);
    }

}
