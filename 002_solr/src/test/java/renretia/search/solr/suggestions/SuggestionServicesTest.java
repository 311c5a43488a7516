/*
 * Tests the suggestion services on the "docs" core: Solr suggesters, the terms component, parsing
 * of a raw suggester response, and facet values that start with the typed text. Four documents
 * with a title, a category and a colour are stored once. The suggest helper configures a service
 * from name/value pairs and runs it. It then turns each group into a "name|title" key mapped to
 * sorted "label=query" strings, so the tests can compare whole maps regardless of entry order.
 */
package renretia.search.solr.suggestions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static renretia.search.solr.SolrTestServer.content;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renretia.RenreTiaApplication;
import renretia.model.Filter;
import renretia.model.Parameters;
import renretia.model.Query;
import renretia.model.Value;
import renretia.model.messages.Group;
import renretia.model.messages.QuerySuggestion;
import renretia.search.service.QuerySuggestionService;
import renretia.search.solr.HttpSolrPlatform;
import renretia.search.solr.SolrTestServer;
import renretia.search.solr.service.SolrFacetSuggestionService;
import renretia.search.solr.suggestions.util.SolrQuerySuggestionUtils;
import renretia.search.solr.suggestions.util.SolrSuggestionsRetriever;

class SuggestionServicesTest {

    private static HttpSolrPlatform platform;

    @BeforeAll
    static void store() throws Exception {
        platform = SolrTestServer.platform("docs");
        platform.store(content("1", "title", "Red apple", "category_s", "recipes", "color_s", "red"),
                content("2", "title", "Red car", "category_s", "vehicles", "color_s", "red"),
                content("3", "title", "Green apple", "category_s", "reading", "color_s", "green"),
                content("4", "title", "Rusty car", "category_s", "vehicles", "color_s", "red"));
    }

    private static <T extends Parameters & QuerySuggestionService> Map<String, List<String>> suggest(Class<T> type, Query query, Object... namesAndValues) {
        T service = RenreTiaApplication.getInstance().getInjector().getInstance(type);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            service.setParameterValue((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (Group<QuerySuggestion> group : service.suggest(query)) {
            groups.put(group.getName() + "|" + group.getTitle(), group.getValues().stream()
                    .map(s -> s.getLabel() + "=" + s.getQuery().getValue().getActualAsString()).sorted().collect(Collectors.toList()));
        }
        return groups;
    }

    private static Query query(String value) {
        Query query = new Query();
        query.setValue(value);
        return query;
    }

    @Test
    void querySuggestionsComeFromTheSuggestersOfThePlatform() {
        // Custom parameters are name[value] pieces joined by "&". Here they add two dictionaries
        // to the request.
        String custom = "suggest.dictionary[titleSuggester]&suggest.dictionary[categorySuggester]";
        // The title parameter maps suggester names to group titles. categorySuggester has no
        // entry, so its group is titled by its name. Of the categories, only "reading" and
        // "recipes" start with "re". Suggested query values come back quoted.
        assertEquals(Map.of("titleSuggester|Titles", List.of("Red apple=\"Red apple\"", "Red car=\"Red car\""),
                        "categorySuggester|categorySuggester", List.of("reading=\"reading\"", "recipes=\"recipes\"")),
                suggest(SolrQuerySuggestionService.class, query("re"), "source", "solr", "custom", custom, "title", "titleSuggester=Titles,other=Other"));
        // With only a description and a title, one group is expected: it is named by the
        // description and titled by the title.
        assertEquals(List.of("Suggestions|All"),
                List.copyOf(suggest(SolrQuerySuggestionService.class, query("re"), "description", "Suggestions", "title", "All").keySet()));
    }

    @Test
    void termsAreTheMostFrequentFirst() {
        // Matching runs on the indexed lower-case terms: "red" is in two titles and "rusty" in
        // one.
        Map<String, List<String>> terms = suggest(SolrQueryTermsService.class, query("R"), "source", "solr", "term-fields", "title");
        assertEquals(List.of("red=\"red\"", "rusty=\"rusty\""), terms.get("title|title"));
        // Sorting by index with a limit of one leaves only "red".
        assertTrue(suggest(SolrQueryTermsService.class, query("R"), "source", "solr", "term-fields", "title", "custom", "terms.sort[index]&terms.limit[1]")
                .get("title|title").equals(List.of("red=\"red\"")));
    }

    @Test
    void theSuggesterResponseIsParsedOverHttpWithCredentials() throws Exception {
        assertEquals(Map.of("titleSuggester|titleSuggester", List.of("Red apple=\"Red apple\"", "Red car=\"Red car\""),
                        "categorySuggester|categorySuggester", List.of("reading=\"reading\"", "recipes=\"recipes\"")),
                suggest(SolrSuggestionsParserService.class, query("re"), "source", "suggest", "suggester", "titleSuggester,categorySuggester"));
        // An empty suggester list yields no groups at all.
        assertTrue(suggest(SolrSuggestionsParserService.class, query("re"), "source", "suggest", "suggester", "").isEmpty());

        HttpURLConnection anonymous = (HttpURLConnection) new URL(SolrTestServer.baseUrl() + "/docs/suggest?q=re").openConnection();
        // The /suggest handler needs Basic credentials, so the service calls above succeeded only
        // by sending them.
        assertEquals(401, anonymous.getResponseCode());

        // The anonymous subclass wraps parse so the test can feed it XML strings. "missing" names
        // a suggester that none of the responses contain.
        var retriever = new SolrSuggestionsRetriever(platform, "titleSuggester,missing") {
            Map<String, List<String>> read(String xml) throws IOException {
                return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), SuggestionServicesTest.query("re"));
            }
        };
        // Only the listed suggester that appears in the response gets an entry; "missing" is left
        // out.
        assertEquals(Map.of("titleSuggester", List.of("Red apple")), retriever.read("<response><lst name=\"suggest\">"
                + "<lst name=\"titleSuggester\"><lst name=\"re\"><int name=\"numFound\">1</int><arr name=\"suggestions\">"
                + "<lst><str name=\"term\">Red apple</str></lst></arr></lst></lst></lst></response>"));
        // The term entry is also found when its key wraps the query in parentheses.
        assertEquals(Map.of("titleSuggester", List.of("Red car")), retriever.read("<response><lst name=\"suggest\">"
                + "<lst name=\"titleSuggester\"><lst name=\"(re)\"><int name=\"numFound\">1</int><arr name=\"suggestions\">"
                + "<lst><str name=\"term\">Red car</str></lst></arr></lst></lst></lst></response>"));
    }

