package renretia.platform;

import java.util.List;

import renretia.model.Content;

/**
 * Maps content items to the native documents of a platform.
 */
public interface ContentAdapter<T> {

    /**
     * Maps one content item to the platform's native document.
     */
    T map(Platform platform, Content content);

    List<T> mapBatch(Platform platform, Content... items);
}
