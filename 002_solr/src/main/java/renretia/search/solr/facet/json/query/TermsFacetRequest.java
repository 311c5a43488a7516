/*
 * Terms facets add nothing beyond their bucketing parent.
 */
package renretia.search.solr.facet.json.query;

public class TermsFacetRequest extends BucketingFacetRequest {


}
