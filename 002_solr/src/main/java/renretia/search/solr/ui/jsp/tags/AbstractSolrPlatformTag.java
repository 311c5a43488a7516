package renretia.search.solr.ui.jsp.tags;

import renretia.ui.jsp.tag.platform.GenericPlatformTag;

/**
 * Configures the Solr platform.
 *
 */
public class AbstractSolrPlatformTag extends GenericPlatformTag {

    /**
     * Enables support for backwards compatible query expressions.
     *
     * @param backwardsCompatible
     */
    public void setBackwardsCompatible(boolean backwardsCompatible) {
        // Each setter stores its value under a fixed parameter name on the platform; the names
        // must match what the platform reads, so renaming a key silently drops the setting.
        platform.setParameterValue("backwardsCompatible", backwardsCompatible);
    }

    /**
     * Flag indicating whether applied filters should be ignored.
     *
     * @param ignore
     */
    public void setIgnoreAppliedFilters(boolean ignore) {
        platform.setParameterValue("ignoreAppliedFilters", ignore);
    }

    /**
     * The HTTP Method for making requests to Solr
     *
     * @param requestMethod
     */
    public void setRequestMethod(String requestMethod) {
        // Stored as given, with no check that the string names a valid HTTP method.
        platform.setParameterValue("requestMethod", requestMethod);
    }

    /**
     * A property placeholder value for populating alias parameters on the request
     *
     * @param aliases
     */
    public void setAliases(String aliases) {
        platform.setParameterValue("aliases", aliases);
    }

    /**
     * Enables/disables highlighting support.
     * @param highlight
     */
    public void setHighlight(boolean highlight) {
        platform.setParameterValue("highlight", highlight);
    }

    /**
     * Name of field to group results by
     * @param fieldName
     */
    public void setGroupField(String fieldName) {
        // Passed through unchanged; a null field name is stored as a null parameter value.
        platform.setParameterValue("groupField", fieldName);
    }

}
