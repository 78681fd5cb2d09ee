/*
 * Holds a snapshot of a CXF SoapMessage for logging: the response code, encoding, HTTP method,
 * content type, protocol headers and request URI, read once in the constructor. writePayload
 * appends the cached message body, and log writes each value as a key=value line to the given
 * Logger. writePayload has to run before log, or the payload is empty and left out.
 */
package com.melsatro.bo.webconnect.core.webservice.server.log;

import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.util.StringUtils;

import java.io.IOException;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.message.Message;

/**
 * Collects the properties and payload of a SOAP message for logging.
 */
public class SOAPLogMessage {
	private final String requestURL;
	private final String contentType;
	private final String encoding;
	private final String httpMethod;
	private String httpHeaders;
	private final Integer responseCode;

	private final StringBuilder payload = new StringBuilder();
	
	public SOAPLogMessage(SoapMessage message) {
		// Each property is read by key and cast, so a missing key gives null. A value of another
		// type would throw a ClassCastException here.
		responseCode = (Integer)message.get(Message.RESPONSE_CODE);
		encoding = (String)message.get(Message.ENCODING);
		httpMethod = (String)message.get("org.apache.cxf.request.method");
		contentType = (String)message.get("Content-Type");
		
		// Headers are kept as their String.valueOf text and stay null when the message has none.
		Object headers = message.get(Message.PROTOCOL_HEADERS);
		if (headers != null) {
			httpHeaders = String.valueOf(headers);
		} 
		
		requestURL = (String)message.get(Message.REQUEST_URI);
	}
	
	public void writePayload(CachedOutputStream cos) throws IOException {
		// The stated encoding is used only when it has text; otherwise the cache's own default
		// conversion applies.
		if (StringUtils.hasText(encoding)) {
			cos.writeCacheTo(payload, encoding);
		} else {
			cos.writeCacheTo(payload);
		}
	}
	
	public void log(Logger logger) {
		if (requestURL != null) {
			logger.log(SOAPLogMessage.class, "requestURL=" + requestURL);
		}
		
		if (responseCode != null) {
			logger.log(SOAPLogMessage.class, "responseCode=" + responseCode);
		}
		
		if (encoding != null) {
			logger.log(SOAPLogMessage.class, "encoding=" + encoding);
		}
		
		if (httpMethod != null) {
			logger.log(SOAPLogMessage.class, "httpMethod=" + httpMethod);
		}
		
		// Unlike the fields above, contentType and headers are always written, so a missing value
		// shows as "contentType=null".
		logger.log(SOAPLogMessage.class, "contentType=" + contentType);
		logger.log(SOAPLogMessage.class, "headers=" + httpHeaders);
		
		// An empty payload, such as when writePayload failed or never ran, adds no line.
		if (payload.length() > 0) {
			logger.log(SOAPLogMessage.class, "payload=" + payload);
		}
	}

}
