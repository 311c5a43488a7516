/*
 * Loads a tag library descriptor from the class path and checks each tag element. For each tag it
 * loads the tag-class, calls that class's public no-argument constructor, and uses bean
 * introspection to check that every declared attribute name is a property with a write method. A
 * missing resource, an unloadable class or a failing constructor ends the check with an exception
 * or assertion failure.
 */
package renretia.search.solr;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks a tag library descriptor as a JSP container reads it: each tag's class can be made and
 * has a setter for each of its attributes.
 */
public final class TagLibrary {

    private TagLibrary() {
    }

    public static void assertUsable(String resource) throws Exception {
        try (InputStream in = TagLibrary.class.getResourceAsStream(resource)) {
            assertNotNull(in, resource);
            NodeList tags = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("tag");
            for (int i = 0; i < tags.getLength(); i++) {
                Element tag = (Element) tags.item(i);
                Class<?> type = Class.forName(tag.getElementsByTagName("tag-class").item(0).getTextContent());
                // The instance is thrown away. Only its creation is checked, so a tag class
                // without a public no-argument constructor fails here.
                type.getConstructor().newInstance();
                PropertyDescriptor[] properties = Introspector.getBeanInfo(type).getPropertyDescriptors();
                NodeList attributes = tag.getElementsByTagName("attribute");
                for (int j = 0; j < attributes.getLength(); j++) {
                    String name = ((Element) attributes.item(j)).getElementsByTagName("name").item(0).getTextContent();
                    // A property with only a getter does not count. The failure message names the
                    // class and the attribute it cannot set.
                    assertNotNull(Arrays.stream(properties).filter(p -> p.getName().equals(name) && p.getWriteMethod() != null)
                            .findFirst().orElse(null), type.getSimpleName() + " cannot set " + name);
                }
            }
        }
    }
}
