/*
 * Tests two hierarchical facet services, which list the children of a node of a level-prefixed
 * path field, and the rules for sorting children. Four documents are stored once. Besides path_ss,
 * each stores in path_ss_parent the nodes of its path that have children. The alias tree=path_ss
 * is set on the shared platform, so children come back under the name "tree".
 */
package renretia.search.solr.service.facet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static renretia.search.solr.SolrTestServer.content;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renretia.RenreTiaApplication;
import renretia.model.FacetFilter;
import renretia.model.Query;
import renretia.model.Value;
import renretia.search.solr.HttpSolrPlatform;
import renretia.search.solr.SolrTestServer;

class HierarchicalFacetServicesTest {

    private static HttpSolrPlatform platform;

    @BeforeAll
    static void store() throws Exception {
        platform = SolrTestServer.platform("docs");
        platform.store(content("1", "path_ss", new Object[]{"0/2008", "1/2008/12", "2/2008/12/05"}, "path_ss_parent", new Object[]{"0/2008", "1/2008/12"}),
                content("2", "path_ss", new Object[]{"0/2008", "1/2008/11"}, "path_ss_parent", "0/2008"),
                content("3", "path_ss", "0/2009"),
                content("4", "path_ss", new Object[]{"0/2008", "1/2008/12"}, "path_ss_parent", "0/2008"));
        platform.setParameterValue("aliases", "tree=path_ss");
    }

    private static <T extends SolrHierarchicalFacetService> T service(Class<T> type) {
        return RenreTiaApplication.getInstance().getInjector().getInstance(type);
    }

    private static List<String> children(SolrHierarchicalFacetService service, String path) {
        Query query = new Query();
        query.setValue("*:*");
        // Each child is written as field:display:count, with "+" when it is flagged as having
        // children. The list is sorted so that the service's own order does not matter.
        return service.children(platform, query, "tree", path).stream()
                .map(f -> f.getField() + ":" + f.getValue().getDisplay() + ":" + f.getCount() + (f.isMoreRelatedFilters() ? "+" : ""))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void childrenAreFlaggedWhenTheyHaveChildren() {
        for (SolrHierarchicalFacetService service : List.of(service(SolrHierarchicalFacetService.class), service(GreedySolrHierarchicalFacetService.class))) {
            // At the root, 2008 appears in documents 1, 2 and 4 and has children. 2009 appears
            // only in document 3 and has none. The display value is the last path segment.
            assertEquals(List.of("tree:2008:3+", "tree:2009:1"), children(service, "0/"));
            assertEquals(List.of("tree:11:1", "tree:12:2+"), children(service, "0/2008"));
            assertEquals(List.of("tree:05:1"), children(service, "1/2008/12"));
            // A path without a level prefix is expected to give no children.
            assertEquals(List.of(), children(service, "2008"));
        }
    }

    @Test
    void thePublicMethodSearchesThePlatformOfItsParameter() {
        SolrHierarchicalFacetService service = service(SolrHierarchicalFacetService.class);
        // Here the platform is given by name, unlike the other tests, which pass the platform
        // object to children.
        service.setParameterValue("platform", "solr");
        // the configured platform is made by the injector, so the licence check refuses its search
        assertThrows(SecurityException.class, () -> service.children(new Query(), "path_ss", "0/"));
    }

    @Test
    void childrenAreSortedByCountOrAlphabetically() {
        SolrHierarchicalFacetService service = service(SolrHierarchicalFacetService.class);
        // The default order is alphabetical, ascending and ignoring case; a case-sensitive order
        // would put "B" first.
        assertEquals(List.of("a", "B", "c"), sorted(service));
        service.setParameterValue("order", "desc");
        assertEquals(List.of("c", "B", "a"), sorted(service));
        service.setParameterValue("sort", "count");
        assertEquals(List.of("B", "a", "c"), sorted(service));
        service.setParameterValue("order", "asc");
        // Ascending by count gives c (1), a (2), B (3).
        assertEquals(List.of("c", "a", "B"), sorted(service));
        service.setParameterValue("order", "sideways");
        // An unknown order value is expected to behave as descending.
        assertEquals(List.of("B", "a", "c"), sorted(service));
    }

    private static List<String> sorted(SolrHierarchicalFacetService service) {
        List<FacetFilter> filters = new ArrayList<>();
        for (String display : new String[]{"c", "a", "B"}) {
            FacetFilter filter = new FacetFilter();
            filter.setValue(new Value(display));
            // The counts order the values differently from the alphabet, so every sort mode gives
            // a distinct list.
            filter.setCount(display.equals("B") ? 3 : display.equals("a") ? 2 : 1);
            filters.add(filter);
        }
        // The list is sorted in place and read back afterwards.
        service.sortChildren(filters);
        return filters.stream().map(f -> f.getValue().getDisplay()).collect(Collectors.toList());
    }
}
