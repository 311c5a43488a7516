/*
 * Read-only platform for tests: search records the incoming query in lastQuery and answers with a
 * new Response holding each Result currently in the public results list, which tests fill
 * beforehand.
 */
package renretia.search.relational;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;
import renretia.platform.AbstractPlatform;

/**
 * Test platform: answers every query with the results it was given and keeps the last query.
 */
public class RecordingPlatform extends AbstractPlatform {

    public final List<Result> results = new ArrayList<>();
    public Query lastQuery;

    @Inject
    public RecordingPlatform(EventBus eventBus) {
        super(eventBus);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Response search(Query query) {
        // Set before the response is built, so it is recorded even when results is empty.
        lastQuery = query;
        Response response = new Response();
        results.forEach(response::addResult);
        return response;
    }
}
