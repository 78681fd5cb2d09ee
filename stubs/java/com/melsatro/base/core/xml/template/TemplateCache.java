// Stand-in for the melsatro base library's TemplateCache (not available): parses template and
// data XML and prints documents. Nothing is cached: callers edit the documents they get.
package com.melsatro.base.core.xml.template;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Documents are parsed without namespace processing, so template instructions are found by their
 * prefix (as in "ehi:value-of") and XPath names match the names as written.
 */
public final class TemplateCache {

    private TemplateCache() {
    }

    public static Document loadTemplate(String xml) throws ParserConfigurationException, SAXException, IOException {
        return loadTemplate(new InputSource(new StringReader(xml)));
    }

    public static Document loadTemplate(InputSource input) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        return factory.newDocumentBuilder().parse(input);
    }

    /**
     * The document as indented XML, without the XML declaration.
     */
    public static String prettyPrint(Document document) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
