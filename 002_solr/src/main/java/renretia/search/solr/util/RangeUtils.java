package renretia.search.solr.util;

import java.text.ParseException;
import java.util.Date;

import org.apache.solr.client.solrj.response.RangeFacet;
import org.apache.solr.util.DateMathParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.values.Range;
import renretia.util.StringUtils;

/**
 * Utility class for Solr RangeFacet-s
 *
 */
public class RangeUtils {

    private final static Logger logger = LoggerFactory.getLogger(RangeUtils.class);

    /**
     * Gets the "to" term in a range from a {@code RangeFacet}
     * @param rangeFacet
     * @param gap
     * @param index
     * @param from
     * @return
     */
    public static Object getToForRangeFacet(RangeFacet<Object, Object> rangeFacet,
                                        Object gap,
                                        int index,
                                        Object from) {
        boolean hasGap = false;
        Object to = null;
        // A gap is applied as date math only when both the gap is a String and the range start is
        // a Date; numeric gaps fall through to the next-bucket lookup.
        if (gap instanceof String) {
            if (from instanceof Date) {
                DateMathParser dmParser = new DateMathParser();
                // Date math is evaluated relative to the bucket start, so a gap of "+1DAY" from
                // midnight yields the following midnight.
                dmParser.setNow((Date) from);
                try {
                    to = dmParser.parseMath((String) gap);
                    hasGap = true;
                } catch (ParseException e) {
                    // On a bad gap string the error is logged and the code falls back to the
                    // neighbouring bucket instead of failing.
                    logger.error("Unable to compute end of range date with gap {}", gap, e);
                }
            }
        }
        if (!hasGap) {
            // The end of bucket i is the start of bucket i+1; the last bucket ends at the facet's
            // overall end. With three buckets, index 2 uses getEnd().
            to = index + 1 < rangeFacet.getCounts().size() ?
                    StringUtils.parse(rangeFacet.getCounts().get(index + 1).getValue()) :
                    StringUtils.parse(rangeFacet.getEnd());
        }
        return to;
    }

    /**
     * Gets a renretia Range object from the given {@code from} and {@code to} start end points in the range
     * @param from
     * @param to
     * @return
     */
    public static Range getRange(Object from, Object to) {
        Range vr = new Range();
        if (from != null) {
            vr.setFrom(from);
        }
        if (to != null) {
            vr.setTo(to);
            // A set upper bound is always exclusive, matching Solr's half-open facet buckets; a
            // null bound leaves the range open on that side.
            vr.setToExcluded(true);
        }
        return vr;
    }

}
