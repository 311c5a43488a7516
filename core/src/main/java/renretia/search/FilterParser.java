package renretia.search;

import renretia.model.Filter;

/**
 * Reads a filter back from its text.
 */
public interface FilterParser {

    /**
     * Reads text in the form written by the matching format back into a filter.
     */
    Filter parse(String text);
}
