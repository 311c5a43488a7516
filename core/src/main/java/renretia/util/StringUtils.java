package renretia.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * String helpers: typed parsing, quoting and joining.
 */
public class StringUtils {

    /**
     * Reads a string as a Long, a Double or a Solr date when it is one; other objects come back as
     * they are.
     */
    public static Object parse(Object value) {
        if (!(value instanceof String)) {
            return value;
        }
        String s = ((String) value).trim();
        try {
            // Long is tried before Double, so "42" stays a whole number while "4.2" falls through
            // to Double.
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            // not a whole number
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            // not a number
        }
        // Fractional seconds are dropped first because the pattern has none, e.g. a trailing
        // ".123Z" becomes "Z".
        Object date = parse(s.replaceAll("\\.\\d+Z$", "Z"), DateUtils.getDateFormatInUTC());
        // When nothing matches, the original string is returned untrimmed.
        return date != null ? date : value;
    }

    /**
     * @return the date the format reads from the whole string, or null when it reads none
     */
    public static Object parse(String value, DateFormat format) {
        ParsePosition position = new ParsePosition(0);
        Object date;
        // A DateFormat is not thread-safe, so a shared format is locked while it parses.
        synchronized (format) {
            date = format.parseObject(value, position);
        }
        // A partial read counts as no date, e.g. a date followed by other text.
        return position.getIndex() == value.length() ? date : null;
    }

    /**
     * Puts the string in double quotes, escaping the quotes and backslashes in it.
     */
    public static String quote(String value) {
        // Backslashes are escaped first. Otherwise the backslashes added before quotes would be
        // doubled.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Joins the values with the separator, leaving out null and empty ones.
     */
    public static String concatenate(Collection<String> values, String separator) {
        return values.stream().filter(v -> v != null && !v.isEmpty()).collect(Collectors.joining(separator));
    }
}
