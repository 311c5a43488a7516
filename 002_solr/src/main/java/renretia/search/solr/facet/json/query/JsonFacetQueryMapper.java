package renretia.search.solr.facet.json.query;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.noggit.ObjectBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.DataObject;
import renretia.util.DateUtils;
import renretia.util.JacksonModule;

/**
 * Maps raw JSON facet requests to the domain objects
 *
 */
public class JsonFacetQueryMapper {

    private static final Logger logger = LoggerFactory.getLogger(JsonFacetQueryMapper.class);

    protected ObjectMapper mapper = new ObjectMapper();

    //TODO switch to constants from the core criteria
    private static final String TYPE_KEY = "type";
    private static final String TYPE_TERMS = "terms";
    private static final String TYPE_RANGE = "range";
    private static final String NESTED_FACETS = "facet";

    public JsonFacetQueryMapper() {
        mapper.registerModule(new JacksonModule());
        // Single values are accepted where arrays are expected, and null fields are left out when
        // serializing.
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.setDateFormat(DateUtils.getDateFormat());
    }

    /**
     * Maps the source Solr JSON facet request that was originally sent to Solr to a hierarchy of facet request data objects
     *
     * @param json The raw JSON request
     * @return A map of Solr facets
     */
    public Map<String, FacetRequest> map(String json) throws Exception {
        return this.map(objectFromJSON(json));
    }

    /**
     * Maps the source block of Solr JSON facet requests
     *
     * @param jsonQuery The raw JSON represented as a DataObject
     * @return A Map of Solr JSON facets
     */
    private Map<String, FacetRequest> map(Map<String, Object> jsonQuery) throws Exception {

        Map<String, FacetRequest> facetRequests = new HashMap<>();

        if (jsonQuery != null) {

            // Object values become bucketing requests and string values become aggregations such
            // as "avg(price)". Null values and values of other types are logged and skipped.
            jsonQuery.forEach((key, value) -> {
                // attributes are either DataObject or String values
                if (value == null) {
                    logger.warn("Invalid data structure for Solr JSON facet {}", key);
                } else {
                    // Map values whose type is not terms or range give null and are dropped
                    // without a warning.
                    if (Map.class.isAssignableFrom(value.getClass())) {
                        // Technically speaking, we know that it's a Map but the compiler doesn't
                        FacetRequest facetRequest = mapFacetRequest((Map) value);
                        if (facetRequest != null) {
                            facetRequests.put(key, facetRequest);
                        }
                    } else if (String.class.isAssignableFrom(value.getClass())) {
                        facetRequests.put(key, new AggregationRequest((String) value));
                    } else {
                        logger.warn("Invalid data structure for Solr JSON facet {}", key);
                    }
                }
            });

        }
        return facetRequests;
    }

    /**
     * Maps the JSON facet operation to a request data object
     *
     * @param dataObject The JSON represented as a DataObject
     * @return a FacetRequest
     */
    public FacetRequest mapFacetRequest(Map<String, Object> dataObject) {

        BucketingFacetRequest request = null;

        if (dataObject.containsKey(TYPE_KEY)) {
            // requests without a known type are not mapped
            String type = dataObject.get(TYPE_KEY).toString().toLowerCase();
            if (type.equals(TYPE_TERMS)) {
                request = new TermsFacetRequest();
            } else if (type.equals(TYPE_RANGE)) {
                request = new RangeFacetRequest();
            }
            if (request != null) {
                // pack everything that is specifically mapped so we have the proper domain object
                request.putAll(dataObject);
                if (dataObject.containsKey(NESTED_FACETS)) {
                    // The nested "facet" value must be a map; any other type throws
                    // ClassCastException to the caller, because the cast is outside the try.
                    Map<String, Object> facets = (Map<String, Object>) dataObject.get(NESTED_FACETS);
                    try {
                        // Nested facets map recursively. A failure there is logged, and the
                        // request is still returned without nested facets.
                        Map<String, FacetRequest> facetsMap = this.map(facets);
                        request.setFacets(facetsMap);
                    } catch (Exception e) {
                        logger.error("Error when mapping nested JSON facets {}", facets, e);
                    }
                }
            }
        }

        return request;

    }

    /**
     * Unmarshall the string representation of the JSON data structure to the native Renretia equivalent
     *
     * @param json The raw JSON facet request
     * @return The Object representation
     * @throws Exception
     */
    protected DataObject objectFromJSON(String json) throws Exception {
        // If the JSON top level is not an object, the cast below throws ClassCastException.
        Object obj = ObjectBuilder.fromJSON(json);
        DataObject object = new DataObject();
        object.putAll((Map<String, Object>) obj);
        return object;
    }


}
