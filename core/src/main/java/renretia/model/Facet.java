/*
 * Holds one facet of a response as a mutable bean: its id, the field it counts on, free
 * parameters, its filters (one per value with a count) and facts. Nothing is checked or derived
 * here, so whoever builds the response fills it through the setters and add methods.
 */
package renretia.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A facet of a response: its values with their counts.
 */
public class Facet {

    private String id;
    private String displayName;
    private String field;
    /**
     * Keyed by name, so setting a name again replaces its value, and a missing name reads as null.
     */
    private final Map<String, Object> parameters = new HashMap<>();
    private final List<FacetFilter> filters = new ArrayList<>();
    private final Facts facts = new Facts();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Object getParameterValue(String name) {
        return parameters.get(name);
    }

    public void setParameterValue(String name, Object value) {
        parameters.put(name, value);
    }

    public List<FacetFilter> getFilters() {
        return filters;
    }

    public void addFilter(FacetFilter filter) {
        filters.add(filter);
    }

    public Facts getFacts() {
        return facts;
    }
}
