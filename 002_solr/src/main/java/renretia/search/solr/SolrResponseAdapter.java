/*
 * Converts a SolrJ QueryResponse into the platform-neutral Response. When the groupField platform
 * parameter is non-empty and Solr returned groups, hits, paging and results follow the first group
 * command, and each group becomes one Result with its documents as related results; otherwise the
 * flat document list is used. Each document becomes a Result field by field, dispatched on the
 * Java type of each field's first value and merged with any highlighting for its id. Facets and
 * stats are delegated to the legacy and JSON facet adapters, and a collated spellcheck becomes a
 * query suggestion. Clustering output is attached as a message group that points back at results
 * already in the response.
 */
package renretia.search.solr;

import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.solr.client.solrj.response.Cluster;
import org.apache.solr.client.solrj.response.ClusteringResponse;
import org.apache.solr.client.solrj.response.Group;
import org.apache.solr.client.solrj.response.GroupCommand;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Field;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;
import renretia.model.Value;
import renretia.model.messages.QuerySuggestion;
import renretia.platform.AbstractResponseAdapter;
import renretia.search.QueryFactory;
import renretia.search.solr.facet.json.SolrJsonFacetAdapter;
import renretia.search.solr.facet.legacy.SolrLegacyFacetAdapter;
import renretia.util.HighlightingUtils;

public class SolrResponseAdapter extends AbstractResponseAdapter<QueryResponse> {

    private static final Logger logger = LoggerFactory.getLogger(SolrResponseAdapter.class);

    public final static String FACET_QUERIES = "FACET_QUERIES";
    /**
     * Splits a facet query such as price:[0 TO 10] at its first colon into the field (group 1,
     * price) and the remainder (group 2); the field part must be non-empty and contain no colon.
     */
    public static final Pattern FACET_QUERY_PATTERN = Pattern.compile("([^:]+):([^$]+)");
    private static final String SCORE_FIELD = "score";

    public static final String QUERY_FACET_PREFIX = "fq_";
    /**
     * Pattern for Solr's date form with a literal T and Z. The Z is quoted, so no offset is
     * written or parsed and the formatter's own time zone applies.
     */
    public static final SimpleDateFormat SOLR_RANGE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * CLUSTERS labels the outer group, and CLUSTER labels each inner group and is also the field
     * name added to clustered results.
     */
    static final String CLUSTERS = "clusters";
    static final String CLUSTER = "cluster";

    /**
     * Used only to copy the query for a spelling suggestion.
     */
    @Inject
    private QueryFactory queryFactory;

    @Override
    public long getHits(QueryResponse engineResponse) {
        // In grouped mode, hits is the group count that group.ngroups supplies, while the logged
        // matches value counts matching documents. In flat mode with no result list, hits is 0.
        if (isGrouping() && hasGroupResponse(engineResponse)) {
            logger.debug("Found {} groups", getGroupResponse(engineResponse).getMatches());
            return getGroupResponse(engineResponse).getNGroups();
        } else if (engineResponse.getResults() != null) {
            return engineResponse.getResults().getNumFound();
        } else {
            return 0;
        }
    }

    private boolean isGrouping() {
        // An empty groupField counts as not grouping, even though SolrQueryAdapter checks only
        // that the parameter is present.
        return platform.hasParameter("groupField") && platform.getParameterStringValue("groupField").length() > 0;
    }

    private boolean hasGroupResponse(QueryResponse engineResponse) {
        // A null response, or one with no group commands, falls back to flat handling.
        return engineResponse != null
            && engineResponse.getGroupResponse() != null
            && engineResponse.getGroupResponse().getValues().size() > 0;
    }

    private GroupCommand getGroupResponse(QueryResponse engineResponse) {
        // Only the first group command is read; SolrQueryAdapter sets a single group.field.
        return engineResponse.getGroupResponse().getValues().get(0);
    }

    @Override
    public long getQueryTime(QueryResponse engineResponse) {
        return engineResponse.getElapsedTime();
    }

