// Stand-in for the melsatro base library's ExternalDefinitions (not available): named XPath
// expressions read from a definitions document, usable as $name in template selects.
package com.melsatro.base.core.xml;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Definitions read from a document of the form
 * {@code <definitions><define name="n" select="XPath"/>...</definitions>}.
 */
public final class ExternalDefinitions {

    private final Map<String, String> expressions = new HashMap<String, String>();

    private ExternalDefinitions() {
    }

    public static ExternalDefinitions loadExternalDefinitions(Document definitions) {
        ExternalDefinitions result = new ExternalDefinitions();
        NodeList defines = definitions.getElementsByTagName("define");
        for (int i = 0; i < defines.getLength(); i++) {
            Element define = (Element) defines.item(i);
            result.expressions.put(define.getAttribute("name"), define.getAttribute("select"));
        }
        return result;
    }

    /**
     * The XPath defined under the name, or null.
     */
    String expression(String name) {
        return expressions.get(name);
    }
}
