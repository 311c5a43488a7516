/*
 * Runs as a plain main method rather than a test, against the docs core of the test Solr; the
 * three stored documents all mention dogs in their titles and carry a category_s of pets or work
 * for the facet to count.
 */
package renretia.search.solr;

import static renretia.search.solr.SolrTestServer.content;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;

/**
 * The README's example: starts the Solr of the tests, stores a few documents through the
 * platform, searches them with a field facet, prints the results and the facet counts, and stops.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The finally stops the test Solr even when storing or searching throws.
        try {
            HttpSolrPlatform platform = SolrTestServer.platform("docs");
            platform.store(content("1", "title", "Cats and dogs", "category_s", "pets"),
                    content("2", "title", "Dogs only", "category_s", "pets"),
                    content("3", "title", "Dogs at work", "category_s", "work"));

            Query query = new Query();
            query.setValue("dogs");
            query.setFacets("category_s");
            Response response = platform.search(query);

            System.out.println("Hits: " + response.getHits().getActual());
            for (Result result : response.getResults()) {
                // Every stored document has a title, so each result has one to print.
                System.out.println("  " + result.getId() + ": " + result.getFields().get("title").getValue().getActual());
            }
            for (Facet facet : response.getFacets().values()) {
                System.out.println("Facet " + facet.getId() + ":");
                for (FacetFilter filter : facet.getFilters()) {
                    // The facet value is printed by its display text next to its count.
                    System.out.println("  " + filter.getValue().getDisplay() + " (" + filter.getCount() + ")");
                }
            }
        } finally {
            SolrTestServer.stop();
        }
    }
}
