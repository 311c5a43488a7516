/*
 * Declares no members, so a range request has only what BucketingFacetRequest provides.
 */
package renretia.search.solr.facet.json.query;

@SuppressWarnings("unused")
public class RangeFacetRequest extends BucketingFacetRequest {
}
