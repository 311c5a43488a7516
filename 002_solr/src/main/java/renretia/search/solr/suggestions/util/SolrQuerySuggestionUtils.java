/*
 * Parses a custom parameter string of name[value] pairs joined by & and adds each well-formed pair
 * to a query as a custom parameter.
 */
package renretia.search.solr.suggestions.util;

import renretia.model.Query;

public class SolrQuerySuggestionUtils {

    public static void addCustomParameter(Query query, String customParams) {

        String[] keyValues = customParams.split("&");
        for (String c : keyValues) {
            String[] pair = parseKeyValue(c);
            if (pair.length == 2) {
                query.addCustomParameter(pair[0], pair[1]);
            }
        }
    }

    /**
     * Splits a tuple of the form name[value] into its name and value.
     */
    private static String[] parseKeyValue(String tuple) {

        // Example: suggest.count[5] yields suggest.count and 5. A missing [ or an empty name
        // yields no pair, which is skipped. The last character is always dropped as the bracket.
        int separator = tuple.indexOf("[");
        if (separator <= 0) {
            return new String[0];
        }

        String[] pair = new String[2];
        pair[0] = tuple.substring(0, separator);
        pair[1] = tuple.substring(separator + 1, tuple.length() - 1);

        return pair;

    }


}
