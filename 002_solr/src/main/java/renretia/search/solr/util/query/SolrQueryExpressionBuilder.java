/*
 * Turns the filters held in QueryExpressionBuilder's refinement groups into Solr query syntax and
 * passes each finished piece to the subclass through addFilterQuery. build walks the groups.
 * writeRefinementGroup joins a group's field expressions with AND and its optional filters with
 * OR, and writeFieldExpression and filterToString render single fields and filters. With more than
 * one group, each group becomes one filter query tagged group_N, and the returned string holds
 * these queries. With fewer groups, each field expression becomes its own filter query tagged with
 * its field name, the optional filters become one more, and build returns an empty string.
 */
package renretia.search.solr.util.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Filter;
import renretia.model.values.Range;
import renretia.search.solr.SolrPlatform;
import renretia.util.query.FieldExpression;
import renretia.util.query.QueryExpressionBuilder;
import renretia.util.query.RefinementGroup;

/**
 * An abstract query expression builder for Solr queries
 *
 */
public abstract class SolrQueryExpressionBuilder extends QueryExpressionBuilder {

    private static final Logger logger = LoggerFactory.getLogger(SolrQueryExpressionBuilder.class);

    public static final String COMBINE_OR = " OR ";
    public static final String COMBINE_AND = " AND ";
    public static final String OPEN_PARANTHESES = "(";
    public static final String CLOSE_PARANTHESES = ")";

    public SolrQueryExpressionBuilder(Filter... filters) {
        this(Arrays.asList(filters), false);
    }

    public SolrQueryExpressionBuilder(boolean backwardsCompatible, Filter... filters) {
        this(Arrays.asList(filters), backwardsCompatible);
    }

    /**
     * Each constructor runs build immediately, so addFilterQuery receives the filter queries while
     * this constructor runs, before any subclass constructor body.
     */
    public SolrQueryExpressionBuilder(List<Filter> filters) {
        super(filters);
        build(false);
    }

    public SolrQueryExpressionBuilder(List<Filter> filters, boolean backwardsCompatible) {
        super(filters);
        build(backwardsCompatible);
    }

    /**
     * Methods for concrete implementations to add the built filter query
     * @param filterQuery
     */
    public abstract void addFilterQuery(String filterQuery);

    public String build() {
        return build(false);
    }

    /**
     * Builds the query expression
     * @param backwardsCompatible backwards compatibility flag
     * @return
     */
    public String build(boolean backwardsCompatible) {
        // More than one group switches from per-field tags to per-group tags and makes build
        // return text instead of an empty string.
        boolean multipleGroups = getRefinementGroups().size() > 1;
        StringBuilder buf = new StringBuilder();
        Iterator<RefinementGroup> refinementGroups = getRefinementGroups().iterator();
        while (refinementGroups.hasNext()) {
            RefinementGroup refinementGroup = refinementGroups.next();
            writeRefinementGroup(buf, refinementGroup, multipleGroups, backwardsCompatible);
        }
        return buf.toString();
    }

    public String toString(boolean backwardsCompatible) {
        return build(backwardsCompatible);
    }

    protected void writeRefinementGroup(StringBuilder buf, RefinementGroup refinementGroup, boolean multipleGroups) {
        this.writeRefinementGroup(buf, refinementGroup, multipleGroups, false);
    }

    protected void writeRefinementGroup(StringBuilder buf, RefinementGroup refinementGroup, boolean multipleGroups, boolean backwardsCompatible) {
        StringBuilder local = new StringBuilder();
        if (multipleGroups) {
            // Groups numbered 1 and 2 get the Solr tag local parameters {!tag=group_1} and
            // {!tag=group_2} in front of their expressions.
            local.append("{!tag=group_").append(refinementGroup.getGroup()).append("}");
        }
        Iterator<FieldExpression> fieldExpressions = refinementGroup.getFieldExpressions().iterator();
        while (fieldExpressions.hasNext()) {
            writeFieldExpression(local, fieldExpressions.next(), multipleGroups, backwardsCompatible);
            // The AND is also written after the last field expression when optional filters
            // follow, so the OR-joined optional part becomes one more required term.
            if (fieldExpressions.hasNext() || refinementGroup.getOptionalFilters().size() > 0) {
                local.append(COMBINE_AND);
            }
        }
        if (refinementGroup.getOptionalFilters().size() > 0) {
            if (multipleGroups) {
                writeOptionalExpression(local, refinementGroup.getOptionalFilters(), backwardsCompatible);
                addFilterQuery(local.toString());
                buf.append(local);
            } else {
                // With one group, writeFieldExpression has already sent each field expression as
                // its own filter query. The AND-joined text is therefore dropped, and only the
                // OR-joined optional filters go out as an extra filter query.
                local = new StringBuilder();
                writeOptionalExpression(local, refinementGroup.getOptionalFilters(), backwardsCompatible);
                addFilterQuery(local.toString());
            }
        } else if (multipleGroups) {
            addFilterQuery(local.toString());
            buf.append(local);
        }
    }

    protected void writeFieldExpression(StringBuilder buf, FieldExpression fieldExpression, boolean multipleGroups) {
        this.writeFieldExpression(buf, fieldExpression, multipleGroups, false);
    }

