/*
 * Fills a response from a native engine response by calling the subclass hooks in a fixed order,
 * then renames its facets to the platform's aliases. The platform passed to map is stored in a
 * field before any hook runs, so the hooks and the alias step read it from there, and the instance
 * keeps state from its latest call. Facets are aliased after setFacets and before setSuggestions
 * and custom, so those two later hooks see the aliased facet ids and fields.
 */
package renretia.platform;

import java.util.ArrayList;
import java.util.List;

import renretia.model.Facet;
import renretia.model.Query;
import renretia.model.Response;
import renretia.util.alias.AliasMapper;
import renretia.util.alias.AliasParameterMapper;

/**
 * Maps a native response step by step, its facets under the aliases of the platform's fields; the
 * platform of the search is kept in {@link #platform}.
 */
public abstract class AbstractResponseAdapter<T> implements ResponseAdapter<T> {

    protected Platform platform;

    @Override
    public void map(Platform platform, Query query, Response response, T engineResponse) throws Exception {
        this.platform = platform;
        response.setQuery(query);
        response.setPlatform(platform);
        response.setHits(getHits(engineResponse));
        response.setQueryTime(getQueryTime(engineResponse));
        response.setPage(getPage(query, engineResponse));
        setResults(response, engineResponse);
        setFacets(response, engineResponse);
        // Must follow setFacets, which puts in place the native facet ids and fields that this
        // step renames.
        aliasFacets(response);
        setSuggestions(query, response, engineResponse);
        custom(response, engineResponse);
    }

    /**
     * Puts each facet, its field and its filters' field under the alias of the platform's aliases.
     */
    private void aliasFacets(Response response) {
        AliasMapper toAlias = new AliasParameterMapper(platform, AliasParameterMapper.Direction.TO_ALIASED);
        // The facets are copied into a list before the map is cleared, because clearing would
        // otherwise empty what is being iterated; each facet is added back only after renaming.
        List<Facet> facets = new ArrayList<>(response.getFacets().values());
        response.getFacets().clear();
        for (Facet facet : facets) {
            facet.setId(toAlias.map(facet.getId()));
            facet.setField(toAlias.map(facet.getField()));
            facet.getFilters().forEach(filter -> filter.setField(toAlias.map(filter.getField())));
            response.addFacet(facet);
        }
    }

    public abstract long getHits(T engineResponse);

    public abstract long getQueryTime(T engineResponse);

    public abstract long getPage(Query query, T engineResponse);

    public abstract void setResults(Response response, T engineResponse);

    public abstract void setFacets(Response response, T engineResponse);

    public abstract void setSuggestions(Query query, Response response, T engineResponse) throws Exception;

    public abstract void custom(Response response, T engineResponse) throws Exception;
}
