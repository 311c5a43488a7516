/*
 * Checks storing, searching, paging, sorting, updating and deleting through HttpSolrPlatform, the
 * query URL it builds, and that the platform the configuration makes cannot search. @BeforeEach
 * stores the three dog documents again before every test, since update and delete change the
 * index.
 */
package renretia.search.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static renretia.search.solr.SolrTestServer.content;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import renretia.RenreTiaApplication;
import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;
import renretia.model.Sort;
import renretia.model.Value;

class SolrPlatformTest {

    private HttpSolrPlatform platform;

    @BeforeEach
    void store() throws Exception {
        platform = SolrTestServer.platform("docs");
        platform.store(content("1", "title", "Cats and dogs", "category_s", "pets", "year_i", 2001),
                content("2", "title", "Dogs only", "category_s", "pets", "year_i", 2003),
                content("3", "title", "Dogs at work", "category_s", "work", "year_i", 2002));
    }

    private static List<String> ids(Response response) {
        return response.getResults().stream().map(Result::getId).collect(Collectors.toList());
    }

    private static Query query(String value) {
        Query query = new Query();
        query.setValue(value);
        return query;
    }

    @Test
    void searchFindsStoredDocumentsWithPagingFieldsSortsAndFilters() {
        Query query = query("dogs");
        // Sorted by year descending, 2003, 2002, 2001, at 2 per page, page 2 holds only document
        // 1, while hits still count all 3.
        query.getSorts().add(new Sort("year_i", Sort.Order.DESCENDING));
        query.setResultsPerPage(2);
        query.setPage(2);
        // Only id and title are requested, so year_i is absent though the score is still set.
        query.setFields("id,title");
        Response response = platform.search(query);
        assertEquals(3L, response.getHits().getActual());
        assertEquals(2L, response.getPage());
        assertEquals(List.of("1"), ids(response));
        Result result = response.getResults().get(0);
        assertEquals("Cats and dogs", result.getFields().get("title").getValue().getActual());
        assertTrue(!result.getFields().containsKey("year_i") && result.getScore() > 0);

        Query filtered = query("dogs");
        filtered.addFilter(new Filter("category_s", new Value("work")));
        assertEquals(List.of("3"), ids(platform.search(filtered)));
    }

    @Test
    void updateChangesOnlyTheGivenFields() {
        // Only id, category_s and tags_ss are sent; title survives, so update changes the named
        // fields instead of replacing the document.
        platform.update(content("2", "id", "2", "category_s", "work", "tags_ss", new Object[]{"x1", "x2"}));
        Result result = platform.search(query("id:2")).getResults().get(0);
        assertEquals("work", result.getFields().get("category_s").getValue().getActual());
        assertEquals(List.of("x1", "x2"), result.getFields().get("tags_ss").getValues().stream().map(v -> ((Value) v).getActual()).collect(Collectors.toList()));
        assertEquals("Dogs only", result.getFields().get("title").getValue().getActual());
    }

    @Test
    void deleteRemovesWhatTheQueryAndItsFiltersMatch() {
        // The filter narrows the query: title:only within pets removes document 2 alone.
        Query delete = query("title:only");
        delete.addFilter(new Filter("category_s", new Value("pets")));
        platform.delete(delete);
        assertEquals(List.of("1", "3"), ids(platform.search(query("*:*"))));
        // With an empty query value the filter alone decides, removing the remaining pets
        // document, 1.
        delete = query("");
        delete.addFilter(new Filter("category_s", new Value("pets")));
        platform.delete(delete);
        assertEquals(List.of("3"), ids(platform.search(query("*:*"))));
    }

    @Test
    void queryUrlIsAnsweredBySolr() throws Exception {
        Query query = query("work");
        query.addFilter(new Filter("category_s", new Value("work")));
        // queryUrl yields a URL Solr answers directly; the JSON must show one hit, the work
        // document, so the filter is carried in the URL.
        try (InputStream in = new URL(platform.queryUrl(query)).openStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer.contains("\"numFound\":1") && answer.contains("Dogs at work"), answer);
        }
    }

    @Test
    void thePlatformTheInjectorMakesHasNoLicenceToSearch() throws Exception {
        // Called only for its side effect; the provider then builds the platform named by the
        // empty string through the injector.
        SolrTestServer.baseUrl();
        ConfiguredPlatformProvider provider = RenreTiaApplication.getInstance().getInjector().getInstance(ConfiguredPlatformProvider.class);
        // Expects SecurityException from search itself, not from getting the platform.
        assertThrows(SecurityException.class, () -> provider.get("").search(query("dogs")));
    }
}
