/*
 * Holds two bounds, each inclusive unless marked excluded, and renders them in a bracketed "from
 * TO to" form.
 */
package renretia.model.values;

import java.io.Serializable;
import java.util.Objects;

/**
 * A range of values; a null or empty bound leaves that side open.
 */
public class Range<T> implements Serializable {

    private T from;
    private T to;
    private boolean fromExcluded;
    private boolean toExcluded;

    public T getFrom() {
        return from;
    }

    public void setFrom(T from) {
        this.from = from;
    }

    public T getTo() {
        return to;
    }

    public void setTo(T to) {
        this.to = to;
    }

    public boolean isFromExcluded() {
        return fromExcluded;
    }

    public void setFromExcluded(boolean fromExcluded) {
        this.fromExcluded = fromExcluded;
    }

    public boolean isToExcluded() {
        return toExcluded;
    }

    public void setToExcluded(boolean toExcluded) {
        this.toExcluded = toExcluded;
    }

    public boolean isFromEmpty() {
        // Only null or the empty String counts as empty; other types, such as a zero number, are
        // real bounds.
        return from == null || "".equals(from);
    }

    public boolean isToEmpty() {
        return to == null || "".equals(to);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Range)) {
            return false;
        }
        Range<?> range = (Range<?>) o;
        // Two ranges are equal only when both bounds and both exclusion flags match, and hashCode
        // uses the same four parts.
        return Objects.equals(from, range.from) && Objects.equals(to, range.to)
                && fromExcluded == range.fromExcluded && toExcluded == range.toExcluded;
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, to, fromExcluded, toExcluded);
    }

    @Override
    public String toString() {
        // Square brackets mark included bounds and braces excluded ones, with * for an empty side:
        // from 1 and to 5 with the upper bound excluded gives "[1 TO 5}", and an empty from gives
        // "[* TO 5}".
        return (fromExcluded ? "{" : "[") + (isFromEmpty() ? "*" : from) + " TO " + (isToEmpty() ? "*" : to) + (toExcluded ? "}" : "]");
    }
}
