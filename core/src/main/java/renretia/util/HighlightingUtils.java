package renretia.util;

import java.util.List;

import renretia.model.Field;
import renretia.model.Value;

/**
 * Builds fields from the highlighted fragments of a multi-valued field.
 */
public class HighlightingUtils {

    public static final String SNIPPET_SUFFIX = "_snippet";

    /**
     * @return a field named after the field with the suffix "_snippet", holding the fragments
     */
    public static Field createHighlightSnippetField(List<String> highlights, String fieldName) {
        return new Field(fieldName + SNIPPET_SUFFIX, highlights.toArray());
    }

    /**
     * @return the field's values, each displayed as its highlighted fragment when it has one
     */
    public static Field createHighlightedField(List<String> highlights, List<String> values, String fieldName) {
        // One value for each original value, in order. A value without a matching fragment keeps
        // its plain display.
        Value[] highlighted = new Value[values.size()];
        for (int i = 0; i < highlighted.length; i++) {
            String value = values.get(i);
            highlighted[i] = new Value(value);
            for (String highlight : highlights) {
                // Tags are stripped before comparing, so the fragment "<em>red</em> car" matches
                // the value "red car".
                if (highlight.replaceAll("<[^>]+>", "").equals(value)) {
                    // When several fragments match, the last one wins.
                    highlighted[i].setDisplay(highlight);
                }
            }
        }
        return new Field(fieldName, (Object[]) highlighted);
    }
}
