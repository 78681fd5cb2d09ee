/*
 * Starts one embedded web application for the whole class and drives the REST framework over HTTP.
 * The tests cover content negotiation, body binding, result types, error statuses, client-key
 * signatures, the external-address check, the management pages and MBean, and request logging.
 * Config wires a test app module with the REST base URL and the /app prefix, plus every service
 * module below. Each module binds URI patterns to controllers whose @Inject setters receive path,
 * query and body values. All tests share the one running app, so the tests that change a module's
 * log option set it back before they end.
 */
package com.melsatro.bo.webconnect.core.rest;

import static com.melsatro.bo.webconnect.core.property.PropertyKey.stringKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorConfiguration;
import com.melsatro.bo.webconnect.core.inject.web.InjectorContextListener;
import com.melsatro.bo.webconnect.core.platform.exception.BusinessProcessingException;
import com.melsatro.bo.webconnect.core.platform.exception.ExternalServiceException;
import com.melsatro.bo.webconnect.core.platform.exception.UserAuthorizationException;
import com.melsatro.bo.webconnect.core.platform.security.Authentication;
import com.melsatro.bo.webconnect.core.platform.security.UserId;
import com.melsatro.bo.webconnect.core.rest.exception.ResourceNotFoundException;
import com.melsatro.bo.webconnect.core.rest.mbean.RESTServiceManagementMBean;
import com.melsatro.bo.webconnect.core.rest.module.RESTServiceModule;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.rest.security.ClientKey;
import com.melsatro.bo.webconnect.core.rest.security.ClientKeyRepository;
import com.melsatro.bo.webconnect.core.rest.web.RESTServiceManagementModule;
import com.melsatro.bo.webconnect.core.support.Http;
import com.melsatro.bo.webconnect.core.support.Http.Response;
import com.melsatro.bo.webconnect.core.support.TestAppModule;
import com.melsatro.bo.webconnect.core.support.TestDatabase;
import com.melsatro.bo.webconnect.core.support.TestWebApp;

public class RESTServiceFrameworkTest {
    /**
     * Base URL the framework is told it is served at; signatures are computed over this URL plus
     * the path, not over the test server's own address.
     */
    static final String REST_URL = "https://api.example.test/rest";
    /**
     * Base64 form of the client secret; Keys hands it out, and sign decodes it back to raw bytes
     * for the HMAC key.
     */
    static final String SECRET = Base64.getEncoder().encodeToString("client-secret".getBytes(StandardCharsets.UTF_8));
    static TestWebApp app;

    public static class Config extends InjectorConfiguration {
        @Override
        protected void configure() {
            install(new TestAppModule(TestDatabase.create()) {
                @Override
                protected void configureTest() {
                    setProperty(stringKey("webconnect.rest.url"), REST_URL);
                    // This prefix shows up in the module links that the management pages return,
                    // such as /app/rest-module/orders.
                    setProperty(stringKey("action.appURL.prefix"), "/app");
                }
            });
            install(new AbstractRESTServiceFrameworkModule() {
                @Override
                protected void configureRESTServices() {
                    // ResultModule, CountedModule, InternalModule and OpenModule reuse
                    // ResultController under different paths, so statistics, log options and
                    // security can be checked per module.
                    install(OrderModule.class);
                    install(ResultModule.class);
                    install(CountedModule.class);
                    install(ClientKeyModule.class);
                    install(InternalModule.class);
                    install(OpenModule.class);
                    install(RESTServiceManagementModule.class);
                }
            });
        }
    }

    @XmlRootElement(name = "order")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Order {
        /**
         * order_id and currency are the element names used by both the XML and the JSON bodies, as
         * the get test shows.
         */
        @XmlElement(name = "order_id")
        public Integer id;
        @XmlElement(name = "currency")
        public String currency;
    }

    public static class OrderController extends Controller {
        Integer id;
        String currency;
        Order body;

        @Override
        public Result get() {
            Order order = new Order();
            order.id = id;
            order.currency = currency;
            return bean(order);
        }

        @Override
        public Result put() {
            // The path id replaces any id the body carried, so PUT /orders/3 with only a currency
            // answers order_id 3.
            body.id = id;
            return bean(body);
        }

        @Override
        public Result post() {
            // Location is built from the body's id, not the path id: POST /orders/0 with order_id
            // 12 answers /app/orders/12.
            return created("/app/orders/" + body.id);
        }

        @Inject
        public void setId(@PathParam(name = "id") Integer id) {
            this.id = id;
        }

