package renretia.model.messages;

import renretia.model.Query;

/**
 * A suggested query, such as a spelling correction or a completion of the typed text.
 */
public class QuerySuggestion<T> extends Message<T> {

    /**
     * The suggested query itself, kept apart from the message value and label.
     */
    private Query query;
    private boolean autoCorrected;

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public boolean isAutoCorrected() {
        return autoCorrected;
    }

    public void setAutoCorrected(boolean autoCorrected) {
        this.autoCorrected = autoCorrected;
    }
}
