/*
 * Holds a SOAP body fragment and a SOAPAction value, and wraps the body in a SOAP 1.1 envelope for
 * RPCWebService to post.
 */
package com.melsatro.bo.webconnect.core.webservice.client.rpc;

import com.melsatro.bo.webconnect.core.xml.XMLBuilder;

public class SOAPRequest {

    private String body;

    /**
     * Starts empty so RPCWebService has a value to send as the SOAPAction header unless null is
     * set later.
     */
    private String soapAction = "";

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSOAPAction() {
        return soapAction;
    }

    public void setSOAPAction(String soapAction) {
        this.soapAction = soapAction;
    }

    /**
     * Package-private, so only classes in this package build the message. The body is inserted as
     * raw XML and so must already be markup. The two endElement calls close Body, then Envelope,
     * in reverse order of opening.
     */
    String createSOAPMessage() {
        XMLBuilder xmlBuilder = XMLBuilder.simpleBuilder();
        xmlBuilder.startElement("soapenv:Envelope").attribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance").attribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema").attribute("xmlns:soapenv",
                "http://schemas.xmlsoap.org/soap/envelope/");
        xmlBuilder.startElement("soapenv:Body");
        xmlBuilder.rawXML(body);
        
        // end soapenv:Body
        xmlBuilder.endElement();

        // end soapenv:Envelope
        xmlBuilder.endElement();

        return xmlBuilder.toXML();
    }
}
