/*
 * Decodes each facet filter's value into a hierarchical node, using an encoder built from the
 * given separator.
 */
package renretia.search.solr.facet.hierarchical;

import java.util.ArrayList;
import java.util.List;

import renretia.model.FacetFilter;

public class HierarchicalFacetUtils {

    public static void getSubtreeSelectors(List<FacetFilter> filters, String separator) {

        HierarchicalFacetNodeEncoder encoder = new HierarchicalFacetNodeEncoder(separator);

        // The list is sized to the filter count, since each filter gives exactly one node.
        List<HierarchicalFacetNode> nodes = new ArrayList<>(filters.size());

        for (FacetFilter filter : filters) {
            HierarchicalFacetNode decoded = encoder.decode(filter);
            nodes.add(decoded);
        }

    }

}
