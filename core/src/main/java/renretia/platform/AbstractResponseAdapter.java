package renretia.platform;

import renretia.model.Query;
import renretia.model.Response;

/**
 * Maps a native response step by step; the platform of the search is kept in {@link #platform}.
 */
public abstract class AbstractResponseAdapter<T> implements ResponseAdapter<T> {

    protected Platform platform;

    @Override
    public void map(Platform platform, Query query, Response response, T engineResponse) throws Exception {
        this.platform = platform;
        response.setQuery(query);
        response.setPlatform(platform);
        response.setHits(getHits(engineResponse));
        response.setQueryTime(getQueryTime(engineResponse));
        response.setPage(getPage(query, engineResponse));
        setResults(response, engineResponse);
        setFacets(response, engineResponse);
        setSuggestions(query, response, engineResponse);
        custom(response, engineResponse);
    }

    public abstract long getHits(T engineResponse);

    public abstract long getQueryTime(T engineResponse);

    public abstract long getPage(Query query, T engineResponse);

    public abstract void setResults(Response response, T engineResponse);

    public abstract void setFacets(Response response, T engineResponse);

    public abstract void setSuggestions(Query query, Response response, T engineResponse) throws Exception;

    public abstract void custom(Response response, T engineResponse) throws Exception;
}
