/*
 * Pairs a field with a direction and cannot change after construction; its Order is separate from
 * Filter.Order.
 */
package renretia.model;

import java.io.Serializable;

/**
 * A sort on one field.
 */
public class Sort implements Serializable {

    public enum Order { ASCENDING, DESCENDING }

    private final String field;
    private final Order order;

    public Sort(String field, Order order) {
        this.field = field;
        this.order = order;
    }

    public String getField() {
        return field;
    }

    public Order getOrder() {
        return order;
    }
}
