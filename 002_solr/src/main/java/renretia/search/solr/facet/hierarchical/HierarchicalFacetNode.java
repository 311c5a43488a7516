package renretia.search.solr.facet.hierarchical;

import renretia.model.Filter;

/**
 * Represents a single node from a Renretia hierarchical facet. This tree node representation models a tree the path of which is
 * defined by a list of nodes eg. Animal, Dog, Greyhound.
 *
 */
public class HierarchicalFacetNode {

    private int level;
    private String[] path;
    private String label;

    private HierarchicalFacetNodeEncoder encoder;

    /**
     * The filter argument is not kept; this behaves exactly like the three-argument constructor.
     */
    public HierarchicalFacetNode(Filter filter, int level, String[] path, HierarchicalFacetNodeEncoder encoder) {
        this(level, path, encoder);
    }

    public HierarchicalFacetNode(int level, String[] path, HierarchicalFacetNodeEncoder encoder) {
        this.level = level;
        this.path = path;
        this.encoder = encoder;
        // The label is computed once here, so later changes to the path array do not update it.
        // For example, level 2 with path Animal, Dog and separator "/" gives "2/Animal/Dog".
        this.label = encoder.encode(level, path);
    }

    /**
     * The root has level -1 and an empty path, so its label is "-1" followed by the separator.
     */
    public static HierarchicalFacetNode root(HierarchicalFacetNodeEncoder encoder) {
        return new HierarchicalFacetNode(-1, new String[0], encoder);
    }

    public HierarchicalFacetNode parent() {
    	
        // A root's parent is another node with an empty path, but its level still drops by one
        // each time.
        String[] parentPath = path.length > 0 ? new String[path.length - 1] : new String[0];
                
        if (parentPath.length > 0) {
            System.arraycopy(path, 0, parentPath, 0, parentPath.length);
        }
        
        return new HierarchicalFacetNode(level - 1, parentPath, encoder);
    }

    public boolean isRoot() {
        // A node is treated as root by its empty path, not by its level.
        return path == null || path.length == 0;
    }

    /**
     * For level 1, path Animal and separator "/", this gives "2/Animal/".
     */
    public String childSelector() {
        // Selector for the children of this node, ending with a separator
        return encoder.addTrailingSeparator(encoder.encode(level + 1, path));
    }

    public int getLevel() {
        return level;
    }

    public String[] getPath() {
        return path;
    }

    public String getLabel() {
        return label;
    }

}
