package renretia.search.solr.facet.json;

import java.util.Map;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Response;
import renretia.search.solr.facet.json.query.FacetRequest;
import renretia.search.solr.facet.json.query.JsonFacetQueryMapper;

public class SolrJsonFacetAdapter {

    private static final Logger logger = LoggerFactory.getLogger(SolrJsonFacetAdapter.class);

    /**
     * Apply JSON facet requests and responses to the search response
     *
     * @param response       The Renretia response domain model object
     * @param engineResponse The Solr specific response object (essentially a map of objects)
     */
    public void map(Response response, QueryResponse engineResponse) {

        // Any failure while mapping is logged and swallowed, so the response keeps whatever facets
        // it had before.
        try {
            NamedList params = (NamedList) engineResponse.getResponseHeader().get("params");
            if (params != null) {
                // The facet request is rebuilt from the echoed "json.facet" parameter, so nothing
                // is mapped unless Solr echoes its params in the response header.
                String jsonFacetRequest = params.get("json.facet") != null ? params.get("json.facet").toString() : null;
                if (jsonFacetRequest != null) {
                    // this is the outgoing facet request sent to Solr
                    Map<String, FacetRequest> facetRequests = (new JsonFacetQueryMapper()).map(jsonFacetRequest);
                    NamedList facetResponse = (NamedList) engineResponse.getResponse().get("facets");

                    if (facetRequests != null && facetResponse != null) {
                        logger.debug("Processing {} JSON facets from Solr response", facetRequests.size());
                        // Mapped facets replace existing entries of the same name in the response.
                        response.getFacets().putAll(new FacetListMapper().map(facetRequests, facetResponse));
                    }

                }
            }
        } catch (Exception e) {
            logger.error("Error when parsing Solr JSON facets", e);
        }

    }

}