    @Override
    public long getPage(Query query, QueryResponse engineResponse) {
        // Grouped paging returns the query's own page. Flat paging is start divided by page size
        // plus one, so start 20 with 10 per page gives 3, and through integer division start 25
        // also gives 3. A zero page size or missing results gives 0.
        if (isGrouping() && hasGroupResponse(engineResponse)) {
            return query.getPage();
        } else if (engineResponse.getResults() != null && query.getResultsPerPage() > 0) {
            return engineResponse.getResults().getStart() / query.getResultsPerPage() + 1;
        } else {
            return 0L;
        }
    }

    @Override
    public void setResults(Response response, QueryResponse engineResponse) {
        // Each group becomes a Result whose id is the group value, with the fields field, name and
        // hits. Every member document's fields are cloned onto it, and the document is also kept
        // as a related result.
        if (isGrouping() && hasGroupResponse(engineResponse)) {
            GroupCommand group = getGroupResponse(engineResponse);
            for (Group g : group.getValues()) {

                Result result = new Result();
                result.addField(new Field("field", group.getName()));
                result.addField(new Field("name", g.getGroupValue()));
                result.addField(new Field("hits", g.getResult().getNumFound()));

                result.setId(g.getGroupValue());

                for (SolrDocument doc : g.getResult()) {
                    Result related = processResult(engineResponse, doc);

                    for (Field relatedField : related.getFields().values()) {
                        result.addField(relatedField.clone());
                    }

                    result.addRelated(related);
                }

                response.addResult(result);
            }
        } else if (engineResponse.getResults() != null) {
            for (SolrDocument doc : engineResponse.getResults()) {
                response.addResult(processResult(engineResponse, doc));
            }
        }
    }

