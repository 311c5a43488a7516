package renretia.platform;

import renretia.model.Query;

/**
 * Maps a query to the native request of a platform.
 */
public interface QueryAdapter<T> {

    /**
     * Builds the native request of the given platform from the query.
     */
    T map(Platform platform, Query query);
}
