/*
 * Shared fixtures for SOAP endpoint tests. They provide an echo service that reports what the
 * server saw about the caller, and stub providers for user-name login, permission checks and
 * trusted certificates. They also provide a raw HTTP client that posts hand-built envelopes. Each
 * provider increments a counter in the static CALLS map, so a test can check how often, and for
 * which user, a login, an authorization or a certificate lookup ran. The certificate stub and the
 * tests load the same client key store from the classpath. Counts keep growing across calls, so
 * comparing before and after is what isolates one request.
 */
package com.melsatro.bo.webconnect.core.webservice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.cxf.headers.Header;
import org.w3c.dom.Element;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.platform.context.ExecutionContext;
import com.melsatro.bo.webconnect.core.platform.exception.BusinessProcessingException;
import com.melsatro.bo.webconnect.core.platform.exception.UserAuthorizationException;
import com.melsatro.bo.webconnect.core.platform.security.Authentication;
import com.melsatro.bo.webconnect.core.platform.security.UserId;
import com.melsatro.bo.webconnect.core.platform.security.access.AuthorizationProvider;
import com.melsatro.bo.webconnect.core.platform.security.access.Permission;
import com.melsatro.bo.webconnect.core.util.ClasspathResource;
import com.melsatro.bo.webconnect.core.webservice.server.security.signature.TrustedCertificateRepository;
import com.melsatro.bo.webconnect.core.webservice.server.security.signature.UserCertificate;
import com.melsatro.bo.webconnect.core.webservice.server.security.username.AuthenticationProvider;

public final class SoapFixtures {
    public static final String NS = "urn:soap-test";
    /**
     * Password used by clientStore to load the client key store.
     */
    public static final String STORE_PASSWORD = "storepass";

    @WebService(targetNamespace = NS)
    public interface Echo {
        /**
         * The parameter element is named text, matching the element that envelope writes into the
         * body.
         */
        String echo(@WebParam(name = "text") String text);
    }

    /** Answers text|principal|userName|executionId|X-Tenant header|tenant SOAP header. */
    @WebService(targetNamespace = NS, serviceName = "EchoService", endpointInterface = "com.melsatro.bo.webconnect.core.webservice.SoapFixtures$Echo")
    public static class EchoImpl implements Echo {
        Authentication authentication;
        ExecutionContext executionContext;
        WebServiceContext context;

        @Override
        public String echo(String text) {
            // Any text starting with fail raises a business exception, so tests can check how
            // service faults come back.
            if (text.startsWith("fail"))
                throw new BusinessProcessingException("refused " + text);
            MessageContext messageContext = context.getMessageContext();
            // HTTP headers arrive as a map from name to value lists, so a present X-Tenant is
            // rendered in list form, such as [t1], and a missing one as null.
            Map<String, List<String>> httpHeaders = (Map<String, List<String>>) messageContext.get(MessageContext.HTTP_REQUEST_HEADERS);
            String soapHeader = null;
            // Every SOAP header is scanned; if several are named tenant, the text of the last one
            // wins.
            for (Header header : (List<Header>) messageContext.get(Header.HEADER_LIST))
                if ("tenant".equals(header.getName().getLocalPart()))
                    soapHeader = ((Element) header.getObject()).getTextContent();
            UserId userId = authentication.getUserId();
            // The parts are joined with a bar. A null user id, a missing tenant SOAP header or a
            // missing X-Tenant each show up as the text null, so the reply always has six fields.
            return String.join("|", text, authentication.getPrincipleName(), userId == null ? null : userId.getUserName(),
                    executionContext.getExecutionId(), String.valueOf(httpHeaders.get("X-Tenant")), soapHeader);
        }

        @Inject
        public void setAuthentication(Authentication authentication) {
            this.authentication = authentication;
        }

        @Inject
        public void setExecutionContext(ExecutionContext executionContext) {
            this.executionContext = executionContext;
        }

        @Inject
        public void setContext(WebServiceContext context) {
            this.context = context;
        }
    }

    /**
     * Counters keyed by kind and user, such as authenticate:alice, are shared by every provider
     * instance and request thread.
     */
    public static final Map<String, AtomicInteger> CALLS = new ConcurrentHashMap<>();

