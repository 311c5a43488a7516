/*
 * Turns the legacy facet sections of a SolrJ QueryResponse into facets, filters and message groups
 * on the model Response. The sections are facet queries, pivots, field and date facets, intervals,
 * ranges and stats. Each public set* method reads one section and adds to the Response, so callers
 * pick which sections to convert. The methods share only the ignoreAppliedFilters flag and the
 * boundary date formatter. Pivot trees are built recursively, and children hang off their parent
 * filter as related filters. Stats become Message groups plus facets whose filters carry the
 * bucket's figures as Facts.
 */
package renretia.search.solr.facet.legacy;

import static java.util.Objects.nonNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.FieldStatsInfo;
import org.apache.solr.client.solrj.response.IntervalFacet;
import org.apache.solr.client.solrj.response.PivotField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.RangeFacet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Facts;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Value;
import renretia.model.messages.Group;
import renretia.model.messages.Message;
import renretia.model.messages.QuerySuggestion;
import renretia.model.values.Range;
import renretia.search.solr.SolrResponseAdapter;
import renretia.search.solr.util.RangeUtils;
import renretia.search.solr.util.query.SolrQueryParser;
import renretia.search.solr.util.response.SolrUtils;
import renretia.util.DateUtils;
import renretia.util.StringUtils;

/**
 * Holds no per-call data, so the set* methods can run in any order on the same Response. The one
 * exception is that setFacetQueries reuses a query facet already present in the Response with the
 * same id.
 */
public class SolrLegacyFacetAdapter {

    private static final Logger logger = LoggerFactory.getLogger(SolrLegacyFacetAdapter.class);

    /**
     * SimpleDateFormat is not thread-safe, so each adapter (one per response) has its own to
     * format a before or after range boundary.
     */
    private final SimpleDateFormat displayRangeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * When true, setDateFacets, addRangeFilter and addIntervalFilter drop any filter that the
     * response's query already has. Facet-query, pivot and stats filters are added whatever the
     * flag says.
     */
    private boolean ignoreAppliedFilters;

    /**
     * Used with a hyphen for the stats group name ("stats-price") and with underscores for stats
     * facet ids ("stats_price_cat").
     */
    private static final String STATS_PREFIX = "stats";
    /**
     * These names serve as Message labels and as Facts keys. In pivot stats, mapStatsToFacts puts
     * the stats key and a hyphen in front of them.
     */
    private static final String STATS_CARDINALITY = "cardinality";
    private static final String STATS_DISTINCT_COUNT = "distinct_count";
    private static final String STATS_MAX = "max";
    private static final String STATS_MIN = "min";
    private static final String STATS_SUM = "sum";
    private static final String STATS_MEAN = "mean";
    private static final String STATS_STD_DEV = "std_dev";
    private static final String STATS_COUNT = "count";
    private static final String STATS_MISSING = "missing";
    private static final String STATS_SUM_OF_SQUARES = "sum_of_squares";
    private static final String STATS_PERCENTILES = "percentiles";
    private static final String STATS_DISTINCT_VALUES = "distinct_values";

    public SolrLegacyFacetAdapter(boolean ignoreAppliedFilters) {
        this.ignoreAppliedFilters = ignoreAppliedFilters;
    }

