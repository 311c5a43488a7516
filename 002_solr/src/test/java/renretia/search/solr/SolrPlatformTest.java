package renretia.search.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import renretia.model.Query;
import renretia.model.Response;

class SolrPlatformTest {

    @Test
    void storedDocumentsAreFound() throws Exception {
        HttpSolrPlatform platform = SolrTestServer.platform("docs");
        platform.store(SolrTestServer.content("1", "title", "Cats and dogs", "category_s", "pets"),
                SolrTestServer.content("2", "title", "Dogs only", "category_s", "pets"));
        Query query = new Query();
        query.setValue("dogs");
        Response response = platform.search(query);
        assertEquals(2L, response.getHits().getActual());
    }
}