    static int calls(String key) {
        // Reading an unknown key creates a zero counter, so a test can read a count before
        // anything has run.
        return CALLS.computeIfAbsent(key, k -> new AtomicInteger()).get();
    }

    static void count(String key) {
        // computeIfAbsent followed by incrementAndGet keeps concurrent requests from losing
        // counts.
        CALLS.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
    }

    /** Users alice (u1), bob (u2), carol (u3) and dave (u4), all with password "secret". */
    public static class Users implements AuthenticationProvider {
        @Override
        public UserId authenticate(String userName, String password) {
            // Counted before the password check, so failed logins are counted too.
            count("authenticate:" + userName);
            // indexOf gives -1 for an unknown name, which makes the id 0. For example, carol is at
            // index 2 and gets id 3.
            String id = List.of("alice", "bob", "carol", "dave").indexOf(userName) + 1 + "";
            // An unknown user and a wrong password fail with the same message.
            if (!"secret".equals(password) || "0".equals(id))
                throw new UserAuthorizationException("wrong user name or password");
            // For example, alice gets user id u1 with user name alice.
            return new UserId("u" + id, userName);
        }
    }

    /** Everyone but bob holds the permission. */
    public static class Permissions implements AuthorizationProvider {
        @Override
        public void checkPermission(Authentication authentication, Permission permission) {
            // The user name comes from the authenticated user id, so a user id must already be set
            // on the authentication.
            String userName = authentication.getUserId().getUserName();
            // Counted before the decision, so refusals are counted as well.
            count("authorize:" + userName);
            if ("bob".equals(userName))
                throw new UserAuthorizationException("no permission " + permission);
        }
    }

    /** Trusts the client's "trusted" certificate; for "untrusted" it holds a different certificate under the same issuer and serial. */
    public static class Certificates implements TrustedCertificateRepository {
        @Override
        public UserCertificate findTrustedCertificate(String issuerDN, BigInteger serial) throws Exception {
            // Every lookup is counted, whether or not a certificate is found.
            count("certificate");
            // The key store is loaded again from the classpath on each lookup.
            KeyStore store = clientStore();
            X509Certificate trusted = (X509Certificate) store.getCertificate("trusted");
            X509Certificate other = (X509Certificate) store.getCertificate("untrusted");
            // Either serial returns the trusted certificate for partner, so a message signed with
            // the untrusted entry is paired with a certificate that is not its own.
            if (trusted.getSerialNumber().equals(serial) || other.getSerialNumber().equals(serial))
                return new UserCertificate(new UserId("9", "partner"), trusted);
            // Any other serial gives null, meaning no trusted certificate is known.
            return null;
        }
    }

    static KeyStore clientStore() throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(new ClasspathResource("webservice/client.jks").getInputStream(), STORE_PASSWORD.toCharArray());
        return store;
    }

    /**
     * Status and body text of one raw HTTP exchange; from status 400 up, the body is the error
     * stream's content.
     */
    public static final class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Headers come as alternating name and value, such as "X-Tenant", "t1"; an odd count overruns
     * the array.
     */
    static Response http(String url, String body, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The timeouts stop a stuck server from hanging the test run.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        for (int i = 0; i < headers.length; i += 2)
            connection.setRequestProperty(headers[i], headers[i + 1]);
        // A null body sends a GET. Otherwise the body is posted as UTF-8 XML with an empty
        // SOAPAction header, which SOAP 1.1 requests carry.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            connection.setRequestProperty("SOAPAction", "");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode completes the exchange. From 400 up, getInputStream would throw, so the
        // error stream is read instead.
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The error stream can be null when there is no body, which leaves an empty string.
        if (in != null)
            in.transferTo(bytes);
        return new Response(status, bytes.toString(StandardCharsets.UTF_8));
    }

    /**
     * Wraps the text in a SOAP 1.1 envelope whose header holds the given security XML as is.
     * Neither argument is escaped, so callers pass well-formed XML.
     */
    static String envelope(String securityHeader, String text) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header>" + securityHeader
                + "</soapenv:Header><soapenv:Body><t:echo xmlns:t=\"" + NS + "\"><text>" + text + "</text></t:echo></soapenv:Body></soapenv:Envelope>";
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private SoapFixtures() {
    }
}
