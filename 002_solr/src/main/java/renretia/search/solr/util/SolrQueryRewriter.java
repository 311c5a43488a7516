package renretia.search.solr.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renretia.model.Query;

/**
 * A helper class for rewriting queries with wildcards inside quotes
 *
 */
public class SolrQueryRewriter {

    public Query rewrite(Query query) {
        // Matches a quoted phrase whose last character before the closing quote is an asterisk,
        // e.g. "foo ba*".
        Pattern findQuotes = Pattern.compile("\"[^\"]+\\*\"");
        Matcher m = findQuotes.matcher(query.getValue().getActualAsString());
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            String quote = m.group();
            // Quotes are dropped and spaces escaped so the wildcard still applies: "foo ba*"
            // becomes (foo\ ba*). The replacement is quoted, as appendReplacement would read its
            // backslashes and dollar signs as escapes and group references.
            m.appendReplacement(result, Matcher.quoteReplacement("(" + quote.substring(1, quote.length() - 1).replace(" ", "\\ ") + ")"));
        }
        m.appendTail(result);
        // The query value is modified in place and the same object is returned.
        query.getValue().setActual(result.toString());

        return query;
    }

}
