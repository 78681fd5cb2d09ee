/*
 * Tests the action framework end to end through a real injector. Each test builds the injector
 * from a test application module, fed with a log directory, a scheduler URL and an application
 * URL, plus an Actions module that installs the chosen ActionModule classes. Echo, the only action
 * class, records every run in the static RUNS queue and can throw a named exception. The tests
 * then check sync and async execution, retry scheduling against a local HTTP server, the enable
 * table, log rows and files, exception rows, and the statistic and management MBeans. RUNS is
 * shared across tests, so setUp must clear it before each one.
 */
package com.melsatro.bo.webconnect.core.action;

import static org.junit.jupiter.api.Assertions.*;

import com.melsatro.bo.webconnect.core.action.config.ActionDisabledException;
import com.melsatro.bo.webconnect.core.action.mbean.ActionManagementMBean;
import com.melsatro.bo.webconnect.core.action.mbean.ActionStatisticMBean;
import com.melsatro.bo.webconnect.core.action.module.ActionModule;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorBuilder;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.exception.*;
import com.melsatro.bo.webconnect.core.property.PropertyContext;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.support.TestAppModule;
import com.melsatro.bo.webconnect.core.support.TestDatabase;
import com.melsatro.bo.webconnect.core.util.TimeLength;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.management.ObjectName;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

class ActionFrameworkTest {
    /**
     * Static because the injector creates the Echo instances, so a shared queue is the only way
     * the test can see their runs. It is a blocking queue because async runs add to it from pool
     * threads while the test polls.
     */
    static final BlockingQueue<Map<String, String>> RUNS = new LinkedBlockingQueue<>();

    /** Records each run; the context value "fail" names the exception class to throw. */
    public static class Echo implements Action {
        /**
         * Stays null when no echo.greeting property is set, which is why outputs such as "x/null"
         * appear.
         */
        String greeting;

        /**
         * Because the property is optional, the action still builds without it. A context entry or
         * JMX override with this key changes the value, as the management test shows.
         */
        @Inject
        public void setGreeting(@Property(value = "echo.greeting", optional = true) String greeting) {
            this.greeting = greeting;
        }

        @Override
        public void execute(PropertyContext context) throws Exception {
            // Written before the run map is copied, so the recorded run also holds "out", which
            // the async test reads.
            context.putString("out", context.getTextValues().get("in") + "/" + greeting);
            // A copy of the context, so it also keeps keys the framework added, such as
            // actionExecution.executeMode and action.context.executionId, as they were during the
            // run.
            Map<String, String> run = new HashMap<>(context.getTextValues());
            // The tests compare this name with their own thread's name to tell a synchronous run
            // from one on a pool thread.
            run.put("thread", Thread.currentThread().getName());
            run.put("at", String.valueOf(System.currentTimeMillis()));
            RUNS.add(run);
            // The run is recorded before the throw, so failing runs still show up in RUNS. The
            // named class needs a public constructor that takes a String, and the message "boom"
            // is what the log file and jvm_exception checks look for.
            String fail = run.get("fail");
            if (fail != null)
                throw (Exception) Class.forName(fail).getConstructor(String.class).newInstance("boom");
        }
    }

    /**
     * The description and the always-log option are read back by the management and logging tests.
     * Logging always means even a successful run writes a row and a file.
     */
    public static class EchoModule extends ActionModule {
        protected void configureAction() {
            bindAction(new ActionId("echo"), Echo.class);
            description("echoes in");
            log().always();
        }
    }

    /**
     * Binds the same id as EchoModule, so installing both must fail with duplicateActionId=echo.
     */
    public static class EchoAgainModule extends ActionModule {
        protected void configureAction() {
            bindAction(new ActionId("echo"), Echo.class);
        }
    }

    /**
     * Logs only on error: a successful quiet run leaves no log row or file, while a failing one
     * leaves both.
     */
    public static class QuietModule extends ActionModule {
        protected void configureAction() {
            bindAction(new ActionId("quiet"), Echo.class);
            log().onError();
        }
    }