        @Inject
        public void setCurrency(@QueryParam(name = "currency") String currency) {
            this.currency = currency;
        }

        @Inject
        public void setBody(@HTTPBody Order body) {
            this.body = body;
        }
    }

    public static class ResultController extends Controller {
        String kind;

        @Override
        public Result get() {
            // Each kind maps to one result or exception so the tests can check the status the
            // framework gives it; unknown kinds such as other or fails fall to the default
            // IllegalStateException.
            switch (kind) {
                case "html": return html("<p>hi</p>");
                case "xml": return xml("<a/>");
                case "none": return none();
                case "redirect": return redirect("/app/orders/1");
                case "created": return created("/app/orders/9");
                case "missing": throw new ResourceNotFoundException("no such thing");
                case "denied": throw new UserAuthorizationException("who are you");
                case "business": throw new BusinessProcessingException("rule broken");
                // Puts an ExternalServiceException, itself wrapping a BusinessProcessingException,
                // under an IllegalStateException; the statistics test counts this as one
                // external-service failure and not as a business failure.
                case "wrapped": throw new IllegalStateException(new ExternalServiceException("down", new BusinessProcessingException("inner")));
                default: throw new IllegalStateException("boom");
            }
        }

        @Inject
        public void setKind(@PathParam(name = "kind") String kind) {
            this.kind = kind;
        }
    }

    public static class WhoController extends Controller {
        Authentication authentication;

        @Override
        public Result get() {
            // Echoes name and type so the test can see the principal is the key id and the type is
            // CLIENT_KEY.
            return html(authentication.getPrincipleName() + ":" + authentication.getType());
        }

        @Inject
        public void setAuthentication(Authentication authentication) {
            this.authentication = authentication;
        }
    }

    public static class Keys implements ClientKeyRepository {
        @Override
        public ClientKey findClientKey(String clientKeyId) {
            // Only key id k1 is known; any other id gets null, and the secure tests expect that to
            // answer 401.
            return "k1".equals(clientKeyId) ? new ClientKey(new UserId("1", "client"), SECRET) : null;
        }
    }

    public static class OrderModule extends RESTServiceModule {
        @Override
        protected void configureRESTService() {
            moduleId("orders");
            bindURI("/orders/{id}", OrderController.class);
        }
    }

    public static class ResultModule extends RESTServiceModule {
        @Override
        protected void configureRESTService() {
            moduleId("results");
            bindURI("/results/{kind}", ResultController.class);
        }
    }

    public static class CountedModule extends RESTServiceModule {
        @Override
        protected void configureRESTService() {
            moduleId("counted");
            bindURI("/counted/{kind}", ResultController.class);
        }
    }

    public static class ClientKeyModule extends RESTServiceModule {
        @Override
        protected void configureRESTService() {
            moduleId("secure");
            // Requires a signed Authorization header checked against keys from Keys; this module
            // still refuses public forwarded addresses, as the address test shows.
            security().authorizeClient().loadClientKeyBy(Keys.class);
            bindURI("/secure/who", WhoController.class);
        }
    }

    public static class InternalModule extends RESTServiceModule {
        @Override
        protected void configureRESTService() {
            moduleId("internal");
            // security() with no further calls keeps the defaults, which the tests show refuse
            // requests forwarded from a public address.
            security();
            bindURI("/internal/{kind}", ResultController.class);
        }
    }

