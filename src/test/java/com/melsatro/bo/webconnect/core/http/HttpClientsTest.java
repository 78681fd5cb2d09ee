/*
 * Runs a JDK HttpServer on a free loopback port. Its one handler echoes the method, Content-Type
 * and body, and sets an X-Path header. Depending on the path, it also simulates failures, slow
 * replies, redirects, empty bodies, cookies and Basic authentication. Tests build
 * ExternalHTTPClient through TestInjector with property overrides, or build HTTPClient directly
 * and use its setters. They send FormPost or XMLPost requests and compare echoed text, headers,
 * status codes and exception causes. TLS tests start a separate HttpsServer from the same PKCS12
 * resource, and one test answers from a raw socket so it can send a malformed header line.
 */
package com.melsatro.bo.webconnect.core.http;

import static com.melsatro.bo.webconnect.core.support.TestInjector.instance;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.*;

import org.junit.jupiter.api.*;

import com.sun.net.httpserver.*;

class HttpClientsTest {
    /**
     * Kept as a char array because KeyStore.load and KeyManagerFactory.init both take char[].
     */
    static final char[] PW = "changeit".toCharArray();
    static HttpServer http;
    static String url;

    @BeforeAll
    static void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", HttpClientsTest::handle);
        // A cached pool lets a sleeping /slow exchange run on its own thread, so it does not hold
        // up requests made afterwards.
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        http.stop(0);
    }

    static void handle(HttpExchange x) throws IOException {
        // The body is read before any response header is sent so it can be echoed. For example,
        // a=1 posted to /fail still comes back as "POST|...|a=1" with status 500.
        String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
        Headers out = x.getResponseHeaders();
        int status = 200;
        // Only paths that change the status or headers have a case; any other path, such as /xml
        // or /target, falls through to 200 and the echo.
        switch (x.getRequestURI().getPath()) {
            case "/fail": status = 500; break;
            case "/slow": sleep(); break;
            case "/redirect": status = 302; out.add("Location", "/target"); break;
            // A length of -1 tells HttpServer there is no body at all. The method returns here
            // without the echo, which makes clients handle a 204 with no content.
            case "/empty": x.sendResponseHeaders(204, -1); x.close(); return;
            case "/cookie": out.add("Set-Cookie", "session=abc; Path=/"); break;
            // A missing or wrong Authorization header gets 401 plus a Basic challenge. A client
            // that answers the challenge with user:pw then receives the normal 200 echo.
            case "/secure":
                if (!("Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes())).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                    out.add("WWW-Authenticate", "Basic realm=\"t\"");
                }
        }
        out.add("X-Path", x.getRequestURI().getPath());
        // When the request has no Content-Type, getFirst returns null and the echo contains "null"
        // in the middle field.
        byte[] reply = (x.getRequestMethod() + "|" + x.getRequestHeaders().getFirst("Content-Type") + "|" + body).getBytes(UTF_8);
        // The length is the byte count after UTF-8 encoding, so a reply containing "é" is one byte
        // longer than its character count.
        x.sendResponseHeaders(status, reply.length);
        x.getResponseBody().write(reply);
        x.close();
    }

    static void sleep() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * nameValues must hold name and value pairs. A null path leaves the URL unset, so the client's
     * configured default URL or a later setURL decides the target.
     */
    static FormPost form(String path, String... nameValues) {
        FormPost post = new FormPost();
        if (path != null)
            post.setURL(url + path);
        for (int i = 0; i < nameValues.length; i += 2)
            post.addParameter(nameValues[i], nameValues[i + 1]);
        return post;
    }

    @Test
    void externalClientPostsFormsAndXmlAndKeepsCookies() {
        ExternalHTTPClient client = instance(ExternalHTTPClient.class, "externalHttpClient.defaultURL", url + "/cookie");
        // "a" is added twice and "name" is later replaced by setParameter. The expected body keeps
        // both "a" values together before name=new, with ü sent as its UTF-8 bytes %C3%BC.
        FormPost post = form(null, "a", "1", "name", "old", "a", "ü");
        post.setParameter("name", "new");
        post.addHeader("X-Test", "yes");
        HTTPResponse response = client.execute(post);
        assertEquals("POST|application/x-www-form-urlencoded; charset=UTF-8|a=1&a=%C3%BC&name=new", response.getResponseText());
        // Looked up as "x-path" here and as "X-Path" elsewhere, so the assertions rely on header
        // names being matched without regard to case.
        assertEquals("/cookie", response.getHeaders().get("x-path"));
        assertEquals("abc", response.getCookies().get("session"));

        XMLPost xml = new XMLPost();
        xml.setURL(url + "/xml");
        xml.setXMLContent("<a>é</a>");
        HTTPResponse xmlResponse = client.execute(xml);
        assertEquals("POST|text/xml; charset=UTF-8|<a>é</a>", xmlResponse.getResponseText());

        ExternalHTTPClient ignoring = instance(ExternalHTTPClient.class, "externalHttpClient.cookiePolicy", "IGNORECOOKIES");
        // With IGNORECOOKIES, the Set-Cookie reply from /cookie must not show up in the response's
        // cookie map.
        assertNull(ignoring.execute(form("/cookie")).getCookies().get("session"));
    }

    @Test
    void externalClientValidatesStatusUnlessTurnedOff() {
        HTTPException e = assertThrows(HTTPException.class, () -> instance(ExternalHTTPClient.class).execute(form("/fail")));
        assertTrue(e.getMessage().contains("statusCode=500"), e.getMessage());
        ExternalHTTPClient lenient = instance(ExternalHTTPClient.class, "externalHttpClient.validateStatusCode", "false");
        // The status object's toString yields the bare code; download is checked too because it
        // reads the response by a separate path.
        assertEquals("500", lenient.execute(form("/fail")).getStatusCode().toString());
        assertEquals("500", lenient.download(form("/fail")).getStatusCode().toString());
        ExternalHTTPClient impatient = instance(ExternalHTTPClient.class, "externalHttpClient.timeOut", "200");
        // The handler's one-second sleep outlasts the 200 timeout, and the test expects the
        // SocketTimeoutException as the cause of the wrapping HTTPException.
        assertInstanceOf(SocketTimeoutException.class, assertThrows(HTTPException.class, () -> impatient.execute(form("/slow"))).getCause());
    }

    @Test
    void clientsReadAResponseWithoutBody() {
        ExternalHTTPClient client = instance(ExternalHTTPClient.class);
        // The body-less 204 from /empty must give empty text or a zero-length array, not an error,
        // for both client kinds.
        assertEquals("", client.execute(form("/empty")).getResponseText());
        assertEquals(0, client.download(form("/empty")).getResponseContent().length);
        assertEquals("", new HTTPClient().execute(form("/empty")).getResponseText());
    }

    @Test
    void externalClientAnswersBasicAuthChallenge() {
        ExternalHTTPClient client = instance(ExternalHTTPClient.class,
                "externalHttpClient.basicAuth.user", "user", "externalHttpClient.basicAuth.password", "pw");
        assertEquals("POST|application/x-www-form-urlencoded; charset=UTF-8|x=1", client.execute(form("/secure", "x", "1")).getResponseText());
        // Without configured credentials the 401 stays a failure status, and status validation
        // turns it into HTTPException.
        assertThrows(HTTPException.class, () -> instance(ExternalHTTPClient.class).execute(form("/secure")));
    }

    @Test
    void externalClientFollowsPostRedirectOnlyWhenAsked() {
        // The POST to /redirect gets a 302 to /target. Only with handleRedirect does the client
        // reach /target, which answers 200 with X-Path "/target".
        HTTPResponse followed = instance(ExternalHTTPClient.class, "externalHttpClient.handleRedirect", "true").execute(form("/redirect", "x", "1"));
        assertEquals("/target", followed.getHeaders().get("X-Path"));
        assertTrue(followed.getStatusCode().isSuccess());
        HTTPResponse kept = instance(ExternalHTTPClient.class).execute(form("/redirect", "x", "1"));
        assertTrue(kept.getStatusCode().isRedirect());
        assertEquals("/redirect", kept.getHeaders().get("X-Path"));
    }

    @Test
    void externalClientPresentsItsKeyStoreToAServerThatNeedsIt() throws Exception {
        HttpsServer https = httpsServer(true);
        String trustStore = new File(HttpClientsTest.class.getResource("/clients/tls.p12").toURI()).getPath();
        // These JVM-wide properties make the client trust the server's certificate from the same
        // PKCS12 file. The finally block clears them so later tests do not inherit them.
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            FormPost post = form(null, "x", "1");
            post.setURL("https://localhost:" + https.getAddress().getPort() + "/tls");
            ExternalHTTPClient client = instance(ExternalHTTPClient.class,
                    "externalHttpClient.clientKeyStoreClasspathResource", "clients/tls.p12",
                    "externalHttpClient.clientKeyStorePassword", "changeit");
            assertEquals("/tls", client.execute(post).getHeaders().get("X-Path"));
            // The server from httpsServer(true) needs a client certificate, so a client without
            // the keystore must fail the handshake.
            assertThrows(HTTPException.class, () -> instance(ExternalHTTPClient.class).execute(post));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
            https.stop(0);
        }
    }

    @Test
    void httpClientPostsWithBasicAuth() {
        HTTPClient client = new HTTPClient();
        client.setBasicCredentials("user", "pw");
        assertEquals("POST|application/x-www-form-urlencoded; charset=UTF-8|x=1", client.execute(form("/secure", "x", "1")).getResponseText());
        assertThrows(HTTPException.class, () -> new HTTPClient().execute(form("/fail")));
        HTTPClient lenient = new HTTPClient();
        lenient.setValidateStatusCode(false);
        assertEquals("500", lenient.execute(form("/fail")).getStatusCode().toString());
    }

    @Test
    void httpClientSkipsAnInvalidHeaderLine() throws Exception {
        // A raw socket with a backlog of one serves a single exchange, so the reply can contain a
        // line that no HTTP server library would write.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
                    int length = 0;
                    // Request headers are read up to the blank line; substring(15) skips the 15
                    // characters of "content-length:" to parse the body size.
                    for (String line; !(line = in.readLine()).isEmpty(); )
                        if (line.toLowerCase().startsWith("content-length:"))
                            length = Integer.parseInt(line.substring(15).trim());
                    // The form body "x=1" is consumed before replying, so the client has finished
                    // sending when the response arrives.
                    in.read(new char[length]);
                    // "this is no header" has no colon. The client is expected to skip it and
                    // still parse X-Ok and the two-byte body "ok".
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nthis is no header\r\n"
                            + "X-Ok: yes\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok").getBytes(UTF_8));
                } catch (IOException ignored) {
                }
            });
            thread.start();
            FormPost post = form(null, "x", "1");
            post.setURL("http://127.0.0.1:" + server.getLocalPort() + "/");
            HTTPResponse response = new HTTPClient().execute(post);
            assertEquals("ok", response.getResponseText());
            assertEquals("yes", response.getHeaders().get("X-Ok"));
            // A bounded join keeps a stuck server thread from hanging the test beyond five
            // seconds.
            thread.join(5000);
        }
    }

    @Test
    void httpClientAcceptsSelfSignedCertificateOnlyWhenAsked() throws Exception {
        HttpsServer https = httpsServer(false);
        try {
            FormPost post = form(null, "x", "1");
            post.setURL("https://127.0.0.1:" + https.getAddress().getPort() + "/tls");
            HTTPClient client = new HTTPClient();
            client.setAcceptSelfSignedCert(true);
            assertEquals("/tls", client.execute(post).getHeaders().get("X-Path"));
            // No trust store property is set in this test, so a default HTTPClient must reject the
            // self-signed certificate.
            assertThrows(HTTPException.class, () -> new HTTPClient().execute(post));
        } finally {
            https.stop(0);
        }
    }

    /**
     * The same keystore serves as the server's key material and as its trust material. A client
     * presenting that keystore therefore passes the client-auth check.
     */
    static HttpsServer httpsServer(boolean needClientAuth) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = HttpClientsTest.class.getResourceAsStream("/clients/tls.p12")) {
            keyStore.load(in, PW);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PW);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                // Parameters are rebuilt from the context defaults for each connection.
                // needClientAuth decides whether a client without a certificate is turned away in
                // the handshake.
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setNeedClientAuth(needClientAuth);
                params.setSSLParameters(parameters);
            }
        });
        https.createContext("/", HttpClientsTest::handle);
        https.start();
        return https;
    }
}
