package renretia.platform;

import renretia.model.Query;
import renretia.model.Response;

/**
 * Maps the native response of a platform into a response.
 */
public interface ResponseAdapter<T> {

    /**
     * Fills the given response from the engine's native response rather than returning a new one.
     */
    void map(Platform platform, Query query, Response response, T engineResponse) throws Exception;
}