    /**
     * Retries only on ExternalServiceException, with no wait between attempts and at most 3
     * attempts.
     */
    public static class RetryModule extends ActionModule {
        protected void configureAction() {
            bindAction(new ActionId("retry"), Echo.class);
            retry().on(ExternalServiceException.class).retryInterval(TimeLength.milliseconds(0)).maxAttempts(3);
        }
    }

    /**
     * Only the exception type is set, so the retry test sees the default interval and attempt
     * limit. It expects a first retry about 300 seconds later, and no further retry for a run
     * already carrying numberOfAttempts=1.
     */
    public static class DefaultRetryModule extends ActionModule {
        protected void configureAction() {
            bindAction(new ActionId("retryDefault"), Echo.class);
            retry().on(ExternalServiceException.class);
        }
    }

    /**
     * A plain binding with no retry, so every failure in the statistic test counts as a failure
     * without retry.
     */
    public static class StatsModule extends ActionModule {
        protected void configureAction() {
            bindAction(new ActionId("stats"), Echo.class);
        }
    }

    /**
     * Installs each listed module class in order. Listing the same class twice makes the build
     * fail with "module has been added already".
     */
    static class Actions extends AbstractActionFrameworkModule {
        final List<Class<? extends ActionModule>> modules;

        Actions(List<Class<? extends ActionModule>> modules) {
            this.modules = modules;
        }

        protected void configureActions() {
            modules.forEach(this::install);
        }
    }

    /**
     * Sets each map entry as a string property of the test application.
     */
    static TestAppModule appModule(DataSource db, Map<String, String> properties) {
        return new TestAppModule(db) {
            protected void configureTest() {
                properties.forEach((key, value) -> setProperty(PropertyKey.stringKey(key), value));
            }
        };
    }

    static Map<String, String> properties(Path logs, String schedulerURL, String appURL) {
        return Map.of("action.fileLog.pathPrefix", logs.toString(), "scheduler.oneTimeTrigger.url", schedulerURL,
                "action.appURL.prefix", appURL);
    }

    /**
     * Checks every 20 ms for up to 10 seconds and fails with "timed out" after that. It is needed
     * because async runs and their log rows finish on other threads.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Ordered by log id, so get(0) is the earliest run of that action.
     */
    static List<Map<String, Object>> logRows(DataSource db, String actionId) {
        return new JdbcTemplate(db).queryForList(
                "select * from int_action_log where action_id = ? order by int_action_log_id", actionId);
    }

    /**
     * Takes keys and values in turn, so context("in", "x") puts in=x. An odd count throws
     * ArrayIndexOutOfBoundsException on pairs[i + 1].
     */
    static PropertyContext context(String... pairs) {
        PropertyContext context = new PropertyContext();
        for (int i = 0; i < pairs.length; i += 2)
            context.putString(pairs[i], pairs[i + 1]);
        return context;
    }

    /**
     * A new directory for each test, used as the log file root, so file checks see only that
     * test's files.
     */
    @TempDir
    Path logs;
    DataSource db;

    /**
     * RUNS is static and would otherwise carry runs over from an earlier test. Each test also gets
     * its own database from TestDatabase.create, so its log rows start empty.
     */
    @BeforeEach
    void setUp() {
        RUNS.clear();
        db = TestDatabase.create();
    }

    /**
     * The scheduler URL is a parameter so the retry test can point it at its local HTTP server.
     */
    @SafeVarargs
    final Injector injector(String schedulerURL, Class<? extends ActionModule>... modules) {
        return InjectorBuilder.createInjector(appModule(db, properties(logs, schedulerURL, "http://localhost/app")),
                new Actions(List.of(modules)));
    }

    /**
     * For tests that never look at retry posts, so the scheduler URL is a fixed placeholder.
     */
    @SafeVarargs
    final ActionFramework framework(Class<? extends ActionModule>... modules) {
        return injector("http://localhost:1/", modules).getInstance(ActionFramework.class);
    }

