/*
 * Checks how SolrPlatform maps model queries to Solr requests and Solr answers back to the model,
 * using four documents stored once in the docs core: two fruit apples and two vehicle cars with
 * colours and prices, document 1 also carrying one field of each typed suffix. The tests cover
 * filters and facet exclusion, query types and custom parameters, every facet kind, typed and
 * highlighted fields, grouping, spelling, and clusters read from a saved response. platformWith
 * gives a second platform on the same host with one setting changed.
 */
package renretia.search.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static renretia.search.solr.SolrTestServer.content;

import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renretia.RenreTiaApplication;
import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;
import renretia.model.Value;
import renretia.model.messages.Group;
import renretia.model.messages.Message;
import renretia.model.messages.QuerySuggestion;
import renretia.model.values.Range;
import renretia.platform.PlatformException;
import renretia.search.solr.util.query.SolrFileClient;

class SolrMappingTest {

    /**
     * Stored in document 1's date_dt and expected back both as that field's value and as the start
     * of the March date bucket.
     */
    private static final Date MARCH = new Date(1614556800000L); // 2021-03-01T00:00:00Z

    private static HttpSolrPlatform platform;

    @BeforeAll
    static void store() throws Exception {
        platform = SolrTestServer.platform("docs");
        platform.store(content("1", "title", "Red apple", "category_s", "fruit", "color_s", "red", "price_d", 1.5,
                        "count_i", 7, "big_l", 12345678901L, "date_dt", MARCH, "ratio_f", 0.5f, "flag_b", true,
                        "data_bin", new byte[]{1, 2}, "tags_txt", new Object[]{"apple pie", "cider"}),
                content("2", "title", "Green apple", "category_s", "fruit", "color_s", "green", "price_d", 2.5),
                content("3", "title", "Red car", "category_s", "vehicle", "color_s", "red", "price_d", 15000.0),
                content("4", "title", "Blue car", "category_s", "vehicle", "color_s", "blue", "price_d", 20000.0));
    }

    private static Query query(String value) {
        Query query = new Query();
        query.setValue(value);
        return query;
    }

    /**
     * Sets optional and group together, the two settings that decide how several filters combine.
     */
    private static Filter filter(String field, Object value, Filter.Optional optional, int group) {
        Filter filter = new Filter(field, new Value(value));
        filter.setOptional(optional);
        filter.setGroup(group);
        return filter;
    }

    private static List<String> ids(Query query) {
        return platform.search(query).getResults().stream().map(Result::getId).sorted().collect(Collectors.toList());
    }

    /**
     * Keyed by display text in a TreeMap; a repeated display keeps its first count.
     */
    private static Map<String, Long> counts(Facet facet) {
        return facet.getFilters().stream().collect(Collectors.toMap(f -> f.getValue().getDisplay(), FacetFilter::getCount, (a, b) -> a, TreeMap::new));
    }

    @Test
    void filtersMapToFilterQueries() {
        Query optional = query("*:*");
        // Two VALUE-optional filters on one field match either value: red (1, 3) or green (2)
        // gives 3 hits.
        optional.addFilter(filter("color_s", "red", Filter.Optional.VALUE, 0));
        optional.addFilter(filter("color_s", "green", Filter.Optional.VALUE, 0));
        optional.setFacets("color_s");
        Response response = platform.search(optional);
        assertEquals(3L, response.getHits().getActual());
        // the optional filters are tagged and the facet excludes them, so blue is still counted
        assertEquals(Map.of("blue", 1L, "green", 1L, "red", 2L), counts(response.getFacet("color_s")));
        // With excludeFacet false the colour facet counts only within the filtered hits, so blue
        // stays listed with 0.
        optional.getOtherParameters().setParameterValue("excludeFacet", false);
        assertEquals(Map.of("blue", 0L, "green", 1L, "red", 2L), counts(platform.search(optional).getFacet("color_s")));

        Query exclude = query("*:*");
        Filter vehicles = filter("category_s", "vehicle", Filter.Optional.NONE, 0);
        // Excluding the vehicle filter drops 3 and 4, leaving the apples.
        vehicles.setExclude(true);
        exclude.addFilter(vehicles);
        assertEquals(List.of("1", "2"), ids(exclude));

        Query range = query("*:*");
        // Only from is set, so the range is open at the top: 2.5, 15000 and 20000 match, 1.5 does
        // not.
        Range<Double> from2 = new Range<>();
        from2.setFrom(2.0);
        range.addFilter(new Filter("price_d", new Value(from2)));
        assertEquals(List.of("2", "3", "4"), ids(range));

        Query partial = query("*:*");
        Filter re = filter("color_s", "re", Filter.Optional.NONE, 0);
        // RIGHT_PARTIAL matches values starting with the text: green contains "re" but does not
        // start with it, so only the red documents 1 and 3 match.
        re.setMatch(Filter.Match.RIGHT_PARTIAL);
        partial.addFilter(re);
        assertEquals(List.of("1", "3"), ids(partial));

        Query groups = query("*:*");
        // Filters in different groups must all hold: red and vehicle leaves only 3.
        groups.addFilter(filter("color_s", "red", Filter.Optional.NONE, 1));
        groups.addFilter(filter("category_s", "vehicle", Filter.Optional.NONE, 2));
        assertEquals(List.of("3"), ids(groups));

        Query acrossFields = query("*:*");
        // FIELD-optional filters on different fields combine as either-or: green (2) or vehicle
        // (3, 4).
        acrossFields.addFilter(filter("color_s", "green", Filter.Optional.FIELD, 0));
        acrossFields.addFilter(filter("category_s", "vehicle", Filter.Optional.FIELD, 0));
        assertEquals(List.of("2", "3", "4"), ids(acrossFields));
    }

