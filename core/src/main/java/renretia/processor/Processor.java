package renretia.processor;

import renretia.model.Parameters;

/**
 * Base of the processors. Their caller makes them through the injector, sets their parameters,
 * then calls {@link #init()} and {@link #change(Object)}. A missing parameter reads as null.
 */
public abstract class Processor<T> extends Parameters {

    @Override
    public String getParameterStringValue(String name) {
        // A missing parameter gives null, so processors can test whether a parameter is set.
        return hasParameter(name) ? super.getParameterStringValue(name) : null;
    }

    public void init() {
    }

    /**
     * Returns the same target, changed in place by process.
     */
    public T change(T target) {
        process(target);
        return target;
    }

    public void process(T target) {
    }
}
