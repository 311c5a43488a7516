/*
 * Translates the platform-neutral Query into a SolrJ SolrQuery. init creates the query and sets
 * grouping, paging and highlighting from platform parameters. The overridden hook methods of
 * AbstractQueryAdapter then each add one part to that same SolrQuery: the query text, field list,
 * facets, filter queries and sorts. In custom they also add spellcheck, the request handler, the
 * query operator, shards and pass-through parameters. Platform parameters act as defaults, and
 * per-query settings such as the view and custom parameters are applied after them. The static
 * helper builds a merged query-plus-filter string without an adapter instance.
 */
package renretia.search.solr;

import java.util.Date;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Fields;
import renretia.model.Filter;
import renretia.model.Parameter;
import renretia.model.Query;
import renretia.model.Sort;
import renretia.platform.AbstractQueryAdapter;
import renretia.platform.Platform;
import renretia.search.solr.util.SolrQueryRewriter;
import renretia.search.solr.util.query.SolrQueryExpressionBuilder;
import renretia.util.query.QueryUtils;

public class SolrQueryAdapter extends AbstractQueryAdapter<SolrQuery> {

    private static final Logger logger = LoggerFactory.getLogger(SolrQueryAdapter.class);

    private static final String SHARD_PARAMETER = "shards";
    private static final String SPELLCHECK_PARAMETER = "spellcheck";
    /**
     * Name of the entry in the query's other parameters that turns facet exclusion tagging on or
     * off; when the entry is absent, tagging stays on.
     */
    private static final String EXCLUDE_FACET = "excludeFacet";

    @Override
    protected SolrQuery init(Query query) {

        SolrQuery mappedQuery = new SolrQuery();

        // Grouping collapses hits to one entry per distinct value of the configured field.
        // group.ngroups asks Solr for the number of groups, which SolrResponseAdapter.getHits
        // reports as the hit count.
        if (getPlatform().hasParameter("groupField")) {
            logger.debug("Grouping by unique value in field [{}]", getPlatform().getParameterStringValue("groupField"));
            mappedQuery.set("group", true);
            mappedQuery.set("group.field", getPlatform().getParameterStringValue("groupField"));
            mappedQuery.set("group.ngroups", true);
        }

        // Set paging details
        mappedQuery.setStart((int) query.getOffset());

        // Rows is the larger of maxResults and resultsPerPage. For example, maxResults 100 with 10
        // per page fetches 100 rows, while maxResults 0 falls back to 10; both longs are cast to
        // int.
        if (query.getMaxResults() > query.getResultsPerPage()) {
            mappedQuery.setRows((int) query.getMaxResults());
        } else {
            mappedQuery.setRows((int) query.getResultsPerPage());
        }

        mappedQuery.setHighlight(getPlatform().getParameterBooleanValue("highlight"));

        return mappedQuery;
    }

    @Override
    protected void setQuery(Query query, SolrQuery mappedQuery, boolean isDefaultQuery) {
        // q is taken from the rewritten query's value, not directly from the input query's text.
        mappedQuery.setQuery(new SolrQueryRewriter().rewrite(query).getValue().getActualAsString());
    }

    @Override
    protected void setFields(Fields fields, SolrQuery mappedQuery) {
        // score is always added to the field list, and SolrResponseAdapter reads it into the
        // result score. With no requested fields, every stored field plus score is returned.
        if (fields != null && fields.hasFields()) {
            mappedQuery.setFields(fields.getFieldsAsArray());
            mappedQuery.addField("score");
        } else {
            mappedQuery.setFields("*", "score");
        }
    }

