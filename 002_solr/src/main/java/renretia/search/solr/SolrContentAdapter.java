package renretia.search.solr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.solr.common.SolrInputDocument;

import renretia.model.Content;
import renretia.model.Field;
import renretia.model.Value;
import renretia.platform.AbstractContentAdapter;
import renretia.platform.Platform;

/**
 * A Solr content adapter - maps common content objects to native Solr objects.
 */
public class SolrContentAdapter extends AbstractContentAdapter<SolrInputDocument> {

    private static String DEFAULT_ID_FIELD = "id";

    @Override
    public SolrInputDocument map(Platform platform, Content content) {
        // Identity transformation: values are added exactly as the content holds them, with no
        // atomic-update wrapping.
        return map(platform, content, (Object v) -> v);
    }

    /**
     * Maps a list of Content objects into a list of Solr input documents that can be committed.
     *
     * @param platform the current platform of Solr this mapping is targeting
     * @param valueTransformation apply a transformation when getting values from content - this is particularly useful
     *                            for atomic field updates which require values to be transformed into commands
     * @param contentItems the items to map
     * @return A list of SolrInputDocument objects
     */
    public List<SolrInputDocument> mapBatch(Platform platform, Function<Object, Object> valueTransformation, Content... contentItems) {
        // One Solr document per content item, in the same order; an empty argument list yields an
        // empty list.
        List<SolrInputDocument> mappedItems = new ArrayList<>(contentItems.length);

        for (Content content : contentItems) {
            mappedItems.add(map(platform, content, valueTransformation));
        }

        return mappedItems;
    }

    /**
     * Maps a Content object into a SolrInputDocument that can be committed into a Solr instance.
     *
     * @param platform the current platform of Solr this mapping is targeting
     * @param valueTransformation apply a transformation when getting values from content - this is particularly useful
     *                            for atomic field updates which require values to be transformed into commands
     * @param content the item to map
     * @return a Solr document
     */
    public SolrInputDocument map(Platform platform, Content content, Function<Object, Object> valueTransformation) {
        SolrInputDocument doc = new SolrInputDocument();

        // The platform parameter overrides the default "id" name, so the id check below and the
        // fallback id use the same field name.
        String idField = (platform.hasParameter("resultIDField")) ? platform.getParameterStringValue("resultIDField") : DEFAULT_ID_FIELD;

        for (Field<Serializable> field : content.getFields().values()) {
            // id field is the only field that can be single valued - on deserialisation each field will always be multi-valued
            // so this prevent the stored in id becoming a multi-value field too, which is not allowed in Solr if the field is meant to be 'uniqueKey'
            if (field.getName().equalsIgnoreCase(idField)) {
                // Only the first value of the id field is written, even if the field holds
                // several; the value transformation is deliberately not applied here.
                doc.addField(idField, field.getValue().getActual());
            } else {
                // The transformation is applied once per field, to its value: one value stays one
                // value and several go as a list, which Solr makes a multi-valued field.
                List<Object> values = new ArrayList<>();
                for (Value value : field.getValues()) {
                    values.add(value.getActual());
                }
                doc.addField(field.getName(), valueTransformation.apply(values.size() == 1 ? values.get(0) : values));
            }
        }

        // if we don't have an id field, attempt to use the RenreTia Content#id field
        if (doc.getField(idField) == null) {
            // The fallback only applies when no content field matched the id name, in any letter
            // case.
            doc.addField(idField, content.getId());
        }

        return doc;
    }

}
