package renretia.service.facet;

import java.util.List;

import renretia.model.FacetFilter;
import renretia.model.Parameters;
import renretia.model.Query;
import renretia.platform.Platform;
import renretia.service.RenreTiaService;
import renretia.util.alias.AliasParameterMapper;

/**
 * Lists the children of a node of a hierarchical facet.
 */
public abstract class HierarchicalFacetService extends Parameters implements RenreTiaService {

    /**
     * @param path the path of the node, e.g. "1/2008/12/"
     */
    public abstract List<FacetFilter> children(Query query, String facetName, String path);

    /**
     * Maps a facet name as it is aliased to the platform's native field. A name without an alias
     * comes back unchanged.
     */
    protected String translateFacetName(String aliasedFacetName, Platform platform) {
        return new AliasParameterMapper(platform, AliasParameterMapper.Direction.FROM_ALIASED).map(aliasedFacetName);
    }
}
