/*
 * Merges the partial facets that SubtreeFacetPrefixProcessor requested, one per subtree prefix,
 * back into a single facet for each configured name. For each name, the alias is mapped to its
 * native field. Every response facet whose field begins with that native name plus a hyphen hands
 * its filters to the merged facet and is then removed. Finally, the query's facet list is reset to
 * the platform defaults.
 */
package renretia.search.solr.processors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Response;
import renretia.processor.ResponseProcessor;
import renretia.util.alias.AliasMapper;
import renretia.util.alias.AliasParameterMapper;

/**
 * Processor to be used with {@link SubtreeFacetPrefixProcessor}.  Moves all filters from all partial facet
 * responses into one full facet.
 */
public class SubtreeFacetMergeProcessor extends ResponseProcessor {

    private static final Logger logger = LoggerFactory.getLogger(SubtreeFacetMergeProcessor.class);

    public static final String PARAMETER_FACET_NAMES = "facetNames";

    public static final String SEPARATOR = ",";

    /**
     * Rebuilt on each change call from the facetNames parameter.
     */
    private List<String> facetsToProcess;

    public SubtreeFacetMergeProcessor() {
    }

    @Override
    public Response change(Response response) {

        AliasMapper aliasMapper = new AliasParameterMapper(response.getPlatform(), AliasParameterMapper.Direction.FROM_ALIASED);

        facetsToProcess = new ArrayList<>();

        // A missing, empty or "*" value leaves the list empty, so nothing is merged; otherwise
        // names are split on commas without trimming, e.g. "categories,tags" gives two names.
        if (getParameterStringValue(PARAMETER_FACET_NAMES) != null
                && getParameterStringValue(PARAMETER_FACET_NAMES).length() > 0
                && !getParameterStringValue(PARAMETER_FACET_NAMES).equals("*")) {
            facetsToProcess = Arrays.asList(getParameterStringValue(PARAMETER_FACET_NAMES).split(SEPARATOR));
        }

        for (String facetToProcess : facetsToProcess) {

            String nativeFacetName = aliasMapper.map(facetToProcess);
            if (logger.isTraceEnabled()) {
                logger.trace("Merging partial facets derived from {} into {}", nativeFacetName, facetToProcess);
            }

            // The merged facet is looked up by alias and, if the response lacks it, created with
            // the alias as both id and field.
            Facet facet = response.getFacet(facetToProcess);
            if (facet == null) {
                facet = new Facet();
                facet.setId(facetToProcess);
                facet.setField(facetToProcess);
                response.addFacet(facet);
            }

            Iterator<Facet> itr = response.getFacets().values().iterator();
            while (itr.hasNext()) {
                Facet derived = itr.next();
                logger.trace("Looking at facet {}", derived.getField());
                // The hyphen test matches keys such as categories-0 and categories-1 for native
                // field categories, but not a field such as categories_0.
                if (derived.getField().startsWith(nativeFacetName + "-")) {
                    for (FacetFilter filter : derived.getFilters()) {
                        // Each moved filter takes the merged facet's field, so it names the alias
                        // rather than the partial key.
                        filter.setField(facet.getField());
                        facet.addFilter(filter);
                        logger.trace("Adding filter {} from facet {}", filter.getValue(), derived.getId());
                    }
                    // Removing through the iterator drops the partial facet while the facet map is
                    // still being walked.
                    itr.remove();
                }
            }
        }

        // The facet list that SubtreeFacetPrefixProcessor rewrote with subtree keys is replaced by
        // the platform's defaultFacets value.
        response.getQuery().setFacets(response.getPlatform().getParameterStringValue("defaultFacets"));

        return response;
    }

    public void processFacet(Facet facet) {

    }

}
