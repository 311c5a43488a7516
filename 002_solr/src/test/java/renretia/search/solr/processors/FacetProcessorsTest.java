/*
 * Tests two processor pairs against the "docs" core. The first pair turns a filter on an aliased
 * hierarchical field into one prefix facet per level, then merges the answers back under the
 * alias. The second pair asks for date buckets as facet queries and rebuilds them as one facet.
 * Four documents are stored once for all tests, and the tests share the static platform. The first
 * test changes the platform's aliases and default facets. Processors come from the application's
 * injector, take parameters as name/value pairs and are initialised before use.
 */
package renretia.search.solr.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static renretia.search.solr.SolrTestServer.content;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renretia.RenreTiaApplication;
import renretia.model.Facet;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Value;
import renretia.processor.Processor;
import renretia.search.solr.HttpSolrPlatform;
import renretia.search.solr.SolrTestServer;
import renretia.search.solr.facet.hierarchical.HierarchicalFacetNodeEncoder;

class FacetProcessorsTest {

    private static HttpSolrPlatform platform;

    @BeforeAll
    static void store() throws Exception {
        platform = SolrTestServer.platform("docs");
        // Document 1 is dated an hour ago, so it lands in the recent buckets. Documents 2, 3 and 4
        // fall in mid-June one, two and five years back. Document 4 has no path value.
        platform.store(content("1", "path_ss", new Object[]{"0/2008", "1/2008/12", "2/2008/12/05"}, "date_dt", new Date(System.currentTimeMillis() - 3600000L)),
                content("2", "path_ss", new Object[]{"0/2008", "1/2008/11"}, "date_dt", midYear(1)),
                content("3", "path_ss", "0/2009", "date_dt", midYear(2)),
                content("4", "date_dt", midYear(5)));
    }

    private static Date midYear(int yearsAgo) {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Only year, month and day are set. The time of day stays the current UTC time, but the
        // date is always inside the named year.
        calendar.set(calendar.get(Calendar.YEAR) - yearsAgo, Calendar.JUNE, 15);
        return calendar.getTime();
    }

    private static <T extends Processor<?>> T processor(Class<T> type, Object... namesAndValues) {
        T processor = RenreTiaApplication.getInstance().getInjector().getInstance(type);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            processor.setParameterValue((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        // init runs only after every given parameter is set.
        processor.init();
        return processor;
    }

    @Test
    void subtreePrefixesAreRequestedThenMergedUnderTheAliasedFacet() {
        platform.setParameterValue("aliases", "tree=path_ss");
        platform.setParameterValue("defaultFacets", "tree");
        // a query that names the facet, and one that names no facets
        for (String facets : new String[]{"tree", ""}) {
            Query query = new Query();
            query.setValue("*:*");
            query.setFacets(facets);
            query.addFilter(new Filter("tree", new Value("1/2008/12")));

            processor(SubtreeFacetPrefixProcessor.class, "platform", platform, "field", "tree").change(query);
            // For the selected node "1/2008/12" one facet per level is expected, each keyed
            // path_ss-N on the real field: level 0 unrestricted, level 1 under "1/2008/" and level
            // 2 under "2/2008/12/".
            assertEquals(Set.of("{!key=path_ss-0 facet.prefix=\"0/\"}path_ss", "{!key=path_ss-1 facet.prefix=\"1/2008/\"}path_ss",
                    "{!key=path_ss-2 facet.prefix=\"2/2008/12/\"}path_ss"), Set.of(query.getFacets().split(",", -1)));

            Response response = processor(SubtreeFacetMergeProcessor.class, "facetNames", "tree").change(platform.search(query));
            assertEquals(Set.of("tree"), response.getFacets().keySet());
            // The filter leaves only document 1. Its three path values count 1, and values seen
            // only in other documents stay in the merged facet with count 0.
            assertEquals(List.of("tree0/2008:1", "tree0/2009:0", "tree1/2008/11:0", "tree1/2008/12:1", "tree2/2008/12/05:1"), response.getFacet("tree").getFilters().stream()
                    .map(f -> f.getField() + f.getValue().getActual() + ":" + f.getCount()).sorted().collect(Collectors.toList()));
            // After the merge, the response's query and the original query's filter are both
            // expected to name the alias again, not path_ss.
            assertEquals("tree", response.getQuery().getFacets());
            assertEquals("tree", query.getFilters().get(0).getField());
        }
    }

    @Test
    void selectorsCoverEveryLevelAboveTheSelectedNodes() {
        List<Filter> filters = List.of(new Filter("path_ss", new Value("1/2008/12")), new Filter("path_ss", new Value("0/2009")));
        // Both filters yield the level-0 selector "0/", which is expected only once. The expected
        // order is the returned collection's iteration order.
        assertEquals(List.of("0/", "1/2008/", "1/2009/", "2/2008/12/"),
                List.copyOf(SubtreeFacetPrefixUtils.compileSubtreeSelectors(filters, new HierarchicalFacetNodeEncoder("/"))));
    }

    @Test
    void dateBucketsAreAskedAsFacetQueriesAndRebuiltAsOneDateFacet() {
        Query query = new Query();
        query.setValue("*:*");
        processor(SolrDateRangeFacetQueries.class, "field", "date_dt").process(query);
        Response response = platform.search(query);
        processor(SolrDateRangeFacetResponse.class, "field", "date_dt").process(response);

        Facet dates = response.getFacet("SolrDateRangeFacet-date_dt");
        int year = new GregorianCalendar(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR);
        // Document 1 is counted in each of the first three buckets, and documents 2 and 3 each
        // fall in their own year. The last bucket starts three years back and is open-ended, so
        // the five-year-old document 4 lands there.
        assertEquals(List.of("Last 7 days:1", "Last 30 days:1", "This year:1", (year - 1) + ":1", (year - 2) + ":1", (year - 3) + " and older:1"),
                dates.getFilters().stream().map(f -> f.getValue().getDisplay() + ":" + f.getCount()).collect(Collectors.toList()));
        // The rebuilt filters point at date_dt itself, not at the facet key.
        assertEquals("date_dt", dates.getFilters().get(0).getField());
    }
}
