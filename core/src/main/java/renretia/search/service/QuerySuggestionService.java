package renretia.search.service;

import java.util.List;

import renretia.model.Query;
import renretia.model.messages.Group;
import renretia.model.messages.QuerySuggestion;

/**
 * Suggests queries for what has been typed, in groups.
 */
public interface QuerySuggestionService {

    /**
     * Returns the suggestion groups for the typed text of the query.
     */
    List<Group<QuerySuggestion>> suggest(Query query);
}
