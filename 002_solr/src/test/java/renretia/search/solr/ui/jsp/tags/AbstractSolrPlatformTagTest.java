/*
 * Checks the solr.tld descriptor, then runs the platform tag against a mock page context on three
 * stored documents. It checks that the tag copies its request method onto the platform and puts
 * the response in page scope under the var name.
 */
package renretia.search.solr.ui.jsp.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static renretia.search.solr.SolrTestServer.content;

import javax.servlet.jsp.PageContext;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockPageContext;

import renretia.model.Query;
import renretia.model.Response;
import renretia.search.solr.HttpSolrPlatform;
import renretia.search.solr.SolrTestServer;
import renretia.search.solr.TagLibrary;

class AbstractSolrPlatformTagTest {

    @Test
    void theTagSetsThePlatformsParametersAndPutsTheResponseInPageScope() throws Exception {
        TagLibrary.assertUsable("/META-INF/solr.tld");
        HttpSolrPlatform platform = SolrTestServer.platform("docs");
        // Two fruit documents and one car, so grouped hits (2) differ from the document count (3).
        platform.store(content("1", "category_s", "fruit"), content("2", "category_s", "fruit"), content("3", "category_s", "car"));
        Query query = new Query();
        query.setValue("*:*");

        PageContext page = new MockPageContext();
        AbstractSolrPlatformTag tag = new AbstractSolrPlatformTag();
        tag.setPlatform(platform);
        tag.setQuery(query);
        tag.setVar("response");
        tag.setGroupField("category_s");
        tag.setRequestMethod("GET");
        tag.setJspContext(page);
        // doTag is called directly; the mock page context is the only container the tag gets.
        tag.doTag();

        assertEquals("GET", platform.getParameterStringValue(HttpSolrPlatform.REQUEST_METHOD));
        // grouped by category, the hits are the groups
        assertEquals(2L, ((Response) page.getAttribute("response", PageContext.PAGE_SCOPE)).getHits().getActual());
    }
}
