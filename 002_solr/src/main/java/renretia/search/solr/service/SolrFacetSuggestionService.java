/*
 * Narrows facet suggestions to values beginning with the typed term, and turns a chosen facet
 * filter's value into a new query that keeps the original query's filters.
 */
package renretia.search.solr.service;

import renretia.model.FacetFilter;
import renretia.model.Query;
import renretia.service.SearchWithinFacetQuerySuggestionService;

/**
 * Facet suggestion service implementation for Apache Solr.
 */
public class SolrFacetSuggestionService extends SearchWithinFacetQuerySuggestionService {
    protected void addFacetTermToQuery(Query query, String[] facetNames, String queryTerm) {
        // Solr matches facet.prefix case-sensitively, so only lowercase indexed values can match
        // the lowercased term.
        query.addCustomParameter("facet.prefix", queryTerm.toLowerCase());
        for (String facetname : facetNames) {
            query.addCustomParameter("f." + facetname + ".facet.mincount", "1");
        }
    }

    protected Query createSuggestionQueryFromFacetFilter(Query query, FacetFilter filter) {
        Query q = new Query();
        q.setValue(filter.getValue());
        q.setFilters(query.getFilters());
        return q;
    }
}
