/*
 * Extends a field filter with the number of results that have the value, optional related filters
 * and facts. It also offers comparators that order a facet's filters by count or by display text.
 */
package renretia.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A value of a facet with the number of results that have it.
 */
public class FacetFilter extends Filter {

    private long count;
    private boolean moreRelatedFilters;
    private final List<FacetFilter> relatedFilters = new ArrayList<>();
    private final Facts facts = new Facts();

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public boolean isMoreRelatedFilters() {
        return moreRelatedFilters;
    }

    public void setMoreRelatedFilters(boolean moreRelatedFilters) {
        this.moreRelatedFilters = moreRelatedFilters;
    }

    public List<FacetFilter> getRelatedFilters() {
        return relatedFilters;
    }

    public void addRelatedFilter(FacetFilter filter) {
        relatedFilters.add(filter);
    }

    public Facts getFacts() {
        return facts;
    }

    /**
     * Any order other than DESC, null included, sorts ascending; counts 3, 7, 5 with DESC come out
     * as 7, 5, 3.
     */
    public static Comparator<FacetFilter> getCountComparator(Order order) {
        Comparator<FacetFilter> comparator = Comparator.comparingLong(FacetFilter::getCount);
        return order == Order.DESC ? comparator.reversed() : comparator;
    }

    public static Comparator<FacetFilter> getAlphabeticalComparator(Order order) {
        // Compares getDisplay(), which falls back to the actual value's text, and ignores case, so
        // "apple" sorts before "Banana".
        Comparator<FacetFilter> comparator = Comparator.comparing(f -> f.getValue().getDisplay(), String.CASE_INSENSITIVE_ORDER);
        return order == Order.DESC ? comparator.reversed() : comparator;
    }
}
