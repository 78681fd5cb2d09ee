/*
 * Sends a SOAP request to one configured URL over HTTP POST and parses the reply text into a DOM
 * Document. The injector calls the @Inject setters, which pass property values to an owned
 * HTTPClient (credentials, timeout, certificate handling and logger) and store the service URL.
 * execute then uses that client. The setters must have run before execute, which fails its
 * assertion unless a service URL with text was set. Each call builds a fresh XMLPost and
 * XMLParser, so calls share only the client and the stored settings.
 */
package com.melsatro.bo.webconnect.core.webservice.client.rpc;

import com.melsatro.bo.webconnect.core.http.HTTPClient;
import com.melsatro.bo.webconnect.core.http.HTTPResponse;
import com.melsatro.bo.webconnect.core.http.XMLPost;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.AssertUtils;
import com.melsatro.bo.webconnect.core.util.TimeLength;
import com.melsatro.bo.webconnect.core.xml.XMLParser;

import org.w3c.dom.Document;

public class RPCWebService {

    private static final String PROPERTY_KEY_SERVICE_URL = "rpcWebService.serviceURL";

    private static final String PROPERTY_KEY_ACCEPT_SELF_SIGNED_CERT = "rpcWebService.acceptSelfSignedCert";

    private static final String PROPERTY_KEY_TIME_OUT = "rpcWebService.timeOut";

    private static final String PROPERTY_KEY_LOG_REQUEST = "rpcWebService.logRequest";
    
    private static final String PROPERTY_KEY_LOG_RESPONSE = "rpcWebService.logResponse";

    private static final String PROPERTY_KEY_BASIC_AUTH_USER = "rpcWebService.basicAuth.user";

    private static final String PROPERTY_KEY_BASIC_AUTH_PASSWORD = "rpcWebService.basicAuth.password";

    /**
     * Typed keys over the same names, so other configuration code can address these settings with
     * their value types; the timeout key uses the constructor with TimeLength.class instead of a
     * stringKey or booleanKey factory.
     */
    public static final PropertyKey<String> PROPERTY_SERVICE_URL = PropertyKey
            .stringKey(PROPERTY_KEY_SERVICE_URL);

    public static final PropertyKey<Boolean> PROPERTY_ACCEPT_SELF_SIGNED_CERT = PropertyKey
            .booleanKey(PROPERTY_KEY_ACCEPT_SELF_SIGNED_CERT);

    public static final PropertyKey<TimeLength> PROPERTY_TIME_OUT = new PropertyKey<TimeLength>(
            PROPERTY_KEY_TIME_OUT, TimeLength.class);

    public static final PropertyKey<Boolean> PROPERTY_LOG_REQUEST = PropertyKey
            .booleanKey(PROPERTY_KEY_LOG_REQUEST);
    
    public static final PropertyKey<Boolean> PROPERTY_LOG_RESPONSE = PropertyKey
            .booleanKey(PROPERTY_KEY_LOG_RESPONSE);
    
    public static final PropertyKey<String> PROPERTY_BASIC_AUTH_USER = PropertyKey.stringKey(PROPERTY_KEY_BASIC_AUTH_USER);
    
    public static final PropertyKey<String> PROPERTY_BASIC_AUTH_PASSWORD = PropertyKey.stringKey(PROPERTY_KEY_BASIC_AUTH_PASSWORD);

    private String serviceURL;

    /**
     * Starts as a LoggerImpl so execute can log even when no logger is injected; setLogger
     * replaces it.
     */
    private Logger logger = new LoggerImpl();

    /**
     * Created once and reconfigured by each setter, so every execute call uses the same client
     * settings.
     */
    private final HTTPClient httpClient = new HTTPClient();

    /**
     * Both values go straight to the HTTP client; this object keeps no copy of the credentials.
     */
    @Inject
    public void setBasicCredentials(
            @Property(value = PROPERTY_KEY_BASIC_AUTH_USER, optional = true) String user,
            @Property(value = PROPERTY_KEY_BASIC_AUTH_PASSWORD, optional = true) String password) {
        httpClient.setBasicCredentials(user, password);
    }

    @Inject
    public void setTimeOut(@Property(value = PROPERTY_KEY_TIME_OUT, optional = true) TimeLength timeOut) {
        httpClient.setTimeOut(timeOut);
    }

    @Inject
    public void setServiceURL(@Property(value = PROPERTY_KEY_SERVICE_URL, optional = true) String serviceURL) {
        this.serviceURL = serviceURL;
    }

    /**
     * Sets both this object's logger and the client's, so the call log line and the client's
     * logging go to the same logger.
     */
    @Inject
    public void setLogger(Logger logger) {
        this.logger = logger;
        this.httpClient.setLogger(logger);
    }

    @Inject
    public void setAcceptSelfSignedCert(
            @Property(value = PROPERTY_KEY_ACCEPT_SELF_SIGNED_CERT, optional = true) Boolean acceptSelfSignedCert) {
        httpClient.setAcceptSelfSignedCert(acceptSelfSignedCert);
    }

    /**
     * The SOAPAction header comes from the request; if the request never set one, the header value
     * is the empty string that SOAPRequest starts with.
     */
    public Document execute(SOAPRequest request) {
        // Checked on each call rather than at injection, because the URL property is optional.
        AssertUtils.assertHasText(serviceURL, "serviceURL is required");
        logger.log(RPCWebService.class, "calling webservice, serviceURL=" + serviceURL);
        
        // request
        String soapRequest = request.createSOAPMessage();
        XMLPost xmlPost = new XMLPost();
        xmlPost.setURL(serviceURL);
        xmlPost.setXMLContent(soapRequest);
        xmlPost.addHeader("SOAPAction", request.getSOAPAction());
        
        // response
        HTTPResponse response = httpClient.execute(xmlPost);
        String soapResponse = response.getResponseText();

        // A new parser is used per call, and the returned Document is the whole reply envelope
        // rather than just its body content.
        return new XMLParser().parse(soapResponse);
    }

}
