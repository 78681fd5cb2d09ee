/*
 * Starts one web app that publishes several echo SOAP services, each set up with different
 * security, logging or caching, and drives them with the framework's SOAP clients and raw HTTP
 * requests. The helper methods build clients, security setups, raw WS-Security headers and log
 * file lookups shared by the tests. Tests read the echo reply as pipe-separated fields, check
 * refusals through the fault message, and measure counters (fixture call counts, JMX statistics)
 * as differences against a value read first, since all tests share one app. A last group builds
 * injectors directly to check that bad module setups stop startup with a clear message.
 */
package com.melsatro.bo.webconnect.core.webservice;

import static com.melsatro.bo.webconnect.core.property.PropertyKey.stringKey;
import static com.melsatro.bo.webconnect.core.webservice.SoapFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.DataSource;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.logging.Log;
import org.apache.cxf.headers.Header;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.melsatro.bo.webconnect.core.inject.configuration.InjectorBuilder;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorConfiguration;
import com.melsatro.bo.webconnect.core.inject.web.InjectorContextListener;
import com.melsatro.bo.webconnect.core.log.LogFilter;
import com.melsatro.bo.webconnect.core.http.HTTPException;
import com.melsatro.bo.webconnect.core.platform.security.access.Permission;
import com.melsatro.bo.webconnect.core.rest.AbstractRESTServiceFrameworkModule;
import com.melsatro.bo.webconnect.core.support.TestAppModule;
import com.melsatro.bo.webconnect.core.support.TestDatabase;
import com.melsatro.bo.webconnect.core.support.TestWebApp;
import com.melsatro.bo.webconnect.core.util.ClasspathResource;
import com.melsatro.bo.webconnect.core.util.TimeLength;
import com.melsatro.bo.webconnect.core.webservice.client.ExternalWebService;
import com.melsatro.bo.webconnect.core.webservice.client.WebService;
import com.melsatro.bo.webconnect.core.webservice.client.WebServiceSecurity;
import com.melsatro.bo.webconnect.core.webservice.client.rpc.RPCWebService;
import com.melsatro.bo.webconnect.core.webservice.client.rpc.SOAPRequest;
import com.melsatro.bo.webconnect.core.webservice.server.AbstractWebServiceFrameworkModule;
import com.melsatro.bo.webconnect.core.webservice.server.mbean.WebServiceManagementMBean;
import com.melsatro.bo.webconnect.core.webservice.server.module.WebServiceModule;
import com.melsatro.bo.webconnect.core.webservice.server.tracking.TrackingInterceptorHelper;
import com.melsatro.bo.webconnect.core.webservice.server.web.WebServiceManagementModule;

class SoapServiceTest {
    /**
     * Key store whose certificates the keystore-based signature services accept.
     */
    static final ClasspathResource TRUSTED = new ClasspathResource("webservice/trusted.jks");
    @TempDir
    static Path logDir;
    static DataSource dataSource;
    static TestWebApp app;

    public static class EchoModule extends WebServiceModule {
        @Override
        protected void configureWebService() {
            bindWebService("echo", EchoImpl.class);
            publish("/echo");
            // Logs every call, passing each message through PinFilter before it is written.
            log().always().filterBy(PinFilter.class);
        }
    }

    public static class PinFilter implements LogFilter {
        @Override
        public String filter(Class fromClass, String message) {
            // Masks the digits after "pin-", so "logged pin-1234" is written as "logged pin-****".
            return message.replaceAll("pin-\\d+", "pin-****");
        }
    }

    /**
     * Without log().always(), the tests expect a log file only for a failing call; it also accepts
     * callers the echo service refuses by forwarded address.
     */
    public static class QuietModule extends WebServiceModule {
        @Override
        protected void configureWebService() {
            bindWebService("quiet", EchoImpl.class);
            publish("/quiet");
            security().allowExternalIncomingCalls();
        }
    }

    public static class UserModule extends WebServiceModule {
        @Override
        protected void configureWebService() {
            bindWebService("user", EchoImpl.class);
            publish("/user");
            // Requires a timestamp created within five minutes: the tests accept one created 240
            // seconds ago and refuse ones created 360 seconds ago or 600 seconds ahead.
            security().requireTimestampToken().acceptCreatedTimeWithin(TimeLength.minutes(5));
            security().processClientUserNameToken().authenticatedBy(Users.class);
            security().requirePermission(new Permission("echo")).authorizedBy(Permissions.class);
        }
    }

