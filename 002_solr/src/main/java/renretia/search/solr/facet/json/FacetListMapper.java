/*
 * Builds the domain facets from a Solr JSON facet response and keys them by the request names.
 * Names with no response entry, requests that are not bucketing requests (such as string
 * aggregations) and null results are skipped, so the map may hold fewer entries than there are
 * requests.
 */
package renretia.search.solr.facet.json;

import java.util.HashMap;
import java.util.Map;

import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Facet;
import renretia.search.solr.facet.json.query.BucketingFacetRequest;
import renretia.search.solr.facet.json.query.FacetRequest;

/**
 * Maps all of the facets from a Solr response to Renretia facet domain model objects
 *
 */
public class FacetListMapper {

    private static final Logger logger = LoggerFactory.getLogger(FacetListMapper.class);

    public Map<String, Facet> map(Map<String, FacetRequest> facetRequests, NamedList response) {

        // One mapper serves every request because it keeps no state.
        FacetMapper mapper = new FacetMapper();
        Map<String, Facet> facets = new HashMap<>();

        facetRequests.forEach((name, request) -> {
            if (response.get(name) != null) {
                if (request instanceof BucketingFacetRequest) {
                    // The response entry is cast to NamedList, so any other type throws
                    // ClassCastException out of the lambda.
                    Facet facet = mapper.map((BucketingFacetRequest) request, name, (NamedList) response.get(name));
                    if (facet != null) {
                        logger.trace("Mapped Solr JSON facet request for facet {}", name);
                        facets.put(name, facet);
                    }
                }
            }
        });

        return facets;

    }

}
