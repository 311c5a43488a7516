/*
 * Sorts each filter of one group by how optional it is. Filters optional across fields go to one
 * shared list, and the rest go to their field's expression as optional or required. Field
 * expressions keep the order in which each field first appeared.
 */
package renretia.util.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import renretia.model.Filter;

/**
 * The filters of one refinement group: an expression per field, and the optional filters across
 * fields of which one must match.
 */
public class RefinementGroup {

    private final int group;
    private final Map<String, FieldExpression> fieldExpressions = new LinkedHashMap<>();
    private final List<Filter> optionalFilters = new ArrayList<>();

    public RefinementGroup(int group) {
        this.group = group;
    }

    public int getGroup() {
        return group;
    }

    public Collection<FieldExpression> getFieldExpressions() {
        return fieldExpressions.values();
    }

    public List<Filter> getOptionalFilters() {
        return optionalFilters;
    }

    /**
     * Any getOptional() result other than FIELD or VALUE, including null, makes the filter
     * required.
     */
    void add(Filter filter) {
        if (filter.getOptional() == Filter.Optional.FIELD) {
            optionalFilters.add(filter);
            return;
        }
        // The expression is created on first use, so a field with only FIELD-optional filters gets
        // none.
        FieldExpression expression = fieldExpressions.computeIfAbsent(filter.getField(), FieldExpression::new);
        if (filter.getOptional() == Filter.Optional.VALUE) {
            expression.getOptional().add(filter);
        } else {
            expression.getRequired().add(filter);
        }
    }
}
