package renretia.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import renretia.model.values.Range;

/**
 * Date ranges for date facets, in UTC: a range includes its start and excludes its end.
 */
public class DateRangeUtils {

    /**
     * @return the range from the given number of days away from the date up to the date
     */
    public static Range<Date> getDayOffset(Date date, int days) {
        Calendar calendar = calendar();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        // A negative number of days counts back: getDayOffset(d, -7) runs from seven days before d
        // up to d. A positive number runs from d forward.
        return range(days < 0 ? calendar.getTime() : date, days < 0 ? date : calendar.getTime());
    }

    /**
     * @return the range from the start of this year up to now
     */
    public static Range<Date> getThisYear() {
        Date now = new Date();
        Calendar calendar = calendar();
        // The year is the current year in UTC, read from a fresh calendar that is set to now.
        return range(startOfYear(calendar.get(Calendar.YEAR)), now);
    }

    public static Range<Date> getYear(int year) {
        // The end is the start of the next year and is excluded, so getYear(y) covers all of year
        // y and nothing after it.
        return range(startOfYear(year), startOfYear(year + 1));
    }

    private static Date startOfYear(int year) {
        Calendar calendar = calendar();
        // clear zeroes the time fields, so the start falls at midnight UTC.
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    private static Calendar calendar() {
        return new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    }

    private static Range<Date> range(Date from, Date to) {
        Range<Date> range = new Range<>();
        range.setFrom(from);
        range.setTo(to);
        range.setToExcluded(true);
        return range;
    }
}
