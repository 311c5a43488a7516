package renretia.service;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Parameters;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.messages.Group;
import renretia.model.messages.QuerySuggestion;
import renretia.platform.Platform;
import renretia.search.service.QuerySuggestionService;
import renretia.util.QueryFactoryImpl;

/**
 * Suggests the values of the facets named by the "facets" parameter that start with the typed
 * term, one group per facet, from the platform named or held by the "source" parameter. The
 * query's filters are kept.
 */
public abstract class SearchWithinFacetQuerySuggestionService extends Parameters implements QuerySuggestionService, RenreTiaService {

    public static final String SOURCE = "source";
    public static final String FACETS = "facets";

    @Inject
    private ConfiguredPlatformProvider platformProvider;

    /**
     * Subclasses restrict the facet values of the named facets to those matching the typed term.
     */
    protected abstract void addFacetTermToQuery(Query query, String[] facetNames, String queryTerm);

    protected abstract Query createSuggestionQueryFromFacetFilter(Query query, FacetFilter filter);

    @Override
    public List<Group<QuerySuggestion>> suggest(Query query) {
        // The names are not trimmed, so the parameter is written without spaces, e.g.
        // "category,year". The names are looked up among the response's facets.
        String[] facetNames = getParameterStringValue(FACETS).split(",");
        // The typed term only selects facet values; the documents searched are all those the
        // filters let through, so the platform's defaultQuery applies.
        Query facetQuery = new QueryFactoryImpl().cloneAndReset(query);
        facetQuery.setValue("");
        facetQuery.setFacetsEnabled(true);
        facetQuery.setFacets(getParameterStringValue(FACETS));
        // No result rows are needed, only the facet values and their counts.
        facetQuery.setResultsPerPage(0L);
        // The term comes from the caller's query, because the value of facetQuery has just been
        // cleared.
        addFacetTermToQuery(facetQuery, facetNames, query.getValue().getActualAsString());

        // The source parameter holds either a platform object or the name of a configured
        // platform.
        Platform platform = getParameterValue(SOURCE) instanceof Platform ? (Platform) getParameterValue(SOURCE)
                : platformProvider.get(getParameterStringValue(SOURCE));
        List<Group<QuerySuggestion>> groups = new ArrayList<>();
        Response response = platform.search(facetQuery);
        for (String facetName : facetNames) {
            Facet facet = response.getFacet(facetName);
            // A facet missing from the response yields no group at all, rather than an empty
            // group.
            if (facet == null) {
                continue;
            }
            Group<QuerySuggestion> group = new Group<>();
            group.setName(facet.getId());
            group.setTitle(facet.getDisplayName());
            for (FacetFilter filter : facet.getFilters()) {
                QuerySuggestion<String> suggestion = new QuerySuggestion<>();
                suggestion.setLabel(filter.getValue().getDisplay());
                suggestion.setValue(filter.getValue().getActualAsString());
                suggestion.setCount(filter.getCount());
                // Built from the caller's query, not from facetQuery, so the suggested query keeps
                // the caller's settings as the subclass decides.
                suggestion.setQuery(createSuggestionQueryFromFacetFilter(query, filter));
                group.addValue(suggestion);
            }
            groups.add(group);
        }
        return groups;
    }
}
