/*
 * Carries a facet request's type and field as @Key-marked DataObject fields; this class offers
 * getters but no setters.
 */
package renretia.search.solr.facet.json.query;

import renretia.model.DataObject;
import renretia.model.Key;

@SuppressWarnings("unused")
public class JsonFacetRequest extends DataObject {

    @Key protected String type;
    @Key protected String field;

    public String getType() {
        return type;
    }

    public String getField() {
        return field;
    }

}