    /**
     * Same user and permission checks as the user service but without a timestamp, and with
     * results cached; the memcached test installs this module too.
     */
    public static class CachedModule extends WebServiceModule {
        @Override
        protected void configureWebService() {
            bindWebService("cached", EchoImpl.class);
            publish("/cached");
            security().processClientUserNameToken().authenticatedBy(Users.class);
            security().requirePermission(new Permission("echo")).authorizedBy(Permissions.class);
            security().enableAuthCache();
        }
    }

    public static class SignedModule extends WebServiceModule {
        @Override
        protected void configureWebService() {
            bindWebService("signed", EchoImpl.class);
            publish("/signed");
            security().processClientSignature().loadTrustedCertificateFromKeyStore(TRUSTED);
        }
    }

    public static class PartnerModule extends WebServiceModule {
        @Override
        protected void configureWebService() {
            bindWebService("partner", EchoImpl.class);
            publish("/partner");
            // Trusted certificates come from the Certificates repository, not from a key store.
            security().processClientSignature().loadTrustedCertificateBy(Certificates.class);
        }
    }

    public static class CachedPartnerModule extends WebServiceModule {
        @Override
        protected void configureWebService() {
            bindWebService("cached-partner", EchoImpl.class);
            publish("/cached-partner");
            security().processClientSignature().loadTrustedCertificateBy(Certificates.class);
            security().enableAuthCache();
        }
    }

    /**
     * A call passes with either a valid user name token or a trusted signature; a call with
     * neither is refused.
     */
    public static class EitherModule extends WebServiceModule {
        @Override
        protected void configureWebService() {
            bindWebService("either", EchoImpl.class);
            publish("/either");
            security().processClientUserNameToken().authenticatedBy(Users.class);
            security().processClientSignature().loadTrustedCertificateFromKeyStore(TRUSTED);
            security().acceptClientUserPasswordOrSignature();
        }
    }

    public static class Config extends InjectorConfiguration {
        @Override
        protected void configure() {
            install(new TestAppModule(dataSource) {
                @Override
                protected void configureTest() {
                    setProperty(stringKey("action.fileLog.pathPrefix"), logDir.toString());
                    // The management pages build their URLs from this prefix instead of the test
                    // server's address.
                    setProperty(stringKey("action.appURL.prefix"), "http://apps/app");
                    setProperty(stringKey("webservice.security.keyStorePassword"), STORE_PASSWORD);
                }
            });
            install(new AbstractWebServiceFrameworkModule() {
                @Override
                protected void configureWebServices() {
                    install(EchoModule.class);
                    install(QuietModule.class);
                    install(UserModule.class);
                    install(CachedModule.class);
                    install(SignedModule.class);
                    install(PartnerModule.class);
                    install(CachedPartnerModule.class);
                    install(EitherModule.class);
                }
            });
            install(new AbstractRESTServiceFrameworkModule() {
                @Override
                protected void configureRESTServices() {
                    install(WebServiceManagementModule.class);
                }
            });
        }
    }

    @BeforeAll
    static void start() throws Exception {
        dataSource = TestDatabase.create();
        app = TestWebApp.start(Config.class, null, true);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /**
     * The setup runs before getClient, so HTTP headers and security settings are applied when the
     * client is created.
     */
    static Echo client(String address, Consumer<WebService> setup) {
        WebService webService = new WebService();
        webService.setServiceURL(app.url + "/ws" + address);
        setup.accept(webService);
        return webService.getClient(Echo.class);
    }

    static Echo secured(String address, Consumer<WebServiceSecurity> setup) {
        return client(address, webService -> setup.accept(webService.security()));
    }

    static Consumer<WebServiceSecurity> user(String name, String password) {
        return security -> security.provideUserNameToken(name, password);
    }

    static Consumer<WebServiceSecurity> signedBy(String alias, String keyIdentifier) {
        // Signs with the named key from the client key store; a null key identifier leaves the
        // client's default way of referring to the certificate.
        return security -> security.setKeyStore(new ClasspathResource("webservice/client.jks"), STORE_PASSWORD).provideSignature(alias, STORE_PASSWORD, keyIdentifier);
    }

    /**
     * Returns the fault message so tests can check why a call was refused.
     */
    static String refused(Executable call) {
        return assertThrows(SOAPFaultException.class, call).getMessage();
    }

    static String[] fields(String answer) {
        // split takes a regular expression, so the pipe has to be escaped.
        return answer.split("\\|");
    }

    /**
     * Builds a SOAP header element in the echo namespace; the echo reply returns its text in field
     * 5.
     */
    static Header tenantHeader(String value) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element element = document.createElementNS(NS, "t:tenant");
        element.setTextContent(value);
        return new Header(new QName(NS, "tenant"), element);
    }

