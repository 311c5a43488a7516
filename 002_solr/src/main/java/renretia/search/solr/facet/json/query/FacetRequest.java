package renretia.search.solr.facet.json.query;

import renretia.model.DataObject;

/**
 * Super class for all JSON facet requests
 *
 */
public class FacetRequest extends DataObject {

}
