package renretia.platform;

import renretia.model.Query;
import renretia.model.Response;

/**
 * A search platform: it answers queries and is configured through named parameters.
 */
public interface Platform {

    /**
     * Searches the platform. Failures come as PlatformException.
     */
    Response search(Query query) throws PlatformException;

    /**
     * AbstractPlatform refuses to store into a platform for which this is true.
     */
    boolean isReadOnly();

    boolean hasParameter(String name);

    Object getParameterValue(String name);

    String getParameterStringValue(String name);

    boolean getParameterBooleanValue(String name);

    void setParameterValue(String name, Object value);
}