    /**
     * Hand-built WS-Security header with a timestamp that expires secondsToLive after created and
     * a plain-text password, so tests can send timestamps the client library would not produce.
     */
    static String timestampAndUser(Instant created, long secondsToLive, String user) {
        return "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
                + " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
                + "<wsu:Timestamp><wsu:Created>" + created + "</wsu:Created><wsu:Expires>" + created.plusSeconds(secondsToLive) + "</wsu:Expires></wsu:Timestamp>"
                + "<wsse:UsernameToken><wsse:Username>" + user + "</wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/"
                + "oasis-200401-wss-username-token-profile-1.0#PasswordText\">secret</wsse:Password></wsse:UsernameToken></wsse:Security>";
    }

    /**
     * Log files sit under logDir/test/<serviceId>; a missing folder yields an empty list instead
     * of an exception from Files.walk.
     */
    static List<Path> logFiles(String serviceId) throws Exception {
        Path folder = logDir.resolve("test").resolve(serviceId);
        if (!Files.exists(folder))
            return List.of();
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }

    /**
     * Finds the first file holding the "executionId=<id>" marker, or null when no file has it.
     */
    static Path logFileOf(String serviceId, String executionId) throws Exception {
        for (Path file : logFiles(serviceId))
            if (Files.readString(file).contains("executionId=" + executionId))
                return file;
        return null;
    }

    @Test
    void publishesAndAnswersWithFaults() throws Exception {
        Response wsdl = http(app.url + "/ws/echo?wsdl", null);
        assertEquals(200, wsdl.status);
        assertTrue(wsdl.body.contains("EchoService") && wsdl.body.contains(app.url + "/ws/echo"), wsdl.body);
        assertEquals("hi", fields(client("/echo", w -> {}).echo("hi"))[0]);
        // Text starting with "fail-" makes the echo service fail, and the fault message carries
        // "refused" and that text.
        assertEquals("refused fail-1", refused(() -> client("/echo", w -> {}).echo("fail-1")));
        assertEquals(200, http(app.url + "/ws/user?wsdl", null).status);
        assertEquals(404, http(app.url + "/ws/nothing", envelope("", "x")).status);
    }

    @Test
    void writesRequestLogAlwaysOrOnErrorUnderTheCallersExecutionId() throws Exception {
        // The execution id sent as an HTTP header is used by the service and returned in field 3.
        String answer = client("/echo", w -> w.setHTTPHeader("action.context.executionId", "exec-42")).echo("logged pin-1234");
        assertEquals("exec-42", fields(answer)[3]);
        Path file = logFileOf("echo", "exec-42");
        assertNotNull(file);
        String relative = logDir.relativize(file).toString();
        // Log path is test/echo followed by four dated number folders and a file named service
        // with a six-character suffix.
        assertTrue(relative.matches("test/echo/\\d{4}/\\d{2}/\\d{2}/\\d{2}/service\\.\\w{6}\\.log"), relative);
        String log = Files.readString(file);
        assertTrue(log.contains("inbound soap message begin") && log.contains("<text>logged pin-****</text>"), log);
        assertTrue(log.contains("outbound soap message begin") && log.contains("logged pin-****|") && log.contains("end web service execution"), log);
        // The unmasked value must not appear in the log at all, neither in the request nor in the
        // reply.
        assertFalse(log.contains("pin-1234"), log);
        JdbcTemplate db = new JdbcTemplate(dataSource);
        // The action log row holds the service id, the result and the absolute path of the written
        // log file.
        assertEquals(List.of("echo", "success", file.toAbsolutePath().toString()), db.queryForList(
                "select action_id, action_result, log_file_path from int_action_log where execution_id = 'exec-42'").get(0).values().stream().map(String::valueOf).collect(Collectors.toList()));

        String generated = fields(client("/echo", w -> {}).echo("anonymous"))[3];
        // Without a caller-supplied execution id, a 36-character id of hex digits and dashes is
        // generated.
        assertTrue(generated.matches("[0-9a-f-]{36}"), generated);

        client("/quiet", w -> w.setHTTPHeader("action.context.executionId", "exec-ok")).echo("fine");
        refused(() -> client("/quiet", w -> w.setHTTPHeader("action.context.executionId", "exec-bad")).echo("fail-2"));
        assertNull(logFileOf("quiet", "exec-ok"));
        String failed = Files.readString(logFileOf("quiet", "exec-bad"));
        assertTrue(failed.contains("BusinessProcessingException: refused fail-2"), failed);
        // Only the failed quiet call leaves an action log row; the successful one leaves neither a
        // row nor a log file.
        assertEquals(List.of("failed"), db.queryForList("select action_result from int_action_log where execution_id in ('exec-ok', 'exec-bad')", String.class));
        assertEquals(1, db.queryForObject("select count(*) from jvm_exception where other_details like '%service-id=quiet, execution-id=exec-bad%'", Integer.class));
    }

