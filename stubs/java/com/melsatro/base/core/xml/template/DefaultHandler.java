// Stand-in for the melsatro base library's DefaultHandler (not available): carries out the
// template instructions.
package com.melsatro.base.core.xml.template;

import com.melsatro.base.core.xml.XMLValueSource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Knows one instruction, {@code <ehi:value-of select="XPath"/>}: the select's string value,
 * evaluated against the source, is written as text.
 */
public class DefaultHandler {

    public void handle(OutputContext context, Element instruction, Node outputNode, XMLValueSource source)
            throws Exception {
        String name = instruction.getNodeName();
        String localName = name.substring(name.indexOf(':') + 1);
        if (!localName.equals("value-of")) {
            throw new IllegalArgumentException("unknown template instruction, name=" + name);
        }
        String value = source.valueOf(instruction.getAttribute("select"), context.getBasePath());
        if (outputNode.getNodeType() != Node.DOCUMENT_NODE) {
            outputNode.appendChild(outputNode.getOwnerDocument().createTextNode(value));
        }
    }
}
