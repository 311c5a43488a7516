/*
 * Builds six Solr facet queries over one configured date field, giving date buckets for the last 7
 * days, the last 30 days, the current year, each of the two previous years, and an open bucket for
 * the third previous year and everything before it. Each query is added as a facet.query custom
 * parameter whose local key is DateRange|<index>|<filter string>, which SolrDateRangeFacetResponse
 * later splits to rebuild the filter and to order the buckets by index.
 */
package renretia.search.solr.processors;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import renretia.model.FacetFilter;
import renretia.model.Query;
import renretia.model.Value;
import renretia.model.values.Range;
import renretia.processor.QueryProcessor;
import renretia.search.solr.util.query.SolrQueryExpressionBuilder;
import renretia.util.DateRangeUtils;

public class SolrDateRangeFacetQueries extends QueryProcessor {

    public static final String PARAMETER_FIELD = "field";

    @Override
    public void process(Query query) {
        // Clearing facet.query first keeps the six entries below from being appended to a set left
        // by an earlier call.
        query.getCustomParameters().removeParameter("facet.query");

        Calendar calendar = new GregorianCalendar();

        FacetFilter last7 = new FacetFilter();
        last7.setField(getParameterStringValue(PARAMETER_FIELD));
        last7.setValue(new Value(DateRangeUtils.getDayOffset(new Date(), -7)));
        last7.getValue().setDisplay("Last 7 days");
        // The response processor sorts buckets by the index after DateRange| as a string; the
        // indices here stay single digits (0 to 5), so string order matches the order written in
        // this method.
        query.addCustomParameter("facet.query", "{!key='DateRange|0|" + last7.toString() + "'}" + SolrQueryExpressionBuilder.filterToString(last7));

        FacetFilter last30 = new FacetFilter();
        last30.setField(getParameterStringValue(PARAMETER_FIELD));
        last30.setValue(new Value(DateRangeUtils.getDayOffset(new Date(), -30)));
        last30.getValue().setDisplay("Last 30 days");
        query.addCustomParameter("facet.query", "{!key='DateRange|1|" + last30.toString() + "'}" + SolrQueryExpressionBuilder.filterToString(last30));

        FacetFilter thisYear = new FacetFilter();
        thisYear.setField(getParameterStringValue(PARAMETER_FIELD));
        thisYear.setValue(new Value(DateRangeUtils.getThisYear()));
        thisYear.getValue().setDisplay("This year");
        query.addCustomParameter("facet.query", "{!key='DateRange|2|" + thisYear.toString() + "'}" + SolrQueryExpressionBuilder.filterToString(thisYear));

        // Year from the default calendar; if the current year is Y, the next buckets cover Y-1,
        // then Y-2, then Y-3 and older.
        int yearToDisplay = calendar.get(Calendar.YEAR) - 1;

        FacetFilter yearBefore1 = new FacetFilter();
        yearBefore1.setField(getParameterStringValue(PARAMETER_FIELD));
        yearBefore1.setValue(new Value(DateRangeUtils.getYear(yearToDisplay)));
        yearBefore1.getValue().setDisplay(Integer.toString(yearToDisplay));
        query.addCustomParameter("facet.query", "{!key='DateRange|3|" + yearBefore1.toString() + "'}" + SolrQueryExpressionBuilder.filterToString(yearBefore1));

        yearToDisplay--;

        FacetFilter yearBefore2 = new FacetFilter();
        yearBefore2.setField(getParameterStringValue(PARAMETER_FIELD));
        yearBefore2.setValue(new Value(DateRangeUtils.getYear(yearToDisplay)));
        yearBefore2.getValue().setDisplay(Integer.toString(yearToDisplay));
        query.addCustomParameter("facet.query", "{!key='DateRange|4|" + yearBefore2.toString() + "'}" + SolrQueryExpressionBuilder.filterToString(yearBefore2));

        yearToDisplay--;

        FacetFilter older = new FacetFilter();
        older.setField(getParameterStringValue(PARAMETER_FIELD));
        Range<Date> olderValue = DateRangeUtils.getYear(yearToDisplay);
        // Dropping the lower bound keeps only the upper bound of year Y-3's range, so every
        // earlier date also falls in this last bucket.
        olderValue.setFrom(null);
        older.getValue().setActual(olderValue);
        older.getValue().setDisplay(yearToDisplay + " and older");
        query.addCustomParameter("facet.query", "{!key='DateRange|5|" + older.toString() + "'}" + SolrQueryExpressionBuilder.filterToString(older));

        query.getTransientParameters().add("c.facet.query");
    }
}
