package com.melsatro.bo.webconnect.core.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML text into a namespace-aware DOM document.
 */
public class XMLParser {

    private final DocumentBuilderFactory factory;

    public XMLParser() {
        factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // keep the parsed document from loading external DTDs and schemas
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    }

    /**
     * A DocumentBuilder is not thread-safe, so each call creates its own.
     */
    public Document parse(String xml) {
        try {
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new XMLException(e);
        }
    }
}
