/*
 * Turns Solr suggestion results into groups of query suggestions. suggest prepares a request
 * through initialiseQuery, resolves the platform named by the source parameter, and hands both to
 * the subclass's getSuggestionStrings, which returns suggestion strings keyed by suggester or
 * field name. Each key becomes one Group, named from description or the key and titled from title
 * or that name, and each string becomes a QuerySuggestion. Subclasses may override initialiseQuery
 * to shape a different request.
 */
package renretia.search.solr.suggestions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.RenreTiaApplication;
import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.Parameter;
import renretia.model.Parameters;
import renretia.model.Query;
import renretia.model.Value;
import renretia.model.messages.Group;
import renretia.model.messages.QuerySuggestion;
import renretia.platform.Platform;
import renretia.search.QueryFactory;
import renretia.search.service.QuerySuggestionService;
import renretia.search.solr.SolrPlatform;
import renretia.search.solr.suggestions.util.SolrQuerySuggestionUtils;
import renretia.service.RenreTiaService;
import renretia.util.QueryFactoryImpl;
import renretia.util.StringUtils;

public abstract class AbstractSolrSuggestionService extends Parameters implements QuerySuggestionService, RenreTiaService {

    private static final Logger logger = LoggerFactory.getLogger(AbstractSolrSuggestionService.class);

    /**
     * Returns a map of the suggestions, with the key being the name of the suggester/fields and the list
     * is the suggestions.
     * @return - Map<String, List<String>>
     */
    public abstract Map<String, List<String>> getSuggestionStrings(SolrPlatform solrPlatform, Query query);

    /**
     * Returns null when the resolved platform is not a SolrPlatform. When any exception is thrown,
     * the catch logs it and falls through, so the result is the possibly partial list of groups
     * built so far.
     */
    public List<Group<QuerySuggestion>> suggest(Query query) {

        // The parenthesis parameter is false unless configured.
        if (!hasParameter("parenthesis")) {
            // Stored on this instance's parameters, so later calls see it as configured and the
            // getParameterBooleanValue call in initialiseQuery always finds a value.
            setParameter(new Parameter("parenthesis", false));
        }

        List<Group<QuerySuggestion>> groups = new ArrayList<>();
        try {
            Query copyOfQuery = initialiseQuery(query);

            Platform platform = getPlatform();

            if (platform instanceof SolrPlatform) {
                Map<String, List<String>> suggestionStrings = getSuggestionStrings((SolrPlatform) platform, copyOfQuery);

                for (Map.Entry<String, List<String>> entry : suggestionStrings.entrySet()) {
                    Group<QuerySuggestion> suggestions = new Group<>();
                    // A description, if set, gives every group the same name, so with several
                    // suggesters all groups share it; without one, the map key is used.
                    if (hasParameter("description")) {
                        suggestions.setName(getParameterStringValue("description"));
                    } else {
                        suggestions.setName(entry.getKey());
                    }
                    // Without a title parameter the title mirrors the name chosen just above,
                    // which is why the name is set first.
                    if (hasParameter("title")) {
                        setSuggestionsGroupTitle(suggestions, entry.getKey());
                    } else {
                        suggestions.setTitle(suggestions.getName());
                    }

                    for (String s : entry.getValue()) {
                        suggestions.addValue(createQuerySuggestion(s));
                    }

                    groups.add(suggestions);
                }
            } else {
                logger.error("Platform does not implement Solr suggestions (not a Solr platform)");
                return null;
            }
        } catch (Exception e) {
            logger.error("Failed to get suggestions", e);
        }

        return groups;
    }

    protected Query initialiseQuery(Query query) {
        Value queryValue = query.getValue();
        QueryFactory queryFactory = new QueryFactoryImpl();
        // Suggest parameters are added to the object returned by clone, not to the caller's query.
        Query copyOfQuery = queryFactory.clone(query);

        copyOfQuery.addCustomParameter("suggest", "true");
        // Example: a query value of foo gives suggest.q=(foo) when parenthesis is true and
        // suggest.q=foo otherwise.
        if (getParameterBooleanValue("parenthesis")) {
            copyOfQuery.addCustomParameter("suggest.q", "(" + queryValue.getActualAsString() + ")");
        } else {
            copyOfQuery.addCustomParameter("suggest.q", queryValue.getActualAsString());
        }

        if (hasParameter("custom")) {
            SolrQuerySuggestionUtils.addCustomParameter(copyOfQuery, getParameterStringValue("custom"));
        }
        copyOfQuery.setFacetsEnabled(false);

        logger.trace("Query passed to Solr Query Suggestion Service - Actual: {}, Display: {}",
                copyOfQuery.getValue().getActualAsString(), copyOfQuery.getValue().getDisplay());

        return copyOfQuery;
    }

    private Platform getPlatform() {

        // The provider is fetched from the application injector on every call, and the platform id
        // comes from the source parameter.
        ConfiguredPlatformProvider platformProvider = RenreTiaApplication.getInstance().getInjector().getInstance(ConfiguredPlatformProvider.class);
        String platformId = getParameterStringValue("source");

        return  platformProvider.get(platformId);

    }

    /**
     * Label and value are both the raw suggestion string. The attached query displays the label
     * but carries StringUtils.quote of the value as its actual value.
     */
    private QuerySuggestion<String> createQuerySuggestion(String suggestion) {

        QuerySuggestion<String> querySuggestion = new QuerySuggestion<>();
        querySuggestion.setLabel(suggestion);
        querySuggestion.setValue(suggestion);

        Query query = new Query();
        Value value = new Value();
        value.setDisplay(querySuggestion.getLabel());
        value.setActual(StringUtils.quote(querySuggestion.getValue()));
        query.setValue(value);

        logger.trace("Solr Suggestion Service query - Actual: {}, Display: {}", query.getValue().getActualAsString(), query.getValue().getDisplay());

        querySuggestion.setQuery(query);

        return querySuggestion;
    }

    /**
     * The title parameter is either one literal title, used as is when it contains no comma, or a
     * comma-separated list of key=title mappings matched against the group name.
     */
    private void setSuggestionsGroupTitle(Group<QuerySuggestion> suggestions, String suggestionsGroupName) {
        String[] titles = getParameterStringValue("title").split(",");
        // If we have several title mappings
        if (titles.length > 1) {
            for (String title : titles) {
                // Example: title a=Alpha,b=Beta gives group b the title Beta, while group c finds
                // no match and falls back to its own name c. Entries that do not split into
                // exactly two parts, such as a=b=c, are skipped, and the first match wins.
                String[] titleMapping = title.split("=");
                // If the mapping's key matches the name of this group
                if (titleMapping.length == 2 && titleMapping[0].equals(suggestionsGroupName)) {
                    suggestions.setTitle(titleMapping[1]);
                    break;
                }
            }

            // If we haven't yet set the title, or have encountered a problem. Set the title as the group name (suggester/field)
            if ((suggestions.getTitle() == null) || (suggestions.getTitle().isEmpty())) {
                suggestions.setTitle(suggestionsGroupName);
            }

        } else {
            // With a single entry the whole value becomes the title, so test_dictionary=Dictionary
            // Names is used verbatim, mapping text included.
            suggestions.setTitle(getParameterStringValue("title"));
        }
    }

}
