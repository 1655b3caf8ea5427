/*
 * Helpers for taint tracking: they find where tainted input fragments appear in a produced string,
 * merge and format those ranges with the :+- and -+: tags, query the vulnerability sources of
 * tainted values, and rebuild tainted objects from tagged text. In parse, each fragment goes
 * through the flexibleTransformations, then findRangeForFlexibleContains, flexibleContains and
 * findFirstNormalCharacter, so matching ignores case and blanks; the found ranges then go to
 * obtainRanges. The formatting methods mask the value through StringUtils.complyPCIDSS before
 * tagging and fall back to oldStyleFormatting when range offsets cannot be applied directly.
 * taintFromFormat is the inverse of formatTainted and checks the round trip with Assert. The only
 * shared mutable state is the static temporalReferences list, which getTOFromFormat clears and
 * refills.
 */
package org.velriren.ee.commons.agent.services.dataflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.velriren.ee.commons.Assert;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.app.services.HealthReportBuilder;
import org.velriren.ee.commons.function.UnaryOperator;
import org.velriren.ee.commons.sql.QueryPatch;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaintedUtils {

    /**
     * Used only for debug and warn messages about unmatched fragments, parse failures and null
     * tainted values.
     */
    private static final Logger logger = LoggerFactory.getLogger("TaintedUtils");
    /**
     * The string forms of the tags are used by oldStyleFormatting and by the abbreviation code;
     * the char array forms are appended in the fast formatting paths.
     */
    public static final String TAG_START = ":+-";
    private static final char[] T_START = { ':', '+', '-' };
    public static final String TAG_END = "-+:";
    private static final char[] T_END = { '-', '+', ':' };
    /**
     * Holds the untagged string from the most recent getTOFromFormat call, so it stays referenced
     * until the next call clears the list.
     */
    private static final List<String> temporalReferences = new ArrayList<>();
    /**
     * These are tried in order by parse. Each one is applied to the output of the previous one, so
     * the later steps see text that has already had its comments removed. The list starts with the
     * identity, so an exact flexible match is always tried first.
     */
    private static final List<UnaryOperator<String>> flexibleTransformations = Arrays.asList(
            /* no modification by default */
            new UnaryOperator<String>() {
                @Override
                public String apply(String t) {
                    return t;
                }
            }, removeComments(), translateBinaryOperators(), QueryPatch.SPECIAL_SPACE_PATCH);

    /**
     * Orders ranges by ascending start. Arrays.sort on objects is stable, so ranges with equal
     * starts keep their input order.
     */
    private static final Comparator<MutableRange> RANGE_COMPARATOR = new Comparator<MutableRange>() {
        @Override
        public int compare(MutableRange o1, MutableRange o2) {
            return o1.start - o2.start;
        }
    };

    private static final Comparator<TaintedRange> TAINTED_RANGE_COMPARATOR = new Comparator<TaintedRange>() {
        @Override
        public int compare(TaintedRange o1, TaintedRange o2) {
            return o1.getStart() - o2.getStart();
        }
    };

    static UnaryOperator<String> removeComments() {
        return new UnaryOperator<String>() {
            @Override
            public String apply(String t) {
                StringBuilder sb = new StringBuilder();
                int pos = 0;
                int start = 0;
                int end = 0;
                while ((start = t.indexOf("/*", pos)) != -1) {
                    sb.append(t, pos, start);
                    end = t.indexOf("*/", start + 1);
                    if (end != -1) {
                        end += 2;
                        pos = end;
                        sb.append(' ');
                    } else {
                        pos = t.length();
                        end = start;
                    }
                }
                // Copies the tail after the last closed comment. When there was no comment, end is
                // 0 and this copies the whole string.
                sb.append(t, end, t.length());
                return sb.toString();
            }
        };
    }

    /**
     * Rewrites "&&" to "AND" with no padding, so "a&&b" becomes "aANDb". This still matches "a AND
     * b" in the output, because flexible matching skips blanks.
     */
    static UnaryOperator<String> translateBinaryOperators() {
        return new UnaryOperator<String>() {
            @Override
            public String apply(String t) {
                return t.replace("&&", "AND");
            }
        };
    }

    /**
     * Relocates each tainted fragment inside outputToFind and rebuilds info.ranges from the
     * matches. The lists ranges and originalRanges are index-aligned. Metadata comes from
     * originalRanges.get(i), and only the offsets come from the match. A single unmatched
     * fragment, or any Throwable (including a shorter originalRanges list), makes the whole result
     * null. Fragments made only of whitespace are skipped, and no range is added for them.
     */
    public static <T extends TaintedAdapter> T parse(final T info, final List<String> ranges, final List<TaintedRange> originalRanges,
                                                     final String outputToFind) {
        try {
            // Replaces any ranges already on info; nothing from a previous call survives.
            info.ranges = new ArrayList<>();
            for (int i = 0; i < ranges.size(); i++) {
                if (ranges.get(i).trim().length() == 0) {
                    // simply ignore empty ranges
                    continue;
                }
                List<Range> valid = Collections.emptyList();
                String finding = ranges.get(i);
                int j = 0;
                // The loop stops at the first transformation that yields at least one occurrence.
                // finding keeps the transformed text, so the steps accumulate.
                while (j < flexibleTransformations.size() && valid.isEmpty()) {
                    finding = flexibleTransformations.get(j).apply(finding);
                    valid = findRangeForFlexibleContains(outputToFind, finding);
                    j++;
                }
                TaintedRange original = originalRanges.get(i);
                TaintedRange closest = null;
                for (Range range : valid) {
                    // Among all occurrences, keeps the one whose compareTo distance to the
                    // original range is smallest in absolute value. Because the test needs a
                    // strictly larger distance to replace, the earlier occurrence wins a tie.
                    if (closest == null || Math.abs(closest.compareTo(original)) > Math.abs(range.compareTo(original.getRange()))) {
                        closest = original.copyWithRange(range.start, range.end);
                    }
                }
                if (closest == null) {
                    logger.debug("No match for range:" + ranges.get(i));
                    return null;
                }
                info.ranges.add(closest);
            }
            // sRanges ends up holding the substrings of outputToFind at the matched offsets, in
            // the order of info.ranges.
            info.sRanges = obtainRanges(outputToFind, asRanges(info.ranges));
            return info;
        } catch (Throwable e) {
            // ranges are not reliable if there is an error or tainted value is not found
            logger.debug("Error analyzing tainted:" + info.formatOutput(outputToFind));
            return null;
        }
    }

    /**
     * Keeps the list order; each result carries only offsets, built through
     * TaintedRange.buildFromRange.
     */
    public static List<TaintedRange> asTaintedRanges(List<Range> ranges) {
        List<TaintedRange> taintedRanges = new ArrayList<>(ranges.size());
        for (Range range : ranges) {
            taintedRanges.add(TaintedRange.buildFromRange(range.start, range.end));
        }
        return taintedRanges;
    }

    /**
     * Keeps the list order and drops the metadata of each TaintedRange.
     */
    public static List<Range> asRanges(List<TaintedRange> taintedRanges) {
        List<Range> ranges = new ArrayList<>(taintedRanges.size());
        for (TaintedRange range : taintedRanges) {
            ranges.add(range.getRange());
        }
        return ranges;
    }

    /**
     * Returns the list of substrings based on values of the <code>range</code> attribute
     *
     * @param object the object
     * @param upperCase get substring from upper case protected value
     * @return list of substrings
     */
    public static List<String> obtainRanges(TaintedInfo<?> object, boolean upperCase) {
        return obtainRanges(object, upperCase, asRanges(object.getRanges()));
    }

    /**
     * Returns the list of substrings based on values of the <code>range</code> attribute
     *
     * @param object the object
     * @param upperCase get substring from upper case protected value
     * @param ranges the input ranges
     * @return list of substrings
     */
    public static List<String> obtainRanges(TaintedInfo<?> object, boolean upperCase, List<Range> ranges) {
        // A null value gives an empty, modifiable list instead of an exception, and a warning is
        // logged.
        if (object.getValue() == null) {
            logger.warn("Tainted object will null value received for:" + object);
            return new ArrayList<>();
        }
        return obtainRanges(upperCase ? object.getValueAsString().toUpperCase() : object.getValueAsString(), ranges);
    }

    /**
     *
     * @param query the input SQL
     * @param ranges the ranges for the SQL
     * @return the list of substrings for this input
     */
    public static List<String> obtainRanges(final String query, List<Range> ranges) {
        // An end of Integer.MAX_VALUE means the whole query. Any other range is either reported as
        // out of bounds or cut out with substring. For example, with query "abc", [1,3) gives "bc"
        // and [2,5) is reported and skipped. Ranges with a negative start, or with start greater
        // than end, are silently skipped. The result can therefore hold fewer entries than ranges.
        int length = query.length();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < ranges.size(); i++) {
            Range range = ranges.get(i);
            if (range.end != Integer.MAX_VALUE) {
                // For the literal query "null", a start past the length alone does not trigger the
                // report. Such a range is then skipped by the next test.
                if ((!query.equals("null") && range.start > length) || range.end > length) {
                    dumpOutOfBoundsError(range, query);
                } else if (range.start <= range.end && range.start >= 0 && range.end <= length) {
                    values.add(query.substring(range.start, range.end));
                }
            } else {
                values.add(query);
            }
        }
        return values;
    }

    /**
     * The new Exception is built only to capture the current stack in the health dump. It is never
     * thrown.
     */
    private static void dumpOutOfBoundsError(Range range, final String query) {
        HealthReportBuilder.create().description("OutOfBoundsRanges")
                .detail("Invalid range: range:" + range + " subRange: tainted:" + query + " size:" + query.length())
                .exception(new Exception()).dump();
    }

    /**
     * Sorts a copy by start and merges ranges that overlap or touch, where last.end >=
     * range.start, into the earlier one. For example, [5,8),[0,3),[3,4) becomes [0,4),[5,8). The
     * merge writes into last.end, so MutableRange objects from the caller's list are modified and
     * reused in the result.
     */
    public static List<MutableRange> consolidatedRanges(List<MutableRange> oranges) {
        int size = oranges.size();
        // The returned list is new, but its elements are the caller's objects.
        if (size <= 1) { // if only one or zero element, then it is sorted
            return new ArrayList<>(oranges);
        }
        MutableRange[] ranges = oranges.toArray(new MutableRange[size]);
        Arrays.sort(ranges, RANGE_COMPARATOR);
        List<MutableRange> newRanges = new ArrayList<>(size);
        MutableRange last = null;
        for (int i = 0; i < ranges.length; i++) {
            final MutableRange range = ranges[i];
            if (last == null || last.end < range.start) {
                last = range;
                newRanges.add(range);
            } else {
                last.end = Math.max(last.end, range.end);
            }
        }
        return newRanges;
    }

    /**
     * Merges like consolidatedRanges, but it never mutates its inputs: a merge replaces the last
     * entry with a copyWithRange copy. Ranges are merged only when their parameter values are the
     * same object, compared with !=, so overlapping ranges from different values stay separate.
     */
    public static List<TaintedRange> consolidatedTaintedRanges(List<TaintedRange> oranges) {
        int size = oranges.size();
        if (size <= 1) { // if only one or zero element, then it is sorted
            return new ArrayList<>(oranges);
        }
        TaintedRange[] ranges = oranges.toArray(new TaintedRange[size]);
        Arrays.sort(ranges, TAINTED_RANGE_COMPARATOR);
        List<TaintedRange> newRanges = new ArrayList<>(size);
        TaintedRange last = null;
        for (int i = 0; i < ranges.length; i++) {
            // Re-reads the last kept entry each pass, because a merge stores a new copy rather
            // than updating last.
            last = newRanges.isEmpty() ? null : newRanges.get(newRanges.size() - 1);
            final TaintedRange range = ranges[i];
            if (last == null || last.getEnd() < range.getStart() || last.getParameterValue() != range.getParameterValue()) {
                newRanges.add(range);
            } else {
                newRanges.set(newRanges.size() - 1, last.copyWithRange(last.getStart(), Math.max(last.getEnd(), range.getEnd())));
            }
        }
        return newRanges;
    }

    /**
     * Appends the thread's local data flow on a new line when ContextHolder has one; otherwise it
     * returns the request text unchanged.
     */
    public static String dumpTaintedInfo(final String request) {
        StringBuilder sb = new StringBuilder();
        sb.append(request);
        LocalDataFlow flow = ContextHolder.getLocalDataFlow();
        if (flow != null) {
            sb.append('\n').append(flow);
        }
        return sb.toString();
    }

    /**
     * Returns the value and range of the tainted string as a String.
     *
     * @return String value with format :+-tainted value-+:
     */
    public static String formatTainted(TaintedInfo<?> object) {
        // Formats the object's own string value with its own ranges.
        return formatTainted(object, object.getValueAsString(), object.getRanges());
    }

    public static String formatTaintedWithParamNames(TaintedInfo<?> object) {
        return formatTaintedWithParamNames(object, object.getValueAsString(), object.getRanges());
    }

    public static String formatTainted(TaintedInfo<?> object, String value) {
        return formatTainted(object, value, object.getRanges());
    }

    public static String formatTaintedWithParamNames(TaintedInfo<?> object, String value) {
        return formatTaintedWithParamNames(object, value, object.getRanges());
    }

    /**
     * With a null tainted value there is no text to tag, so only the parameter values recorded in
     * the ranges are listed.
     */
    public static String formatTainted(TaintedInfo<?> object, String value, List<TaintedRange> oranges) {
        Object tainted = object.getValue();
        if (tainted == null) {
            return formatTaintedRangeValue(oranges, false);
        }
        return formatTainted(value, oranges, false);
    }

    public static String formatTaintedWithParamNames(TaintedInfo<?> object, String value, List<TaintedRange> oranges) {
        Object tainted = object.getValue();
        if (tainted == null) {
            return formatTaintedRangeValue(oranges, true);
        }
        return formatTainted(value, oranges, true);
    }

    /**
     * A single range gives its masked parameter value. Any other count sorts by start and joins
     * the masked values with ", ", each optionally prefixed by "name:". An empty list gives an
     * empty string.
     */
    private static String formatTaintedRangeValue(List<TaintedRange> oranges, boolean addParameterName) {
        if (oranges.size() == 1) {
            TaintedRange range = oranges.get(0);
            if (addParameterName) {
                return range.getParameterName() + ":" + StringUtils.complyPCIDSS(oranges.get(0).getParameterValue());
            }
            return StringUtils.complyPCIDSS(oranges.get(0).getParameterValue());
        } else {
            StringBuilder builder = new StringBuilder();
            TaintedRange[] ranges = oranges.toArray(new TaintedRange[0]);
            Arrays.sort(ranges, TAINTED_RANGE_COMPARATOR);
            for (TaintedRange range : ranges) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                if (addParameterName) {
                    builder.append(range.getParameterName()).append(':');
                }
                builder.append(StringUtils.complyPCIDSS(range.getParameterValue()));
            }
            return builder.toString();
        }
    }

    /**
     * Wraps each sorted range of the masked value in tags. For example, "abcdef" with [1,3) gives
     * "a:+-bc-+:def", or "p:a:+-bc-+:def" with parameter name p. Range ends are clipped to the
     * masked length. Overlapping ranges, or a start past the text, make append throw, and the
     * result then comes from oldStyleFormatting.
     */
    private static String formatTainted(String value, List<TaintedRange> oranges, boolean addParameterName) {
        final String taintedInput = StringUtils.complyPCIDSS(value);
        StringBuilder parameterName = new StringBuilder();
        final TaintedRange[] aranges = oranges.toArray(new TaintedRange[0]);
        Arrays.sort(aranges, TAINTED_RANGE_COMPARATOR);
        if (addParameterName) {
            // With several ranges, their names are joined with commas in start order, and
            // duplicate names are repeated.
            if (aranges.length == 1) {
                parameterName = new StringBuilder(aranges[0].getParameterName());
            } else {
                for (int i = 0; i < aranges.length; i++) {
                    if (i > 0) {
                        parameterName.append(',');
                    }
                    parameterName.append(aranges[i].getParameterName());
                }
            }
        }
        // When the masked text is the protection marker, no tags are inserted; only the optional
        // name prefix is added.
        if (taintedInput == "PCI Protection ***********************") {
            if (addParameterName) {
                return parameterName.append(':').append(taintedInput).toString();
            } else {
                return taintedInput;
            }
        } else {
            int length = taintedInput.length();
            // The extra capacity covers one opening and one closing tag; more ranges make the
            // builder grow.
            final StringBuilder sb = new StringBuilder(length + 6);
            try {
                int pos = 0;
                for (int i = 0, size = aranges.length; i < size; i++) {
                    final Range r = aranges[i].getRange();
                    int end = Math.min(length, r.end);
                    int start = r.start;
                    sb.append(taintedInput, pos, start);
                    // Empty ranges add no tags. pos still moves to their end, so the text is
                    // neither lost nor repeated.
                    if (start != end) {
                        sb.append(T_START).append(taintedInput, start, end).append(T_END);
                    }
                    pos = end;
                }
                sb.append(taintedInput, pos, length);
            } catch (Exception e) {
                final String oldStyle = oldStyleFormatting(taintedInput, asRanges(oranges));
                if (addParameterName) {
                    return parameterName.append(':').append(oldStyle).toString();
                } else {
                    return oldStyle;
                }
            }
            if (addParameterName) {
                return parameterName.append(':').append(sb).toString();
            } else {
                return sb.toString();
            }
        }
    }

    /**
     * Returns the value and range of the tainted string as a String.
     *
     * @return String value with format :+-tainted value-+:
     */
    public static String formatRanges(String value, List<MutableRange> oranges) {
        // Works like formatTainted, but first merges the ranges through consolidatedRanges, which
        // modifies the caller's MutableRange objects. Because the merged ranges never overlap, the
        // fallback is reached only for offsets outside the masked text.
        final String taintedInput = StringUtils.complyPCIDSS(value);
        if (taintedInput == "PCI Protection ***********************") {
            return taintedInput;
        } else {
            int length = taintedInput.length();
            final StringBuilder sb = new StringBuilder(length + 6);
            try {
                final List<MutableRange> ranges = consolidatedRanges(oranges);
                int pos = 0;
                for (int i = 0, size = ranges.size(); i < size; i++) {
                    final MutableRange r = ranges.get(i);
                    int end = Math.min(length, r.end);
                    int start = r.start;
                    sb.append(taintedInput, pos, start);
                    if (start != end) {
                        sb.append(T_START).append(taintedInput, start, end).append(T_END);
                    }
                    pos = end;
                }
                sb.append(taintedInput, pos, length);
            } catch (Exception e) {
                return oldStyleFormatting(taintedInput, oranges);
            }
            return sb.toString();
        }
    }

    /**
     * Tags character by character. A tag opens when a character is covered by any range and closes
     * at the first character that is not. Overlapping or adjacent ranges therefore form one tagged
     * run; for example, "abcd" with [0,2),[1,3) gives ":+-abc-+:d". Parts of ranges beyond the
     * text are ignored, and the work grows with text length times range count.
     */
    private static String oldStyleFormatting(final String taintedInput, List<? extends Ranged> oranges) {
        StringBuilder sb = new StringBuilder();

        final char[] data = taintedInput.toCharArray();
        boolean inRange = false;
        for (int i = 0; i < data.length; i++) {
            boolean found = false;
            for (Ranged r : oranges) {
                if (r.getStart() <= i && r.getEnd() > i) {
                    if (!inRange) {
                        sb.append(TAG_START);
                    }
                    inRange = true;
                    sb.append(data[i]);
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (inRange) {
                    sb.append(TAG_END);
                }
                inRange = false;
                sb.append(data[i]);
            }
        }
        // Closes a run that reaches the last character.
        if (inRange) {
            sb.append(TAG_END);
        }
        return sb.toString();
    }

    /**
     * Returns every non-overlapping place where the fragment occurs in origin, ignoring case and
     * blanks on both sides. For example, origin "a b c" and fragment "bc" give [2,5), which covers
     * "b c". The scan skips blanks at the start of the fragment. It tries each origin position
     * equal to the first fragment character, and after a hit it resumes past the matched end. Both
     * strings are upper-cased before comparing.
     */
    public static List<Range> findRangeForFlexibleContains(final String origin, final String flexibleContains) {
        char[] toUpper = origin.toUpperCase().toCharArray();
        List<Range> ranges = new ArrayList<>();
        int firstValidCharacter = findFirstNormalCharacter(flexibleContains, 0);
        // This also covers fragments made only of blanks; both give no ranges.
        if (firstValidCharacter == -1) { // empty string?
            return ranges;
        }
        char[] flexibleContainsToUpperCase = flexibleContains.substring(firstValidCharacter).toUpperCase().toCharArray();
        char firstChar = flexibleContainsToUpperCase[0];
        for (int j = 0, i = toUpper.length; j < i; j++) {
            int k = toUpper[j];
            if (k == firstChar) {
                int endPos = flexibleContains(toUpper, j + 1, flexibleContainsToUpperCase);
                if (endPos != -1) {
                    ranges.add(new Range(j, endPos + 1));
                    // Together with the loop increment, this restarts the scan just after the
                    // match, so matches never overlap.
                    j = endPos;
                }
            }
        }
        return ranges;
    }

    /**
     * Groups sources by origin and keeps their list order within each group. Origins without
     * sources have no key. EnumMap rejects a null key, so a source with a null origin makes put
     * throw.
     */
    public static Map<VulnerabilityOrigin, List<VulnerabilitySource>> getVulnerabilityOrigins(final VulnerabilitySourceInfo info) {
        EnumMap<VulnerabilityOrigin, List<VulnerabilitySource>> map = new EnumMap<>(VulnerabilityOrigin.class);
        List<? extends VulnerabilitySource> sources = info.getSources();
        for (int i = 0; i < sources.size(); i++) {
            VulnerabilitySource item = sources.get(i);
            List<VulnerabilitySource> list = map.get(item.getVulnerabilityOrigin());
            if (list == null) {
                list = new ArrayList<>(2);
                map.put(item.getVulnerabilityOrigin(), list);
            }
            list.add(item);
        }
        return map;
    }

    public static boolean hasVulnerabilityOrigin(final VulnerabilitySourceInfo info, final VulnerabilityOrigin origin) {
        return hasVulnerabilityOrigin(info.getSources(), origin);
    }

    public static boolean hasVulnerabilityOrigin(final List<? extends VulnerabilitySource> sources,
                                                   final VulnerabilityOrigin origin) {
        for (int i = 0; i < sources.size(); i++) {
            VulnerabilitySource item = sources.get(i);
            if (item.getVulnerabilityOrigin() == origin) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasOnlyVulnerabilityOrigin(final VulnerabilitySourceInfo info, final VulnerabilityOrigin origin) {
        return hasOnlyVulnerabilityOrigin(info.getSources(), origin);
    }

    /**
     * True only when the list is non-empty and every source has exactly this origin.
     */
    public static boolean hasOnlyVulnerabilityOrigin(final List<? extends VulnerabilitySource> sources,
                                                     final VulnerabilityOrigin origin) {
        for (int i = 0; i < sources.size(); i++) {
            VulnerabilitySource item = sources.get(i);
            if (item.getVulnerabilityOrigin() != origin) {
                return false;
            }
        }
        return !sources.isEmpty();
    }

    /**
     * True when any source has this parameter type.
     */
    public static boolean hasParameterType(final VulnerabilitySourceInfo info, final VulnerabilityOriginType type) {
        List<? extends VulnerabilitySource> sources = info.getSources();
        for (int i = 0; i < sources.size(); i++) {
            VulnerabilitySource item = sources.get(i);
            if (item.getParameterType() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any source has a non-null parameter value.
     */
    public static boolean hasParameterValue(final VulnerabilitySourceInfo info) {
        List<? extends VulnerabilitySource> sources = info.getSources();
        for (int i = 0; i < sources.size(); i++) {
            VulnerabilitySource item = sources.get(i);
            if (item.getParameterValue() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses matches(), so the whole name must fit the pattern. Sources with a null name are
     * skipped.
     */
    public static boolean hasParameterName(final VulnerabilitySourceInfo info, final Pattern pattern) {
        List<? extends VulnerabilitySource> sources = info.getSources();
        for (int i = 0; i < sources.size(); i++) {
            VulnerabilitySource item = sources.get(i);
            if (item.getParameterName() != null && pattern.matcher(item.getParameterName()).matches()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasParameterName(final VulnerabilitySourceInfo info, final String name) {
        List<? extends VulnerabilitySource> sources = info.getSources();
        for (int i = 0; i < sources.size(); i++) {
            VulnerabilitySource item = sources.get(i);
            if (item.getParameterName() != null && name.equals(item.getParameterName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses matches(), so the whole value must fit the pattern. Sources with a null value are
     * skipped.
     */
    public static boolean hasParameterValue(final VulnerabilitySourceInfo info, final Pattern matcher) {
        List<? extends VulnerabilitySource> sources = info.getSources();
        for (int i = 0; i < sources.size(); i++) {
            VulnerabilitySource item = sources.get(i);
            if (item.getParameterValue() != null && matcher.matcher(item.getParameterValue()).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the rest of the fragment, from index 1, against origin starting at initialOriginPos,
     * skipping blanks in both. It returns the origin index where the match ends, or -1. A
     * one-character fragment skips the loop and returns initialOriginPos - 1, the first character
     * itself.
     */
    private static int flexibleContains(final char[] origin, int initialOriginPos, final char[] flexibleContains) {
        int i = initialOriginPos;
        for (int j = 1; j < flexibleContains.length; j++) {
            int previousI = i;
            i = findFirstNormalCharacter(origin, i);
            j = findFirstNormalCharacter(flexibleContains, j);
            // The fragment ended in blanks while origin goes on. i - 1 sits just before the next
            // non-blank origin character, so origin blanks after the last match are included.
            if (j == -1 && i != -1) {
                // end of flexible contains, need to finish here
                return i - 1;
            } else if (j == -1 && i == -1 && previousI == origin.length) { // end of string
                return previousI - 1;
            } else if (i == -1) { // end of origin string
                return -1;
            } else if (flexibleContains[j] != origin[i]) {
                return -1;
            } else { // increase and continue to next char
                i++;
            }
        }
        // The fragment was fully matched; i was incremented past the last matched character, so i
        // - 1 is that character.
        return i - 1;
    }

    /**
     * Returns the first index at or after initial that holds a non-blank character, or -1.
     */
    private static int findFirstNormalCharacter(final String original, int initial) {
        for (int i = initial, length = original.length(); i < length; i++) {
            final char c = original.charAt(i);
            if (isValid(c)) {
                return i;
            }
        }
        return -1;
    }

    private static int findFirstNormalCharacter(final char[] original, int initial) {
        for (int i = initial; i < original.length; i++) {
            final char c = original[i];
            if (isValid(c)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only space, CR, LF and tab count as blanks. Other whitespace characters must match exactly.
     */
    private static boolean isValid(final int c) {
        return c != ' ' && c != '\r' && c != '\n' && c != '\t';
    }

    /**
     * Prefers the application bound to the current context. Only a TaintedObject can supply its
     * own as a fallback; anything else gives null.
     */
    public static Application getApplication(final VulnerabilitySourceInfo object) {
        Application application = ContextHolder.getApplication();
        if (application == null && object instanceof TaintedObject) {
            return ((TaintedObject) object).getApplication();
        }
        return application;
    }

    /**
     * Same fallback as getApplication, but for the HTTP request.
     */
    public static HttpRequest getHttpRequest(final VulnerabilitySourceInfo object) {
        HttpRequest request = ContextHolder.getHttpRequest();
        if (request == null && object instanceof TaintedObject) {
            return ((TaintedObject) object).getRequest();
        }
        return request;
    }

    public static <T extends VulnerabilitySourceInfo> boolean isSecureForMark(final T object, final SecureMark mark) {
        return isSecureForMark(object.getSources(), mark);
    }

    /**
     * True only when the list is non-empty and every source carries the mark.
     */
    public static <T extends VulnerabilitySource> boolean isSecureForMark(List<T> range, final SecureMark mark) {
        for (int i = 0; i < range.size(); i++) {
            if (!range.get(i).getSecureMarks().contains(mark)) {
                return false;
            }
        }
        return !range.isEmpty();
    }

    /**
     * Keeps, in order, the sources that lack the mark; an empty input gives an empty list.
     */
    public static <T extends VulnerabilitySource> List<T> getInsecureRangesForMark(final List<T> ranges, final SecureMark mark) {
        List<T> insecureRanges = new ArrayList<>(ranges.size());
        for (int i = 0; i < ranges.size(); i++) {
            T range = ranges.get(i);
            if (!range.getSecureMarks().contains(mark)) {
                insecureRanges.add(range);
            }
        }
        return insecureRanges;
    }

    /**
     * Builds an info with one REQUEST source of the given name, value and type, with no secure
     * marks. The source list cannot be changed.
     */
    public static VulnerabilitySourceInfo toTSI(final String parameterName, final String parameterValue,
                                                          final VulnerabilityOriginType type) {
        final List<VulnerabilitySource> items = Collections.singletonList(new VulnerabilitySource() {
            @Override
            public String getParameterValue() {
                return parameterValue;
            }

            @Override
            public VulnerabilityOriginType getParameterType() {
                return type;
            }

            @Override
            public String getParameterName() {
                return parameterName;
            }

            @Override
            public VulnerabilityOrigin getVulnerabilityOrigin() {
                return VulnerabilityOrigin.REQUEST;
            }

            @Override
            public Set<SecureMark> getSecureMarks() {
                return Collections.emptySet();
            }
        });
        return new VulnerabilitySourceInfo() {
            @Override
            public List<? extends VulnerabilitySource> getSources() {
                return items;
            }
        };
    }

    public static String taintFromFormat(final String format, final TaintedObjects taintedObjects) {
        return taintFromFormat(format, taintedObjects, false);
    }

    /**
     * Removes the tags, registers the plain text as tainted parameter "param1" and clears the
     * ranges registered with it. It then rebuilds the ranges from the tag positions and checks
     * that formatTainted reproduces the input. For example, ":+-ab-+:cd" splits into "", "ab" and
     * "cd", which gives the tainted range [0,2). With allowCut, an input whose last tag is never
     * closed, such as "ab:+-cd", passes because the rebuilt text only adds "-+:".
     */
    private static String taintFromFormat(final String format, final TaintedObjects taintedObjects,
                                          boolean allowCut) {
        final String simpleQuery = format.replaceAll(":\\+-", "").replaceAll("-\\+:", "");
        taintedObjects.addCharSequence("param1", simpleQuery, VulnerabilityOrigin.REQUEST,
                VulnerabilityOriginType.PARAMETER);
        final TaintedObject<?> sql = taintedObjects.get(simpleQuery);
        sql.getRanges().clear();
        List<String> values = new ArrayList<>();
        // Splitting on both tags gives pieces that alternate between untainted and tainted,
        // starting with untainted. String.split drops trailing empty pieces, which does not shift
        // any positions.
        for (String string : format.split(":\\+-")) {
            for (String string2 : string.split("-\\+:")) {
                values.add(string2);
            }
        }

        boolean tainted = false;
        int pos = 0;
        for (String value : values) {
            if (tainted) {
                sql.getRanges().add(new TaintedRange(
                        new InputInfo("param1", simpleQuery, VulnerabilityOriginType.PARAMETER), pos, pos + value.length()));
            }
            // Flips for every piece, so the second, fourth and later pieces become ranges, and pos
            // moves past each piece either way.
            tainted = !tainted;
            pos += value.length();
        }
        final String formatted = formatTainted(sql);
        boolean assertion = format.equals(formatted) || (allowCut && formatted.equals(format + "-+:"));
        Assert.isTrue(assertion, format + "!=" + formatted);
        return simpleQuery;
    }

    public static TaintedObject<String> getTOFromFormat(final String format, final TaintedObjects taintedObjects) {
        return getTOFromFormat(format, taintedObjects, false);
    }

    /**
     * The single temporalReferences entry is replaced, so only the latest untagged string is held
     * there.
     */
    public static TaintedObject<String> getTOFromFormat(final String format, final TaintedObjects taintedObjects, boolean allowCut) {
        temporalReferences.clear();
        final String noFormat = taintFromFormat(format, taintedObjects, allowCut);
        temporalReferences.add(noFormat);
        return (TaintedObject<String>) taintedObjects.get(noFormat);
    }

    public static String abbreviateFormattedTainted(final String value) {
        // Allows up to 10000 characters, with "[...]" as the ellipsis and 10 context characters
        // around each cut.
        return abbreviateFormattedTainted(value, "[...]", 10000, 10);
    }

    /**
     * Shortens tagged text past maxLength while keeping tags intact. It walks segments that
     * alternate between untagged and tagged, and quota tracks the room left. The first segment
     * keeps only its last minContext characters; with the defaults, a 100-character prefix becomes
     * "[...]" plus 10 characters and costs 15. A later segment longer than 25 keeps 10 characters,
     * "[...]" and 10 more. Anything that still exceeds maxLength is cut plainly.
     */
    static String abbreviateFormattedTainted(final String value, final String ellipsis, int maxLength, int minContext) {
        if (value == null) {
            return "";
        }
        int valueLength = value.length();
        if (valueLength <= maxLength) {
            return value;
        }
        final int ellipsisLength = ellipsis.length();
        final int maxEllidedRangeLength = minContext + ellipsisLength + minContext;
        final int maxEllidedEdgeRangeLength = minContext + ellipsisLength;
        // These checks run only once the text is known to be too long; shorter text is returned
        // even with bad arguments.
        if (ellipsisLength == 0) {
            throw new IllegalArgumentException("ellipsis cannot empty");
        }
        if (ellipsisLength > maxLength) {
            throw new IllegalArgumentException("ellipsis cannot be smaller than max length");
        }
        if (maxLength <= 0) {
            throw new IllegalArgumentException("max length needs to be greater than 0");
        }
        int quota = maxLength;
        boolean inTag = false;
        int offset = 0;
        int nextOffset;

        int nextLimit;

        StringBuilder result = new StringBuilder();

        for (; offset < valueLength; offset = nextOffset) {
            // The rest fits in the remaining quota, so it is copied unchanged.
            if (quota >= valueLength - offset) {
                result.append(value, offset, valueLength);
                break;
            }
            if (!inTag) {
                nextLimit = value.indexOf(TAG_START, offset);
                nextOffset = nextLimit + TAG_START.length();
                inTag = true;
            } else {
                nextLimit = value.indexOf(TAG_END, offset);
                nextOffset = nextLimit + TAG_END.length();
                inTag = false;
            }
            // No further tag was found. Text with no opening tag at all is cut plainly; otherwise
            // the tail after the last complete tag is cut with the remaining quota.
            if (nextLimit < 0) {
                // tag is not closed
                if (offset == 0) {
                    return abbreviate(value, ellipsis, maxLength);
                } else {
                    // cut at last valid tag
                    result.append(abbreviate(value, ellipsis, offset, quota));
                    break;
                }
            }
            final int nextLength = nextLimit - offset;
            if (offset == 0) {
                // we are in the start limit
                if (nextLength > maxEllidedEdgeRangeLength) {
                    result.append(ellipsis);
                    result.append(value, nextLimit - minContext, nextLimit);
                    quota -= maxEllidedEdgeRangeLength;
                } else if (nextLength > quota) {
                    result.append(abbreviate(value, ellipsis, offset, quota));
                    break;
                } else {
                    result.append(value, offset, nextLimit);
                    quota -= nextLength;
                }
            } else {
                if (nextLength > maxEllidedRangeLength) {
                    result.append(value, offset, offset + minContext);
                    result.append(ellipsis);
                    result.append(value, nextLimit - minContext, nextLimit);
                    quota -= maxEllidedRangeLength;
                } else if (nextLength > quota) {
                    result.append(abbreviate(value, ellipsis, offset, quota));
                    break;
                } else {
                    result.append(value, offset, nextLimit);
                    quota -= nextLength;
                }
            }
            // add tags
            if (nextOffset - nextLimit > quota) {
                result.append(abbreviate(value, ellipsis, nextLimit, quota));
                break;
            } else {
                result.append(value, nextLimit, nextOffset);
                quota -= nextOffset - nextLimit;
            }
        }
        // Context characters and ellipses can use more than the quota accounted for, so the result
        // falls back to a plain cut of the original.
        if (result.length() > maxLength) {
            return abbreviate(value, ellipsis, maxLength);
        } else {
            return result.toString();
        }

    }

    /**
     * Keeps the first maxLength minus the ellipsis length characters and adds the ellipsis, so the
     * total is exactly maxLength. For example, 12 characters with max 8 and "[...]" keep 3.
     */
    private static String abbreviate(final String value, String ellipsis, final int maxLength) {
        if (value.length() <= maxLength) {
            return value;
        } else {
            return value.substring(0, maxLength - ellipsis.length()) + ellipsis;
        }
    }

    /**
     * Cuts the text from offset to fit maxLength. If the quota is smaller than the ellipsis, it
     * returns the ellipsis alone, which is longer than the quota; the caller's final length check
     * then applies.
     */
    private static String abbreviate(final String value, final String ellipsis, final int offset, final int maxLength) {
        final int length = value.length() - offset;
        if (length <= maxLength) {
            return value.substring(offset);
        } else if (maxLength < ellipsis.length()) {
            return ellipsis;
        } else {
            return value.substring(offset, offset + maxLength - ellipsis.length()) + ellipsis;
        }
    }
}
