package com.melsatro.bo.webconnect.core.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers.
 */
public final class DOMUtils {

    private DOMUtils() {
    }

    /**
     * Child nodes in document order, leaving out whitespace-only text nodes (indentation), so an
     * indented copy of a document has the same children as the original.
     */
    public static List<Node> children(Node node) {
        NodeList nodes = node.getChildNodes();
        List<Node> children = new ArrayList<Node>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                continue;
            }
            children.add(child);
        }
        return children;
    }

    /**
     * Attributes in the order of the element's attribute map (the parser keeps them sorted by name).
     */
    public static List<Attr> attributes(Element element) {
        NamedNodeMap map = element.getAttributes();
        List<Attr> attributes = new ArrayList<Attr>(map.getLength());
        for (int i = 0; i < map.getLength(); i++) {
            attributes.add((Attr) map.item(i));
        }
        return attributes;
    }

    /**
     * The text content of the element and its descendants; null when there is no element.
     */
    public static String text(Element element) {
        if (element == null) {
            return null;
        }
        return element.getTextContent();
    }
}
