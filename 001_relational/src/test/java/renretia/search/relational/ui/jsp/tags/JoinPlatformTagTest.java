/*
 * Runs JoinPlatformTag against a MockPageContext after checking the relational tag library
 * descriptor, joining books to authors through authors_s split on ";" and matched against id, and
 * expects the response in page scope under the var name.
 */
package renretia.search.relational.ui.jsp.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import javax.servlet.jsp.PageContext;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockPageContext;

import renretia.model.Response;
import renretia.search.relational.join.JoinPlatformTest;
import renretia.search.solr.TagLibrary;

class JoinPlatformTagTest {

    @Test
    void theTagSearchesThroughTheJoinAndPutsTheResponseInPageScope() throws Exception {
        TagLibrary.assertUsable("/META-INF/relational.tld");
        // Called directly because this class has no @BeforeAll; it fills the static books and
        // authors the tag is given.
        JoinPlatformTest.store();
        PageContext page = new MockPageContext();
        JoinPlatformTag tag = new JoinPlatformTag();
        tag.setPrimaryPlatform(JoinPlatformTest.books);
        tag.setSecondaryPlatform(JoinPlatformTest.authors);
        tag.setPrimaryJoinField("authors_s");
        tag.setPrimaryJoinFieldSeparator(";");
        tag.setSecondaryJoinField("id");
        tag.setQuery(JoinPlatformTest.all());
        tag.setVar("joined");
        tag.setJspContext(page);
        tag.doTag();

        Response response = (Response) page.getAttribute("joined", PageContext.PAGE_SCOPE);
        assertEquals(Set.of("a1", "a3"), JoinPlatformTest.related(response).get("b1"));
    }
}
