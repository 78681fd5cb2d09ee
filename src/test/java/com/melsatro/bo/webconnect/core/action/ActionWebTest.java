/*
 * Starts a real web app on a free port, backed by a test database and a scheduler stub, and drives
 * the action framework both over HTTP and through the app's own injector. The static setup creates
 * the database, starts the scheduler, reserves a port and only then launches the app, because the
 * injector configuration reads those static fields when it is built. Each test clears the shared
 * RUNS queue and then polls it for finished runs. It waits for the matching int_action_log rows
 * before it checks results or statistics. The HTTP helpers fail the test on any status other than
 * 200 and show the body in the message.
 */
package com.melsatro.bo.webconnect.core.action;

import static com.melsatro.bo.webconnect.core.action.ActionFrameworkTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melsatro.bo.webconnect.core.action.web.ActionManagementModule;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorConfiguration;
import com.melsatro.bo.webconnect.core.inject.web.InjectorContextListener;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.action.ActionFrameworkClient;
import com.melsatro.bo.webconnect.core.platform.exception.ExternalServiceException;
import com.melsatro.bo.webconnect.core.property.PropertyContext;
import com.melsatro.bo.webconnect.core.rest.AbstractRESTServiceFrameworkModule;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.module.RESTServiceModule;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.support.TestDatabase;
import com.melsatro.bo.webconnect.core.support.TestWebApp;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

import stubs.scheduler.SchedulerStub;

class ActionWebTest {
    static DataSource db;
    /**
     * Both URLs are set in start() before the app is launched, because Config reads them when the
     * injector is built.
     */
    static String appURL;
    static String schedulerURL;
    /**
     * Static, so one folder serves the whole class; it is handed to properties() in Config
     * together with the scheduler and app URLs.
     */
    @TempDir
    static Path logs;
    static SchedulerStub scheduler;
    static TestWebApp app;
    /**
     * One client, reused by every request helper.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * REST controller bound at /orders: a POST triggers the echo action with the request's item
     * parameter as the in value and answers with a fixed accepted document.
     */
    public static class Orders extends Controller {
        ActionFrameworkClient client;
        HttpServletRequest request;

        @Inject
        public void setClient(ActionFrameworkClient client) {
            this.client = client;
        }

        @Inject
        public void setRequest(HttpServletRequest request) {
            this.request = request;
        }

        @Override
        public Result post() {
            client.triggerAction(new ActionId("echo"), context("in", request.getParameter("item")));
            return xml("<accepted/>");
        }
    }

    /**
     * Registers the controller at /orders under the module id orders, so the app serves it next to
     * the action management pages.
     */
    public static class OrderModule extends RESTServiceModule {
        protected void configureRESTService() {
            moduleId("orders");
            bindURI("/orders", Orders.class);
        }
    }

    /**
     * Built by TestWebApp when the app starts. It installs the app module fed by db, logs and the
     * two URLs, the echo and retry actions, and a REST framework holding the management module and
     * the orders module.
     */
    public static class Config extends InjectorConfiguration {
        protected void configure() {
            install(appModule(db, properties(logs, schedulerURL, appURL)));
            install(new Actions(List.of(EchoModule.class, RetryModule.class)));
            install(new AbstractRESTServiceFrameworkModule() {
                protected void configureRESTServices() {
                    install(ActionManagementModule.class);
                    install(OrderModule.class);
                }
            });
        }
    }

    @BeforeAll
    static void start() throws Exception {
        db = TestDatabase.create();
        // Port 0 lets the stub take any free port, which is then read back to build the scheduler
        // URL.
        scheduler = SchedulerStub.start(0);
        schedulerURL = "http://localhost:" + scheduler.getPort() + "/";
        int port;
        // The socket is opened and closed only to learn a free port number for the app, which
        // needs it before it starts.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        appURL = "http://127.0.0.1:" + port + "/app";
        // Launched last, since Config reads every field set above.
        app = TestWebApp.start(Config.class, null, false, port);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        scheduler.stop();
    }

    @BeforeEach
    void clear() {
        // RUNS is static and shared, so runs left by an earlier test would otherwise be taken as
        // this test's runs.
        RUNS.clear();
    }