    @Test
    void refusesAnExpiredOrMissingTimestamp() throws Exception {
        String url = app.url + "/ws/user";
        assertEquals(200, http(url, envelope(timestampAndUser(Instant.now().minusSeconds(240), 3600, "alice"), "fresh")).status);
        // All three are outside the five-minute window: one created long ago, one 360 seconds old,
        // one 600 seconds in the future.
        for (Instant created : new Instant[]{Instant.parse("2001-01-01T00:00:00Z"), Instant.now().minusSeconds(360), Instant.now().plusSeconds(600)}) {
            Response refused = http(url, envelope(timestampAndUser(created, 3600, "alice"), "stale"));
            assertEquals(500, refused.status);
            assertTrue(refused.body.contains("MessageExpired") || refused.body.contains("InvalidSecurity"), refused.body);
        }
        // The client sends no timestamp here, so the fault names the missing Timestamp action.
        assertTrue(refused(() -> secured("/user", user("alice", "secret")).echo("x")).contains("action=Timestamp"));
    }

    @Test
    void authenticatesUserNameTokenAndChecksPermission() {
        // The user service requires a timestamp, so each setup adds one before the user name
        // token.
        Consumer<WebServiceSecurity> timestamp = security -> security.provideTimestamp(true);
        String[] answer = fields(secured("/user", timestamp.andThen(user("alice", "secret"))).echo("x"));
        assertEquals("alice", answer[1]);
        assertEquals("alice", answer[2]);
        assertTrue(refused(() -> secured("/user", timestamp.andThen(user("alice", "guess"))).echo("x")).contains("wrong user name or password"));
        // An unknown user gets the same message as a wrong password.
        assertTrue(refused(() -> secured("/user", timestamp.andThen(user("mallory", "secret"))).echo("x")).contains("wrong user name or password"));
        int checks = calls("authorize:bob");
        // bob passes authentication but lacks the echo permission; the authorizer is asked exactly
        // once for this call.
        assertTrue(refused(() -> secured("/user", timestamp.andThen(user("bob", "secret"))).echo("x")).contains("no permission echo"));
        assertEquals(checks + 1, calls("authorize:bob"));
    }

    @Test
    void cachesAuthenticationAndPermissionInProcess() {
        secured("/cached", user("carol", "secret")).echo("1");
        assertEquals("carol", fields(secured("/cached", user("carol", "secret")).echo("2"))[1]);
        // Two calls by carol run authentication and authorization only once each.
        assertEquals(1, calls("authenticate:carol"));
        assertEquals(1, calls("authorize:carol"));
        // A cached success for carol does not let a wrong password through.
        assertTrue(refused(() -> secured("/cached", user("carol", "guess")).echo("3")).contains("wrong user name or password"));
        int checks = calls("authorize:bob");
        refused(() -> secured("/cached", user("bob", "secret")).echo("4"));
        refused(() -> secured("/cached", user("bob", "secret")).echo("5"));
        // Both refusals for bob reach the authorizer, so a denial is checked again on the next
        // call.
        assertEquals(checks + 2, calls("authorize:bob"));
        int lookups = calls("certificate");
        secured("/cached-partner", signedBy("trusted", null)).echo("6");
        assertEquals("partner", fields(secured("/cached-partner", signedBy("trusted", null)).echo("7"))[2]);
        // Two signed calls to the cached partner service look up the certificate only once.
        assertEquals(lookups + 1, calls("certificate"));
    }

