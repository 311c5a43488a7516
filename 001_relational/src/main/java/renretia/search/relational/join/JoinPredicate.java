package renretia.search.relational.join;

/**
 * The fields that join a primary document to secondary documents: the primary field holds the
 * foreign keys that the secondary field matches. A separator, a regular expression, splits one
 * stored value into several keys.
 */
public class JoinPredicate {

    private final String primaryField;
    private final String secondaryField;
    /**
     * Both separators stay null until a setter is called. The tests join a multi-valued field with
     * a null separator, and each stored value then acts as one key.
     */
    private String primaryFieldSeparator;
    private String secondaryFieldSeparator;

    public JoinPredicate(String primaryField, String secondaryField) {
        this.primaryField = primaryField;
        this.secondaryField = secondaryField;
    }

    public String getPrimaryField() {
        return primaryField;
    }

    public String getSecondaryField() {
        return secondaryField;
    }

    public String getPrimaryFieldSeparator() {
        return primaryFieldSeparator;
    }

    /**
     * The value is a regular expression, so characters with regex meaning must be escaped or put
     * in a class, as in "[;]".
     */
    public void setPrimaryFieldSeparator(String primaryFieldSeparator) {
        this.primaryFieldSeparator = primaryFieldSeparator;
    }

    public String getSecondaryFieldSeparator() {
        return secondaryFieldSeparator;
    }

    public void setSecondaryFieldSeparator(String secondaryFieldSeparator) {
        this.secondaryFieldSeparator = secondaryFieldSeparator;
    }
}
