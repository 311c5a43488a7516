/*
 * Exercises JoinPlatform over two Solr cores, books holding author keys and the authors
 * themselves, and over RecordingPlatform pairs that expose the secondary query. store, all and
 * related are shared with JoinPlatformTagTest; related reduces a response to each result id and
 * the ids of its related results. The tests cover the related sets, separator splitting, the
 * maxResults cap, the secondary query's filters and context, a null predicate, and a join made
 * from the settings.
 */
package renretia.search.relational.join;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static renretia.search.solr.SolrTestServer.content;

import com.google.common.eventbus.EventBus;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renretia.RenreTiaApplication;
import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.Field;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;
import renretia.platform.Platform;
import renretia.search.relational.RecordingPlatform;
import renretia.search.solr.HttpSolrPlatform;
import renretia.search.solr.SolrTestServer;

public class JoinPlatformTest {

    public static HttpSolrPlatform books;
    public static HttpSolrPlatform authors;

    @BeforeAll
    public static void store() throws Exception {
        books = SolrTestServer.platform("docs");
        // b1 holds keys both as two values of author_ss and as one authors_s value "a3;a1"; b2 has
        // one key and b3 none.
        books.store(content("b1", "author_ss", new Object[]{"a1", "a2"}, "authors_s", "a3;a1"),
                content("b2", "author_ss", "a2"),
                content("b3", "title", "Anonymous"));
        authors = SolrTestServer.platform("related");
        // the join query has no text, so the secondary platform searches its default query
        authors.setParameterValue("defaultQuery", "*:*");
        authors.store(content("a1"), content("a2"), content("a3"));
    }

    public static Query all() {
        Query query = new Query();
        query.setValue("*:*");
        return query;
    }

    /**
     * A TreeMap keeps the ids in order and a duplicate id keeps its first entry; a result without
     * related results maps to an empty set.
     */
    public static Map<String, Set<String>> related(Response response) {
        return response.getResults().stream().collect(Collectors.toMap(Result::getId,
                r -> r.getRelated().stream().map(Result::getId).collect(Collectors.toSet()), (a, b) -> a, TreeMap::new));
    }

    /**
     * The secondary field is always id, so the primary field's keys are matched against author
     * document ids.
     */
    private static JoinPlatform join(String primaryField, String separator, int maxResults) {
        JoinPredicate predicate = new JoinPredicate(primaryField, "id");
        predicate.setPrimaryFieldSeparator(separator);
        return new JoinPlatform(books, authors, predicate, maxResults, new EventBus());
    }

    @Test
    void primaryResultsGetTheSecondaryDocumentsOfTheirKeys() {
        // b3 has no author_ss value yet stays in the response, with no related results.
        assertEquals(Map.of("b1", Set.of("a1", "a2"), "b2", Set.of("a2"), "b3", Set.of()), related(join("author_ss", null, 0).search(all())));
        // one stored value split by the separator, a regular expression
        assertEquals(Set.of("a1", "a3"), related(join("authors_s", "[;]", 0).search(all())).get("b1"));
        // With maxResults 1, only one distinct author is attached across all the books.
        assertEquals(1, join("author_ss", null, 1).search(all()).getResults().stream()
                .flatMap(r -> r.getRelated().stream()).map(Result::getId).distinct().count());
    }

    @Test
    void theJoinQueryCarriesTheKeysTheContextAndTheFetchSize() {
        RecordingPlatform primary = new RecordingPlatform(new EventBus());
        Result book = new Result();
        book.setId("b1");
        book.addField(new Field("author_ss", "a1", "a2"));
        primary.results.add(book);
        primary.results.add(new Result());
        RecordingPlatform secondary = new RecordingPlatform(new EventBus());
        Query query = all();
        query.setUser("reader");
        query.setCollection("books");
        query.setResultsPerPage(5);

        new JoinPlatform(primary, secondary, new JoinPredicate("author_ss", "id"), 0, new EventBus()).search(query);
        Query joinQuery = secondary.lastQuery;
        // Each key becomes its own filter on id with Optional.VALUE, which the Solr mapping
        // combines as either-or, so a document matching any one key is fetched.
        assertEquals(Set.of("a1", "a2"), joinQuery.getFilters().stream().map(f -> f.getValue().getActualAsString()).collect(Collectors.toSet()));
        assertTrue(joinQuery.getFilters().stream().allMatch(f -> f.getField().equals("id") && f.getOptional() == Filter.Optional.VALUE));
        // maxResults 0 still yields a fetch size of 10, not the 5 per page of the incoming query,
        // while user and collection are carried over.
        assertEquals(10L, joinQuery.getResultsPerPage());
        assertEquals("reader", joinQuery.getUser());
        assertEquals("books", joinQuery.getCollection());

        secondary.lastQuery = null;
        // With a null predicate the join returns the primary's two results and never queries the
        // secondary, which the reset lastQuery shows.
        assertEquals(2, new JoinPlatform(primary, secondary, null, 0, new EventBus()).search(query).getResults().size());
        assertNull(secondary.lastQuery);
    }

    @Test
    void theConfiguredJoinResolvesItsPlatformsAndPredicateFromTheSettings() throws Exception {
        SolrTestServer.baseUrl();
        ConfiguredPlatformProvider provider = RenreTiaApplication.getInstance().getInjector().getInstance(ConfiguredPlatformProvider.class);
        Platform configured = provider.get("join");
        Result book = new Result();
        book.setId("b1");
        book.addField(new Field("author_ss", "a1"));
        // recorded is a platform named in the settings and is expected to be a RecordingPlatform,
        // so results can be added to it.
        RecordingPlatform recorded = (RecordingPlatform) provider.get("recorded");
        recorded.results.add(book);
        // the secondary platform of the settings is made by the injector: the licence refuses its search
        assertThrows(SecurityException.class, () -> configured.search(all()));
        // with a secondary platform that searches, the fetch size follows max-results of the settings
        configured.setParameterValue(JoinPlatform.SECONDARY_PLATFORM, "recorded");
        configured.search(all());
        assertEquals(2L, recorded.lastQuery.getResultsPerPage());
    }
}
