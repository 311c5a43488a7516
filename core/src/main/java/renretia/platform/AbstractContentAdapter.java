/*
 * Maps a batch by calling the single-item map once for each item, keeping the given order.
 */
package renretia.platform;

import java.util.ArrayList;
import java.util.List;

import renretia.model.Content;

/**
 * Maps each item of a batch on its own.
 */
public abstract class AbstractContentAdapter<T> implements ContentAdapter<T> {

    @Override
    public List<T> mapBatch(Platform platform, Content... items) {
        // An empty batch yields an empty list.
        List<T> mapped = new ArrayList<>(items.length);
        for (Content content : items) {
            mapped.add(map(platform, content));
        }
        return mapped;
    }
}