    @Test
    void queryTypeHandlersDefaultsAndCustomParametersMapToTheRequest() {
        Query all = query("red apple");
        // ALL_WORDS_MUST_MATCH finds only "Red apple"; ANY_WORD_CAN_MATCH adds Green apple and Red
        // car, each having one of the words.
        all.setType(Query.Type.ALL_WORDS_MUST_MATCH);
        assertEquals(List.of("1"), ids(all));
        all.setType(Query.Type.ANY_WORD_CAN_MATCH);
        assertEquals(List.of("1", "2", "3"), ids(all));
        // Expects the quoted fru* clause to match the two fruit documents and the $x* clause to
        // add none.
        assertEquals(List.of("1", "2"), ids(query("category_s:\"fru*\" OR category_s:\"$x*\"")));

        Query custom = query("*:*");
        // Custom parameters reach the request: the fq keeps the fruits, the sort puts 2 (2.5)
        // before 1 (1.5), and the facet.query yields FACET_QUERIES messages.
        custom.addCustomParameter("fq", "category_s:fruit");
        custom.addCustomParameter("facet.query", "price_d:[0 TO 2]");
        custom.addCustomParameter("sort", "price_d desc");
        Response response = platform.search(custom);
        assertEquals(List.of("2", "1"), response.getResults().stream().map(Result::getId).collect(Collectors.toList()));
        assertNotNull(response.getMessages("FACET_QUERIES"));

        Query rows = query("*:*");
        rows.setResultsPerPage(1);
        // One per page but maxResults 3 returns three results, so maxResults decides the rows when
        // both are set.
        rows.setMaxResults(3);
        assertEquals(3, platform.search(rows).getResults().size());

        HttpSolrPlatform defaults = platformWith("defaultQuery", "*:*");
        defaults.setParameterValue("defaultFacets", "category_s");
        // The empty query value falls back to defaultQuery *:*, all 4 documents, and defaultFacets
        // adds category_s with 2 fruit and 2 vehicles.
        Response defaulted = defaults.search(query(""));
        assertEquals(4L, defaulted.getHits().getActual());
        assertEquals(Map.of("fruit", 2L, "vehicle", 2L), counts(defaulted.getFacet("category_s")));

        HttpSolrPlatform missingHandler = platformWith(SolrPlatform.REQUEST_HANDLER, "/missing");
        // A handler Solr lacks fails with PlatformException, while a query's view, here /select,
        // overrides the handler and succeeds.
        assertThrows(PlatformException.class, () -> missingHandler.search(query("*:*")));
        Query view = query("*:*");
        view.setView("/select");
        assertEquals(4L, missingHandler.search(view).getHits().getActual());
    }

    private static HttpSolrPlatform platformWith(String name, Object value) {
        // Built directly with a null event bus and encryptor; only the host is copied, then the
        // one setting under test is set.
        HttpSolrPlatform configured = new HttpSolrPlatform(new SolrQueryAdapter(),
                RenreTiaApplication.getInstance().getInjector().getInstance(SolrResponseAdapter.class), new SolrContentAdapter(), null, null);
        configured.setParameterValue(HttpSolrPlatform.HOST, platform.getParameterStringValue(HttpSolrPlatform.HOST));
        configured.setParameterValue(name, value);
        return configured;
    }

