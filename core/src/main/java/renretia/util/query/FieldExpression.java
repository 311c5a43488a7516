package renretia.util.query;

import java.util.ArrayList;
import java.util.List;

import renretia.model.Filter;

/**
 * The filters of a refinement group on one field: the required ones, and the optional ones of
 * which one must match.
 */
public class FieldExpression {

    private final String field;
    /**
     * Both lists are handed out live by the getters, and RefinementGroup.add fills them through
     * those getters.
     */
    private final List<Filter> required = new ArrayList<>();
    private final List<Filter> optional = new ArrayList<>();

    public FieldExpression(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    /**
     * Returns the live list, so whatever a caller adds becomes part of this expression.
     */
    public List<Filter> getRequired() {
        return required;
    }

    public List<Filter> getOptional() {
        return optional;
    }
}
