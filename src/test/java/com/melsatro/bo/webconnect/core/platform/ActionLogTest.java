/*
 * Starts a test web app with two REST modules that share one audited controller. One logs every
 * request to the database and filters payloads, the other logs only failures. The tests then check
 * the int_action_log row, its context rows, the per-request trace file and payload file under a
 * temporary directory, and the jvm_exception row. Separate tests run ActionLogRepository's finder
 * queries against rows inserted by hand. Config reads the static db and logDir, so start() must
 * assign them before the web app builds the injector.
 */
package com.melsatro.bo.webconnect.core.platform;

import static com.melsatro.bo.webconnect.core.property.PropertyKey.stringKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorConfiguration;
import com.melsatro.bo.webconnect.core.inject.web.InjectorContextListener;
import com.melsatro.bo.webconnect.core.log.LogFilter;
import com.melsatro.bo.webconnect.core.platform.context.ExecutionContext;
import com.melsatro.bo.webconnect.core.platform.log.ActionLog;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContext;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogRepository;
import com.melsatro.bo.webconnect.core.rest.AbstractRESTServiceFrameworkModule;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.PathParam;
import com.melsatro.bo.webconnect.core.rest.module.RESTServiceModule;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.support.Http;
import com.melsatro.bo.webconnect.core.support.Http.Response;
import com.melsatro.bo.webconnect.core.support.TestAppModule;
import com.melsatro.bo.webconnect.core.support.TestDatabase;
import com.melsatro.bo.webconnect.core.support.TestWebApp;

public class ActionLogTest {
    @TempDir
    static Path logDir;
    static DataSource db;
    static JdbcTemplate jdbc;
    static TestWebApp app;

    public static class Config extends InjectorConfiguration {
        @Override
        protected void configure() {
            install(new TestAppModule(db) {
                @Override
                protected void configureTest() {
                    // The root for trace files, which land under
                    // logDir/<app>/<module>/<yyyy/MM/dd/HH>.
                    setProperty(stringKey("action.fileLog.pathPrefix"), logDir.toString());
                }
            });
            install(new AbstractRESTServiceFrameworkModule() {
                @Override
                protected void configureRESTServices() {
                    install(AlwaysModule.class);
                    install(OnErrorModule.class);
                }
            });
        }
    }

    /**
     * Records a "kind" context value, a custom result, external times of 5 and 7 (summed to 12)
     * and a payload file. For "fail" it throws only after all of that, so the on-error log still
     * has context and payload. It answers "true" only if the repository already lists the current
     * execution among running actions.
     */
    public static class AuditedController extends Controller {
        String kind;
        ActionLogContext actionLogContext;
        ActionLogRepository repository;
        ExecutionContext executionContext;

        @Override
        public Result get() {
            actionLogContext.logContext("kind", kind);
            actionLogContext.setCustomResult("custom-" + kind);
            actionLogContext.addExternalProcessedTime(5);
            actionLogContext.addExternalProcessedTime(7);
            actionLogContext.logContextToFile("payload", "payload-" + kind + " card=4111");
            if (kind.equals("fail"))
                throw new IllegalStateException("failed on purpose");
            return html(String.valueOf(repository.findCurrentActions("test").stream()
                    .anyMatch(log -> log.getExecutionId().equals(executionContext.getExecutionId()))));
        }

        /**
         * The kind comes from the {kind} segment of the bound URI.
         */
        @Inject
        public void setKind(@PathParam(name = "kind") String kind) {
            this.kind = kind;
        }

        @Inject
        public void setActionLogContext(ActionLogContext actionLogContext) {
            this.actionLogContext = actionLogContext;
        }

        @Inject
        public void setRepository(ActionLogRepository repository) {
            this.repository = repository;
        }

        @Inject
        public void setExecutionContext(ExecutionContext executionContext) {
            this.executionContext = executionContext;
        }
    }

    /**
     * Masks the digits after "card=", so "card=4111" is stored as "card=****".
     */
    public static class MaskFilter implements LogFilter {
        @Override
        public String filter(Class fromClass, String message) {
            return message.replaceAll("card=\\d+", "card=****");
        }
    }

    public static class AlwaysModule extends RESTServiceModule {
        @Override
        protected void configureRESTService() {
            moduleId("always");
            // Database logging for every request, with payloads passed through MaskFilter.
            log().toDB().always().filterBy(MaskFilter.class);
            bindURI("/always/{kind}", AuditedController.class);
        }
    }

