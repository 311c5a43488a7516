/*
 * Turns the Solr facet-query counts requested by SolrDateRangeFacetQueries back into one date
 * facet on the response. Entries whose key starts with DateRange| are parsed into FacetFilter
 * objects carrying their hit counts, taken out of the facet-query group, ordered by the index in
 * their key, and attached to a new facet for the configured field.
 */
package renretia.search.solr.processors;

import java.util.ListIterator;
import java.util.TreeMap;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Filter;
import renretia.model.Response;
import renretia.model.messages.Group;
import renretia.model.messages.QuerySuggestion;
import renretia.processor.ResponseProcessor;
import renretia.search.solr.SolrResponseAdapter;
import renretia.util.FilterParserImpl;

public class SolrDateRangeFacetResponse extends ResponseProcessor {

    public static final String FACET_TYPE = "type";

    public static final String DEFAULT_DISPLAY_NAME = "date";

    public static final String FACET_TYPE_DATE = "date";

    @Override
    public void process(Response response) {
        if (response.hasMessages() && response.getMessages(SolrResponseAdapter.FACET_QUERIES) != null) {
            // Only the first message under the facet-query key is read, and it is cast to a group
            // of query suggestions.
            Group<QuerySuggestion> facetQueries = (Group<QuerySuggestion>)response.getMessages(SolrResponseAdapter.FACET_QUERIES).get(0);
            FilterParserImpl impl = new FilterParserImpl();
            TreeMap<String, FacetFilter> filters = new TreeMap<String, FacetFilter>();

            ListIterator<QuerySuggestion> fq = facetQueries.getValues().listIterator();
            while (fq.hasNext()) {
                QuerySuggestion qs = fq.next();

                if (qs.getQuery().getValue().getActualAsString().startsWith("DateRange|")) {
                    // For a key DateRange|2|<filter>, components[1] is "2" and components[2] is
                    // the filter text; only the text up to a third | reaches the parser.
                    String[] components = qs.getQuery().getValue().getActualAsString().split("\\|");
                    Filter filter = impl.parse(components[2]);
                    FacetFilter f = new FacetFilter();
                    f.setField(filter.getField());
                    f.setValue(filter.getValue());
                    f.setExclude(filter.isExclude());
                    f.setHidden(filter.isHidden());
                    f.setCount(qs.getCount());

                    filters.put(components[1], f);
                    // Removing through the iterator keeps the entry out of the plain facet-query
                    // results while the loop goes on.
                    fq.remove();
                }
            }

            // The facet is added whenever the facet-query group exists, even if no DateRange entry
            // matched, in which case it has no filters.
            Facet dates = new Facet();
            dates.setField(getParameterStringValue("field"));
            dates.setId("SolrDateRangeFacet-" + dates.getField());
            dates.setDisplayName(DEFAULT_DISPLAY_NAME);
            dates.setParameterValue(FACET_TYPE, FACET_TYPE_DATE);
            for (FacetFilter f : filters.values()) {
                dates.addFilter(f);
            }
            response.addFacet(dates);
        }
    }
}
