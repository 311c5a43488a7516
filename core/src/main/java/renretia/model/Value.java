package renretia.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A value: the actual object and the text to display for it.
 */
public class Value implements Serializable {

    private Object actual;
    private String display;

    public Value() {
    }

    public Value(Object actual) {
        this.actual = actual;
    }

    public Value(Object actual, String display) {
        this.actual = actual;
        this.display = display;
    }

    public Object getActual() {
        return actual;
    }

    public void setActual(Object actual) {
        this.actual = actual;
    }

    public String getActualAsString() {
        return actual == null ? "" : actual.toString();
    }

    /**
     * Falls back to the actual value when no display text was set.
     */
    public String getDisplay() {
        return display != null ? display : getActualAsString();
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    @Override
    public boolean equals(Object o) {
        // Only the actual value counts, so values differing only in display text are equal;
        // hashCode follows the same rule.
        return o instanceof Value && Objects.equals(actual, ((Value) o).actual);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(actual);
    }

    @Override
    public String toString() {
        // The actual value, not the display text; null gives "".
        return getActualAsString();
    }
}