    @Override
    protected void setFacets(Query query, SolrQuery mappedQuery, boolean isDefaultFacets) {
        // The facet flag follows the query even when no facet fields are listed.
        mappedQuery.setFacet(query.isFacetsEnabled());

        // Add requested facets
        if (query.isFacetsEnabled() && query.getFacets() != null && query.getFacets().length() > 0) {
            // The list is split on commas without trimming, so "a, b" requests the fields "a" and
            // " b".
            String[] requestedFacets = query.getFacets().split(",");
            Boolean excludeFacet = true; //default for old behaviour

            if (query.getOtherParameters().hasParameter(EXCLUDE_FACET)) {
                logger.trace("Setting exclusion facet flag to {}", query.getOtherParameters().getParameterBooleanValue(EXCLUDE_FACET));
                excludeFacet = query.getOtherParameters().getParameterBooleanValue(EXCLUDE_FACET);
            }

            for (String facet : requestedFacets) {
                List<Filter> filtersForFacet = QueryUtils.getFiltersForField(query.getFilters(), facet);

                boolean hasOptional = false;
                for (Filter f : filtersForFacet) {
                    // @TODO: if we have a mix of optional and required filters on the same field,
                    //        for example filter1 == value1 and !filter1 ==value2 then
                    //        filters should be tagged twice to match both modes.
                    if (f.getOptional() == Filter.Optional.VALUE) {
                        hasOptional = true;
                        break;
                    }
                }

                // Only when an optional filter targets this field and exclusion is on does the
                // facet get the {!ex=name} local parameter. Solr then computes its counts ignoring
                // filter queries tagged with that name; for example, facet color becomes
                // {!ex=color}color, so other color values keep their counts.
                if (hasOptional && excludeFacet) {
                    logger.trace("Adding exclusion facet filtering for facet {}", facet);
                    facet = "{!ex=" + facet + "}" + facet;
                }

                mappedQuery.addFacetField(facet);
            }
        }
    }

    /**
     * Escapes a value for Solr query syntax. A Date is formatted with the platform date format.
     * Anything else has each backslash and each of + - ! ( ) : ^ ] { } ~ * ? prefixed with a
     * backslash, so a:b becomes a\:b.
     */
    private static String valueToString(Object o) {
        if(o instanceof Date) {
            return SolrPlatform.dateFormat().format((Date)o);
        }

        return o.toString().replaceAll("[\\\\+\\-!\\(\\):\\^\\]\\{\\}~\\*\\?]", "\\\\$0");
    }

    /**
     * Builds one string from the query text (when not empty) and each filter rendered as an
     * expression, all of them required; an excluded filter keeps its own minus.
     */
    public static String getMergedQueryAndFilterString(Query query, Platform platform) {
        StringBuilder buffer = new StringBuilder();
        if (!query.getValue().getActualAsString().isEmpty()) {
            buffer.append("+(").append(query.getValue().getActualAsString()).append(")");
        }
        for (Filter f : query.getFilters()) {
            // Non-excluded filters get a leading plus to make them required, while excluded ones
            // get only a space. Query text cat with one plain filter yields "+(cat) +" followed by
            // the filter expression; empty text makes the string start with a space.
            buffer.append(f.isExclude() ? " " : " +");
            buffer.append(SolrQueryExpressionBuilder.filterToString(f, isBackwardsCompatible(platform)));
        }
        return buffer.toString();
    }

    @Override
    protected void setFilters(Query query, SolrQuery mappedQuery) {
        // The builder instance is not kept, so filter queries reach mappedQuery only through this
        // override while the builder is being constructed, one fq per call.
        new SolrQueryExpressionBuilder(query.getFilters(), isBackwardsCompatible()) {
            @Override
            public void addFilterQuery(String filterQuery) {
                mappedQuery.addFilterQuery(filterQuery);
            }
        };
    }

    @Override
    protected void setSorts(Query query, SolrQuery mappedQuery) {
        // Sorts are added in list order, so the first one is the primary sort; any order other
        // than DESCENDING maps to ascending.
        if (query.getSorts() != null && query.getSorts().size() > 0) {
            for (Sort sort : query.getSorts()) {
                mappedQuery.addSort(sort.getField(), sort.getOrder() == Sort.Order.DESCENDING ? SolrQuery.ORDER.desc : SolrQuery.ORDER.asc);
            }
        }
    }