    /**
     * Joins the message of each exception down the cause chain, one per line, so a check can find
     * text at any depth, not only in the outermost exception.
     */
    static String rootMessages(Throwable e) {
        StringBuilder text = new StringBuilder();
        for (; e != null; e = e.getCause())
            text.append(e.getMessage()).append('\n');
        return text.toString();
    }

    @Test
    void executesSynchronouslyById_unknownAndDuplicateIdsFail() throws Exception {
        ActionFramework framework = framework(EchoModule.class, QuietModule.class);
        PropertyContext context = context("in", "x");
        framework.execute(new ActionId("echo"), context);
        assertEquals("x/null", context.getTextValues().get("out"));
        Map<String, String> run = RUNS.remove();
        // The same thread name proves execute ran the action on the caller's thread.
        assertEquals(Thread.currentThread().getName(), run.get("thread"));
        assertEquals("SYNC", run.get("actionExecution.executeMode"));
        assertNotNull(run.get("action.context.executionId"));
        assertTrue(framework.isActionRegistered(new ActionId("quiet")));
        assertFalse(framework.isActionRegistered(new ActionId("nope")));

        // An unknown id is rejected with an IllegalArgumentException whose message names the id.
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                () -> framework.execute(new ActionId("nope"), new PropertyContext()));
        assertTrue(unknown.getMessage().contains("actionId=nope"));

