package renretia.util.alias;

/**
 * Maps a name to its alias or back.
 */
public interface AliasMapper {

    /**
     * Returns the mapped name. The direction is fixed when the implementation is built.
     */
    String map(String name);
}