    @Test
    void checksClientSignatureAgainstKeyStoreAndRepository() {
        String[] answer = fields(secured("/signed", signedBy("trusted", null)).echo("x"));
        assertEquals("CN=trusted,O=acme", answer[1]);
        // Field 2 reads "null" for the keystore-based service and "partner" for the
        // repository-based one.
        assertEquals("null", answer[2]);
        refused(() -> secured("/signed", signedBy("untrusted", null)).echo("x"));
        // The untrusted key is refused with both the default and the direct-reference key
        // identifier.
        refused(() -> secured("/signed", signedBy("untrusted", WebServiceSecurity.SIGNATURE_KEY_IDENTIFIER_DIRECT_REFERENCE)).echo("x"));
        assertEquals("partner", fields(secured("/partner", signedBy("trusted", null)).echo("x"))[2]);
        assertEquals("partner", fields(secured("/partner", signedBy("trusted", WebServiceSecurity.SIGNATURE_KEY_IDENTIFIER_DIRECT_REFERENCE)).echo("x"))[2]);
        assertTrue(refused(() -> secured("/partner", signedBy("untrusted", WebServiceSecurity.SIGNATURE_KEY_IDENTIFIER_DIRECT_REFERENCE)).echo("x")).contains("not trusted certificate"));
    }

    @Test
    void acceptsPasswordOrSignature() {
        assertEquals("alice", fields(secured("/either", user("alice", "secret")).echo("x"))[1]);
        assertEquals("CN=trusted,O=acme", fields(secured("/either", signedBy("trusted", null)).echo("x"))[1]);
        // A timestamp alone carries neither credential the either service accepts.
        assertTrue(refused(() -> secured("/either", security -> security.provideTimestamp(true)).echo("x")).contains("neither UsernameToken nor Signature"));
        refused(() -> secured("/either", signedBy("untrusted", null)).echo("x"));
    }

    @Test
    void refusesExternalCallersUnlessAllowed() throws Exception {
        // The first forwarded address is refused with a plain 403; the second is accepted, and the
        // quiet service accepts the first one too.
        Response external = http(app.url + "/ws/echo", envelope("", "x"), "X-Forwarded-For", "203.0.113.9");
        assertEquals(403, external.status);
        assertEquals("Not authorized", external.body);
        assertEquals(200, http(app.url + "/ws/echo", envelope("", "x"), "X-Forwarded-For", "10.1.2.3").status);
        assertEquals(200, http(app.url + "/ws/quiet", envelope("", "x"), "X-Forwarded-For", "203.0.113.9").status);
    }