    /**
     * Takes the ActionFramework from the injector that the listener stored on the servlet context,
     * so tests call the same instance the web app uses.
     */
    static ActionFramework framework() {
        return InjectorContextListener.getInjector(app.context.getServletContext()).getInstance(ActionFramework.class);
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String get(String path) throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(appURL + path)));
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /**
     * Any extra headers come as alternating name and value strings, passed on to the builder only
     * when present.
     */
    static String post(String path, String form, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(appURL + path))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        if (headers.length > 0)
            request.headers(headers);
        HttpResponse<String> response = send(request);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /**
     * Returns the first log row for the execution id, or an empty map while none is written yet.
     * That way await can keep polling: get on the empty map yields null, and the success check
     * stays false.
     */
    static Map<String, Object> logRow(String executionId) {
        List<Map<String, Object>> rows = new JdbcTemplate(db).queryForList("select * from int_action_log where execution_id = ?", executionId);
        return rows.isEmpty() ? Map.of() : rows.get(0);
    }

    static void assertContains(String text, String... parts) {
        for (String part : parts)
            assertTrue(text.contains(part), part + " not in " + text);
    }

    @Test
    void managementPagesListTriggerAndCountActions() throws Exception {
        // The listing links each action to its detail, trigger and statistic pages, all under the
        // app URL.
        assertContains(get("/actions"), "<action-id>echo</action-id>", "<description>echoes in</description>",
                "<action-url>" + appURL + "/action/echo</action-url>",
                "<action-trigger-url>" + appURL + "/action/retry/trigger</action-trigger-url>",
                "<action-statistic-url>" + appURL + "/action/echo/statistic</action-statistic-url>");
        assertContains(get("/action/echo"), "<enabled>true</enabled>", "<log-option>ALWAYS</log-option>",
                "<action-class>" + Echo.class.getName() + "</action-class>");
        assertContains(get("/action/retry"), "<property key=\"action.retry.maxAttempts\">3</property>");
        assertContains(get("/actions/triggers"), "<action-id>retry</action-id>", appURL + "/action/echo/trigger");
        assertContains(get("/action/echo/trigger"), "<http-method>POST</http-method>", "<action-id>echo</action-id>");
        // An unknown action id must not be answered with 200.
        assertNotEquals(200, send(HttpRequest.newBuilder(URI.create(appURL + "/action/nope"))).statusCode());

        // The POST reply only reports success; the run itself is then taken from RUNS, and its
        // executeMode shows that it ran asynchronously.
        assertContains(post("/action/echo/trigger", "in=posted"), "<succeed/>");
        Map<String, String> run = RUNS.poll(10, TimeUnit.SECONDS);
        assertEquals("posted/null", run.get("out"));
        assertEquals("ASYNC", run.get("actionExecution.executeMode"));
        assertContains(run.get("actionExecution.remoteAddress"), "127.0.0.1");
        String executionId = run.get("action.context.executionId");
        // The log row may lag behind the run, so the test waits for its success result before it
        // reads the statistics.
        await(() -> "success".equals(logRow(executionId).get("ACTION_RESULT")));
        String statistic = get("/action/echo/statistic");
        assertContains(statistic, "<action-id>echo</action-id>", "<failure-count>0</failure-count>", "<last-success>");
        // The success count is only checked to be non-zero, not checked for an exact value.
        assertFalse(statistic.contains("<success-count>0<"), statistic);

        // The header pair sets action.context.executionId. The controller passes only the item, so
        // exec-42 reaches the run from the request header.
        assertContains(post("/orders", "item=book", "action.context.executionId", "exec-42"), "<accepted/>");
        run = RUNS.poll(10, TimeUnit.SECONDS);
        assertEquals("book", run.get("in"));
        assertEquals("exec-42", run.get("action.context.executionId"));
        await(() -> "success".equals(logRow("exec-42").get("ACTION_RESULT")));
        assertEquals("127.0.0.1", logRow("exec-42").get("SUBMITTED_BY"));
    }

    @Test
    void executeLaterRunsWhenTheSchedulerTriggersIt() throws Exception {
        // Two seconds ahead, so the action cannot have run by the isEmpty check two lines below.
        long scheduled = System.currentTimeMillis() + 2000;
        framework().executeLater(new ActionId("echo"), new Date(scheduled), context("in", "later"));
        assertTrue(RUNS.isEmpty());
        Map<String, String> run = RUNS.poll(10, TimeUnit.SECONDS);
        assertEquals("later/null", run.get("out"));
        // The lower bound is the scheduled time cut to whole seconds. For example, 12345 ms
        // becomes 12000, so a run early in the scheduled second does not count as early.
        assertTrue(Long.parseLong(run.get("at")) >= scheduled / 1000 * 1000, "ran early");
        // Scheduling an unknown action id is rejected at once with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> framework().executeLater(new ActionId("nope"), new Date(), new PropertyContext()));
    }

    @Test
    void asyncFailureIsRetriedThroughTheSchedulerUntilMaxAttempts() throws Exception {
        // The fail entry names an exception class for the retry action. The statistic below
        // expects three external service failures, one for each attempt.
        framework().executeAsync(new ActionId("retry"), context("fail", ExternalServiceException.class.getName()));
        // Three attempts match action.retry.maxAttempts=3 on the retry page, and each run reports
        // its attempt number.
        for (int attempt = 1; attempt <= 3; attempt++) {
            Map<String, String> run = RUNS.poll(10, TimeUnit.SECONDS);
            assertNotNull(run, "attempt " + attempt);
            assertEquals(String.valueOf(attempt), run.get("retryInterceptor.numberOfAttempts"));
        }
        // Waits until all three log rows exist and the last one holds the final failure result.
        await(() -> logRows(db, "retry").size() == 3 && logRows(db, "retry").get(2).get("ACTION_RESULT").toString().startsWith("failure-no"));
        List<Map<String, Object>> rows = logRows(db, "retry");
        assertEquals(List.of("failure-retry-later", "failure-retry-later", "failure-no-more-retry"),
                rows.stream().map(row -> row.get("ACTION_RESULT")).toList());
        // All attempts share one execution id and one log file path, so a retry continues the same
        // execution rather than starting a new one.
        assertEquals(1, rows.stream().map(row -> row.get("EXECUTION_ID")).distinct().count());
        assertEquals(1, rows.stream().map(row -> row.get("LOG_FILE_PATH")).distinct().count());
        assertContains(get("/action/retry/statistic"), "<failure-count>3</failure-count>",
                "<failure-without-retry-count>1</failure-without-retry-count>", "<external-service-failure-count>3<");
        // No fourth attempt may arrive once maxAttempts is reached.
        assertNull(RUNS.poll(300, TimeUnit.MILLISECONDS));
    }
}
