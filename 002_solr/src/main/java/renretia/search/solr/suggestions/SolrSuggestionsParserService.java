package renretia.search.solr.suggestions;

import java.util.List;
import java.util.Map;

import renretia.model.Query;
import renretia.search.solr.SolrPlatform;
import renretia.search.solr.suggestions.util.SolrSuggestionsRetriever;

/**
 * This is a query service for parsing the results of a Solr suggesters handler (/suggest).
 *
 *<p>
 *     The response should have a sibling where the name of that sibling == the name
 *     of the suggester e.g.
 *     <pre>
 *         &lt;lst name="suggest"&gt;
 *                         &lt;lst name="mySuggester"&gt;
 *         </pre>
 *
 *         <ul>
 *         <li><b>custom</b> - Allows the addition of custom query parameters to Solr for configuring how the
 *         suggestions are queried, separated by &amp; and written as name[value].
 *         <pre><b>Example Configuration</b> -
 *             suggestions="SolrSuggestionsParserService"&gt;
 *             &lt;parameter name="source" value="Solr"/&gt;
 *             &lt;parameter name="description" value="Test Dictionary"/&gt;
 *             &lt;parameter name="title" value="test_dictionary=Dictionary Names"/&gt;
 *             &lt;parameter name="suggester" value="myLocalSuggester"/&gt;
 *             &lt;parameter name="custom" value="suggest.count[5]"/&gt;
 *         &lt;/suggestions&gt;</pre></li>
 *         <li><b>suggester</b> - A comma delimited string naming one or more Solr suggesters to query.
 *         The suggestions of each suggester are presented as a group.</li>
 *         <li><b>source</b> - This is the name of a Solr platform registered within your Renretia.
 *         Excluding this will use the default platform.</li></ul>
 *         </p>
 *
 */
public class SolrSuggestionsParserService extends AbstractSolrSuggestionService {

    public static final String SUGGESTER = "suggester";


    /**
     * Sends the request to the platform's query URL with the configured suggesters appended,
     * bypassing the platform's own suggest call.
     */
    @Override
    public Map<String, List<String>> getSuggestionStrings(SolrPlatform solrPlatform, Query query) {

        // Adds our platform query string
        String suggestionsUrl = solrPlatform.queryUrl(query);

        // An empty suggester parameter sends no suggest.dictionary and, since parse only looks up
        // configured names, returns an empty map.
        return new SolrSuggestionsRetriever(solrPlatform, getParameterStringValue(SUGGESTER)).query(query, suggestionsUrl);

    }
}