    /**
     * Each facet.query entry becomes a QuerySuggestion that keeps its count, and all of them go
     * into a single "facetQueries" group. An entry that also matches FACET_QUERY_PATTERN adds a
     * FacetFilter under a per-field query facet. A null or empty map adds nothing, not even the
     * group.
     */
    public void setFacetQueries(Response response, QueryResponse engineResponse) {
        if (engineResponse.getFacetQuery() != null && engineResponse.getFacetQuery().size() > 0) {
            Group<QuerySuggestion> facetQueries = new Group<QuerySuggestion>();
            facetQueries.setLabel("facetQueries");
            facetQueries.setType(SolrResponseAdapter.FACET_QUERIES);
            // One parser serves every term of this call.
            SolrQueryParser queryParser = new SolrQueryParser();
            for (Map.Entry<String, Integer> facetQuery : engineResponse.getFacetQuery().entrySet()) {
                Query fq = new Query();
                String facetQueryExpression = facetQuery.getKey();
                fq.setValue(facetQueryExpression);
                QuerySuggestion<String> qs = new QuerySuggestion<String>();
                qs.setCount(facetQuery.getValue());
                qs.setQuery(fq);
                facetQueries.addValue(qs);
                // The pattern has to capture the field as group 1 and the term as group 2. A
                // non-matching expression appears only as a suggestion.
                Matcher m = SolrResponseAdapter.FACET_QUERY_PATTERN.matcher(facetQueryExpression);
                //create facet for fquery
                if (m.matches()) {
                    logger.trace("Facet query field {} and constraint {}", m.group(1), m.group(2));
                    String fieldName = m.group(1);
                    String facetName = SolrResponseAdapter.QUERY_FACET_PREFIX + fieldName;
                    // The facet is looked up by id first, so several matching queries on one field
                    // share a facet. For example, two range queries on price both land under
                    // QUERY_FACET_PREFIX + "price" as separate filters.
                    Facet queryFacet = response.getFacets().get(facetName);
                    if (queryFacet == null) {
                        queryFacet = new Facet();
                        queryFacet.setId(facetName);
                        queryFacet.setDisplayName(fieldName);
                        queryFacet.setField(fieldName);
                        response.addFacet(queryFacet);
                    }
                    String queryTerm = m.group(2);
                    FacetFilter queryFilter = new FacetFilter();
                    queryFilter.setField(fieldName);
                    queryFilter.setValue(queryParser.parseTerm(queryTerm));
                    queryFilter.setCount(facetQuery.getValue());
                    queryFacet.addFilter(queryFilter);
                }
            }
            // Added once after the loop, even when no entry matched the pattern.
            response.addMessage(facetQueries);

        }
    }

