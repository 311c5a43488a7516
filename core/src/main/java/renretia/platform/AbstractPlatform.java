package renretia.platform;

import com.google.common.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Parameters;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.messages.QuerySuggestion;
import renretia.util.QueryFactoryImpl;

/**
 * Base of the platforms: parameters, the event bus, and the checks done around searching and
 * storing.
 */
public abstract class AbstractPlatform extends Parameters implements Platform {

    private static final Logger logger = LoggerFactory.getLogger(AbstractPlatform.class);

    protected EventBus eventBus;

    protected AbstractPlatform(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    /**
     * Gives the response its query and platform. With a suggestion, the query is searched again
     * with the suggested text and that response, marked with the auto-corrected suggestion, is
     * returned instead.
     */
    protected Response validate(Query query, Response response, String suggestion) throws PlatformException {
        response.setQuery(query);
        response.setPlatform(this);
        // Without a suggestion, or with one equal to the query text, the response is returned as
        // it is. Otherwise the same text would be searched a second time.
        if (suggestion == null || suggestion.equals(query.getValue().getActualAsString())) {
            return response;
        }
        logger.debug("Searching again with the suggestion {}", suggestion);
        // The query is cloned so that setting the suggestion leaves the caller's query unchanged.
        // The first response is then dropped.
        Query corrected = new QueryFactoryImpl().clone(query);
        corrected.setValue(suggestion);
        // A PlatformException from this second search reaches the caller.
        Response correctedResponse = search(corrected);
        QuerySuggestion<String> querySuggestion = new QuerySuggestion<>();
        querySuggestion.setType("spelling");
        querySuggestion.setLabel(suggestion);
        querySuggestion.setValue(suggestion);
        querySuggestion.setAutoCorrected(true);
        querySuggestion.setQuery(corrected);
        correctedResponse.addMessage(querySuggestion);
        return correctedResponse;
    }

    /**
     * Refuses to store into a read-only platform.
     */
    protected void prepareForStoring() throws PlatformException {
        // Subclasses call this before storing. A read-only platform fails with
        // INVALID_CONFIGURATION, and the reason is carried in the cause.
        if (isReadOnly()) {
            throw new PlatformException(PlatformException.Type.INVALID_CONFIGURATION, this,
                    new UnsupportedOperationException("The platform is read-only"));
        }
    }
}
