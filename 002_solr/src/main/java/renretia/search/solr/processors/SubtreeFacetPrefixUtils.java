package renretia.search.solr.processors;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Filter;
import renretia.processor.QueryProcessor;
import renretia.search.solr.facet.hierarchical.HierarchicalFacetNode;
import renretia.search.solr.facet.hierarchical.HierarchicalFacetNodeEncoder;

/**
 * Builds facet.prefix selectors for every level leading to the selected nodes, so each open branch
 * can be listed.
 */
public class SubtreeFacetPrefixUtils extends QueryProcessor {

    private static final Logger logger = LoggerFactory.getLogger(SubtreeFacetPrefixUtils.class);

    /**
     * Returns a sorted set of all subtree selectors derived from the filters in the list of filters.
     *
     * @param filters The filters acting on the hierarchical facet field
     * @param encoder The encoder used to decode each filter into a node
     * @return A sorted set of selectors
     */
    public static SortedSet<String> compileSubtreeSelectors(List<Filter> filters, HierarchicalFacetNodeEncoder encoder) {
        // decode each filter into a hierarchical node, then work out the subtree selectors
        Set<String> selectors = new HashSet<>(filters.size());
        // add the root selector first
        selectors.add(HierarchicalFacetNode.root(encoder).childSelector());
        // Every filter adds its own child selector, and the root selector is always present even
        // with no filters.
        for (Filter filter : filters) {
            logger.trace("Got filter {} = {}", filter.getField(), filter.getValue().getActualAsString());
            // decode it into a node, e.g. /Trees or /Trees/Oak
            HierarchicalFacetNode node = encoder.decode(filter);
            // use this as the child selector
            selectors.add(node.childSelector());
            // if the parent didn't exist in the set, then assume it was new and add all its selectors, all the way up
            // Can't guarantee the order that the filters come in.  This could be a parent of the current selector.
            if (!selectors.contains(node.parent().childSelector())) {
                // Climbs to the root adding each ancestor, so a deep selection like /Trees/Oak
                // also lists /Trees and root children.
                while (!node.isRoot()) {
                    // add the parent
                    node = node.parent();
                    // The root's selector is added again here, which the set absorbs.
                    selectors.add(node.childSelector());
                }
            }
            // otherwise assume the parent has already been handled
        }

        // put in sorted order
        return new TreeSet<>(selectors);
    }
}