    @Test
    void keepsStatisticsTrackingAndManagementPages() throws Exception {
        List<String> tracked = new ArrayList<>();
        // Swaps the tracking helper's static logger for a proxy that records info messages;
        // boolean methods answer false and all other methods return null.
        Field trackingLog = TrackingInterceptorHelper.class.getDeclaredField("logger");
        trackingLog.setAccessible(true);
        Object original = trackingLog.get(null);
        trackingLog.set(null, Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[]{Log.class}, (proxy, method, arguments) -> {
            if (method.getName().equals("info"))
                tracked.add(String.valueOf(arguments[0]));
            return method.getReturnType() == boolean.class ? false : null;
        }));
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName statistic = new ObjectName("webconnect:application=test,service=statistic,serviceId=quiet,version=3.0");
        ObjectName performance = new ObjectName("webconnect.test:application=test,service=performance,serviceId=quiet,version=3.0");
        // Counters are shared with other tests in the same JVM, so each is read first and checked
        // as a difference.
        int successes = (Integer) server.getAttribute(statistic, "successCount");
        int business = (Integer) server.getAttribute(statistic, "businessProcessingFailureCount");
        long fast = (Long) server.getAttribute(performance, "perfCount1");
        ObjectName userStatistic = new ObjectName("webconnect:application=test,service=statistic,serviceId=user,version=3.0");
        int denied = (Integer) server.getAttribute(userStatistic, "userAuthorizationFailureCount");
        try {
            client("/quiet", w -> {}).echo("counted");
            refused(() -> client("/quiet", w -> {}).echo("fail-3"));
            secured("/signed", signedBy("trusted", null)).echo("x");
            secured("/user", security -> security.provideTimestamp(true).provideUserNameToken("alice", "secret")).echo("x");
            refused(() -> secured("/user", security -> security.provideTimestamp(true).provideUserNameToken("alice", "guess")).echo("x"));
        } finally {
            // Restored in finally so a failing call does not leave the proxy in place for other
            // tests.
            trackingLog.set(null, original);
        }
        assertEquals(successes + 1, server.getAttribute(statistic, "successCount"));
        assertEquals(business + 1, server.getAttribute(statistic, "businessProcessingFailureCount"));
        // Both quiet calls, the success and the failure, add to this performance counter, giving
        // fast + 2.
        assertEquals(fast + 2, server.getAttribute(performance, "perfCount1"));
        assertTrue(server.invoke(statistic, "listException", null, null).toString().contains("BusinessProcessingException"));
        // Tracking lines are pipe-separated, with the application first, the service id second and
        // the success flag last.
        assertTrue(tracked.stream().anyMatch(line -> line.startsWith("test|quiet|echo|null|null|127.0.0.1|") && line.endsWith("|true")), tracked.toString());
        assertTrue(tracked.stream().anyMatch(line -> line.endsWith("BusinessProcessingException: refused fail-3|false")), tracked.toString());
        assertTrue(tracked.stream().anyMatch(line -> line.startsWith("test|signed|echo|trusted|acme|")), tracked.toString());
        assertTrue(tracked.stream().anyMatch(line -> line.startsWith("test|user|echo|alice|null|")), tracked.toString());
        // The wrong password on the user service counts as one more authorization failure.
        assertEquals(denied + 1, server.getAttribute(userStatistic, "userAuthorizationFailureCount"));

        assertTrue(server.isRegistered(new ObjectName("webconnect:application=test,service=management,module=web-service,version=3.0")));
        WebServiceManagementMBean management = InjectorContextListener.getInjector(app.context.getServletContext()).getInstance(WebServiceManagementMBean.class);
        assertTrue(management.listWebServiceInfo().contains("<service-id>either</service-id>"));
        // The option is case-sensitive: "ALWAYS" is accepted, "always" is refused, and an unknown
        // service id gets its own message.
        assertEquals("success", management.changeLogOption("either", "ALWAYS"));
        client("/either", w -> {
            w.setHTTPHeader("action.context.executionId", "exec-either");
            w.security().provideUserNameToken("alice", "secret");
        }).echo("x");
        // After the switch to ALWAYS, a successful call to the either service writes a log file.
        assertNotNull(logFileOf("either", "exec-either"));
        assertEquals("The value of logOption should be ALWAYS or ON_ERROR", management.changeLogOption("either", "always"));
        assertEquals("Cannot find web service, serviceId=none", management.changeLogOption("none", "ALWAYS"));

