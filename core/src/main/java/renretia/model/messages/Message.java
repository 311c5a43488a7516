package renretia.model.messages;

import java.io.Serializable;

/**
 * A message of a response, such as a statistic, a suggestion or a group of them.
 */
public class Message<T> implements Serializable {

    private String label;
    /**
     * Response.getMessages selects messages by this type, compared with equals.
     */
    private String type;
    private T value;
    /**
     * Zero until set.
     */
    private long count;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
