package renretia.search.solr.suggestions;

import java.util.List;
import java.util.Map;

import renretia.model.Query;
import renretia.search.solr.SolrPlatform;

/**
 * This plugin retrieves query suggestions through the suggest support of the configured Solr platform.
 * <p>
 * <u>Properties</u>
 * <ul>
 *     <li><b>source</b> - This is the name of a Solr platform registered within your Renretia. Excluding this will use the default platform.
 *     </li>
 * </ul>
 */
public class SolrQuerySuggestionService extends AbstractSolrSuggestionService {

    @Override
    public Map<String, List<String>> getSuggestionStrings(SolrPlatform solrPlatform, Query query) {
         // Delegates to the platform's own suggest support; the map keys become the group names.
         return solrPlatform.suggest(query);
    }

}
