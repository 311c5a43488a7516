package renretia.search;

import renretia.model.Query;

/**
 * Copies queries and renders them as URL parameters.
 */
public interface QueryFactory {

    /**
     * Returns a copy. Changing the copy leaves the given query as it is.
     */
    Query clone(Query query);

    /**
     * @return a copy of the query put back on the first page
     */
    Query cloneAndReset(Query query);

    String getQueryURL(Query query);
}