    @Test
    void facetsOfEveryKindAreMapped() {
        // ignoreAppliedFilters leaves the applied fruit out of the category facet, so only vehicle
        // remains, counted 0 within the fruit hits, while colours count only the two apples.
        HttpSolrPlatform ignoring = platformWith("ignoreAppliedFilters", true);
        Query applied = query("*:*");
        applied.addFilter(new Filter("category_s", new Value("fruit")));
        applied.setFacets("category_s,color_s");
        Response response = ignoring.search(applied);
        assertEquals(Map.of("vehicle", 0L), counts(response.getFacet("category_s")));
        assertEquals(Map.of("blue", 0L, "green", 1L, "red", 1L), counts(response.getFacet("color_s")));

        Query facets = query("*:*");
        // A facet.query on color_s comes back as the facet fq_color_s with its value red, 2
        // documents.
        facets.addCustomParameter("facet.query", "color_s:red");
        // Width-5 price buckets from 0 to 10: 1.5 and 2.5 fall in the first, none in the second,
        // and a third, open range from 10.0 holds the two cars.
        facets.addCustomParameter("facet.range", "price_d");
        facets.addCustomParameter("f.price_d.facet.range.start", "0");
        facets.addCustomParameter("f.price_d.facet.range.end", "10");
        facets.addCustomParameter("f.price_d.facet.range.gap", "5");
        facets.addCustomParameter("f.price_d.facet.range.other", "all");
        // Monthly buckets from February to April; the second, March, holds document 1's date and
        // ends where the gap puts it.
        facets.addCustomParameter("facet.range", "date_dt");
        facets.addCustomParameter("f.date_dt.facet.range.start", "2021-02-01T00:00:00Z");
        facets.addCustomParameter("f.date_dt.facet.range.end", "2021-04-01T00:00:00Z");
        facets.addCustomParameter("f.date_dt.facet.range.gap", "+1MONTH");
        facets.addCustomParameter("facet.interval", "count_i");
        // Interval facets keep each set's text as the display: only document 1 has count_i, 7,
        // which falls in [5,*].
        facets.addCustomParameter("f.count_i.facet.interval.set", "[0,5)");
        facets.addCustomParameter("f.count_i.facet.interval.set", "[5,*]");
        // A pivot facet is named by its fields joined with a dash; its first filter, fruit, has
        // its two colours as related filters.
        facets.addCustomParameter("facet.pivot", "category_s,color_s");
        facets.addCustomParameter("stats", "true");
        // Stats arrive as a group named stats-price_d of label and value messages, where max is
        // the blue car's 20000.0.
        facets.addCustomParameter("stats.field", "price_d");
        // A JSON facet is named by its key, categories, and keeps category_s as its field.
        facets.addCustomParameter("json.facet", "{categories:{type:terms,field:category_s}}");
        response = platform.search(facets);

        assertEquals(Map.of("red", 2L), counts(response.getFacet("fq_color_s")));
        assertEquals(Map.of("0.0 - 5.0", 2L, "5.0 - 10.0", 0L, "10.0", 2L), counts(response.getFacet("price_d")));
        Range<?> after = (Range<?>) response.getFacet("price_d").getFilters().get(2).getValue().getActual();
        assertEquals(10.0, after.getFrom());
        Range<?> march = (Range<?>) response.getFacet("date_dt").getFilters().get(1).getValue().getActual();
        assertEquals(MARCH, march.getFrom());
        assertEquals(new Date(1617235200000L), march.getTo()); // 2021-04-01, from the gap
        assertEquals(1L, response.getFacet("date_dt").getFilters().get(1).getCount());
        assertEquals(Map.of("[0,5)", 0L, "[5,*]", 1L), counts(response.getFacet("count_i")));
        FacetFilter fruit = response.getFacet("category_s-color_s").getFilters().get(0);
        assertEquals("fruit", fruit.getValue().getActual());
        assertEquals(2, fruit.getRelatedFilters().size());
        Group<Message> stats = (Group<Message>) response.getMessages("stats").get(0);
        assertEquals("stats-price_d", stats.getName());
        assertTrue(stats.getValues().stream().anyMatch(m -> m.getLabel().equals("max") && m.getValue().equals(20000.0)));
        assertEquals(Map.of("fruit", 2L, "vehicle", 2L), counts(response.getFacet("categories")));
        assertEquals("category_s", response.getFacet("categories").getField());
    }

