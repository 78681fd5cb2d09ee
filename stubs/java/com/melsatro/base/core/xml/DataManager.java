// Stand-in for the melsatro base library's DataManager (not available): applies trigger rules
// to a data document in place.
package com.melsatro.base.core.xml;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Triggers are {@code <triggers><trigger when="XPath" target="XPath" value="text"/>...</triggers>}.
 * In document order, when the boolean XPath "when" holds on the data (a missing "when" always
 * holds), every node "target" selects gets the text "value". Each trigger sees the changes made
 * by the ones before it.
 */
public final class DataManager {

    private DataManager() {
    }

    public static void transform(Document data, Document triggers) throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList rules = triggers.getElementsByTagName("trigger");
        for (int i = 0; i < rules.getLength(); i++) {
            Element rule = (Element) rules.item(i);
            String when = rule.getAttribute("when");
            if (when.length() > 0 && !(Boolean) xpath.evaluate(when, data, XPathConstants.BOOLEAN)) {
                continue;
            }
            NodeList targets = (NodeList) xpath.evaluate(rule.getAttribute("target"), data, XPathConstants.NODESET);
            for (int j = 0; j < targets.getLength(); j++) {
                targets.item(j).setTextContent(rule.getAttribute("value"));
            }
        }
    }
}