    @Test
    void facetValuesStartingWithTheTermAreSuggestedWithinTheFilters() {
        platform.setParameterValue("defaultQuery", "*:*");
        Query query = query("RE");
        // The green filter leaves only document 3. So "reading" is the one category suggested,
        // with count 1. "recipes" also starts with "re" but belongs to a red document. Matching
        // ignores case, since "RE" finds lower-case values.
        query.addFilter(new Filter("color_s", new Value("green")));
        SolrFacetSuggestionService service = RenreTiaApplication.getInstance().getInjector().getInstance(SolrFacetSuggestionService.class);
        service.setParameterValue("source", platform);
        service.setParameterValue("facets", "category_s");
        List<Group<QuerySuggestion>> groups = service.suggest(query);
        assertEquals("category_s", groups.get(0).getName());
        QuerySuggestion reading = groups.get(0).getValues().get(0);
        assertEquals(List.of("reading", 1L), List.of(reading.getLabel(), reading.getCount()));
        assertEquals("reading", reading.getQuery().getValue().getActualAsString());
        // The suggestion keeps the original filters, so choosing it keeps the user's restriction.
        assertEquals(query.getFilters(), reading.getQuery().getFilters());
        assertEquals(1, groups.get(0).getValues().size());
    }

    @Test
    void customParametersAreWrittenNameBracketValue() {
        Query query = new Query();
        // "a[1]" and "a[2]" give two values of a. "[3]" has no name and "b" has no bracket, so
        // both are dropped. "c[x" lacks its closing bracket but still keeps c, with an empty
        // value.
        SolrQuerySuggestionUtils.addCustomParameter(query, "a[1]&a[2]&[3]&b&c[x");
        assertEquals(List.of("a", "c"), query.getCustomParameters().getParameterList().stream().map(p -> p.getName()).collect(Collectors.toList()));
        assertEquals(List.of("1", "2"), query.getCustomParameters().getParameter("a").getValues());
        assertEquals("", query.getCustomParameters().getParameterValue("c"));
    }
}
