/*
 * Builds a lookup from the platform's aliases parameter once, at construction, and renames names
 * in one direction; a null platform or empty parameter gives an empty lookup.
 */
package renretia.util.alias;

import java.util.HashMap;
import java.util.Map;

import renretia.platform.Platform;

/**
 * Maps names through the platform's "aliases" parameter, a comma separated list of
 * alias=native pairs, e.g. "category=category_path,year=year_i". A name without an alias maps to
 * itself.
 */
public class AliasParameterMapper implements AliasMapper {

    public static final String ALIASES = "aliases";

    public enum Direction { FROM_ALIASED, TO_ALIASED }

    private final Map<String, String> names = new HashMap<>();

    public AliasParameterMapper(Platform platform, Direction direction) {
        String aliases = platform != null ? platform.getParameterStringValue(ALIASES) : null;
        if (aliases != null && !aliases.isEmpty()) {
            for (String pair : aliases.split(",")) {
                String[] names = pair.split("=");
                // A pair without exactly one '=' is skipped.
                if (names.length == 2) {
                    String alias = names[0].trim();
                    String nativeName = names[1].trim();
                    // FROM_ALIASED keys by alias and yields the native name, and TO_ALIASED does
                    // the reverse; e.g. "year=year_i" maps year to year_i, or year_i to year. When
                    // a key repeats, the last pair wins.
                    this.names.put(direction == Direction.FROM_ALIASED ? alias : nativeName,
                            direction == Direction.FROM_ALIASED ? nativeName : alias);
                }
            }
        }
    }

    @Override
    public String map(String name) {
        // A name that is not in the lookup is returned unchanged.
        return names.getOrDefault(name, name);
    }
}
