package renretia.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of named attributes; fields marked with {@link Key} take the value of the entry of the
 * same name when it is put.
 */
public class DataObject extends HashMap<String, Object> {

    @Override
    public Object put(String key, Object value) {
        // Walks from the runtime class up to, but not including, DataObject, so only fields
        // declared in subclasses are filled.
        for (Class<?> type = getClass(); type != DataObject.class; type = type.getSuperclass()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (field.getName().equals(key) && field.isAnnotationPresent(Key.class)
                        && (value == null || field.getType().isInstance(value))) {
                    try {
                        field.setAccessible(true);
                        field.set(this, value);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends String, ?> map) {
        // HashMap.putAll does not go through put, so this routing is what lets bulk puts fill the
        // fields too.
        map.forEach(this::put);
    }
}
