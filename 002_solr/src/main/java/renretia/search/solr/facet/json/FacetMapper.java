/*
 * Converts one bucketing facet's Solr response into a Facet, whose id is the request name and
 * whose field comes from the request, and adds one FacetFilter per bucket in response order.
 */
package renretia.search.solr.facet.json;

import java.util.List;

import org.apache.solr.common.util.NamedList;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Value;
import renretia.search.solr.facet.json.query.BucketingFacetRequest;

/**
 * Maps the Solr JSON Facets response to the Renretia Facet domain model objects
 *
 */
public class FacetMapper {

    public Facet map(BucketingFacetRequest facetRequest, String facetName, NamedList response) {

        Facet facet = new Facet();
        facet.setField(facetRequest.getField());
        facet.setId(facetName);

        // A missing "buckets" entry makes the loop throw NullPointerException.
        List<NamedList> buckets = (List<NamedList>) response.get("buckets");

        for (NamedList bucket : buckets) {

            // The count is read through Number, so both Integer and Long work. For example, the
            // bucket {val: dog, count: 3} becomes a filter with value "dog" and count 3.
            long count = ((Number) bucket.get("count")).longValue();
            String fieldValue = bucket.get("val").toString();

            FacetFilter filter = new FacetFilter();
            filter.setValue(new Value(fieldValue));
            filter.setCount(count);
            filter.setField(facetRequest.getField());
            //TODO how do we map nested facets

            facet.addFilter(filter);

        }

        return facet;

    }

}
