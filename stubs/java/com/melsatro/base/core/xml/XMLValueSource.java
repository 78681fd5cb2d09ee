// Stand-in for the melsatro base library's XMLValueSource (not available): evaluates XPath
// against a source document, with $name variables and external definitions.
package com.melsatro.base.core.xml;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The source values a template reads. A $name is a variable set by setVariableValue or, failing
 * that, a definition from the external definitions evaluated against the source document.
 */
public class XMLValueSource {

    private final Document source;
    private final Map<String, String> variables = new HashMap<String, String>();
    private ExternalDefinitions eds;

    public XMLValueSource(Document source) {
        this.source = source;
    }

    public void setEds(ExternalDefinitions eds) {
        this.eds = eds;
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /**
     * The string value of select, evaluated at the first node basePath selects; an empty basePath
     * means the source document itself.
     */
    public String valueOf(String select, String basePath) throws XPathExpressionException {
        Node contextNode = source;
        if (basePath != null && basePath.length() > 0) {
            contextNode = (Node) newXPath().evaluate(basePath, source, XPathConstants.NODE);
        }
        return newXPath().evaluate(select, contextNode);
    }

    private XPath newXPath() {
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setXPathVariableResolver(this::resolve);
        return xpath;
    }

    private Object resolve(QName name) {
        String key = name.getLocalPart();
        if (variables.containsKey(key)) {
            return variables.get(key);
        }
        String expression = eds == null ? null : eds.expression(key);
        if (expression == null) {
            // XPath reports an unresolved variable as an evaluation error.
            return null;
        }
        try {
            return newXPath().evaluate(expression, source);
        } catch (XPathExpressionException e) {
            throw new IllegalStateException("invalid definition, name=" + key, e);
        }
    }
}
