package renretia.search.solr.processors;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.platform.Platform;
import renretia.processor.QueryProcessor;
import renretia.search.solr.facet.hierarchical.HierarchicalFacetNodeEncoder;
import renretia.util.Encoder;
import renretia.util.StringUtils;
import renretia.util.alias.AliasMapper;
import renretia.util.alias.AliasParameterMapper;
import renretia.util.query.QueryUtils;

/**
 * Processor to be used with hierarchical facet keys.  Creates a list of facet prefixes called "subtree selectors".
 * For each of these selectors, the facet prefix search parameter and the facet is added as a parameter.
 * The native field name and an index are used as the key of each facet to prevent Solr from over-writing any partial responses.
 * The current filters on the facet are analyzed to determine what selectors should be added.
 */
public class SubtreeFacetPrefixProcessor extends QueryProcessor {

    private static final Logger logger = LoggerFactory.getLogger(SubtreeFacetPrefixProcessor.class);

    public static final String PARAMETER_FIELD = "field";

    public static final String PARAMETER_PLATFORM = "platform";

    public static final String PARAMETER_SEPARATOR = "separator";

    // alias of the facet to process
    private String facetFieldToProcess;

    // separator (e.g. '/') that is used for creating a hierarchical facet path
    private String separator;

    // real name of the field to apply faceting to
    private String nativeFacetField;
    private Platform platform;

    @Inject
    private Encoder encoder;

    @Inject
    private ConfiguredPlatformProvider platformProvider;

    /**
     * Initializes the processor
     */
    public void init() {
        // The platform parameter may hold a Platform object or a name looked up through the
        // provider.
        if (getParameterValue(PARAMETER_PLATFORM) instanceof Platform) {
            platform = (Platform)getParameterValue(PARAMETER_PLATFORM);
        } else {
            String platformName = getParameterStringValue(PARAMETER_PLATFORM);
            platform = platformProvider.get(platformName);
        }

        AliasMapper aliasMapper = new AliasParameterMapper(platform, AliasParameterMapper.Direction.FROM_ALIASED);

        // get the alias
        facetFieldToProcess = getParameterStringValue(PARAMETER_FIELD);

        // extract the native facet name
        nativeFacetField = aliasMapper.map(facetFieldToProcess);
        // Logs only when the alias maps to a different native name.
        if (facetFieldToProcess != null && !facetFieldToProcess.equalsIgnoreCase(nativeFacetField)) {
            logger.trace("Processing native facet field {} (alias: {})", nativeFacetField, facetFieldToProcess);
        }

        // extract the designated separator, or use the standard '/' separator
        separator = getParameterStringValue(PARAMETER_SEPARATOR);
        // Falls back to "/" as path separator when none is configured.
        if (separator == null) {
            separator = "/";
        }
    }

    /**
     * Adds a facet field for each subtree selector found for the primary facet field.
     *
     * @param query The query to be processed
     * @return The processed query
     */
    @Override
    public Query change(Query query) {

        // check if the alias is valid
        if (facetFieldToProcess != null && facetFieldToProcess.length() > 0) {

            // get all the valid filters that are acting on the named facet field to process
            List<Filter> filters = QueryUtils.getFiltersForField(query.getFilters(), facetFieldToProcess);

            // compile all selectors for the filters given
            Set<String> prefixes = SubtreeFacetPrefixUtils.compileSubtreeSelectors(filters, new HierarchicalFacetNodeEncoder(separator));

            // get the facets that were requested - use a set to avoid duplicates
            Set<String> requestedFacetFields = new HashSet<>(Arrays.asList(
                    query.getFacets() != null ? query.getFacets().split(",") : new String[0]));

            // remove the facet that is being processed (e.g. categories_0)
            // this is replaced by subtree selectors with unique names (e.g. categories_0-0)
            requestedFacetFields.remove(facetFieldToProcess);

            // start adding each subtree selector to the facet etc
            int facetPrefixIndex = 0;
            // Each selector gets its own index in the key, e.g. "categories-0", "categories-1", so
            // Solr returns separate partial facets instead of overwriting one.
            for (String prefix : prefixes) {
                // construct the facet.prefix part of the string e.g. "{!key=categories-0 facet.prefix="/Trees"}categories"
                String facetPrefixParameter = "{!key=" + nativeFacetField + "-" + facetPrefixIndex++ + " facet.prefix=\"";
                // now append the prefix string
                String facetField = facetPrefixParameter + escapeQuotedLocalParamValue(prefix) + "\"}" + nativeFacetField;
                // add this to the requested facets
                requestedFacetFields.add(facetField);
                logger.trace("Adding facet field {}", facetField);
            }

            // now insert these back into the query
            query.setFacets(StringUtils.concatenate(requestedFacetFields, ","));

        }

        // Returned unchanged when no field was configured.
        return query;
    }

    /**
     * Escapes a value for use inside a double-quoted Solr local parameter value.
     *
     * @param value The raw value
     * @return The value with backslashes and double quotes escaped
     */
    private static String escapeQuotedLocalParamValue(String value) {
        // Null passes through, so callers get null back rather than an exception.
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first; doing quotes first would double the backslashes just
        // added for them.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

}
