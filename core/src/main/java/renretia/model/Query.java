/*
 * Collects everything a platform needs to run a search in one mutable object: the text as a Value,
 * one-based paging, filters, the facet names, sorts, the fields to return and two sets of
 * parameters. Custom parameters may carry several values per name, added through
 * addCustomParameter, while the other parameters hold one value per name through Parameters. Lists
 * are handed out live, so callers change the query by changing them.
 */
package renretia.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A search query: its text, paging, filters, facets, sorts and parameters.
 */
public class Query implements Serializable {

    public enum Type { DEFAULT, ALL_WORDS_MUST_MATCH, ANY_WORD_CAN_MATCH }

    private Value value = new Value("");
    /**
     * Pages count from 1, and getOffset relies on this.
     */
    private long page = 1;
    private long resultsPerPage = 10;
    private long maxResults;
    private List<Filter> filters = new ArrayList<>();
    private boolean facetsEnabled = true;
    private String facets = "";
    private final List<Sort> sorts = new ArrayList<>();
    private Fields fields;
    private String view;
    private Type type = Type.DEFAULT;
    private String user;
    private String collection;
    private final Parameters customParameters = new Parameters();
    private final Parameters otherParameters = new Parameters();
    private final Set<String> transientParameters = new HashSet<>();

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    public void setValue(String value) {
        this.value = new Value(value);
    }

    public long getPage() {
        return page;
    }

    public void setPage(long page) {
        this.page = page;
    }

    public long getResultsPerPage() {
        return resultsPerPage;
    }

    public void setResultsPerPage(long resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
    }

    public long getOffset() {
        // Number of results to skip: page 3 with 10 per page gives (3 - 1) * 10 = 20, and page 1
        // gives 0.
        return (page - 1) * resultsPerPage;
    }

    public long getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(long maxResults) {
        this.maxResults = maxResults;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public void setFilters(List<Filter> filters) {
        // Keeps the given list itself, so later changes to it show in the query.
        this.filters = filters;
    }

    public void addFilter(Filter filter) {
        filters.add(filter);
    }

    /**
     * @return whether a filter on the same field with the same value is applied
     */
    public boolean hasFilter(Filter filter) {
        // Values match on their actual object alone, since Value's equals ignores the display
        // text, so two filters on one field with the same actual value but different display text
        // count as the same.
        return filters.stream().anyMatch(f -> f.getField().equals(filter.getField()) && f.getValue().equals(filter.getValue()));
    }

    public void removeFiltersForField(String field) {
        // Removes every filter on the field, whatever its value or exclusion.
        filters.removeIf(f -> f.getField().equals(field));
    }

    public boolean isFacetsEnabled() {
        return facetsEnabled;
    }

    public void setFacetsEnabled(boolean facetsEnabled) {
        this.facetsEnabled = facetsEnabled;
    }

    /**
     * @return the comma separated names of the facets asked for
     */
    public String getFacets() {
        return facets;
    }

    public void setFacets(String facets) {
        this.facets = facets;
    }

    public List<Sort> getSorts() {
        return sorts;
    }

    public Fields getFields() {
        return fields;
    }

    public void setFields(String fields) {
        // The text is split on commas with the spaces around them dropped, so " a , b" asks for
        // fields a and b, and null or blank text asks for none.
        this.fields = new Fields(fields);
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public Parameters getCustomParameters() {
        return customParameters;
    }

    /**
     * Adds a value to the custom parameter of that name, which may hold several.
     */
    public void addCustomParameter(String name, String value) {
        // The first value creates the parameter and later ones join its list, so adding "x" then
        // "y" under one name leaves the values [x, y].
        if (customParameters.hasParameter(name)) {
            customParameters.getParameter(name).addValue(value);
        } else {
            customParameters.setParameterValue(name, value);
        }
    }

    public Parameters getOtherParameters() {
        return otherParameters;
    }

    /**
     * @return the names of the parameters left out of the query's URL
     */
    public Set<String> getTransientParameters() {
        return transientParameters;
    }
}