    public static class OpenModule extends RESTServiceModule {
        @Override
        protected void configureRESTService() {
            moduleId("open");
            // Opts this module out of the external-address check.
            security().allowExternalIncomingCalls();
            bindURI("/open/{kind}", ResultController.class);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Started once for the class; every test sends requests to the same app.url, so statistics
        // and log options carry over between tests.
        app = TestWebApp.start(Config.class, null, false);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    static RESTServiceManagementMBean managementMBean() {
        // Looks up the injector that the running app keeps in its servlet context and asks it for
        // the management MBean.
        return InjectorContextListener.getInjector(app.context.getServletContext()).getInstance(RESTServiceManagementMBean.class);
    }

    @Test
    void getAnswersTheBeanAsXMLOrAsJSON() {
        Response xml = Http.get(app.url + "/orders/7?currency=EUR");
        assertEquals(200, xml.status());
        // Without an Accept header the bean comes back as XML.
        assertTrue(xml.header("Content-Type").startsWith("text/xml"), xml.header("Content-Type"));
        assertTrue(xml.body().contains("<order_id>7</order_id><currency>EUR</currency>"), xml.body());

        Response json = Http.get(app.url + "/orders/7?currency=EUR", "Accept", "application/json");
        assertTrue(json.header("Content-Type").startsWith("application/json"), json.header("Content-Type"));
        assertEquals("{\"order_id\":7,\"currency\":\"EUR\"}", json.body());
        // The _accept query parameter gives the same JSON as the Accept header.
        assertEquals(json.body(), Http.get(app.url + "/orders/7?currency=EUR&_accept=application/json").body());

        assertEquals(404, Http.get(app.url + "/unbound/7").status());
        // A format suffix on the path is not a way to choose XML; this request answers 404 like an
        // unbound path.
        assertEquals(404, Http.get(app.url + "/orders/7.xml").status());
    }

    @Test
    void bodyIsBoundFromJSONOrXMLAndMethodCanBeOverridden() {
        Response json = Http.send("PUT", app.url + "/orders/3", "{\"currency\":\"USD\"}", "Content-Type", "application/json; charset=UTF-8");
        assertEquals(200, json.status(), json.body());
        assertTrue(json.body().contains("<order_id>3</order_id><currency>USD</currency>"), json.body());

        Response xml = Http.send("PUT", app.url + "/orders/4", "<order><currency>CHF</currency></order>", "Content-Type", "text/xml");
        assertTrue(xml.body().contains("<order_id>4</order_id><currency>CHF</currency>"), xml.body());

        // _method=PUT turns this POST into a PUT, so put runs and echoes the body instead of post
        // answering 201.
        Response overridden = Http.send("POST", app.url + "/orders/5?_method=PUT", "{\"currency\":\"GBP\"}", "Content-Type", "application/json");
        assertTrue(overridden.body().contains("<currency>GBP</currency>"), overridden.body());

        // A plain GET can carry the method, the content type and a URL-encoded body as parameters;
        // here the body is the JSON {"currency":"JPY"}.
        Response fromParams = Http.get(app.url + "/orders/6?_method=PUT&_contentType=application/json&_body=%7B%22currency%22:%22JPY%22%7D");
        assertTrue(fromParams.body().contains("<order_id>6</order_id><currency>JPY</currency>"), fromParams.body());

        // A missing Content-Type or a type other than JSON or XML answers 415.
        assertEquals(415, Http.send("PUT", app.url + "/orders/3", "{\"currency\":\"USD\"}").status());
        assertEquals(415, Http.send("PUT", app.url + "/orders/3", "currency=USD", "Content-Type", "text/plain").status());
        // Truncated JSON answers 400 with a message that starts with invalid body content.
        Response bad = Http.send("PUT", app.url + "/orders/3", "{\"currency\":", "Content-Type", "application/json");
        assertEquals(400, bad.status());
        assertTrue(bad.body().startsWith("invalid body content"), bad.body());
    }

    @Test
    void resultsAndErrorsAnswerTheirStatus() {
        Response html = Http.get(app.url + "/results/html");
        assertEquals(200, html.status());
        assertTrue(html.header("Content-Type").startsWith("text/html"));
        assertEquals("<p>hi</p>", html.body());
        Response xml = Http.get(app.url + "/results/xml");
        assertTrue(xml.header("Content-Type").startsWith("text/xml"));
        assertEquals("<a/>", xml.body());
        // none() answers 200 with an empty body.
        Response none = Http.get(app.url + "/results/none");
        assertEquals(200, none.status());
        assertEquals("", none.body());

        Response redirect = Http.get(app.url + "/results/redirect");
        assertEquals(302, redirect.status());
        // The test accepts an absolute redirect Location ending in the path, but expects created's
        // Location exactly as given.
        assertTrue(redirect.header("Location").endsWith("/app/orders/1"), redirect.header("Location"));
        Response created = Http.get(app.url + "/results/created");
        assertEquals(201, created.status());
        assertEquals("/app/orders/9", created.header("Location"));
        Response posted = Http.send("POST", app.url + "/orders/0", "{\"order_id\":12}", "Content-Type", "application/json");
        assertEquals(201, posted.status());
        assertEquals("/app/orders/12", posted.header("Location"));

        // ResultController overrides only get, and DELETE on it answers 405.
        assertEquals(405, Http.send("DELETE", app.url + "/results/html", null).status());
        assertEquals(404, Http.get(app.url + "/results/missing").status());
        assertEquals(401, Http.get(app.url + "/results/denied").status());
        // A BusinessProcessingException answers 500 like any unhandled exception, while
        // ResourceNotFoundException and UserAuthorizationException map to 404 and 401.
        assertEquals(500, Http.get(app.url + "/results/business").status());
        Response failed = Http.get(app.url + "/results/other");
        assertEquals(500, failed.status());
        // An unhandled error answers its exception message as plain text with nosniff set.
        assertEquals("boom", failed.body());
        assertTrue(failed.header("Content-Type").startsWith("text/plain"));
        assertEquals("nosniff", failed.header("X-Content-Type-Options"));
    }

    static String sign(String uri) throws Exception {
        // Builds the signature a client would send: HMAC-SHA1 over the UTF-8 bytes of the full
        // URI, keyed with the decoded secret, then Base64-encoded.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(SECRET), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(uri.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void clientKeyAuthorizationChecksTheSignature() throws Exception {
        String signature = sign(REST_URL + "/secure/who");
        // The header form is EHI, a space, the key id, a colon and the signature.
        Response signed = Http.get(app.url + "/secure/who", "Authorization", "EHI k1:" + signature);
        assertEquals(200, signed.status(), signed.body());
        assertEquals("k1:CLIENT_KEY", signed.body());
        // The same key:signature pair can go in the _auth parameter; it is URL-encoded because
        // Base64 can contain + and /.
        assertEquals(200, Http.get(app.url + "/secure/who?_auth=k1:" + java.net.URLEncoder.encode(signature, "UTF-8")).status());

        // Each refused case lacks one part: no header, another scheme, no signature, an empty key
        // id, a signature over another path, and an unknown key id.
        assertEquals(401, Http.get(app.url + "/secure/who").status());
        assertEquals(401, Http.get(app.url + "/secure/who", "Authorization", "Basic " + signature).status());
        assertEquals(401, Http.get(app.url + "/secure/who", "Authorization", "EHI k1").status());
        assertEquals(401, Http.get(app.url + "/secure/who", "Authorization", "EHI :" + signature).status());
        assertEquals(401, Http.get(app.url + "/secure/who", "Authorization", "EHI k1:" + sign(REST_URL + "/secure/other")).status());
        assertEquals(401, Http.get(app.url + "/secure/who", "Authorization", "EHI k2:" + signature).status());
    }

    @Test
    void externalAddressesAreRefusedUnlessAllowed() {
        // With no X-Forwarded-For header the request passes.
        assertEquals(200, Http.get(app.url + "/internal/html").status());
        Response external = Http.get(app.url + "/internal/html", "X-Forwarded-For", "8.8.8.8");
        assertEquals(403, external.status());
        assertEquals("Not authorized", external.body());
        assertEquals(200, Http.get(app.url + "/internal/html", "X-Forwarded-For", "10.1.2.3").status());
        // A list that ends in a private address passes even though its first entry is public.
        assertEquals(200, Http.get(app.url + "/internal/html", "X-Forwarded-For", "8.8.8.8, 192.168.0.9").status());
        // A trailing comma leaves an empty last entry, which answers 400 rather than 403.
        assertEquals(400, Http.get(app.url + "/internal/html", "X-Forwarded-For", "8.8.8.8,").status());

        assertEquals(200, Http.get(app.url + "/open/html", "X-Forwarded-For", "8.8.8.8").status());
        // The client-key module gets 403 here, not the 401 a missing signature gives, so the
        // address check decides first.
        assertEquals(403, Http.get(app.url + "/secure/who", "X-Forwarded-For", "8.8.8.8").status());
    }

    @Test
    void managementPagesShowModulesAndStatistics() {
        Response modules = Http.get(app.url + "/rest-modules");
        assertEquals(200, modules.status(), modules.body());
        // Module links carry the /app prefix set in Config.
        assertTrue(modules.body().contains("<module_id>orders</module_id><module_url>/app/rest-module/orders</module_url>"
                + "<module_statistic_url>/app/rest-module/orders/statistic</module_statistic_url>"), modules.body());

        Response module = Http.get(app.url + "/rest-module/secure");
        assertEquals(200, module.status(), module.body());
        assertTrue(module.body().contains(ClientKeyModule.class.getName()), module.body());
        assertTrue(module.body().contains("<authenticate_by_client_key>true</authenticate_by_client_key>"
                + "<allow_external_incoming_calls>false</allow_external_incoming_calls>"), module.body());
        assertTrue(module.body().contains("<uri_pattern>/secure/who</uri_pattern>"), module.body());
        // Unknown module ids answer 404 on both the module page and the statistic page.
        assertEquals(404, Http.get(app.url + "/rest-module/nothing").status());
        assertEquals(404, Http.get(app.url + "/rest-module/nothing/statistic").status());

        // One success, one business failure and one wrapped external failure give success 1 and
        // failure 2; no other test calls /counted, so these counts stay isolated.
        Http.get(app.url + "/counted/html");
        Http.get(app.url + "/counted/business");
        Http.get(app.url + "/counted/wrapped");
        Response statistic = Http.get(app.url + "/rest-module/counted/statistic");
        assertEquals(200, statistic.status(), statistic.body());
        // Whitespace is stripped so the checks do not depend on how the XML is indented.
        String body = statistic.body().replaceAll("\\s", "");
        assertTrue(body.contains("<success_count>1</success_count>"), body);
        assertTrue(body.contains("<failure_count>2</failure_count>"), body);
        assertTrue(body.contains("<business_processing_failure_count>1</business_processing_failure_count>"
                + "<external_service_failure_count>1</external_service_failure_count>"), body);
        assertTrue(body.contains("<other_failure_count>0</other_failure_count>"), body);
        // Per-URI statistics are keyed by the bound pattern, not by the requested path.
        assertTrue(body.contains("<uri_statistic><uri_pattern>/counted/{kind}</uri_pattern><success_count>1</success_count><failure_count>2</failure_count></uri_statistic>"), body);
    }

    @Test
    void managementMBeanListsModulesAndChangesTheLogOption() {
        RESTServiceManagementMBean mbean = managementMBean();
        String info = mbean.listRESTServiceInfo().replaceAll("\\s", "");
        assertTrue(info.contains("<module-id>orders</module-id><module-class>" + OrderModule.class.getName() + "</module-class>"), info);
        assertTrue(info.contains("<module-id>secure</module-id>"), info);
        // An unknown module id, or an option that is not exactly ALWAYS or ON_ERROR, comes back as
        // a message rather than an exception; lowercase always is rejected.
        assertEquals("Cannot find rest service, moduleId=none", mbean.changeLogOption("none", "ALWAYS"));
        assertEquals("The value of logOption should be ALWAYS or ON_ERROR", mbean.changeLogOption("counted", "always"));
        assertEquals("success", mbean.changeLogOption("counted", "ALWAYS"));
        info = mbean.listRESTServiceInfo().replaceAll("\\s", "");
        assertTrue(info.contains("<module-id>counted</module-id><module-class>" + CountedModule.class.getName()
                + "</module-class><description></description><logOption>ALWAYS</logOption>"), info);
        // Returns counted to ON_ERROR for the other tests that share the app.
        assertEquals("success", mbean.changeLogOption("counted", "ON_ERROR"));
    }

    /**
     * Swaps System.out for a buffer while the requests run and restores it in finally, so a failed
     * request cannot leave output redirected; the request log is read from what was printed.
     */
    static String console(Runnable requests) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer as it happens.
        System.setOut(new PrintStream(captured, true));
        try {
            requests.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    void requestLogGoesToConsoleAlwaysOrOnError() {
        String onError = console(() -> {
            Http.get(app.url + "/results/html");
            Http.get(app.url + "/results/fails");
        });
        // Under the default ON_ERROR option, only the failing request is logged.
        assertFalse(onError.contains("servletPath=/results/html"), onError);
        assertTrue(onError.contains("servletPath=/results/fails"), onError);
        assertTrue(onError.contains("###### end rest service execution ######"), onError);

        // Restored in finally so a failed capture cannot leave results logging every request for
        // later tests.
        managementMBean().changeLogOption("results", "ALWAYS");
        String always;
        try {
            always = console(() -> {
                // Sends both credential headers to check masking: the ehi-authorization value
                // keeps its part before the colon and stars the rest, and no secret from either
                // header appears.
                Http.get(app.url + "/results/xml?q=1", "Authorization", "EHI k1:sig", "ehi-authorization", "acct:pw123");
                Http.get(app.url + "/results/xml", "ehi-authorization", "token123");
            });
        } finally {
            managementMBean().changeLogOption("results", "ON_ERROR");
        }
        assertTrue(always.contains("servletPath=/results/xml"), always);
        assertTrue(always.contains("[param] q=1"), always);
        assertTrue(always.contains("result=ContentResult{statusCode=200, contentType=text/xml, content=<a/>}"), always);
        assertTrue(always.contains("acct:********"), always);
        assertFalse(always.contains("pw123") || always.contains("k1:sig") || always.contains("token123"), always);
    }
}
