package com.melsatro.bo.webconnect.core.xml;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds XML text element by element. The result has no XML declaration, so it can be embedded
 * in SOAP bodies and MBean answers.
 * 
 * <pre>
 * builder.startElement("property").attribute("key", key).text(value).endElement();
 * </pre>
 */
public final class XMLBuilder {

    private static final String INDENT = "    ";

    private final StringBuilder xml = new StringBuilder();

    /** Names of the open elements, innermost first. */
    private final Deque<String> elements = new ArrayDeque<String>();

    private final boolean indent;

    /** The last start tag still takes attributes: its closing '>' is not written yet. */
    private boolean startTagOpen;

    /** The last thing written was an end tag, so the next end tag goes on its own line. */
    private boolean afterEndTag;

    /**
     * Each element on its own line, indented by depth; an element holding only text stays on one
     * line.
     */
    public static XMLBuilder indentedXMLBuilder() {
        return new XMLBuilder(true);
    }

    /**
     * No whitespace added.
     */
    public static XMLBuilder simpleBuilder() {
        return new XMLBuilder(false);
    }

    private XMLBuilder(boolean indent) {
        this.indent = indent;
    }

    public XMLBuilder startElement(String name) {
        closeStartTag();
        if (indent && xml.length() > 0) {
            newLine(elements.size());
        }
        xml.append('<').append(name);
        elements.push(name);
        startTagOpen = true;
        afterEndTag = false;
        return this;
    }

    /**
     * Must follow startElement or another attribute.
     */
    public XMLBuilder attribute(String name, String value) {
        if (!startTagOpen) {
            throw new XMLException("attribute must follow startElement, attribute=" + name);
        }
        xml.append(' ').append(name).append("=\"");
        escape(value, true);
        xml.append('"');
        return this;
    }

    /**
     * Escaped text; null writes nothing.
     */
    public XMLBuilder text(String text) {
        closeStartTag();
        escape(text, false);
        afterEndTag = false;
        return this;
    }

    /**
     * Text in a CDATA section; a "]]>" inside is split over two sections. Null writes nothing.
     */
    public XMLBuilder cdata(String text) {
        closeStartTag();
        if (text != null) {
            xml.append("<![CDATA[").append(text.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
        }
        afterEndTag = false;
        return this;
    }

    /**
     * An element holding only the text; a null value gives an empty element.
     */
    public XMLBuilder textElement(String name, String value) {
        return startElement(name).text(value).endElement();
    }

    /**
     * Written as given, without escaping; null writes nothing.
     */
    public XMLBuilder rawXML(String xmlText) {
        closeStartTag();
        if (xmlText != null) {
            xml.append(xmlText);
        }
        afterEndTag = false;
        return this;
    }

    public XMLBuilder endElement() {
        String name = elements.pop();
        if (startTagOpen) {
            xml.append("/>");
            startTagOpen = false;
        } else {
            if (indent && afterEndTag) {
                newLine(elements.size());
            }
            xml.append("</").append(name).append('>');
        }
        afterEndTag = true;
        return this;
    }

    public String toXML() {
        return xml.toString();
    }

    private void closeStartTag() {
        if (startTagOpen) {
            xml.append('>');
            startTagOpen = false;
        }
    }

    private void newLine(int depth) {
        xml.append('\n');
        for (int i = 0; i < depth; i++) {
            xml.append(INDENT);
        }
    }

    private void escape(String text, boolean attribute) {
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    xml.append("&lt;");
                    break;
                case '>':
                    xml.append("&gt;");
                    break;
                case '&':
                    xml.append("&amp;");
                    break;
                case '"':
                    xml.append(attribute ? "&quot;" : "\"");
                    break;
                default:
                    xml.append(c);
            }
        }
    }
}
