package renretia.search.solr.suggestions;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Query;
import renretia.search.solr.SolrPlatform;
import renretia.search.solr.suggestions.util.SolrQuerySuggestionUtils;
import renretia.util.QueryFactoryImpl;

/**
 * This query service suggests terms rather than queries by engaging the terms component. By default, it
 * suggests for the default search request handler. If you want to configure it to use a specific search
 * request handler, you could do this via the custom parameter qt[my_request_handler].
 * <p>
 *     Further documentation on the terms component can be <a href="https://wiki.apache.org/solr/TermsComponent">found here</a>.
 * </p>
 *
 * <b>Configuration Parameters</b> - Example <pre>suggestions="SolrQueryTermsService"&gt;&lt;parameter name="source"
 * value="Solr"/&gt;&lt;/suggestions&gt;</pre>.
 *
 * <ul>
 *     <li><b>source</b> - This is the name of a Solr platform registered within your Renretia. Excluding this will use the default platform.
 *     </li>
 *     <li><b>term-fields</b> - The fields which you wish to use for term suggestions, this is mandatory for this type of service. Example <pre>suggestions="SolrQueryTermsService"&gt;&lt;parameter name="term-fields" value="content"/&gt;&lt;/suggestions&gt;</pre>.
 *     <ul>
 *         <li>You may choose to add custom request parameters <pre>suggestions="SolrQueryTermsService"&gt;&lt;parameter name="custom" value="qt[my_request_handler]"/&gt;&lt;parameter name="term-fields" value="content"/&gt;&lt;/suggestions&gt;</pre>.
 *         </li>
 *     </ul>
 *     </li>
 * </ul>
 */
public class SolrQueryTermsService extends AbstractSolrSuggestionService {

    private static final Logger logger = LoggerFactory.getLogger(SolrQueryTermsService.class);

    public static final String TERM_FIELDS = "term-fields";

    @Override
    public Map<String, List<String>> getSuggestionStrings(SolrPlatform solrPlatform, Query query) {
        return solrPlatform.terms(query);
    }

    /**
     * Builds a terms-component request instead of a suggest one, so the base class's suggest.q
     * handling is replaced entirely.
     */
    @Override
    protected Query initialiseQuery(Query query) {
        QueryFactoryImpl queryFactory = new QueryFactoryImpl();
        Query termQuery = queryFactory.clone(query);

        // The main query is blanked and zero results requested, leaving only the terms section of
        // the response of interest.
        termQuery.setValue("");
        termQuery.setMaxResults(0L);
        termQuery.setResultsPerPage(0L);
        termQuery.setFacetsEnabled(false);

        // Add our parameters
        termQuery.addCustomParameter("terms", "true");
        // The prefix is lower-cased, so matching assumes the terms were indexed in lower case; for
        // example "Sol" becomes "sol".
        termQuery.addCustomParameter("terms.prefix", query.getValue().getActualAsString().toLowerCase());

        // Sort by count to return the most frequent terms first
        termQuery.addCustomParameter("terms.sort", "count");

        // Each comma-separated field adds its own terms.fl value, e.g. "title,body" sends terms.fl
        // twice.
        if (!getParameterStringValue(TERM_FIELDS).isEmpty()) {
            termQuery.setFields(getParameterStringValue(TERM_FIELDS));
            for (String field : getParameterStringValue(TERM_FIELDS).split(",")) {
                termQuery.addCustomParameter("terms.fl", field);
            }
        } else {
            // Without term fields the request is still returned and sent, only logged.
            logger.error("No term fields were provided in the suggestions configuration.");
        }

        // Unlike the base class this checks for an empty string rather than hasParameter.
        if (!getParameterStringValue("custom").isEmpty()) {
            SolrQuerySuggestionUtils.addCustomParameter(termQuery, getParameterStringValue("custom"));
        }

        return termQuery;
    }
}
