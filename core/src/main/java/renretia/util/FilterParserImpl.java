/*
 * Writes a filter as one comma separated line and parses it back. format writes five parts in a
 * fixed order, and parse reads them from the same positions. Each free text part is URL-encoded,
 * so commas inside a field, a string or a nested range never meet the split.
 */
package renretia.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import renretia.model.Filter;
import renretia.model.Value;
import renretia.model.values.Range;
import renretia.search.FilterParser;

/**
 * Writes a filter as text and reads it back: field, value, display, exclude and hidden, separated
 * by commas. Each part is URL-encoded, so the text holds no '|' and no quote. A value is written
 * with a letter for its type: S string, L whole number, D decimal, T date (milliseconds), R range,
 * N none.
 */
public class FilterParserImpl implements FilterParser {

    private static final String SEPARATOR = ",";

    public static String format(Filter filter) {
        Value value = filter.getValue();
        // The display is written as none when it matches the value's text, so parse gets null for
        // it; e.g. a value 5 displayed as "5" is written as N.
        String display = value == null || value.getDisplay().equals(value.getActualAsString()) ? null : value.getDisplay();
        return String.join(SEPARATOR, encode(filter.getField()), formatValue(value == null ? null : value.getActual()),
                formatValue(display), Boolean.toString(filter.isExclude()), Boolean.toString(filter.isHidden()));
    }

    @Override
    public Filter parse(String text) {
        String[] parts = text.split(SEPARATOR, -1);
        // The display is cast to String because format only writes it as S or N.
        Filter filter = new Filter(decode(parts[0]), new Value(parseValue(parts[1]), (String) parseValue(parts[2])));
        filter.setExclude(Boolean.parseBoolean(parts[3]));
        filter.setHidden(Boolean.parseBoolean(parts[4]));
        return filter;
    }

    private static String formatValue(Object value) {
        if (value == null) {
            return "N";
        } else if (value instanceof Long || value instanceof Integer) {
            return "L" + value;
        } else if (value instanceof Double || value instanceof Float) {
            return "D" + value;
        } else if (value instanceof Date) {
            return "T" + ((Date) value).getTime();
        } else if (value instanceof Range) {
            // A range writes its bounds with the same type letters and encodes the whole inner
            // list, so its commas do not split the outer line; e.g. from 1 to 5 with 5 excluded
            // gives R followed by encode("L1,L5,false,true").
            Range<?> range = (Range<?>) value;
            return "R" + encode(String.join(SEPARATOR, formatValue(range.getFrom()), formatValue(range.getTo()),
                    Boolean.toString(range.isFromExcluded()), Boolean.toString(range.isToExcluded())));
        }
        // Any other type, such as a boolean, is written as its toString and reads back as a
        // String.
        return "S" + encode(value.toString());
    }

    private static Object parseValue(String text) {
        String content = text.substring(1);
        switch (text.charAt(0)) {
            case 'L':
                return Long.valueOf(content);
            case 'D':
                return Double.valueOf(content);
            case 'T':
                return new Date(Long.parseLong(content));
            case 'R':
                // Decoding before splitting restores the inner commas; string bounds are still
                // encoded once more and are decoded by the recursive call.
                String[] parts = decode(content).split(SEPARATOR, -1);
                Range<Object> range = new Range<>();
                range.setFrom(parseValue(parts[0]));
                range.setTo(parseValue(parts[1]));
                range.setFromExcluded(Boolean.parseBoolean(parts[2]));
                range.setToExcluded(Boolean.parseBoolean(parts[3]));
                return range;
            case 'S':
                return decode(content);
            default:
                return null;
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
