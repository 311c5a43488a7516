/*
 * Converts one Solr query term into a Value. A range such as [10 TO 20} becomes a Range with
 * numeric ends, other non-empty text stays a string, and null or empty input gives a Value holding
 * null.
 */
package renretia.search.solr.util.query;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renretia.model.Value;
import renretia.model.values.Range;

/**
 * Simple parser for Solr query strings to a renretia {@code Value} object
 *
 */
public class SolrQueryParser {

    /**
     * The groups are the opening bracket, the from text without spaces, the to text up to a
     * closing square bracket, and the closing bracket. TO matches in any case, and the whole term
     * must match.
     */
    public static final Pattern RANGE_PATTERN = Pattern.compile("([\\[\\{]{1})([^ ]+) [tT][oO] ([^\\]]+)([\\]\\}]{1})");

    public Value parseTerm(String term) {
        if (term != null && term.length() != 0) {
            Matcher m = RANGE_PATTERN.matcher(term);
            if (m.matches()) {
                // range value
                boolean fromExcluded = m.group(1).equals("{");
                String from = m.group(2);
                String to = m.group(3);
                boolean toExcluded = m.group(4).equals("}");
                Range range = new Range();
                range.setFromExcluded(fromExcluded);
                range.setToExcluded(toExcluded);
                // A * leaves that end unset. An end containing a dot becomes a Double and any
                // other end a Long, so [1.5 TO 3] gives 1.5 and 3L, while a non-numeric end such
                // as a date throws NumberFormatException.
                if (!from.equals("*")) {
                    if (hasDot(from)) {
                        range.setFrom(Double.valueOf(from));
                    } else {
                        range.setFrom(Long.valueOf(from));
                    }
                }
                if (!to.equals("*")) {
                    if (hasDot(to)) {
                        range.setTo(Double.valueOf(to));
                    } else {
                        range.setTo(Long.valueOf(to));
                    }
                }
                return new Value(range);
            }
            // string value
            return new Value(term);
        }
        // empty value
        return new Value((Object)null);
    }

    private boolean hasDot(String value) {
        return value.indexOf('.') != - 1;
    }

}