    protected void writeFieldExpression(StringBuilder buf, FieldExpression fieldExpression, boolean multipleGroups, boolean backwardsCompatible) {
        StringBuilder local = new StringBuilder();
        // With one group, the expression carries its own tag named after the escaped field, e.g.
        // {!tag=color}. With several groups, the group tag written by writeRefinementGroup covers
        // it instead.
        if (!multipleGroups) {
            local.append("{!tag=");
            local.append(escapeFieldName(fieldExpression.getField()));
            local.append("}");
        }
        // Parentheses are needed only when required and optional parts are both present. For
        // example, required color:(red) and optional color:(blue) and color:(green) give
        // (color:(red) AND (color:(blue) OR color:(green))).
        if (fieldExpression.getRequired().size() > 0 && fieldExpression.getOptional().size() > 0) {
            local.append(OPEN_PARANTHESES);
        }
        Iterator<Filter> requiredIterator = fieldExpression.getRequired().iterator();
        while (requiredIterator.hasNext()) {
            filterToString(local, requiredIterator.next(), backwardsCompatible);
            if (requiredIterator.hasNext()) {
                local.append(COMBINE_AND);
            }
        }
        if (fieldExpression.getRequired().size() > 0 && fieldExpression.getOptional().size() > 0) {
            local.append(COMBINE_AND);
        }
        writeOptionalExpression(local, fieldExpression.getOptional(), backwardsCompatible);
        if (fieldExpression.getRequired().size() > 0 && fieldExpression.getOptional().size() > 0) {
            local.append(CLOSE_PARANTHESES);
        }
        if (!multipleGroups) {
            addFilterQuery(local.toString());
        }
        // The text is appended to the caller's buffer either way; writeRefinementGroup decides
        // whether that buffer ends up in the result.
        buf.append(local);
    }

    protected static void writeOptionalExpression(StringBuilder buf, Collection<Filter> filters) {
        writeOptionalExpression(buf, filters, false);
    }

    protected static void writeOptionalExpression(StringBuilder buf, Collection<Filter> filters, boolean backwardsCompatible) {
        // A lone filter is written bare and an empty collection writes nothing, so filters a and b
        // give (a OR b) and a alone gives a.
        if (filters.size() > 1) {
            buf.append(OPEN_PARANTHESES);
        }
        if (filters.size() > 0) {
            Iterator<Filter> optionalFilter = filters.iterator();
            while (optionalFilter.hasNext()) {
                Filter filter = optionalFilter.next();
                filterToString(buf, filter, backwardsCompatible);
                if (optionalFilter.hasNext()) {
                    buf.append(COMBINE_OR);
                }
            }
        }
        if (filters.size() > 1) {
            buf.append(CLOSE_PARANTHESES);
        }
    }

    public static String filterToString(Filter filter) {
        return filterToString(filter, false);
    }

    public static String filterToString(Filter filter, boolean backwardsCompatible) {
        StringBuilder buf = new StringBuilder();
        filterToString(buf, filter, backwardsCompatible);
        return buf.toString();
    }

    public static void filterToString(StringBuilder buf, Filter filter) {
        filterToString(buf, filter, false);
    }

    public static void filterToString(StringBuilder buf, Filter filter, boolean backwardsCompatible) {
        // Exclusion is a leading minus, e.g. -color:(red).
        if (filter.isExclude()) {
            buf.append("-");
        }
        buf.append(escapeFieldName(filter.getField()));
        // Range values use Solr range syntax: a square bracket for an included end, a curly brace
        // for an excluded end, and * for a missing end. So from 10 included to 20 excluded gives
        // price:[10 TO 20}, and an empty from gives price:[* TO 20}.
        if (filter.getValue().getActual() instanceof Range) {
            Range range = (Range) filter.getValue().getActual();
            if (range.isFromExcluded()) {
                buf.append(":{");
            } else {
                buf.append(":[");
            }
            if (!range.isFromEmpty()) {
                buf.append(valueToString(range.getFrom()));
            } else {
                buf.append("*");
            }
            buf.append(" TO ");
            if (!range.isToEmpty()) {
                buf.append(valueToString(range.getTo()));
            } else {
                buf.append("*");
            }
            if (range.isToExcluded()) {
                buf.append("}");
            } else {
                buf.append("]");
            }
        } else {
            buf.append(":(");
            // PARTIAL puts * on both sides of the value, LEFT_PARTIAL only before it and
            // RIGHT_PARTIAL only after it.
            if (filter.getMatch().equals(Filter.Match.PARTIAL) || filter.getMatch().equals(Filter.Match.LEFT_PARTIAL)) {
                buf.append("*");
            }
            // A value containing whitespace is kept as one term: for non-EXACT matches each space
            // is backslash-escaped, so new york becomes new\ york, while EXACT matches go through
            // StringUtils.quote. Either way the value has already been escaped by valueToString.
            if (StringUtils.containsWhitespace(valueToString(filter.getValue().getActual()))) {
                if (!filter.getMatch().equals(Filter.Match.EXACT)) {
                    buf.append(valueToString(filter.getValue().getActual()).replaceAll(" ", "\\\\ "));
                } else {
                    buf.append(renretia.util.StringUtils.quote(valueToString(filter.getValue().getActual())));
                }
            } else {
                buf.append(valueToString(filter.getValue().getActual()));
            }
            if (filter.getMatch().equals(Filter.Match.PARTIAL) || filter.getMatch().equals(Filter.Match.RIGHT_PARTIAL)) {
                buf.append("*");
            }
            buf.append(")");
        }
    }

    public static String escapeFieldName(String fieldName) {
        // Colons in a field name are escaped so Solr does not read them as the field separator:
        // a:b becomes a\:b.
        return fieldName.replaceAll(":", "\\\\:");
    }

    public static String valueToString(Object o) {
        // Dates are formatted by SolrPlatform.dateFormatInUTC, and other values by toString;
        // QueryParser.escape then escapes Lucene special characters such as the colons in a time,
        // and null gives an empty string.
        if (o instanceof Date) {
            return QueryParser.escape(SolrPlatform.dateFormatInUTC().format((Date) o));
        }
        if (o != null) {
            return QueryParser.escape(o.toString());
        }
        return "";
    }

}