    /**
     * Builds one Result from a document. The id comes from the platform's resultIDField; when that
     * field is missing or null the id stays empty, and highlighting is then looked up under the
     * empty key.
     */
    private Result processResult(QueryResponse engineResponse, SolrDocument doc) {

        Result result = new Result();
        String idField = platform.getParameterStringValue("resultIDField");
        String id = "";

        if (doc.getFieldNames().contains(idField) && doc.getFieldValue(idField) != null) {
            id = doc.getFieldValue(idField).toString();
            result.setId(id);
        }
        result.setPlatform(platform);

        // Set Solr score, which is a special field
        if (doc.getFieldNames().contains(SCORE_FIELD)) {
            // A Float score is used as is; any other score value is unboxed as an Integer.
            result.setScore(doc.getFieldValue(SCORE_FIELD) instanceof Float ? ((Float) doc.getFieldValue(SCORE_FIELD)).floatValue() : (int) doc.getFieldValue(SCORE_FIELD));
        }

        for (String fieldName : doc.getFieldNames()) {
            boolean isMultiValued = doc.getFieldValue(fieldName) instanceof Collection;

            // The class of the first value decides the mapping for the whole field, and a field
            // whose first value is null is handled as a String.
            Class clazz = doc.getFirstValue(fieldName) != null ? doc.getFirstValue(fieldName).getClass() : String.class;
            Object v = doc.getFieldValue(fieldName);

            if (clazz == String.class) {
                if (isMultiValued) {
                    // Multi-valued text that has highlights for this id and field yields two
                    // fields from HighlightingUtils instead of the raw values: one holding
                    // snippets and one holding highlighted values.
                    if (engineResponse.getHighlighting() != null && engineResponse.getHighlighting().containsKey(id) && engineResponse.getHighlighting().get(id).containsKey(fieldName)) {
                        List<String> highlights = engineResponse.getHighlighting().get(id).get(fieldName);
                        List<String> values = (List) doc.getFieldValues(fieldName);
                        result.addField(HighlightingUtils.createHighlightSnippetField(highlights, fieldName));
                        result.addField(HighlightingUtils.createHighlightedField(highlights, values, fieldName));
                    } else {
                        Collection<String> values = (Collection) doc.getFieldValues(fieldName);
                        result.addField(new Field(fieldName, values.toArray(new String[values.size()])));
                    }
                } else {
                    if (engineResponse.getHighlighting() != null && engineResponse.getHighlighting().containsKey(id) && engineResponse.getHighlighting().get(id).containsKey(fieldName)) {
                        StringBuffer buf = new StringBuffer();
                        Iterator<String> highlighting = engineResponse.getHighlighting().get(id)
                                .get(fieldName).iterator();

                        // Snippets are joined with "..." between them, so snippets a and b give
                        // a...b. The field keeps the raw string and the joined highlight together
                        // in one Value.
                        while (highlighting.hasNext()) {
                            buf.append(highlighting.next());
                            if (highlighting.hasNext()) {
                                buf.append("...");
                            }
                        }

                        result.addField(new Field(fieldName, new Value((String) v, buf.toString())));
                    } else {
                        result.addField(new Field(fieldName, (String) v));
                    }
                }
            } else if (clazz == Integer.class) {
                if (isMultiValued) {
                    Collection<Integer> values = (Collection) doc.getFieldValues(fieldName);
                    result.addField(new Field(fieldName, values.toArray(new Integer[values.size()])));
                } else {
                    result.addField(new Field(fieldName, (Integer) v));
                }
            } else if (clazz == Long.class) {
                if (isMultiValued) {
                    Collection<Long> values = (Collection) doc.getFieldValues(fieldName);
                    result.addField(new Field(fieldName, values.toArray(new Long[values.size()])));
                } else {
                    result.addField(new Field(fieldName, (Long) v));
                }
            } else if (clazz == Date.class) {
                if (isMultiValued) {
                    Collection<Date> values = (Collection) doc.getFieldValues(fieldName);
                    result.addField(new Field(fieldName, values.toArray(new Date[values.size()])));
                } else {
                    result.addField(new Field(fieldName, (Date) v));
                }
            } else if (clazz == Float.class) {
                if (isMultiValued) {
                    Collection<Float> values = (Collection) doc.getFieldValues(fieldName);
                    result.addField(new Field(fieldName, values.toArray(new Float[values.size()])));
                } else {
                    result.addField(new Field(fieldName, (Float) v));
                }
            } else if (clazz == Boolean.class) {
                if (isMultiValued) {
                    Collection<Boolean> values = (Collection) doc.getFieldValues(fieldName);
                    result.addField(new Field(fieldName, values.toArray(new Boolean[values.size()])));
                } else {
                    result.addField(new Field(fieldName, (Boolean) v));
                }
            } else if (clazz == Double.class) {
                if (isMultiValued) {
                    Collection<Double> values = (Collection) doc.getFieldValues(fieldName);
                    result.addField(new Field(fieldName, values.toArray(new Double[values.size()])));
                } else {
                    result.addField(new Field(fieldName, (Double) v));
                }
            } else if (clazz == byte[].class) {
                // Binary values are returned as Base64 text, one string per element for
                // multi-valued fields.
                if (isMultiValued) {
                    Collection<byte[]> valuesBytes = (Collection) doc.getFieldValues(fieldName);
                    List<String> values = new ArrayList<>();
                    for(byte[] b : valuesBytes) {
                        values.add(Base64.getEncoder().encodeToString(b));
                    }

                    result.addField(new Field(fieldName, values.toArray(new String[values.size()])));
                } else {
                    result.addField(new Field(fieldName, Base64.getEncoder().encodeToString((byte[]) v)));
                }
            } else {
                // Unknown types fall back to toString, for each element of a multi-valued field too.
                if (isMultiValued) {
                    Collection<Object> values = doc.getFieldValues(fieldName);
                    result.addField(new Field(fieldName, values.stream().map(Object::toString).toArray(String[]::new)));
                } else {
                    result.addField(new Field(fieldName, v.toString()));
                }
            }
        }

        // Handle any leftover highlight fields that are not present in the document
        if (engineResponse.getHighlighting() != null && engineResponse.getHighlighting().containsKey(id)) {
            // Highlighted fields that the document itself did not return are still added, holding
            // only the joined snippets as a plain string.
            for (Map.Entry<String, List<String>> highlighting : engineResponse.getHighlighting().get(id).entrySet()) {
                if (!doc.getFieldNames().contains(highlighting.getKey())) {
                    StringBuffer buf = new StringBuffer();
                    Iterator<String> h = engineResponse.getHighlighting().get(id)
                            .get(highlighting.getKey()).iterator();
                    while (h.hasNext()) {
                        buf.append(h.next());
                        if (h.hasNext()) {
                            buf.append("...");
                        }
                    }

                    result.addField(new Field(highlighting.getKey(), buf.toString()));
                }
            }
        }

        return result;
    }

