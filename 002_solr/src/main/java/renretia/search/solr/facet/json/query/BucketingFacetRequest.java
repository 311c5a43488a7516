/*
 * Base type for bucketing facet requests, holding type and field values plus any nested requests
 * keyed by name.
 */
package renretia.search.solr.facet.json.query;

import java.util.Map;

import renretia.model.Key;

public class BucketingFacetRequest extends FacetRequest {

    @Key
    protected String type;

    @Key
    protected String field;

    /**
     * Null until setFacets is called, which happens only for nested facet blocks.
     */
    protected Map<String, FacetRequest> facets;

    public String getType() {
        return type;
    }

    public String getField() {
        return field;
    }

    public Map<String, FacetRequest> getFacets() {
        return facets;
    }

    public void setFacets(Map<String, FacetRequest> facets) {
        this.facets = facets;
    }

}
