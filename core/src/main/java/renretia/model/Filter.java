package renretia.model;

import java.io.Serializable;

import renretia.util.FilterParserImpl;

/**
 * A filter on the value of one field.
 */
public class Filter implements Serializable {

    /**
     * VALUE marks one of several alternatives on the same field, FIELD one of several alternatives
     * across the fields of a refinement group.
     */
    public enum Optional { NONE, VALUE, FIELD }

    public enum Match { EXACT, PARTIAL, LEFT_PARTIAL, RIGHT_PARTIAL }

    /**
     * Distinct from Sort.Order, whose constants are ASCENDING and DESCENDING.
     */
    public enum Order {
        ASC, DESC;

        /**
         * @return the order of that name, ignoring case, or null when there is none
         */
        public static Order getOrder(String name) {
            // A null or unknown name gives null rather than an exception.
            for (Order order : values()) {
                if (order.name().equalsIgnoreCase(name)) {
                    return order;
                }
            }
            return null;
        }
    }

    private String field;
    /**
     * Defaults: an empty Value rather than null, EXACT match, no optional marking and group 0.
     */
    private Value value = new Value();
    private boolean exclude;
    private boolean hidden;
    private Match match = Match.EXACT;
    private Optional optional = Optional.NONE;
    private int group;

    public Filter() {
    }

    /**
     * The value is kept as given, so it may be null from here.
     */
    public Filter(String field, Value value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    public boolean isExclude() {
        return exclude;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public Match getMatch() {
        return match;
    }

    public void setMatch(Match match) {
        this.match = match;
    }

    public Optional getOptional() {
        return optional;
    }

    public void setOptional(Optional optional) {
        this.optional = optional;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    /**
     * The text that {@link FilterParserImpl#parse(String)} reads back.
     */
    @Override
    public String toString() {
        return FilterParserImpl.format(this);
    }
}
