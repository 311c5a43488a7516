package renretia.platform;

import java.util.Arrays;
import java.util.stream.Collectors;

import renretia.model.Fields;
import renretia.model.Query;
import renretia.util.QueryFactoryImpl;
import renretia.util.alias.AliasMapper;
import renretia.util.alias.AliasParameterMapper;

/**
 * Maps a query step by step. An empty query takes the platform's defaultQuery, a query that names
 * no facets its defaultFacets, and aliased facet names and filter fields the fields of the
 * platform's aliases; the caller's query is left as it is.
 */
public abstract class AbstractQueryAdapter<T> implements QueryAdapter<T> {

    private Platform platform;

    @Override
    public T map(Platform platform, Query query) {
        // Kept so the steps can read it through getPlatform. The next call to map replaces it, so
        // an instance maps one query at a time.
        this.platform = platform;
        // Both flags are passed to setQuery and setFacets, so they can tell a default apart from
        // what the caller asked for.
        boolean isDefaultQuery = query.getValue().getActualAsString().isEmpty() && platform.hasParameter("defaultQuery");
        boolean isDefaultFacets = (query.getFacets() == null || query.getFacets().isEmpty()) && platform.hasParameter("defaultFacets");
        boolean isAliased = !platform.getParameterStringValue(AliasParameterMapper.ALIASES).isEmpty();
        if (isDefaultQuery || isDefaultFacets || isAliased) {
            // Cloned only when something changes, so the caller's query is never modified.
            // Otherwise the original query is mapped as it is.
            query = new QueryFactoryImpl().clone(query);
            if (isDefaultQuery) {
                query.setValue(platform.getParameterStringValue("defaultQuery"));
            }
            if (isDefaultFacets) {
                query.setFacets(platform.getParameterStringValue("defaultFacets"));
            }
            if (isAliased) {
                // facet names and filter fields go to the engine as the fields their aliases name
                AliasMapper toField = new AliasParameterMapper(platform, AliasParameterMapper.Direction.FROM_ALIASED);
                if (query.getFacets() != null) {
                    // The -1 limit keeps empty entries, so "a,,b" still yields three names and the
                    // joined list keeps its shape.
                    query.setFacets(Arrays.stream(query.getFacets().split(",", -1)).map(toField::map).collect(Collectors.joining(",")));
                }
                query.getFilters().forEach(filter -> filter.setField(toField.map(filter.getField())));
            }
        }
        // The steps run in this order. custom comes last, so it sees everything set before it and
        // may override it.
        T mapped = init(query);
        setQuery(query, mapped, isDefaultQuery);
        setFields(query.getFields(), mapped);
        setFacets(query, mapped, isDefaultFacets);
        setFilters(query, mapped);
        setSorts(query, mapped);
        setSecurity(query, mapped);
        custom(query, mapped);
        return mapped;
    }

    protected Platform getPlatform() {
        return platform;
    }

    protected abstract T init(Query query);

    protected abstract void setQuery(Query query, T mapped, boolean isDefaultQuery);

    protected abstract void setFields(Fields fields, T mapped);

    protected abstract void setFacets(Query query, T mapped, boolean isDefaultFacets);

    protected abstract void setFilters(Query query, T mapped);

    protected abstract void setSorts(Query query, T mapped);

    protected abstract void setSecurity(Query query, T mapped);

    protected abstract void custom(Query query, T mapped);
}
