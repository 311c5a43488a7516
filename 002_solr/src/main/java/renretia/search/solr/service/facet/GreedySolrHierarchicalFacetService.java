/*
 * Lists the child nodes under one path of a hierarchical facet using a single Solr search, where
 * the parent class runs two. Indexed values start with a level number followed by the path, as in
 * '2/2008/12'. A companion field, named by adding the parents suffix, is faceted next to the
 * hierarchy field, and any value it returns marks a node with children. children builds a
 * facet-only query limited by prefix to the wanted level and runs it on the platform. It then cuts
 * each returned value down to its last segment and flags the ones listed in the parents facet.
 */
package renretia.search.solr.service.facet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.FacetFilter;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.platform.Platform;
import renretia.util.query.QueryUtils;

/**
 * Hierarchical facet service implementation for Apache Solr that provides nested facet-based navigation at an arbitrary
 * depth where knowing which filters have child nodes is non-trivial.
 */
public class GreedySolrHierarchicalFacetService extends SolrHierarchicalFacetService {

    private static final Logger logger = LoggerFactory.getLogger(GreedySolrHierarchicalFacetService.class);
    public static final String DEFAULT_PARENTS_FACET_SUFFIX = "_parent";
    /**
     * Configuration key whose value, when present, replaces DEFAULT_PARENTS_FACET_SUFFIX.
     */
    public static final String PARENTS_SUFFIX = "parents-suffix";

    @Override
    protected List<FacetFilter> children(Platform platform, Query query, String aliasedFacetName, String path) {
        String facetName = translateFacetName(aliasedFacetName, platform);
        // The parents field name is derived from the translated name, while response facets are
        // read by the aliased name.
        String parentsFacetName = facetName + getParentsSuffix();

        Query childFilterQuery = queryFactory.cloneAndReset(query);

        // Remove all existing facet fields so only the hierarchy and parents fields are requested
        childFilterQuery.getCustomParameters().remove("facet.field");
        childFilterQuery.addCustomParameter(SOLR_FACET_FIELD_PARAMETER, facetName);
        childFilterQuery.addCustomParameter(SOLR_FACET_FIELD_PARAMETER, parentsFacetName);
        childFilterQuery.addCustomParameter(SOLR_MINCOUNT_PARAMETER, "1");
        // Zero rows and zero results, because only facet counts are read from the response.
        childFilterQuery.setResultsPerPage(0L);
        childFilterQuery.setMaxResults(0L);
        childFilterQuery.setFacets(facetName + "," + parentsFacetName);

        List<Filter> filtersForFacet = QueryUtils.getFiltersForField(childFilterQuery.getFilters(), facetName);

        // If any filter on the hierarchy field is optional, every filter on that field is dropped
        // so it does not narrow the counts; otherwise they all stay.
        boolean hasOptional = false;
        for (Filter f : filtersForFacet) {
            if (f.getOptional() == Filter.Optional.VALUE) {
                hasOptional = true;
                break;
            }
        }

        if (hasOptional) {
            childFilterQuery.removeFiltersForField(facetName);
            logger.debug("Removing filters on the {} field", facetName);
        }

        // The root path '0/' lists level-0 nodes with no raw filter. Any other path must match
        // PATH_PATTERN, or no children are returned.
        if (!path.equals("0/")) {
            Matcher m = PATH_PATTERN.matcher(path);
            if (m.find()) {
                int currentLevel = Integer.valueOf(m.group(1));
                String p = m.group(2);
                // Both fields get the same prefix and raw filter, so the parents values are
                // compared within the same branch.
                addPrefixToQuery(childFilterQuery, facetName, currentLevel, p);
                addPrefixToQuery(childFilterQuery, parentsFacetName, currentLevel, p);
            } else {
                return Collections.emptyList();
            }
        } else {
            childFilterQuery.addCustomParameter("f." + facetName + ".facet.prefix", "0/");
            childFilterQuery.addCustomParameter("f." + parentsFacetName + ".facet.prefix", "0/");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Firing hierarchical facet query {}", queryFactory.getQueryURL(childFilterQuery));
        }

        // Nothing here catches a failed search, so any exception from the platform propagates to
        // the caller.
        Response response = platform.search(childFilterQuery);

        // These are a list of all the filters that have child nodes
        Collection<String> grandChildrenPaths = getFilterPaths(response, parentsFacetName);

        List<FacetFilter> children = new ArrayList<FacetFilter>();

        // Cycle through all the responses, if there is a grand-child node then mark this node as having more related
        // filters
        for (FacetFilter filter : getFilters(response, aliasedFacetName)) {
            // The full path is kept for the lookup below; only the part after the last slash is
            // displayed, e.g. '2/2008/12' shows as '12'.
            String filterPath = filter.getValue().getDisplay();
            filter.getValue().setDisplay(
                    filterPath.substring(filter.getValue().getDisplay().lastIndexOf("/") + 1)
            );
            // The lookup is an exact string match of the full indexed path against the parents
            // facet values.
            if (grandChildrenPaths.contains(filterPath)) {
                logger.trace("Filter node {} has children", filterPath);
                filter.setMoreRelatedFilters(true);
            } else {
                logger.trace("Filter node {} doesn't have any children", filterPath);
            }
            children.add(filter);
        }
        return children;
    }

    /**
     * Returns a list of all the nodes that have children
     */
    private Collection<String> getFilterPaths(Response response, String facetName) {
        // Duplicate values collapse into the set, and an absent facet gives an empty set, so no
        // node gets flagged.
        Collection<FacetFilter> filters = getFilters(response, facetName);
        Collection<String> filterNames = new HashSet<String>(filters.size());
        for (FacetFilter filter : filters) {
            logger.trace("Node {} is a parent", filter.getValue().getDisplay());
            filterNames.add(filter.getValue().getDisplay());
        }
        return filterNames;
    }

    private Collection<FacetFilter> getFilters(Response response, String facetName) {
        // Returns an immutable empty set when the response has no such facet, so callers must not
        // add to the result.
        if (response.getFacets().containsKey(facetName)) {
            return response.getFacets().get(facetName).getFilters();
        } else {
            logger.trace("Response doesn't contain facet {}", facetName);
        }
        return Collections.emptySet();
    }

    private void addPrefixToQuery(Query query, String facetName, int level, String p) {
        // Example: level 1 with p '/2008/' adds the prefix '2/2008/' and fq '{!raw
        // f=field}1/2008/'. The raw parser matches the term exactly, and level 0 gets no fq.
        query.addCustomParameter("f." + facetName + ".facet.prefix", addTrailingSlash((level + 1) + p));
        if (level > 0) {
            query.addCustomParameter("fq", "{!raw f=" + facetName + "}" + level + p);
        }
    }

    private String getParentsSuffix() {
        return hasParameter(PARENTS_SUFFIX) ? getParameterStringValue(PARENTS_SUFFIX) : DEFAULT_PARENTS_FACET_SUFFIX;
    }

}
