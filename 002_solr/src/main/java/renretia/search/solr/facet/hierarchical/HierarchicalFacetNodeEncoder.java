/*
 * Turns a facet node's level and path into one string, made of the level, the separator and the
 * path terms joined by the separator, and parses such strings back into nodes. Encoding and
 * decoding use the same separator.
 */
package renretia.search.solr.facet.hierarchical;

import java.util.regex.Pattern;

import renretia.model.Filter;

/**
 * Responsible for encoding hierarchical facet values into fully qualified paths prefixed by their level e.g. 2/Animal/Dog/Greyhound
 *
 */
public class HierarchicalFacetNodeEncoder {

    private String separator;
    private String splitter;

    public HierarchicalFacetNodeEncoder(String separator) {
        this.separator = separator;
        // String.split takes a regex, so the separator is quoted so that characters such as "|" or
        // "." split literally.
        this.splitter = Pattern.quote(separator);
    }

    public String addTrailingSeparator(String s) {
        // Null, empty or already terminated input is returned unchanged, so a separator is never
        // doubled.
        if (s == null || s.length() == 0 || s.endsWith(separator)) {
            return s;
        }
        return s + separator;
    }

    /**
     * With "/" as the separator, level 2 and path {Animal, Dog} give "2/Animal/Dog", and an empty
     * path gives "2/".
     */
    public String encode(int level, String[] path) {
        StringBuffer buf = new StringBuffer();
        buf.append(level);
        buf.append(separator);
        buf.append(concatenate(path));
        return buf.toString();
    }
    
    public String concatenate(String... terms) {
        StringBuffer buf = new StringBuffer();
        for (String term : terms) {
            if (buf.length() > 0) {
                buf.append(separator);
            }
            buf.append(term);
        }
        return buf.toString();
    }

    public HierarchicalFacetNode decode(Filter encoded) {
    	
        // "2/" splits to just ["2"] because split drops trailing empty strings, so it decodes to
        // level 2 with an empty path.
        String[] split = encoded.getValue().getActualAsString().split(splitter);
                
        String[] path = new String[0];
        
        int level = 0;
        
        if (split.length > 0) {
        	
            // The first token must be numeric, or Integer.parseInt throws NumberFormatException.
            level = Integer.parseInt(split[0]);
            
            if (split.length > 1) {
                path = new String[split.length - 1];
                
                System.arraycopy(split, 1, path, 0, split.length - 1);
                
            }
        }

        return new HierarchicalFacetNode(encoded, level, path, this);
        
    }

}
