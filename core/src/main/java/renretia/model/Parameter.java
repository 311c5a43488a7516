/*
 * Keeps a name with an ordered list of values; getValue reads the first one and is null when the
 * list is empty.
 */
package renretia.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named parameter holding one or more values.
 */
public class Parameter implements Serializable {

    private final String name;
    private final List<Object> values = new ArrayList<>();

    public Parameter(String name) {
        this.name = name;
    }

    /**
     * The value is added even when it is null, so getValues then holds one null entry.
     */
    public Parameter(String name, Object value) {
        this(name);
        values.add(value);
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return values.isEmpty() ? null : values.get(0);
    }

    public List<Object> getValues() {
        return values;
    }

    public void addValue(Object value) {
        values.add(value);
    }
}