    @Override
    protected void setSecurity(Query query, SolrQuery mappedQuery) {
        /** NOOP */
    }

    protected void setRequestHandler(Query query, SolrQuery mappedQuery) {
        // Set the request handler if specified at the platform level
        if (getPlatform().hasParameter("requestHandler") && getPlatform().getParameterStringValue("requestHandler").length() > 0) {
            mappedQuery.setRequestHandler(getPlatform().getParameterStringValue("requestHandler"));
        }

        // A view on the query overrides the platform request handler
        if(query.getView() != null && query.getView().length() > 0) {
            mappedQuery.setRequestHandler(query.getView());
        }
    }

    @Override
    protected void custom(Query query, SolrQuery mappedQuery) {

        // If spellCheck platform parameter is set, enable spellcheck using this.
        if (getPlatform().hasParameter("spellCheck") && getPlatform().getParameterBooleanValue("spellCheck")) {
            // spellcheck.collate asks Solr for a corrected whole query, which
            // SolrResponseAdapter.setSuggestions turns into a spelling suggestion.
            mappedQuery.setParam(SPELLCHECK_PARAMETER, true);
            mappedQuery.setParam("spellcheck.collate", true);
        }



        setRequestHandler(query, mappedQuery);

        // Update the query operator to use if explicitly set
        switch(query.getType()) {
            // Only these two query types set q.op; any other type leaves it unset.
            case ALL_WORDS_MUST_MATCH :
                mappedQuery.setParam("q.op", "AND");
                break;
            case ANY_WORD_CAN_MATCH :
                mappedQuery.setParam("q.op", "OR");
                break;
        }

        // If a combine strategy is chosen in conjunction with a multi-shard configuration setup the shard parameters
        if (getPlatform().hasParameter("strategy") && getPlatform().getParameterStringValue("strategy").equals("combine") && getPlatform().getParameterStringValue("host").contains(",")) {
            // When the combine strategy is used and the host value lists several comma-separated
            // hosts, that host string is passed unchanged as shards, so Solr queries every listed
            // host and merges the results.
            mappedQuery.setParam(SHARD_PARAMETER, getPlatform().getParameterStringValue("host"));
        }

        // Are there any other custom parameters for this search?
        if (query.getCustomParameters() != null && query.getCustomParameters().getParameterList().size() > 0) {
            // Custom parameters pass straight through. The name fq in any letter case adds a
            // filter query, and exactly facet.query adds a facet query. Any other name is added
            // once per value, so a parameter with two values sends that name twice.
            for (Parameter customParameter : query.getCustomParameters().getParameterList()) {
                if (customParameter instanceof Parameter) {
                    for (Object value : customParameter.getValues()) {
                        if (customParameter.getName().equalsIgnoreCase("fq")) {
                            mappedQuery.addFilterQuery(value.toString());
                        } else if (customParameter.getName().equals("facet.query")) {
                            mappedQuery.addFacetQuery(value.toString());
                        } else {
                            mappedQuery.add(customParameter.getName(), value.toString());
                        }
                    }
                } else {
                    if (customParameter.getName().equalsIgnoreCase("fq")) {
                        mappedQuery.addFilterQuery(customParameter.getValue().toString());
                    } else if (customParameter.getName().equals("facet.query")) {
                        mappedQuery.addFacetQuery(customParameter.getValue().toString());
                    } else {
                        mappedQuery.setParam(customParameter.getName(), customParameter.getValue().toString());
                    }
                }
            }
        }

        // The guard skips building the query string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Mapped Solr Query [" + mappedQuery.toString() + "]");
        }
    }

    protected boolean isBackwardsCompatible() {
        return isBackwardsCompatible(getPlatform());
    }

    /**
     * A missing backwardsCompatible parameter counts as false.
     */
    private static boolean isBackwardsCompatible(Platform platform) {
        return (platform.hasParameter("backwardsCompatible")) ? platform.getParameterBooleanValue("backwardsCompatible") : false;
    }
}
