/*
 * Lists the children of one node in a hierarchical Solr facet whose indexed values begin with a
 * level number, such as '1/2008/12'. The public children gets the platform named by the 'platform'
 * parameter, fetches the nodes and sorts them. The protected children runs two facet searches on
 * clones of the query: one prefixed to the requested level, and one a level deeper whose parent
 * paths show which nodes have children. Each node is displayed by its last path segment and
 * flagged when it has a child. sortChildren orders the nodes by count or alphabetically, depending
 * on the sort and order parameters.
 */
package renretia.search.solr.service.facet;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.FacetFilter;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.platform.Platform;
import renretia.search.QueryFactory;
import renretia.service.facet.HierarchicalFacetService;

/**
 * Hierarchical facet service implementation for Apache Solr that provides nested facet-based navigation at an arbitrary
 * depth. Child filters are lazily loaded from the server, using the raw query parser on the hierarchical facet
 * field.<br></br> The following is an example URL <br></br>
 * {@code http://solr.example:8983/solr/collection?q=*:*&fl=_uniquekey&start=0&rows=0&facet=true&fq={!raw f=timePeriod}0/2008/&f.timePeriod.facet.prefix=1/2008/&fq={!raw f=timePeriod}1/2008/&f.timePeriod.facet.prefix=2/2008/12<br></br>}
 */
public class SolrHierarchicalFacetService extends HierarchicalFacetService {

    private static final Logger logger = LoggerFactory.getLogger(SolrHierarchicalFacetService.class);
    /**
     * Splits a path into its level and the rest, e.g. '1/2008/12/' gives '1' and '/2008/12/'.
     */
    protected static final Pattern PATH_PATTERN = Pattern.compile("^([0-9]+)(/.*)$");
    /**
     * Splits a value into level, parent path and last segment, e.g. '3/2008/12/05' gives '3',
     * '/2008/12' and '05'.
     */
    protected static final Pattern PATH_PARENT_PATTERN = Pattern.compile("^([0-9]+)(/.*)/([^/]*)$");
    public static final String SOLR_FACET_FIELD_PARAMETER = "facet.field";
    public static final String SOLR_MINCOUNT_PARAMETER = "facet.mincount";
    public static final String SORT = "sort";
    public static final String ORDER = "order";
    public static final String COUNT = "count";
    public static final String LEVEL_SEPARATOR = "levelSeparator";
    public static final String DEFAULT_LEVEL_SEPARATOR = "/";

    protected String delimiter;

    public SolrHierarchicalFacetService() {
        // Falls back to '/' when no levelSeparator parameter is configured.
        this.delimiter = hasParameter(LEVEL_SEPARATOR) ? getParameterStringValue(LEVEL_SEPARATOR) : DEFAULT_LEVEL_SEPARATOR;
    }

    @Inject
    protected QueryFactory queryFactory;

    @Inject
    protected ConfiguredPlatformProvider provider;

    public List<FacetFilter> children(Query query, String facetName, String path) {
        List<FacetFilter> children = children(provider.get(getParameterStringValue("platform")), query, facetName, path);
        sortChildren(children);
        return children;
    }