        String services = http(app.url + "/services", null).body;
        assertTrue(services.contains("<service-info-url>http://apps/app/service/quiet</service-info-url>"), services);
        assertTrue(services.contains("<service-statistic-url>http://apps/app/service/user/statistic</service-statistic-url>"), services);
        String user = http(app.url + "/service/user", null).body;
        // The acceptance range is the user service's five-minute window given in seconds, 300.
        for (String part : new String[]{"<wsdl-url>http://apps/app/ws/user?wsdl</wsdl-url>", "<action>TIMESTAMP</action>", "<action>USER_NAME</action>",
                "<required-permission>echo</required-permission>", "<ws-security-timestamp-created-time-acceptance-range>300<"})
            assertTrue(user.contains(part), user);
        assertTrue(http(app.url + "/service/either", null).body.contains("<log-option>ALWAYS</log-option>"));
        String page = http(app.url + "/service/quiet/statistic", null).body;
        // The page must show the current success count and the business failure count after this
        // test's one failure.
        assertTrue(page.contains("<success-count>" + server.getAttribute(statistic, "successCount") + "</success-count>"), page);
        assertTrue(page.contains("<business-processing-failure-count>" + (business + 1) + "<"), page);
    }

    @Test
    void clientsSendHeadersAndRawRequests() throws Exception {
        WebService webService = new WebService();
        webService.setServiceURL(app.url + "/ws/echo");
        webService.setHTTPHeader("X-Tenant", "t1");
        webService.setSOAPHeader(tenantHeader("acme"));
        String[] answer = fields(webService.getClient(Echo.class).echo("ws"));
        // The X-Tenant HTTP header comes back bracketed in field 4 and the SOAP tenant header in
        // field 5.
        assertEquals(List.of("[t1]", "acme"), List.of(answer[4], answer[5]));

        ExternalWebService external = new ExternalWebService();
        external.setServiceURL(app.url + "/ws/echo");
        external.setHTTPHeader("X-Tenant", "t2");
        external.setSOAPHeader(tenantHeader("globex"));
        answer = fields(external.getClient(Echo.class).echo("external"));
        assertEquals(List.of("external", "[t2]", "globex"), List.of(answer[0], answer[4], answer[5]));

        RPCWebService rpc = new RPCWebService();
        rpc.setServiceURL(app.url + "/ws/echo");
        SOAPRequest request = new SOAPRequest();
        request.setBody("<t:echo xmlns:t=\"" + NS + "\"><text>rpc</text></t:echo>");
        Document response = rpc.execute(request);
        assertTrue(response.getDocumentElement().getTextContent().startsWith("rpc|"), response.getDocumentElement().getTextContent());
        request.setBody("<t:echo xmlns:t=\"" + NS + "\"><text>fail-rpc</text></t:echo>");
        // The RPC client reports a service fault as an HTTPException.
        assertThrows(HTTPException.class, () -> rpc.execute(request));

        // A client without a service URL is refused before any call.
        assertThrows(IllegalArgumentException.class, () -> new WebService().getClient(Echo.class));
        // The error is raised while the client is built, before any call, when a user name token
        // and a signature are set together.
        assertThrows(RuntimeException.class, () -> secured("/echo", user("alice", "secret").andThen(signedBy("trusted", null))));
    }

    /**
     * Builds an injector straight from the modules, with no web app, and gathers the messages of
     * the whole cause chain, since the expected text may sit in a nested cause.
     */
    static String startupFailure(Class<? extends WebServiceModule>... modules) {
        Throwable failure = assertThrows(Throwable.class, () -> InjectorBuilder.createInjector(new TestAppModule(dataSource) {
            @Override
            protected void configureTest() {
                setProperty(stringKey("action.fileLog.pathPrefix"), logDir.toString());
            }
        }, new AbstractWebServiceFrameworkModule() {
            @Override
            protected void configureWebServices() {
                for (Class<? extends WebServiceModule> module : modules)
                    install(module);
            }
        }));
        StringBuilder messages = new StringBuilder();
        for (; failure != null; failure = failure.getCause())
            messages.append(failure.getMessage()).append('\n');
        return messages.toString();
    }

    public static class RelativeModule extends WebServiceModule {
        @Override
        protected void configureWebService() {
            bindWebService("relative", EchoImpl.class);
            // The address has no leading '/', which startup refuses.
            publish("relative");
        }
    }

    public static class UnpublishedModule extends WebServiceModule {
        @Override
        protected void configureWebService() {
            bindWebService("unpublished", EchoImpl.class);
        }
    }

    public static class AnonymousPermissionModule extends WebServiceModule {
        @Override
        protected void configureWebService() {
            bindWebService("anonymous", EchoImpl.class);
            publish("/anonymous");
            // Asks for a permission with no authentication configured, which startup refuses.
            security().requirePermission(new Permission("echo")).authorizedBy(Permissions.class);
        }
    }

    public static class SecondEchoModule extends WebServiceModule {
        @Override
        protected void configureWebService() {
            // Reuses the echo service id at another address, so installing it next to EchoModule
            // is refused.
            bindWebService("echo", EchoImpl.class);
            publish("/echo2");
        }
    }

    @Test
    void refusesBadServiceConfiguration() {
        assertTrue(startupFailure(RelativeModule.class).contains("address must start with '/'"));
        assertTrue(startupFailure(UnpublishedModule.class).contains("service address was not bound"));
        assertTrue(startupFailure(AnonymousPermissionModule.class).contains("authentication is required for authorization"));
        assertTrue(startupFailure(EchoModule.class, SecondEchoModule.class).contains("multiple web services are with same serviceId"));
        // Installing the same module class twice is refused with its own message.
        assertTrue(startupFailure(EchoModule.class, EchoModule.class).contains("module has been added already"));
    }
}