        // Building the injector itself must throw, before any action runs.
        Exception duplicate = assertThrows(Exception.class, () -> framework(EchoModule.class, EchoAgainModule.class));
        assertTrue(rootMessages(duplicate).contains("duplicateActionId=echo"), rootMessages(duplicate));
        Exception twice = assertThrows(Exception.class, () -> framework(EchoModule.class, EchoModule.class));
        assertTrue(rootMessages(twice).contains("module has been added already"), rootMessages(twice));
    }

    @Test
    void executesAsynchronouslyOnAPoolThread() throws Exception {
        ActionFramework framework = framework(EchoModule.class);
        framework.executeAsync(new ActionId("echo"), context("in", "y"));
        // A poll with a timeout, because the run happens on another thread and may not have
        // finished yet.
        Map<String, String> run = RUNS.poll(10, TimeUnit.SECONDS);
        assertEquals("y/null", run.get("out"));
        assertEquals("ASYNC", run.get("actionExecution.executeMode"));
        assertNotEquals(Thread.currentThread().getName(), run.get("thread"));
        // The log row is written after Echo returns, so the test waits for it instead of reading
        // it at once.
        await(() -> "success".equals(logRows(db, "echo").get(0).get("ACTION_RESULT")));

        framework.executeAsync(new ActionId("echo"), context("fail", IllegalStateException.class.getName()));
        // EchoModule has no retry rule, so an IllegalStateException ends as failure-no-more-retry.
        // The size check makes sure the second row exists before it is read.
        await(() -> logRows(db, "echo").size() == 2 && "failure-no-more-retry".equals(logRows(db, "echo").get(1).get("ACTION_RESULT")));
        // An unknown id is refused when the action is submitted, so the caller gets the exception.
        assertThrows(IllegalArgumentException.class, () -> framework.executeAsync(new ActionId("nope"), new PropertyContext()));
    }

    @Test
    void retriesAsynchronousFailureWithDefaultIntervalAndAttempts() throws Exception {
        BlockingQueue<Map<String, String>> posts = new LinkedBlockingQueue<>();
        // Port 0 makes the system choose a free port, which is then put into the scheduler URL.
        HttpServer scheduler = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Decodes the form body into a map. Each pair is split at the first '=', and a pair with
        // no '=' gets an empty value. The execution id header is stored under header.executionId
        // so it can be compared with the form field.
        scheduler.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            form.put("header.executionId", exchange.getRequestHeaders().getFirst("action.context.executionId"));
            posts.add(form);
            // A length of -1 sends a 200 response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        scheduler.start();
        try {
            ActionFramework framework = injector("http://127.0.0.1:" + scheduler.getAddress().getPort() + "/",
                    DefaultRetryModule.class).getInstance(ActionFramework.class);
            String fail = ExternalServiceException.class.getName();
            // Taken before the call is submitted. The scheduled time has whole-second precision,
            // so the 298000 to 302000 ms window allows about 2 seconds either side of 300 seconds.
            long before = System.currentTimeMillis();
            framework.executeAsync(new ActionId("retryDefault"), context("fail", fail));
            Map<String, String> post = posts.poll(10, TimeUnit.SECONDS);
            assertNotNull(post);
            assertEquals("http://localhost/app/action/retryDefault/trigger", post.get("action-url"));
            // The first retry post carries an attempt counter of 1, and the original context
            // values, such as "fail", go with it.
            assertEquals("1", post.get("retryInterceptor.numberOfAttempts"));
            assertEquals(fail, post.get("fail"));
            // The execution id is sent both as a form field and as a request header, and the two
            // must match.
            assertEquals(post.get("action.context.executionId"), post.get("header.executionId"));
            long delay = new SimpleDateFormat("MM/dd/yyyy'T'HH:mm:ss").parse(post.get("scheduled-time")).getTime() - before;
            assertTrue(delay > 298000 && delay < 302000, "delay " + delay);
            await(() -> "failure-retry-later".equals(logRows(db, "retryDefault").get(0).get("ACTION_RESULT")));

            // Acts like the scheduled retry: the context already carries a counter of 1, so this
            // second failure is final and no further post is made.
            PropertyContext second = context("fail", fail);
            second.putString("retryInterceptor.numberOfAttempts", "1");
            framework.executeAsync(new ActionId("retryDefault"), second);
            await(() -> logRows(db, "retryDefault").size() == 2 && "failure-no-more-retry".equals(logRows(db, "retryDefault").get(1).get("ACTION_RESULT")));

            // IllegalStateException is not a retry exception, so it is never scheduled. The empty
            // queue confirms that neither of the two later runs posted.
            framework.executeAsync(new ActionId("retryDefault"), context("fail", IllegalStateException.class.getName()));
            await(() -> logRows(db, "retryDefault").size() == 3 && "failure-no-more-retry".equals(logRows(db, "retryDefault").get(2).get("ACTION_RESULT")));
            assertTrue(posts.isEmpty());

            // A synchronous run is not handed to the scheduler. The exception reaches the caller,
            // and the context records retry-later as false.
            PropertyContext sync = context("fail", fail);
            assertThrows(ExternalServiceException.class, () -> framework.execute(new ActionId("retryDefault"), sync));
            assertEquals(Boolean.FALSE, sync.get(ActionConstants.CONTEXT_RETRY_LATER));
            assertTrue(posts.isEmpty());
        } finally {
            // Stopped in finally so the server is released even when an assertion fails.
            scheduler.stop(0);
        }
    }

    @Test
    void actionSwitchedOffInConfigurationTableIsRefused() throws Exception {
        ActionFramework framework = framework(EchoModule.class, QuietModule.class);
        JdbcTemplate jdbc = new JdbcTemplate(db);
        // Only rows whose first value is 'test', the value the log rows show as ACTION_MODULE,
        // affect these actions. The 'other' row that disables quiet is ignored, while
        // ('test','quiet',1) lets quiet run.
        jdbc.update("insert into int_action_config values ('test', 'echo', 0)");
        jdbc.update("insert into int_action_config values ('other', 'quiet', 0)");
        jdbc.update("insert into int_action_config values ('test', 'quiet', 1)");
        assertThrows(ActionDisabledException.class, () -> framework.execute(new ActionId("echo"), new PropertyContext()));
        // The refusal happens before Echo.execute, so nothing was recorded.
        assertTrue(RUNS.isEmpty());
        framework.execute(new ActionId("quiet"), new PropertyContext());
        assertEquals(1, RUNS.size());
        // The change takes effect on the next call to the same framework instance, without
        // building a new injector.
        jdbc.update("update int_action_config set enabled = 1 where action_id = 'echo'");
        framework.execute(new ActionId("echo"), new PropertyContext());
        assertEquals(2, RUNS.size());
    }

    @Test
    void writesActionLogRowsLogFilesAndExceptionRows() throws Exception {
        ActionFramework framework = framework(EchoModule.class, QuietModule.class);
        framework.execute(new ActionId("echo"), context("in", "logged"));
        Map<String, Object> row = logRows(db, "echo").get(0);
        assertEquals("success", row.get("ACTION_RESULT"));
        assertEquals("test", row.get("ACTION_MODULE"));
        String path = (String) row.get("LOG_FILE_PATH");
        String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        // Log files are laid out as prefix/test/echo/yyyy/MM/dd/ followed by a file named
        // action.something.
        assertTrue(path.startsWith(logs + "/test/echo/" + day + "/action."), path);
        String text = Files.readString(Path.of(path));
        assertTrue(text.contains("actionId=echo") && text.contains("[context] in=logged")
                && text.contains("finished execution without exception"), text);

        framework.execute(new ActionId("quiet"), context("in", "silent"));
        assertTrue(logRows(db, "quiet").isEmpty());
        // Checks that no regular file exists under any quiet directory after a successful quiet
        // run.
        assertFalse(Files.walk(logs).anyMatch(p -> p.toString().contains(File.separator + "quiet" + File.separator) && p.toFile().isFile()));

        PropertyContext failing = context("fail", BusinessProcessingException.class.getName());
        assertThrows(BusinessProcessingException.class, () -> framework.execute(new ActionId("quiet"), failing));
        // The failed quiet run is the first quiet row, because the earlier successful run wrote
        // none.
        row = logRows(db, "quiet").get(0);
        assertEquals("failure-no-more-retry", row.get("ACTION_RESULT"));
        String failedLog = Files.readString(Path.of((String) row.get("LOG_FILE_PATH")));
        assertTrue(failedLog.contains("boom") && failedLog.contains("end action execution"), failedLog);
        assertThrows(IllegalStateException.class, () -> framework.execute(new ActionId("echo"), context("fail", IllegalStateException.class.getName())));
        row = logRows(db, "echo").get(1);
        JdbcTemplate jdbc = new JdbcTemplate(db);
        Map<String, Object> exception = jdbc.queryForMap("select * from jvm_exception where class_type = 'IllegalStateException'");
        assertEquals("boom", exception.get("MESSAGE"));
        String details = (String) exception.get("OTHER_DETAILS");
        assertTrue(details.contains("action-id=echo") && details.contains("action-log-id=" + row.get("INT_ACTION_LOG_ID")), details);
        assertEquals(row.get("LOG_FILE_PATH"), exception.get("LOG_FILE_NAME"));
        // One row for each failed run in this test: the BusinessProcessingException from quiet and
        // the IllegalStateException from echo.
        assertEquals(2, jdbc.queryForObject("select count(*) from jvm_exception", Integer.class));
        // The exception class is also stored as a context row that belongs to the failed log
        // entry.
        assertEquals(IllegalStateException.class.getName(), jdbc.queryForObject("select context_value from int_action_log_context"
                + " where context_name = 'exceptionClass' and int_action_log_id = ?", String.class, row.get("INT_ACTION_LOG_ID")));
    }

    @Test
    void statisticCountsFailuresByCategoryAndIsRegisteredInJMX() throws Exception {
        Injector injector = injector("http://localhost:1/", StatsModule.class);
        ActionFramework framework = injector.getInstance(ActionFramework.class);
        framework.execute(new ActionId("stats"), new PropertyContext());
        List<Class<? extends Exception>> failures = List.of(BusinessProcessingException.class, ExternalServiceException.class,
                InternalServiceException.class, InvalidRequestException.class, UserAuthorizationException.class,
                IllegalStateException.class, IllegalStateException.class);
        for (Class<? extends Exception> failure : failures) {
            Exception thrown = assertThrows(Exception.class,
                    () -> framework.execute(new ActionId("stats"), context("fail", failure.getName())));
            // The exception reaches the caller unchanged, with its exact class and not a wrapper.
            assertEquals(failure, thrown.getClass());
        }
        // The cast reaches the per-action injector, which holds that action's own statistic bean.
        ActionStatisticMBean statistic = ((ActionFrameworkImpl) framework).actionBuilder(new ActionId("stats"))
                .actionInjector().getInstance(ActionStatisticMBean.class);
        assertEquals(1, statistic.getSuccessCount());
        assertEquals(7, statistic.getFailureCount());
        assertEquals(7, statistic.getFailureWithoutRetryCount());
        // One failure for each of the five named categories. The two IllegalStateExceptions fall
        // under other, which gives 2, and 5 + 2 = 7 failures in total.
        assertEquals(List.of(1, 1, 1, 1, 1, 2), List.of(statistic.getBusinessProcessingFailureCount(),
                statistic.getExternalServiceFailureCount(), statistic.getInternalServiceFailureCount(),
                statistic.getInvalidRequestFailureCount(), statistic.getUserAuthorizationFailureCount(),
                statistic.getOtherFailureCount()));
        assertEquals(2, statistic.getExceptionCount(IllegalStateException.class.getName()));
        // RuntimeException stays at 0 even though IllegalStateException extends it, so counts are
        // kept by exact class name.
        assertEquals(0, statistic.getExceptionCount(RuntimeException.class.getName()));

        // The bean is registered in the platform MBean server under the application, service,
        // action id and version. The attribute name is successCount, from getSuccessCount.
        ObjectName name = new ObjectName("webconnect:application=test,service=statistic,actionId=stats,version=3.0");
        assertEquals(1, ManagementFactory.getPlatformMBeanServer().getAttribute(name, "successCount"));
        assertEquals(2, ManagementFactory.getPlatformMBeanServer().invoke(name, "getExceptionCount",
                new Object[]{IllegalStateException.class.getName()}, new String[]{String.class.getName()}));
    }

    @Test
    void managementMBeanListsOverridesExecutesAndChangesLogOption() throws Exception {
        Injector injector = injector("http://localhost:1/", EchoModule.class, QuietModule.class);
        ActionManagementMBean management = injector.getInstance(ActionManagementMBean.class);
        // An override is stored for the action, and an unknown id gets a message instead of an
        // exception.
        assertEquals("success", management.overrideActionProperty("echo", "echo.greeting", "hi"));
        assertTrue(management.overrideActionProperty("nope", "a", "b").contains("can not find action"));
        String info = management.listActionInfo();
        assertTrue(info.contains("<action-id>echo</action-id>") && info.contains("<action-id>quiet</action-id>")
                && info.contains("<description>echoes in</description>") && info.contains("<logOption>ON_ERROR</logOption>")
                && info.contains("<property key=\"echo.greeting\">hi</property>"), info);

        // The parameters use query-string form. in=jmx together with the override "hi" gives
        // "jmx/hi", and other=1 is simply passed along in the context.
        String result = management.executeAction("echo", "in=jmx&other=1");
        assertTrue(result.contains("<result>success</result>") && result.contains("jmx/hi"), result);
        assertEquals(ActionManagementMBean.class.getName(), RUNS.remove().get("actionExecution.executedByService"));
        // A context entry with the property's key wins over the JMX override, so greeting becomes
        // "request". There is no "in", which gives "null/request".
        PropertyContext requestWins = context("echo.greeting", "request");
        injector.getInstance(ActionFramework.class).execute(new ActionId("echo"), requestWins);
        assertEquals("null/request", requestWins.getTextValues().get("out"));
        assertTrue(management.executeAction("nope", "").contains("can not find action"));

        // Only the exact values ALWAYS and ON_ERROR are accepted, so lower-case "always" is
        // rejected. After the change, a successful quiet run writes a log row.
        assertEquals("The value of logOption should be ALWAYS or ON_ERROR", management.changeLogOption("quiet", "always"));
        assertEquals("Cannot find action, actionId=nope", management.changeLogOption("nope", "ALWAYS"));
        assertEquals("success", management.changeLogOption("quiet", "ALWAYS"));
        management.executeAction("quiet", "");
        assertEquals("success", logRows(db, "quiet").get(0).get("ACTION_RESULT"));
    }
}