    protected List<FacetFilter> children(Platform platform, Query query, String aliasedFacetName, String path) {
        String facetName = translateFacetName(aliasedFacetName, platform);
        Query currentLevelQuery = queryFactory.cloneAndReset(query);
        currentLevelQuery.addCustomParameter(SOLR_FACET_FIELD_PARAMETER, facetName);
        currentLevelQuery.addCustomParameter(SOLR_MINCOUNT_PARAMETER, "1");
        // The clone is taken after the field and mincount are set, so both queries share them.
        // Only the prefixes differ between the two.
        Query nextLevelQuery = queryFactory.clone(currentLevelQuery);
        if (!path.equals("0/")) {
            // matches 1/2008/12/
            Matcher m = PATH_PATTERN.matcher(path);
            if (m.find()) {
                int level = Integer.valueOf(m.group(1));
                String p = m.group(2);
                // Example: path '1/2008/' gives level 1 and p '/2008/'. The current query gets
                // prefix '2/2008/' and the next one '3/2008/', and both get fq '{!raw
                // f=field}1/2008/'.
                addPrefixToQuery(currentLevelQuery, facetName, level, 1, p);
                addPrefixToQuery(nextLevelQuery, facetName, level, 2, p);
            } else {
                return Collections.emptyList();
            }
        } else {
            // At the root the current level is 0 and the next is 1, and neither query gets a raw
            // filter.
            currentLevelQuery.addCustomParameter("f." + facetName + ".facet.prefix", "0/");
            nextLevelQuery.addCustomParameter("f." + facetName + ".facet.prefix", "1/");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Firing next-level-down facet query {}", queryFactory.getQueryURL(nextLevelQuery));
        }

        // The deeper search runs first, so its parent paths are ready when the current nodes are
        // checked.
        Collection<FacetFilter> nextLevelFilters = getFilters(nextLevelQuery, platform, aliasedFacetName);
        Collection<String> childrenFilterValues = new HashSet<String>(nextLevelFilters.size());
        for (FacetFilter ff : nextLevelFilters) {
            // A deeper value such as '3/2008/12/05' stores '/2008/12', the path of the node it
            // belongs under.
            Matcher m = PATH_PARENT_PATTERN.matcher(ff.getValue().getDisplay());
            if (m.find()) {
                String filterValue = m.group(2);
                childrenFilterValues.add(filterValue);
                logger.debug("Adding next-level-down filter with value {}", filterValue);
            } else {
                logger.debug("Filter value {} does not expected pattern {}", ff.getValue().getDisplay(), PATH_PATTERN);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Firing current-level facet query {}", queryFactory.getQueryURL(currentLevelQuery));
        }

        List<FacetFilter> filters = new ArrayList<FacetFilter>();
        for (FacetFilter filter : getFilters(currentLevelQuery, platform, aliasedFacetName)) {
            String filterPath = filter.getValue().getDisplay();
            // The display is trimmed after the full path has been saved, because the match below
            // needs the untrimmed value.
            filter.getValue().setDisplay(
                    filterPath.substring(
                            filter.getValue().getDisplay().lastIndexOf("/") + 1
                    )
            );
            Matcher m = PATH_PATTERN.matcher(filterPath);
            if (m.find()) {
                // A current node '2/2008/12' yields '/2008/12', which matches the stored parent
                // path of its children. The level number is dropped, so only the path text is
                // compared.
                String filterValue = m.group(2);
                if (childrenFilterValues.contains(filterValue)) {
                    logger.debug("Filter {} has child nodes in the filter hierarchy", filterValue);
                    filter.setMoreRelatedFilters(true);
                } else {
                    logger.debug("Filter {} doesn't have any child nodes in the filter hierarchy", filterValue);
                }
            }
            filters.add(filter);
        }

        return filters;
    }

    private static Collection<FacetFilter> getFilters(Query query, Platform platform, String facetName) {
        // Returns an immutable empty set when the response lacks the facet, keyed by the aliased
        // name.
        Response response = platform.search(query);
        if (response.getFacets().containsKey(facetName)) {
            return response.getFacets().get(facetName).getFilters();
        }
        return Collections.emptySet();
    }

    protected void addPrefixToQuery(Query query, String facetName, int level, int levelStep, String p) {
        // levelStep 1 targets the requested level's children and 2 the level below them; the fq
        // always uses the requested level itself.
        query.addCustomParameter("f." + facetName + ".facet.prefix", addTrailingSlash((level + levelStep) + p));
        if (level > 0) {
            query.addCustomParameter("fq", "{!raw f=" + facetName + "}" + level + p);
        }
    }

    protected String addTrailingSlash(String path) {
        // Null or empty input gives '/'; 'a' becomes 'a/', and 'a/' is returned unchanged.
        return (path == null || path.length() == 0) ? "/" : (path.endsWith("/")) ? path : path + "/";
    }

    protected void sortChildren(List<FacetFilter> children) {
        // sort=count orders by count, descending unless order says otherwise. Any other sort value
        // orders alphabetically, ascending by default. An order that getOrder cannot resolve
        // returns null and falls back to the same default.
        if (hasParameter(SORT) && getParameterStringValue(SORT).equalsIgnoreCase(COUNT)) {
            Filter.Order order = hasParameter(ORDER) ? Filter.Order.getOrder(getParameterStringValue(ORDER)) : Filter.Order.DESC;
            if (order == null) {
                order = Filter.Order.DESC;
            }
            logger.debug("Sorting filters by count in {} order", order);
            Collections.sort(children, FacetFilter.getCountComparator(order));
        } else {
            Filter.Order order = hasParameter(ORDER) ? Filter.Order.getOrder(getParameterStringValue(ORDER)) : Filter.Order.ASC;
            if (order == null) {
                order = Filter.Order.ASC;
            }
            logger.debug("Sorting filters alphabetically in {} order", order);
            Collections.sort(children, FacetFilter.getAlphabeticalComparator(order));
        }
    }

}
