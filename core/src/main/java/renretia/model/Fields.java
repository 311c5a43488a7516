package renretia.model;

import java.io.Serializable;

/**
 * The names of the fields a query asks for.
 */
public class Fields implements Serializable {

    private final String[] names;

    /**
     * @param names a comma separated list of field names
     */
    public Fields(String names) {
        // Null or blank gives no names; spaces around commas are dropped, so " a , b " gives ["a",
        // "b"].
        this.names = names == null || names.trim().isEmpty() ? new String[0] : names.trim().split("\\s*,\\s*");
    }

    public boolean hasFields() {
        return names.length > 0;
    }

    public String[] getFieldsAsArray() {
        // A copy, so callers cannot change the names held.
        return names.clone();
    }
}
