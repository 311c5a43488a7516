package renretia.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads XML, such as a Solr response, into maps. An element becomes a map; a child with a name
 * attribute goes under the key "tag$$name", a map from that name to the child (its text for a
 * leaf); a child without one goes under its tag, as a map, or a list of maps when repeated.
 */
public class XMLParser {

    public Object parse(InputStream input) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A document with any DOCTYPE declaration is rejected, and the SAXException surfaces
            // as the IOException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return toMap(factory.newDocumentBuilder().parse(input).getDocumentElement());
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Unable to parse the XML", e);
        }
    }

    /**
     * Only child elements are read; the element's own attributes and text are ignored. For example
     * <lst name="responseHeader"><int name="status">0</int></lst> under the root gives
     * {"lst$$name": {"responseHeader": {"int$$name": {"status": "0"}}}}.
     */
    private Map<String, Object> toMap(Element element) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                if (child.hasAttribute("name")) {
                    Map<String, Object> named = (Map<String, Object>) map.computeIfAbsent(child.getTagName() + "$$name", k -> new LinkedHashMap<>());
                    // A later sibling with the same tag and name replaces the earlier one.
                    named.put(child.getAttribute("name"), isLeaf(child) ? child.getTextContent() : toMap(child));
                } else {
                    // The first occurrence is stored as a map and turned into a list on the
                    // second, so callers must accept both shapes.
                    Object previous = map.get(child.getTagName());
                    if (previous instanceof List) {
                        ((List<Object>) previous).add(toMap(child));
                    } else if (previous != null) {
                        List<Object> list = new ArrayList<>();
                        list.add(previous);
                        list.add(toMap(child));
                        map.put(child.getTagName(), list);
                    } else {
                        // A leaf without a name attribute becomes an empty map here.
                        map.put(child.getTagName(), toMap(child));
                    }
                }
            }
        }
        return map;
    }

    /**
     * Text, comments and other non-element nodes do not count, so an element holding only text is
     * a leaf.
     */
    private static boolean isLeaf(Element element) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return false;
            }
        }
        return true;
    }
}
