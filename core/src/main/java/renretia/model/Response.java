/*
 * Gathers what a platform returns for a query: the query and platform themselves, the hit count,
 * timing, page, results, facets by id and messages. Every collection starts empty and is handed
 * out live, so the add methods and the returned lists and maps are equally ways to fill the
 * response.
 */
package renretia.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import renretia.model.messages.Message;
import renretia.platform.Platform;

/**
 * The response to a query: hits, results, facets and messages.
 */
public class Response {

    private Query query;
    private Platform platform;
    /**
     * Starts as a boxed zero, so a response without hits still reads 0.
     */
    private Value hits = new Value(0L);
    private long queryTime;
    private long page;
    private final List<Result> results = new ArrayList<>();
    private final Map<String, Facet> facets = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public Value getHits() {
        return hits;
    }

    public void setHits(long hits) {
        // The count is boxed into a Long inside a new Value, which replaces the old Value rather
        // than changing it.
        this.hits = new Value(hits);
    }

    public long getQueryTime() {
        return queryTime;
    }

    public void setQueryTime(long queryTime) {
        this.queryTime = queryTime;
    }

    public long getPage() {
        return page;
    }

    public void setPage(long page) {
        this.page = page;
    }

    public List<Result> getResults() {
        return results;
    }

    public void addResult(Result result) {
        results.add(result);
    }

    /**
     * @return the facets keyed by id; changes to the map change the response
     */
    public Map<String, Facet> getFacets() {
        return facets;
    }

    public Facet getFacet(String id) {
        return facets.get(id);
    }

    public void addFacet(Facet facet) {
        // Keyed by the facet's id at the time it is added; a later facet with the same id replaces
        // the earlier one in its original position.
        facets.put(facet.getId(), facet);
    }

    public boolean hasMessages() {
        return !messages.isEmpty();
    }

    public void addMessage(Message message) {
        messages.add(message);
    }

    /**
     * @return the messages of the given types, or null when there are none
     */
    public List<Message> getMessages(String... types) {
        List<String> wanted = Arrays.asList(types);
        // Keeps the messages in the order they were added, each matched by equals on its type
        // against the given types.
        List<Message> found = messages.stream().filter(m -> wanted.contains(m.getType())).collect(Collectors.toList());
        return found.isEmpty() ? null : found;
    }
}
