package renretia.search.relational.processors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import renretia.model.Response;
import renretia.model.Result;
import renretia.search.processors.AbstractHttpAwareProcessor;

/**
 * Collects results a given number of related hops below the top level and exposes them to the view
 * as a request attribute.
 */
public class AggregateRelatedResults extends AbstractHttpAwareProcessor<Response> {

    public static final String PARAM_VAR = "var";
    public static final String PARAM_LEVEL = "level";

    private int targetLevel;

    @Override
    public void init() {
        // A missing level means 0, so the top-level results themselves are stored.
        targetLevel = (hasParameter( PARAM_LEVEL )) ? getParameterIntegerValue( PARAM_LEVEL ) : 0;
    }

    /**
     * This processor collects the results found the number of steps given by the parameter called "level" down the
     * related results, and stores them as a request attribute named by the parameter called "var". By default, the
     * level will be 0 (i.e. the top-level results themselves are stored).
     * @param response The current response object.
     * @return The current response object.
     */
    @Override
    public Response change(final Response response) {
        Collection<Result> aggregated = response.getResults();
        // Stops early once a level is empty. Each level is de-duplicated through a set, so
        // iteration order past level 0 is not preserved.
        for (int level = 1; (level <= targetLevel) && !aggregated.isEmpty(); ++level) {
            aggregated = getRelated( aggregated );
        }

        // The result is copied into a list, so the view sees a snapshot rather than the response's
        // own collection.
        getHttpRequest().setAttribute( getParameterStringValue( PARAM_VAR ), new ArrayList<Result>( aggregated ) );

        return response;
    }

    private Set<Result> getRelated(final Collection<Result> results) {
        final Set<Result> aggregated = new HashSet();
        for (final Result res : results) {
            aggregated.addAll( res.getRelated() );
        }
        return aggregated;
    }
}
