package renretia.model;

import java.util.LinkedHashMap;

/**
 * Named facts, such as statistics, about a facet, filter or group.
 */
public class Facts extends LinkedHashMap<String, Object> {

    /**
     * Replaces any value of that name, which keeps its original place in the order.
     */
    public void addValue(String name, Object value) {
        put(name, value);
    }
}