    /**
     * Each pivot key is a comma-joined field list. It becomes one facet marked hierarchical, and
     * each top-level PivotField becomes a filter on it. For example, "cat,brand" gives id
     * "cat-brand", display name "cat > brand" and field "cat,brand". The applied-filter flag is
     * not checked here.
     */
    public void setPivotFacets(Response response, QueryResponse engineResponse) {
        if (engineResponse.getFacetPivot() != null) {
            Iterator<Map.Entry<String, List<PivotField>>> iterator = engineResponse.getFacetPivot().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<PivotField>> pivot = iterator.next();
                Facet facet = new Facet();
                facet.setId(pivot.getKey().replaceAll(",", "-"));
                facet.setDisplayName(pivot.getKey().replaceAll(",", " > "));
                facet.setField(pivot.getKey());
                facet.setParameterValue("type", "hierarchical");
                for (PivotField pivotField : pivot.getValue()) {
                    // A null parent means the returned root filter is attached only to this facet,
                    // while its descendants attach themselves inside addPivotFilter.
                    facet.addFilter(addPivotFilter(null, pivotField));
                }
                response.addFacet(facet);

            }
        }
    }

    /**
     * Handles plain field facets and legacy date facets in one loop. Date facet names are gathered
     * first so their counts can be told apart later. Any facet whose name is in that list is
     * parsed as a Date with SOLR_RANGE_FORMAT, and all others keep the raw string value.
     */
    public void setDateFacets(Response response, QueryResponse engineResponse) {
        List<FacetField> engineFacets = engineResponse.getFacetFields();
        List<String> dateFacets = new ArrayList<String>();
        if (engineResponse.getFacetDates() != null) {
            for (FacetField f : engineResponse.getFacetDates()) {
                dateFacets.add(f.getName());
            }
        }
        if (engineResponse.getFacetDates() != null) {
            // Appends the date facets to the list returned by getFacetFields, which changes that
            // list, so a single loop covers both kinds.
            engineFacets.addAll(engineResponse.getFacetDates());
        }
        // A null or empty merged list adds no facets.
        if (engineFacets != null && engineFacets.size() > 0) {
            for (FacetField f : engineFacets) {
                // A facet with null values is skipped. A facet whose every count is dropped below
                // is still added, but with no filters.
                if (f != null && f.getValues() != null) {
                    Facet facet = new Facet();
                    facet.setId(f.getName());
                    facet.setDisplayName(f.getName());
                    facet.setField(f.getName());
                    for (FacetField.Count count : f.getValues()) {
                        // Counts with a null name produce no filter.
                        if (count.getName() != null) {
                            FacetFilter filter = new FacetFilter();
                            filter.setField(f.getName());
                            if (dateFacets.contains(f.getName())) {
                                logger.trace("Parsing date filter: {}", count.getName());
                                // The cast needs StringUtils.parse to return a Date for this
                                // format.
                                filter.setValue(new Value((Date) StringUtils.parse(count.getName(), SolrResponseAdapter.SOLR_RANGE_FORMAT)));
                            } else {
                                logger.trace("Adding filter: {}", count.getName());
                                filter.setValue(new Value(count.getName()));
                            }
                            // The count is set before the applied-filter test, so that test sees
                            // the complete filter.
                            filter.setCount(count.getCount());
                            // With the flag false every filter is kept. With it true, a value the
                            // query already filters on is dropped.
                            if (!ignoreAppliedFilters || !response.getQuery().hasFilter(filter)) {

                                facet.addFilter(filter);
                            }
                        }
                    }
                    response.addFacet(facet);

                }
            }
        }
    }

    /**
     * Builds one facet per interval facet, with id, display name and field all set to the field
     * name. A null interval list adds nothing.
     */
    public void setIntervalFacets(Response response, QueryResponse engineResponse) {
        if (engineResponse.getIntervalFacets() != null) {

            for (IntervalFacet f : engineResponse.getIntervalFacets()) {

                Facet facet = new Facet();
                facet.setId(f.getField());
                facet.setDisplayName(f.getField());
                facet.setField(f.getField());

                for (IntervalFacet.Count interval : f.getIntervals()) {

                    // The interval key is passed both as the value to parse and as the display
                    // label.
                    addIntervalFilter(facet, interval.getCount(), f, interval, interval.getKey(), response);
                }

                // Added even when the flag has dropped every interval.
                response.addFacet(facet);
            }
        }
    }

    //Todo: reduce duplicate code into private helper methods to create a single filter/value
    public void setRangeFacets(Response response, QueryResponse engineResponse) {
        // Each range facet yields up to three kinds of filter: an open-ended "before" bucket (from
        // null to start), one bucket per counted gap, and an open-ended "after" bucket (from end
        // to null). The before and after buckets are labelled by their single boundary. Gap
        // buckets are labelled "from - to".
        if (engineResponse.getFacetRanges() != null) {
            for (final RangeFacet range : engineResponse.getFacetRanges()) {

                Facet facet = new Facet();
                facet.setId(range.getName());
                facet.setDisplayName(range.getName());
                facet.setField(range.getName());

                // The before bucket needs a positive count and a known start, so a zero count
                // leaves it out.
                if (range.getBefore() != null && range.getBefore().intValue() > 0 && range.getStart() != null) {
                    String label = formatRangeBoundary(range.getStart());
                    addRangeFilter(facet, range.getBefore().intValue(), null, range.getStart(), range, label, response);
                }

                // The gap is read once and passed to RangeUtils with each bucket's index and lower
                // bound to get that bucket's upper bound.
                Object gap = range.getGap();

                for (int i = 0; i < range.getCounts().size(); i++) {

                    // The counts list is raw here, so each element is cast.
                    RangeFacet.Count count = (RangeFacet.Count) range.getCounts().get(i);

                    // The parsed type of the lower bound decides how formatRange renders the
                    // label.
                    Object from = StringUtils.parse(count.getValue());

                    Object to = RangeUtils.getToForRangeFacet(range, gap, i, from);

                    // For numbers, from 0 and to 10 give "0 - 10". Dates are formatted in UTC. If
                    // either bound is null, the label is "".
                    String displayValue = formatRange(from, to);

                    addRangeFilter(facet, count.getCount(), from, to, range, displayValue, response);
                }

                // Same rule as the before bucket, but using the end value and after count.
                if (range.getAfter() != null && range.getAfter().intValue() > 0 && range.getEnd() != null) {
                    String label = formatRangeBoundary(range.getEnd());
                    addRangeFilter(facet, range.getAfter().intValue(), range.getEnd(), null, range, label, response);
                }

                response.addFacet(facet);
            }
        }
    }

    /**
     * Each FieldStatsInfo gives a group named "stats-" plus the field name. Cardinality and
     * distinct count go into the group's Facts. Every other stat present becomes a Message
     * labelled with the stat name, whose count is the cardinality when that is known. The group is
     * added even if it holds nothing.
     */
    public void setStats(Response response, QueryResponse engineResponse) {
        if (engineResponse.getFieldStatsInfo() != null) {

            logger.trace("Getting FieldStatsInfo");

            for (FieldStatsInfo fieldStatsInfo : engineResponse.getFieldStatsInfo().values()) {

                logger.trace("Analysing: {}", fieldStatsInfo.getName());

                Group<Message> stats = new Group<>();
                stats.setName(STATS_PREFIX + "-" + fieldStatsInfo.getName());
                stats.setType(STATS_PREFIX);

                // Null stats are skipped one by one, so a response holding only min and max yields
                // just those two messages.
                if (fieldStatsInfo.getCardinality() != null) {
                    stats.getFacts().addValue(STATS_CARDINALITY, fieldStatsInfo.getCardinality());
                }

                if (fieldStatsInfo.getCountDistinct() != null) {
                    stats.getFacts().addValue(STATS_DISTINCT_COUNT, fieldStatsInfo.getCountDistinct());
                }

                if (fieldStatsInfo.getMax() != null) {
                    // The same pattern repeats for each stat below: the label is the constant, the
                    // value is the stat, and the count is the cardinality only when it is
                    // non-null.
                    Message max = new Message();
                    max.setLabel(STATS_MAX);
                    max.setValue(fieldStatsInfo.getMax());
                    if (fieldStatsInfo.getCardinality() != null) {
                        max.setCount(fieldStatsInfo.getCardinality());
                    }
                    stats.addValue(max);
                }

                if (fieldStatsInfo.getMin() != null) {
                    Message min = new Message();
                    min.setLabel(STATS_MIN);
                    min.setValue(fieldStatsInfo.getMin());
                    if (fieldStatsInfo.getCardinality() != null) {
                        min.setCount(fieldStatsInfo.getCardinality());
                    }
                    stats.addValue(min);
                }

                if (fieldStatsInfo.getSum() != null) {
                    Message sum = new Message();
                    sum.setLabel(STATS_SUM);
                    sum.setValue(fieldStatsInfo.getSum());
                    if (fieldStatsInfo.getCardinality() != null) {
                        sum.setCount(fieldStatsInfo.getCardinality());
                    }
                    stats.addValue(sum);
                }

                if (fieldStatsInfo.getMean() != null) {
                    Message mean = new Message();
                    mean.setLabel(STATS_MEAN);
                    mean.setValue(fieldStatsInfo.getMean());
                    if (fieldStatsInfo.getCardinality() != null) {
                        mean.setCount(fieldStatsInfo.getCardinality());
                    }
                    stats.addValue(mean);
                }

                if (fieldStatsInfo.getStddev() != null) {
                    Message std_dev = new Message();
                    std_dev.setLabel(STATS_STD_DEV);
                    std_dev.setValue(fieldStatsInfo.getStddev());
                    if (fieldStatsInfo.getCardinality() != null) {
                        std_dev.setCount(fieldStatsInfo.getCardinality());
                    }
                    stats.addValue(std_dev);
                }
                if (fieldStatsInfo.getCount() != null) {
                    Message count = new Message();
                    count.setLabel(STATS_COUNT);
                    count.setValue(fieldStatsInfo.getCount());
                    if (fieldStatsInfo.getCardinality() != null) {
                        count.setCount(fieldStatsInfo.getCardinality());
                    }
                    stats.addValue(count);
                }
                if (fieldStatsInfo.getMissing() != null) {
                    Message missing = new Message();
                    missing.setLabel(STATS_MISSING);
                    missing.setValue(fieldStatsInfo.getMissing());
                    if (fieldStatsInfo.getCardinality() != null) {
                        missing.setCount(fieldStatsInfo.getCardinality());
                    }
                    stats.addValue(missing);
                }
                if (fieldStatsInfo.getSumOfSquares() != null) {
                    Message sumOfSquares = new Message();
                    sumOfSquares.setLabel(STATS_SUM_OF_SQUARES);
                    sumOfSquares.setValue(fieldStatsInfo.getSumOfSquares());
                    if (fieldStatsInfo.getCardinality() != null) {
                        sumOfSquares.setCount(fieldStatsInfo.getCardinality());
                    }
                    stats.addValue(sumOfSquares);
                }
                if (fieldStatsInfo.getPercentiles() != null) {
                    Message percentiles = new Message();
                    percentiles.setLabel(STATS_PERCENTILES);
                    percentiles.setValue(fieldStatsInfo.getPercentiles());
                    if (fieldStatsInfo.getCardinality() != null) {
                        percentiles.setCount(fieldStatsInfo.getCardinality());
                    }
                    stats.addValue(percentiles);
                }
                if (fieldStatsInfo.getDistinctValues() != null) {
                    Message distinctValues = new Message();
                    distinctValues.setLabel(STATS_DISTINCT_VALUES);
                    distinctValues.setValue(fieldStatsInfo.getDistinctValues());
                    if (fieldStatsInfo.getCardinality() != null) {
                        distinctValues.setCount(fieldStatsInfo.getCardinality());
                    }
                    stats.addValue(distinctValues);
                }
                // Each stats.facet key becomes its own facet. For field price and key cat, the id
                // is "stats_price_cat", the display name is "cat/price" and the field is "cat".
                if (fieldStatsInfo.getFacets() != null && fieldStatsInfo.getFacets().entrySet() != null && fieldStatsInfo.getFacets().size() > 0) {
                    for (Map.Entry<String, List<FieldStatsInfo>> fieldStatsFacets : fieldStatsInfo.getFacets().entrySet()) {
                        Facet facet = new Facet();
                        facet.setId(STATS_PREFIX + "_" + fieldStatsInfo.getName() + "_" + fieldStatsFacets.getKey());
                        facet.setDisplayName(fieldStatsFacets.getKey() + "/" + fieldStatsInfo.getName());
                        facet.setField(fieldStatsFacets.getKey());

                        // These facts come from the parent field's stats, not from any single
                        // bucket.
                        if (fieldStatsInfo.getCardinality() != null) {
                            facet.getFacts().addValue(STATS_CARDINALITY, fieldStatsInfo.getCardinality());
                        }

                        if (fieldStatsInfo.getCountDistinct() != null) {
                            facet.getFacts().addValue(STATS_DISTINCT_COUNT, fieldStatsInfo.getCountDistinct());
                        }

                        // Each bucket's name is used as the filter value. Its count falls back to
                        // the distinct count, and stays unset if both are null. All of the
                        // bucket's stats are copied into the filter's Facts without a prefix.
                        for (FieldStatsInfo fieldStatsFacet : fieldStatsFacets.getValue()) {
                            FacetFilter filter = new FacetFilter();
                            filter.setField(fieldStatsFacets.getKey());
                            filter.setValue(new Value(fieldStatsFacet.getName()));
                            if (nonNull(fieldStatsFacet.getCount())) {
                                filter.setCount(fieldStatsFacet.getCount());
                            } else if (nonNull(fieldStatsFacet.getCountDistinct())) {
                                filter.setCount(fieldStatsFacet.getCountDistinct());
                            }
                            filter.getFacts().putAll(mapStatsToFacts(fieldStatsFacet));
                            facet.addFilter(filter);
                        }
                        // These facets are added to the response before their stats group.
                        response.addFacet(facet);
                    }
                }
                response.addMessage(stats);
            }
        }
    }

    /**
     * Wraps the bounds in a Range built by RangeUtils.getRange, with displayValue as the label.
     * Either bound is null for the open-ended before and after buckets. Applies the same
     * applied-filter rule as setDateFacets.
     */
    private void addRangeFilter(Facet facet, int count, Object from, Object to, RangeFacet rangeFacet, String displayValue, Response response) {
        FacetFilter filter = new FacetFilter();
        filter.setField(rangeFacet.getName());
        filter.setValue(new Value(RangeUtils.getRange(from, to), displayValue));
        filter.setCount(count);
        if (!ignoreAppliedFilters || !response.getQuery().hasFilter(filter)) {
            logger.trace("Adding range filter: {}", filter.getValue().getActualAsString());
            facet.addFilter(filter);
        }
    }

    /**
     * The key goes through SolrUtils.parseInterval to give the filter value, while displayValue
     * (the key itself, as the only caller passes it) is the label. The only caller passes
     * interval.getCount() as count.
     */
    private void addIntervalFilter(Facet facet, int count, IntervalFacet intervalFacet, IntervalFacet.Count interval, String displayValue, Response response) {
        FacetFilter filter = new FacetFilter();
        filter.setField(intervalFacet.getField());
        filter.setValue(new Value(SolrUtils.parseInterval(interval.getKey()), displayValue));
        filter.setCount(count);
        if (!ignoreAppliedFilters || !response.getQuery().hasFilter(filter)) {
            logger.trace("Adding interval filter: {}", filter.getValue().getActualAsString());
            facet.addFilter(filter);
        }
    }

    /**
     * Dates are formatted with the adapter's ISO-like pattern, and anything else falls back to
     * toString. A null boundary would throw, but callers only pass non-null start or end values.
     */
    private String formatRangeBoundary(Object rangeStartOrEnd) {

        // The formatter has no time zone set, so it renders in the JVM default zone with the Z
        // offset. Gap labels from formatRange use a UTC format instead.
        return rangeStartOrEnd instanceof Date
                ? displayRangeFormat.format((Date) rangeStartOrEnd)
                : rangeStartOrEnd.toString();
    }

    /**
     * Used for stats-facet buckets, whose fact keys carry no prefix.
     */
    private Facts mapStatsToFacts(FieldStatsInfo statsInfo) {
        return mapStatsToFacts(null, statsInfo);
    }

    /**
     * A null prefix gives bare keys such as "max", while prefix "p" gives "p-max". Only non-null
     * stats are added, so the result may be empty.
     */
    private Facts mapStatsToFacts(String prefix, FieldStatsInfo statsInfo) {
        Facts facts = new Facts();
        prefix = prefix == null ? "" : prefix + "-";
        if (nonNull(statsInfo.getMax())) {
            facts.addValue(prefix + STATS_MAX, statsInfo.getMax());
        }
        if (nonNull(statsInfo.getMin())) {
            facts.addValue(prefix + STATS_MIN, statsInfo.getMin());
        }
        if (nonNull(statsInfo.getMean())) {
            facts.addValue(prefix + STATS_MEAN, statsInfo.getMean());
        }
        if (nonNull(statsInfo.getStddev())) {
            facts.addValue(prefix + STATS_STD_DEV, statsInfo.getStddev());
        }
        if (nonNull(statsInfo.getSum())) {
            facts.addValue(prefix + STATS_SUM, statsInfo.getSum());
        }
        if (nonNull(statsInfo.getCardinality())) {
            facts.addValue(prefix + STATS_CARDINALITY, statsInfo.getCardinality());
        }
        if (nonNull(statsInfo.getCountDistinct())) {
            facts.addValue(prefix + STATS_DISTINCT_COUNT, statsInfo.getCountDistinct());
        }
        if (nonNull(statsInfo.getCount())) {
            facts.addValue(prefix + STATS_COUNT, statsInfo.getCount());
        }
        if (nonNull(statsInfo.getMissing())) {
            facts.addValue(prefix + STATS_MISSING, statsInfo.getMissing());
        }
        if (nonNull(statsInfo.getSumOfSquares())) {
            facts.addValue(prefix + STATS_SUM_OF_SQUARES, statsInfo.getSumOfSquares());
        }
        if (nonNull(statsInfo.getPercentiles())) {
            facts.addValue(prefix + STATS_PERCENTILES, statsInfo.getPercentiles());
        }
        if (nonNull(statsInfo.getDistinctValues())) {
            facts.addValue(prefix + STATS_DISTINCT_VALUES, statsInfo.getDistinctValues());
        }
        return facts;
    }

    /**
     * Recursively builds the filter for one pivot node. Range buckets are attached first as
     * related filters, then stats as prefixed Facts, then the child nodes. Each child is passed
     * this filter as its parent and attaches itself, so the recursive calls can ignore their
     * return value. The applied-filter flag is not consulted anywhere in the tree.
     */
    private FacetFilter addPivotFilter(FacetFilter parent, PivotField pivotField) {
        FacetFilter filter = new FacetFilter();
        filter.setField(pivotField.getField());
        filter.setValue(new Value(pivotField.getValue()));
        filter.setCount(pivotField.getCount());
        if (pivotField.getFacetRanges() != null) {
            for (RangeFacet facetRange: pivotField.getFacetRanges()) {
                Object gap = facetRange.getGap();

                // Only counted gap buckets are turned into filters here, with no before or after
                // buckets, unlike setRangeFacets.
                for (int i = 0; i < facetRange.getCounts().size(); i++) {

                    RangeFacet.Count count = (RangeFacet.Count) facetRange.getCounts().get(i);

                    Object from = StringUtils.parse(count.getValue());

                    Object to = RangeUtils.getToForRangeFacet(facetRange, gap, i, from);

                    // Each bucket is labelled the same way as in setRangeFacets.
                    Range range = RangeUtils.getRange(from, to);
                    String displayValue = formatRange(from, to);

                    FacetFilter facetFilter = new FacetFilter();
                    facetFilter.setField(facetRange.getName());
                    facetFilter.setValue(new Value(range, displayValue));
                    facetFilter.setCount(count.getCount());

                    filter.addRelatedFilter(facetFilter);
                }
            }
        }
        if (pivotField.getFieldStatsInfo() != null) {
            // Each map key becomes the prefix for its entry's facts, so key "p" turns max into
            // "p-max" on this filter.
            pivotField.getFieldStatsInfo().forEach((k, v) -> filter.getFacts().putAll(mapStatsToFacts(k, v)));
        }
        if (pivotField.getPivot() != null) {
            for (PivotField child : pivotField.getPivot()) {
                addPivotFilter(filter, child);
            }
        }

        // The parent link is made after the whole subtree is built, so the parent receives a
        // complete filter.
        if (parent != null) {
            parent.addRelatedFilter(filter);
        }

        return filter;
    }

    /**
     * Only the type of to is checked for Date, and from is then formatted with the same UTC
     * formatter. Either bound being null yields an empty label.
     */
    private String formatRange(Object from, Object to) {
        if (from != null && to != null) {
            return to instanceof Date
                    ? DateUtils.getDateFormatInUTC().format(from) + " - " + DateUtils.getDateFormatInUTC().format(to)
                    : from.toString() + " - " + to.toString();
        }

        return "";
    }
}
