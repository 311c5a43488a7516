/*
 * Picks out of a filter list the filters on one field.
 */
package renretia.util.query;

import java.util.List;
import java.util.stream.Collectors;

import renretia.model.Filter;

/**
 * Query helpers.
 */
public class QueryUtils {

    /**
     * Input order is kept; a null field argument matches nothing.
     */
    public static List<Filter> getFiltersForField(List<Filter> filters, String field) {
        return filters.stream().filter(f -> f.getField().equals(field)).collect(Collectors.toList());
    }
}
