package renretia.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import renretia.platform.Platform;

/**
 * A result of a search: its id, fields, score and related results.
 */
public class Result {

    private String id;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    /**
     * Result does not override equals, so this set drops only the very same object added twice.
     */
    private final Set<Result> related = new LinkedHashSet<>();
    private Platform platform;
    private float score;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    /**
     * Adds the values of the field to the field of the same name when there is one.
     */
    public void addField(Field field) {
        Field existing = fields.get(field.getName());
        if (existing != null) {
            // The given field is not stored: its values are appended to the existing field's list,
            // which changes that Field object wherever else it is held.
            existing.getValues().addAll(field.getValues());
        } else {
            fields.put(field.getName(), field);
        }
    }

    public Set<Result> getRelated() {
        return related;
    }

    public void addRelated(Result result) {
        related.add(result);
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    @Override
    public String toString() {
        return id + " " + fields.values();
    }
}
