package renretia.util.query;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renretia.model.Filter;

/**
 * Sorts filters into refinement groups, by group number, for a builder of query expressions.
 */
public abstract class QueryExpressionBuilder {

    /**
     * A TreeMap returns the groups in ascending group number, whatever order the filters came in.
     */
    private final Map<Integer, RefinementGroup> refinementGroups = new TreeMap<>();

    protected QueryExpressionBuilder(List<Filter> filters) {
        for (Filter filter : filters) {
            // Filters with the same group number share one RefinementGroup and keep their input
            // order.
            refinementGroups.computeIfAbsent(filter.getGroup(), RefinementGroup::new).add(filter);
        }
    }

    public Collection<RefinementGroup> getRefinementGroups() {
        return refinementGroups.values();
    }
}
