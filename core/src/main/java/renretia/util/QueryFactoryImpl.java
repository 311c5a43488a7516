/*
 * Makes deep copies of queries through Java serialization and writes a query as a URL query
 * string. clone writes the query to an in-memory byte array and reads it back, so each
 * non-transient object the query reaches must be serializable, and the copy shares none of those
 * objects with the original. cloneAndReset is a clone moved to page 1.
 */
package renretia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import renretia.model.Filter;
import renretia.model.Parameter;
import renretia.model.Query;
import renretia.search.QueryFactory;

/**
 * Copies queries deeply and renders them as URL parameters.
 */
public class QueryFactoryImpl implements QueryFactory {

    @Override
    public Query clone(Query query) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(query);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (Query) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            // Serialization failures are rethrown unchecked, so callers do not have to declare
            // them.
            throw new IllegalStateException("Unable to clone the query", e);
        }
    }

    @Override
    public Query cloneAndReset(Query query) {
        Query clone = clone(query);
        clone.setPage(1);
        return clone;
    }

    /**
     * Renders the value as q, the page, each filter as f and each custom parameter as c.name,
     * leaving out the transient parameters.
     */
    @Override
    public String getQueryURL(Query query) {
        // Each name and value is URL-encoded as UTF-8; e.g. the value "a b" on page 2 starts as
        // q=a+b&page=2.
        StringBuilder url = new StringBuilder("q=").append(encode(query.getValue().getActualAsString()));
        url.append("&page=").append(query.getPage());
        for (Filter filter : query.getFilters()) {
            url.append("&f=").append(encode(filter.toString()));
        }
        for (Parameter parameter : query.getCustomParameters().getParameterList()) {
            String name = "c." + parameter.getName();
            // Transient parameters are matched by their prefixed name, c.name.
            if (!query.getTransientParameters().contains(name)) {
                for (Object value : parameter.getValues()) {
                    // A parameter with several values repeats the same key once per value.
                    url.append('&').append(encode(name)).append('=').append(encode(String.valueOf(value)));
                }
            }
        }
        return url.toString();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