    @Override
    public void setFacets(Response response, QueryResponse engineResponse) {
        boolean ignoreAppliedFilters = platform.getParameterBooleanValue("ignoreAppliedFilters");
        SolrLegacyFacetAdapter facetAdapter = new SolrLegacyFacetAdapter(ignoreAppliedFilters);
        SolrJsonFacetAdapter jsonFacetAdapter = new SolrJsonFacetAdapter();

        // Date, query, range, interval and JSON facets are mapped only when the query enables
        // faceting; stats and pivot facets are mapped in every case.
        if (response.getQuery().isFacetsEnabled()) {
            facetAdapter.setDateFacets(response, engineResponse);
            facetAdapter.setFacetQueries(response, engineResponse);
            facetAdapter.setRangeFacets(response, engineResponse);
            facetAdapter.setIntervalFacets(response, engineResponse);

            jsonFacetAdapter.map(response, engineResponse);
        }

        facetAdapter.setStats(response, engineResponse);

        facetAdapter.setPivotFacets(response, engineResponse);
    }

    @Override
    public void setSuggestions(Query query, Response response, QueryResponse engineResponse) throws Exception {

        // Only a collated correction produces a suggestion. The query is cloned before its value
        // is replaced by the collation, so the caller's query keeps its text. The suggestion is
        // marked as not auto-corrected.
        if (engineResponse.getSpellCheckResponse() != null && engineResponse.getSpellCheckResponse().getCollatedResult() != null) {
            QuerySuggestion qs = new QuerySuggestion();
            qs.setType("spelling");
            qs.setLabel(engineResponse.getSpellCheckResponse().getCollatedResult());
            qs.setAutoCorrected(false);
            qs.setQuery(queryFactory.clone(query));
            qs.getQuery().setValue(engineResponse.getSpellCheckResponse().getCollatedResult());
            response.addMessage(qs);
        }
    }

    @Override
    public void custom(Response response, QueryResponse engineResponse) throws Exception {
        // Without clustering output, nothing is added.
        ClusteringResponse clusteringResponse = engineResponse.getClusteringResponse();

        if (clusteringResponse != null) {
            processClusters(response, clusteringResponse.getClusters());
        }
    }

    /**
     * Builds one outer group holding one inner group per Solr cluster and adds the outer group to
     * the response as a message.
     */
    private void processClusters(Response response, List<Cluster> engineClusters) {
        // Create a group to store clusters
        renretia.model.messages.Group<renretia.model.messages.Group> clusters = new renretia.model.messages.Group();
        clusters.setLabel(CLUSTERS);
        clusters.setType(CLUSTERS);

        logger.debug("Processing result clusters");
        engineClusters.forEach(engineCluster -> {
            logger.trace("Processing" + engineCluster.getLabels() + " cluster");
            renretia.model.messages.Group<Result> cluster = new renretia.model.messages.Group();

            // Labels are joined with commas, so labels a and b give "a,b". The count is the number
            // of document ids Solr put in the cluster, even if some ids match no result.
            cluster.setLabel(String.join(",", engineCluster.getLabels()));
            cluster.setType(CLUSTER);
            cluster.setCount(engineCluster.getDocs().size());

            // iterate over doc id's
            engineCluster.getDocs().forEach(doc -> {

                //Search for result with id
                response.getResults().forEach(result -> {
                    // Each document id is matched by scanning every result already in the
                    // response. A match gets one cluster field per label and joins this cluster,
                    // so a result in two clusters carries the labels of both.
                    if (result.getId().equals(doc)) {
                        // Add all cluster labels to result
                        engineCluster.getLabels().forEach(label -> {
                            result.addField(new Field(CLUSTER, label));
                        });
                        // Add to group
                        cluster.addValue(result);
                    }
                });
            });
            clusters.addValue(cluster);
        });
        response.addMessage(clusters);
    }

}
