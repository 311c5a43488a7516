/*
 * Checks that a filter written by toString and read back by FilterParserImpl keeps its field,
 * value, display text and exclude and hidden flags.
 */
package renretia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import renretia.model.Filter;
import renretia.model.Value;
import renretia.model.values.Range;

class FilterParserImplTest {

    private static Filter roundTrip(Filter filter) {
        String text = filter.toString();
        // The text must hold no raw pipe or apostrophe, so toString has to encode those in the
        // string below.
        assertFalse(text.contains("|") || text.contains("'"), text);
        return new FilterParserImpl().parse(text);
    }

    @Test
    void filterTextReadsBackEveryKindOfValue() {
        // Each value must come back equal, so numbers must also keep their Long or Double type.
        for (Object actual : new Object[]{"it's a|b, c", 42L, 2.5, new Date(1614556800000L), null}) {
            Filter parsed = roundTrip(new Filter("f:x", new Value(actual)));
            assertEquals("f:x", parsed.getField());
            assertEquals(actual, parsed.getValue().getActual());
        }

        Range<Object> range = new Range<>();
        range.setTo(new Date(1614556800000L));
        range.setToExcluded(true);
        Filter filter = new Filter("date", new Value(range, "2020 and older"));
        filter.setExclude(true);
        filter.setHidden(true);
        Filter parsed = roundTrip(filter);
        assertEquals(range, parsed.getValue().getActual());
        // A range with only an upper bound must read back with its lower bound still empty.
        assertTrue(((Range<?>) parsed.getValue().getActual()).isFromEmpty());
        assertEquals("2020 and older", parsed.getValue().getDisplay());
        assertTrue(parsed.isExclude() && parsed.isHidden());
    }
}
