package renretia.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An item to be stored in a platform: an id and its fields.
 */
public class Content {

    private String id;
    /**
     * Keyed by field name: a field whose name is already present replaces the earlier one but
     * keeps its first position.
     */
    private final Map<String, Field<Serializable>> fields = new LinkedHashMap<>();

    public Content(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Map<String, Field<Serializable>> getFields() {
        return fields;
    }

    public void addField(Field<Serializable> field) {
        fields.put(field.getName(), field);
    }
}
