/*
 * Maps each name to a Parameter in insertion order and reads its first value through typed getters
 * that turn a missing name into a default.
 */
package renretia.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named parameters of a platform, service or query. A missing parameter reads as an empty string
 * or false.
 */
public class Parameters implements Serializable {

    private final Map<String, Parameter> parameters = new LinkedHashMap<>();

    /**
     * Replaces any parameter of the same name, dropping all of its earlier values.
     */
    public void setParameter(Parameter parameter) {
        parameters.put(parameter.getName(), parameter);
    }

    public void setParameterValue(String name, Object value) {
        setParameter(new Parameter(name, value));
    }

    public boolean hasParameter(String name) {
        return parameters.containsKey(name);
    }

    public Parameter getParameter(String name) {
        return parameters.get(name);
    }

    public Object getParameterValue(String name) {
        return hasParameter(name) ? parameters.get(name).getValue() : null;
    }

    public String getParameterStringValue(String name) {
        Object value = getParameterValue(name);
        return value == null ? "" : value.toString();
    }

    public boolean getParameterBooleanValue(String name) {
        Object value = getParameterValue(name);
        // A Boolean value is returned as is; anything else is true only when its text is "true" in
        // any case, so a missing name gives false.
        return value instanceof Boolean ? (Boolean) value : "true".equalsIgnoreCase(getParameterStringValue(name));
    }

    public int getParameterIntegerValue(String name) {
        Object value = getParameterValue(name);
        // Numbers are narrowed with intValue and anything else is parsed after trimming, so a
        // missing name, whose text is empty, makes Integer.parseInt throw NumberFormatException.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(getParameterStringValue(name).trim());
    }

    public List<Parameter> getParameterList() {
        return new ArrayList<>(parameters.values());
    }

    public void removeParameter(String name) {
        parameters.remove(name);
    }

    public void remove(String name) {
        removeParameter(name);
    }
}
