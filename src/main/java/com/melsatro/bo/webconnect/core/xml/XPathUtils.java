package com.melsatro.bo.webconnect.core.xml;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XPath helpers.
 */
public final class XPathUtils {

    private XPathUtils() {
    }

    /**
     * The first node the xpath selects from the given node, or null when nothing matches.
     */
    public static Element selectElement(Node node, String xpath) {
        try {
            return (Element) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            throw new XMLException(e);
        }
    }
}