    @Test
    void resultsCarryTypedFieldsHighlightingGroupsAndSpelling() {
        Query apple = query("apple");
        // Highlighted fragments become the display of the value they match while cider stays
        // plain, and the fragment also comes as a tags_txt_snippet field.
        apple.addCustomParameter("hl.fl", "title,tags_txt");
        Result first = platform.search(apple).getResults().stream().filter(r -> r.getId().equals("1")).findFirst().get();
        // Each Solr type comes back as its Java type, and binary data as Base64 text.
        assertEquals(7, first.getFields().get("count_i").getValue().getActual());
        assertEquals(12345678901L, first.getFields().get("big_l").getValue().getActual());
        assertEquals(MARCH, first.getFields().get("date_dt").getValue().getActual());
        assertEquals(0.5f, first.getFields().get("ratio_f").getValue().getActual());
        assertEquals(true, first.getFields().get("flag_b").getValue().getActual());
        assertEquals(1.5, first.getFields().get("price_d").getValue().getActual());
        assertEquals(Base64.getEncoder().encodeToString(new byte[]{1, 2}), first.getFields().get("data_bin").getValue().getActual());
        assertEquals("Red <em>apple</em>", first.getFields().get("title").getValue().getDisplay());
        assertEquals("<em>apple</em> pie", first.getFields().get("tags_txt").getValue().getDisplay());
        assertEquals("cider", ((Value) first.getFields().get("tags_txt").getValues().get(1)).getDisplay());
        assertEquals("<em>apple</em> pie", first.getFields().get("tags_txt_snippet").getValue().getActual());
        assertTrue(first.getScore() > 0);

        Query all = query("*:*");
        all.addCustomParameter("group.limit", "2");
        // Grouped by category_s, hits count groups, 2; each group becomes a result whose id is the
        // group value, with up to 2 documents as related results and their titles gathered as
        // values.
        Response grouped = platformWith(SolrPlatform.GROUP_FIELD, "category_s").search(all);
        assertEquals(2L, grouped.getHits().getActual());
        Result fruit = grouped.getResults().stream().filter(r -> r.getId().equals("fruit")).findFirst().get();
        assertEquals(2, fruit.getRelated().size());
        assertEquals(2, fruit.getFields().get("title").getValues().size());

        HttpSolrPlatform spelling = platformWith("spellCheck", true);
        // Without autoCorrect the suggestion apple is only offered and aple finds nothing; with
        // it, the search finds the two apples and marks a suggestion auto-corrected.
        Response misspelt = spelling.search(query("aple"));
        QuerySuggestion suggestion = (QuerySuggestion) misspelt.getMessages("spelling").get(0);
        assertEquals("apple", suggestion.getLabel());
        assertFalse(suggestion.isAutoCorrected());
        assertEquals(0L, misspelt.getHits().getActual());

        spelling.setParameterValue("autoCorrect", true);
        Response corrected = spelling.search(query("aple"));
        assertEquals(2L, corrected.getHits().getActual());
        assertTrue(corrected.getMessages("spelling").stream().anyMatch(m -> ((QuerySuggestion) m).isAutoCorrected()));
    }

    @Test
    void clustersOfAResponseFileAreMapped() throws Exception {
        // Answers queries from saved responses under /responses; its answer is then mapped as
        // though platform had searched.
        SolrFileClient client = new SolrFileClient("/responses");
        ModifiableSolrParams params = new ModifiableSolrParams();
        params.set("q", "apple");
        QueryResponse engineResponse = client.query(params, SolrRequest.METHOD.GET);
        Response response = new Response();
        RenreTiaApplication.getInstance().getInjector().getInstance(SolrResponseAdapter.class).map(platform, query("apple"), response, engineResponse);

        Group<Group<Result>> clusters = (Group<Group<Result>>) response.getMessages("clusters").get(0);
        Group<Result> apples = clusters.getValues().get(0);
        // Clusters come as a group of groups: the first has the labels Apples and Fruit joined by
        // a comma and 2 documents, and results get cluster and parts fields.
        assertEquals("Apples,Fruit", apples.getLabel());
        assertEquals(2L, apples.getCount());
        assertEquals("Apples", response.getResults().get(0).getFields().get("cluster").getValue().getActual());
        assertTrue(((Value) response.getResults().get(0).getFields().get("parts").getValues().get(1)).getActual().toString().contains("1-b"));

        // A q naming a parent-folder path gets a response without results.
        params.set("q", "../responses/response_apple");
        assertTrue(client.query(params, SolrRequest.METHOD.GET).getResults() == null);
    }
}