    public static class OnErrorModule extends RESTServiceModule {
        @Override
        protected void configureRESTService() {
            moduleId("onerror");
            // No filter here, so failed payloads keep their raw digits.
            log().toDB().onError();
            bindURI("/onerror/{kind}", AuditedController.class);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        db = TestDatabase.create();
        jdbc = new JdbcTemplate(db);
        app = TestWebApp.start(Config.class, null, false);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /**
     * Sends the execution id in the header named by CONTEXT_EXECUTION_ID, so the test can find the
     * log row afterwards.
     */
    static Response call(String path, String executionId) {
        return Http.get(app.url + path, Constants.CONTEXT_EXECUTION_ID.name(), executionId);
    }

    /**
     * queryForMap fails unless exactly one row matches, which also checks that a single row was
     * written per execution.
     */
    static Map<String, Object> actionLog(String executionId) {
        return jdbc.queryForMap("select * from int_action_log where execution_id = ?", executionId);
    }

    /**
     * Builds a name-to-value map of the context rows, reading columns by their upper-case names. A
     * duplicate context name would make toMap throw.
     */
    static Map<String, String> context(Object actionLogId) {
        return jdbc.queryForList("select context_name, context_value from int_action_log_context where int_action_log_id = ?", actionLogId)
                .stream().collect(Collectors.toMap(row -> (String) row.get("CONTEXT_NAME"), row -> (String) row.get("CONTEXT_VALUE")));
    }

    static String text(Object path) throws Exception {
        return Files.readString(Path.of((String) path));
    }

    /**
     * Lists the .log trace files under the module's directory for application "test".
     */
    static List<Path> logFiles(String module) throws Exception {
        try (Stream<Path> files = Files.walk(logDir.resolve("test").resolve(module))) {
            return files.filter(file -> file.getFileName().toString().endsWith(".log")).collect(Collectors.toList());
        }
    }

    @Test
    void alwaysLogsEachRequestToTheDBAndAFile() throws Exception {
        Response response = call("/always/ok", "exec-always");
        assertEquals(200, response.status(), response.body());
        // The controller saw its own execution already listed as running.
        assertEquals("true", response.body(), "the started row is saved before the controller runs");

        Map<String, Object> log = actionLog("exec-always");
        assertEquals("test", log.get("ACTION_MODULE"));
        assertEquals("always", log.get("ACTION_ID"));
        assertEquals("success", log.get("ACTION_RESULT"));
        assertEquals("custom-ok", log.get("CUSTOM_RESULT"));
        // The two external times add up to 5 + 7 = 12.
        assertEquals(12L, ((Number) log.get("EXTERNAL_PROCESS_TIME")).longValue());
        assertEquals("127.0.0.1", log.get("SUBMITTED_BY"));
        String logFile = (String) log.get("LOG_FILE_PATH");
        String hour = new SimpleDateFormat("yyyy/MM/dd/HH").format(log.get("EXECUTED_DATE"));
        // The expected path is logDir/test/always/, then the executed hour as yyyy/MM/dd/HH, then
        // "service." with six alphanumerics and ".log".
        assertTrue(logFile.matches(Pattern.quote(logDir.resolve("test/always/" + hour).toString()) + "/service\\.[A-Za-z0-9]{6}\\.log"), logFile);
        String trace = text(logFile);
        assertTrue(trace.contains("servletPath=/always/ok") && trace.contains("result=ContentResult{statusCode=200"), trace);
        // The trace records where the payload file is, not its contents.
        assertTrue(trace.contains("[action-log-context] payload=" + logFile + ".payload."), trace);

        Map<String, String> context = context(log.get("INT_ACTION_LOG_ID"));
        assertEquals("/always/ok", context.get("requestURI"));
        assertEquals("ok", context.get("kind"));
        assertTrue(context.get("payload").startsWith(logFile + ".payload."), context.get("payload"));
        assertEquals("payload-ok card=****", text(context.get("payload")));
        // Only requestURI, kind and payload become context rows: the custom result and the
        // external time go into columns.
        assertEquals(3, context.size());
        // Once the request finishes, nothing for module "test" is still in the started state.
        assertEquals(List.of(), repository().findCurrentActions("test"));
    }

    @Test
    void onErrorLogsOnlyFailuresWithTheirExceptionRow() throws Exception {
        assertEquals(200, call("/onerror/ok", "exec-quiet").status());
        // A successful request on the on-error module writes no row, no trace file and no
        // exception row.
        assertEquals(0, jdbc.queryForObject("select count(*) from int_action_log where execution_id = 'exec-quiet'", Integer.class));
        assertEquals(List.of(), logFiles("onerror"));
        assertEquals(0, jdbc.queryForObject("select count(*) from jvm_exception", Integer.class));

        assertEquals(500, call("/onerror/fail", "exec-fail").status());
        Map<String, Object> log = actionLog("exec-fail");
        assertEquals("failed", log.get("ACTION_RESULT"));
        Object id = log.get("INT_ACTION_LOG_ID");
        // A failure adds an exceptionClass context entry with the exception's class name.
        assertEquals(IllegalStateException.class.getName(), context(id).get("exceptionClass"));
        String trace = text(log.get("LOG_FILE_PATH"));
        assertTrue(trace.contains("servletPath=/onerror/fail") && trace.contains("failed on purpose"), trace);
        // No filter is configured on this module, so the card digits are stored as given.
        assertEquals("payload-fail card=4111", text(context(id).get("payload")));
        assertEquals(List.of(Path.of((String) log.get("LOG_FILE_PATH"))), logFiles("onerror"));

        Map<String, Object> exception = jdbc.queryForMap("select * from jvm_exception");
        assertEquals("IllegalStateException", exception.get("CLASS_TYPE"));
        assertEquals("failed on purpose", exception.get("MESSAGE"));
        assertEquals(AuditedController.class.getName() + ".get", exception.get("SOURCE_CLASS"));
        // Other details are "application-name, module-id, execution-id, action-log-id" pairs
        // joined by ", ".
        assertEquals("application-name=test, module-id=onerror, execution-id=exec-fail, action-log-id=" + id, exception.get("OTHER_DETAILS"));
        assertEquals(log.get("LOG_FILE_PATH"), exception.get("LOG_FILE_NAME"));
        assertEquals("127.0.0.1", exception.get("CLIENT_IP"));
        assertEquals("WEBCONNECT", exception.get("USER_CONTEXT"));
        assertTrue(((String) exception.get("STACK_TRACE")).startsWith("java.lang.IllegalStateException: failed on purpose"));
    }

    static ActionLogRepository repository() {
        return InjectorContextListener.getInjector(app.context.getServletContext()).getInstance(ActionLogRepository.class);
    }

    /**
     * Inserts a "finders" row whose received and executed times are both hoursAgo hours before
     * now, with external time 0.
     */
    static void insert(String actionId, String result, long hoursAgo, long overallTime) {
        Timestamp executed = new Timestamp(System.currentTimeMillis() - hoursAgo * 3600_000L);
        jdbc.update("insert into int_action_log (int_action_log_id, action_module, action_id, action_result, received_date, executed_date, overall_process_time, external_process_time)"
                + " values (seq_int_action_log_id.nextval, 'finders', ?, ?, ?, ?, ?, 0)", actionId, result, executed, executed, overallTime);
    }

    static List<String> ids(List<ActionLog> logs) {
        return logs.stream().map(ActionLog::getActionId).collect(Collectors.toList());
    }

    @Test
    void repositoryFindsCurrentFailedAndSlowActions() {
        insert("started-1h", ActionLog.RESULT_STARTED, 1, 10);
        insert("started-0h", ActionLog.RESULT_STARTED, 0, 30);
        insert("started-3h", ActionLog.RESULT_STARTED, 3, 20);
        insert("success", ActionLog.RESULT_SUCCESS, 0, 50);
        insert("retry-2h", ActionLog.RESULT_FAILURE_RETRY_LATER, 2, 40);
        insert("no-retry-1h", ActionLog.RESULT_FAILURE_NO_MORE_RETRY, 1, 5);
        insert("failed", ActionLog.RESULT_FAILED, 0, 1);
        insert("slow-15d", ActionLog.RESULT_SUCCESS, 15 * 24, 9999);

        ActionLogRepository repository = repository();
        // Only rows still started are current, newest first; the 3-hour-old one is left out while
        // the 1-hour one is kept.
        assertEquals(List.of("started-0h", "started-1h"), ids(repository.findCurrentActions("finders")));
        // Both retry-later and no-more-retry failures are listed newest first, while the plain
        // RESULT_FAILED row is not.
        assertEquals(List.of("no-retry-1h", "retry-2h"), ids(repository.findLast200FailedActions("finders")));
        // Sorted by overall time descending (50, 40, 30, 20, 10, 5, 1); the 9999 row is left out
        // because it is older than two weeks.
        assertEquals(List.of("success", "retry-2h", "started-0h", "started-3h", "started-1h", "no-retry-1h", "failed"),
                ids(repository.findTop50TimeConsumingActionsWithin2Weeks("finders")));
        // Results are limited to the requested module.
        assertEquals(List.of(), repository.findCurrentActions("other"));

        ActionLog log = new ActionLog();
        log.setAppName("capped");
        log.setActionId("long-identifier");
        // A 60-character identifier is saved as its first 50 characters.
        log.setIdentifier("u".repeat(60));
        log.setReceivedDate(new Date());
        log.setExecutedDate(new Date());
        repository.save(log);
        assertEquals("u".repeat(50), jdbc.queryForObject("select action_identifier from int_action_log where action_module = 'capped'", String.class));
    }
}
