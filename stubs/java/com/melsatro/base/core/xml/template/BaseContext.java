// Stand-in for the melsatro base library's BaseContext (not available): the top-level output
// context of a template.
package com.melsatro.base.core.xml.template;

import com.melsatro.base.core.xml.XMLValueSource;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class BaseContext implements OutputContext {

    private final String basePath;
    private final Set<String> instructionPrefixes = new HashSet<String>();
    private boolean canCopyDefaultNamespace;

    /**
     * @param basePath XPath of the source node selects are evaluated at; "" for the document
     */
    public BaseContext(String basePath) {
        this.basePath = basePath;
    }

    @Override
    public void addNamespacePrefix(String prefix) {
        instructionPrefixes.add(prefix);
    }

    @Override
    public void setCanCopyDefaultNamespace(boolean canCopyDefaultNamespace) {
        this.canCopyDefaultNamespace = canCopyDefaultNamespace;
    }

    @Override
    public String getBasePath() {
        return basePath;
    }

    @Override
    public void processAllChildren(DefaultHandler handler, Node templateNode, Node outputNode, XMLValueSource source)
            throws Exception {
        Document output = outputNode.getNodeType() == Node.DOCUMENT_NODE ? (Document) outputNode : outputNode.getOwnerDocument();
        for (Node child = templateNode.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) child;
                if (instructionPrefixes.contains(prefixOf(element.getNodeName()))) {
                    handler.handle(this, element, outputNode, source);
                } else {
                    Element copy = output.createElement(element.getNodeName());
                    copyAttributes(element, copy);
                    outputNode.appendChild(copy);
                    processAllChildren(handler, element, copy, source);
                }
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                // A document node takes no text, so text outside the root element is dropped.
                if (outputNode.getNodeType() != Node.DOCUMENT_NODE) {
                    outputNode.appendChild(output.createTextNode(child.getNodeValue()));
                }
            }
        }
    }

    private void copyAttributes(Element from, Element to) {
        NamedNodeMap attributes = from.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            String name = attribute.getName();
            if (name.equals("xmlns") && !canCopyDefaultNamespace) {
                continue;
            }
            if (name.startsWith("xmlns:") && instructionPrefixes.contains(name.substring(6))) {
                continue;
            }
            to.setAttribute(name, attribute.getValue());
        }
    }

    private static String prefixOf(String name) {
        int colon = name.indexOf(':');
        return colon < 0 ? "" : name.substring(0, colon);
    }
}
