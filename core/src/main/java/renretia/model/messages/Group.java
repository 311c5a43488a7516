/*
 * A Message that also carries a name, a title, a list of values of type T in insertion order and
 * facts, so a group can hold other groups as its values. The list is separate from the single
 * value it inherits from Message.
 */
package renretia.model.messages;

import java.util.ArrayList;
import java.util.List;

import renretia.model.Facts;

/**
 * A named group of messages, results or other groups.
 */
public class Group<T> extends Message<Object> {

    private String name;
    private String title;
    private final List<T> values = new ArrayList<>();
    private final Facts facts = new Facts();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<T> getValues() {
        return values;
    }

    public void addValue(T value) {
        values.add(value);
    }

    public Facts getFacts() {
        return facts;
    }
}
