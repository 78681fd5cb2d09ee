/*
 * Tells whether a SOAP message arrived as an HTTP GET with no XML stream reader attached, so
 * callers can handle it apart from SOAP calls.
 */
package com.melsatro.bo.webconnect.core.webservice.server;

import javax.xml.stream.XMLStreamReader;

import org.apache.cxf.binding.soap.SoapMessage;

public class SOAPMessageHelper {

    public static boolean isGetRequest(SoapMessage message) {
        String method = (String) message.get("org.apache.cxf.request.method");
        return "GET".equals(method) && message.getContent(XMLStreamReader.class) == null;
    }
}
