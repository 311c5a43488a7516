package renretia.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named field of a result or content item holding one or more values.
 */
public class Field<T extends Serializable> implements Serializable, Cloneable {

    private final String name;
    /**
     * Not final so that clone can give the copy its own list.
     */
    private List<Value> values = new ArrayList<>();

    /**
     * Each value is kept as given when it is a {@link Value}, otherwise it becomes the actual of a
     * new one.
     */
    public Field(String name, Object... values) {
        this.name = name;
        for (Object value : values) {
            this.values.add(value instanceof Value ? (Value) value : new Value(value));
        }
    }

    public String getName() {
        return name;
    }

    public Value getValue() {
        return values.isEmpty() ? null : values.get(0);
    }

    public List<Value> getValues() {
        return values;
    }

    @Override
    public Field clone() {
        try {
            // The copy gets its own list, but the Value objects are shared, so changing one
            // through either field shows in both.
            Field field = (Field) super.clone();
            field.values = new ArrayList<>(values);
            return field;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // For example "title=[a, b]", using each value's actual, not its display text.
        return name + "=" + values;
    }
}
