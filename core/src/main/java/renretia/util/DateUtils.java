package renretia.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * The date formats of the back end, as Solr writes dates.
 */
public class DateUtils {

    /**
     * The Z is a literal character, not a zone. A date is written in the format's own zone with a
     * Z after it.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * @return a new format in the default (local) time zone
     */
    public static DateFormat getDateFormat() {
        // A new instance on each call, because a SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(DATE_PATTERN);
    }

    public static DateFormat getDateFormatInUTC() {
        DateFormat format = getDateFormat();
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
