/*
 * Integration test of per-service enabling: a web app starts over a test database in which the
 * REST service status-paused is already stored as disabled, while status-running has no row. A
 * request to a disabled service gets 503 and a message saying it is disabled. A service without a
 * row is inserted at startup as enabled by SYSTEM. A JMX admin MBean per service switches the flag
 * at run time. Both tests share one app and database, so the MBean test puts the original flags
 * back in a finally block.
 */
package com.melsatro.bo.webconnect.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.melsatro.bo.webconnect.core.inject.configuration.InjectorConfiguration;
import com.melsatro.bo.webconnect.core.jmx.MBeanRepository;
import com.melsatro.bo.webconnect.core.rest.AbstractRESTServiceFrameworkModule;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.module.RESTServiceModule;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.support.Http;
import com.melsatro.bo.webconnect.core.support.Http.Response;
import com.melsatro.bo.webconnect.core.support.TestAppModule;
import com.melsatro.bo.webconnect.core.support.TestDatabase;
import com.melsatro.bo.webconnect.core.support.TestWebApp;

public class ServiceStatusTest {
    /**
     * Read by Config while the injector is built, so it is assigned before the app starts.
     */
    static DataSource db;
    static TestWebApp app;

    /**
     * Installs the test app module over the shared database and a REST framework module holding
     * the two services below.
     */
    public static class Config extends InjectorConfiguration {
        @Override
        protected void configure() {
            install(new TestAppModule(db));
            install(new AbstractRESTServiceFrameworkModule() {
                @Override
                protected void configureRESTServices() {
                    install(PausedModule.class);
                    install(RunningModule.class);
                }
            });
        }
    }

    /**
     * Answers every GET with the HTML body hello, so a 200 shows that the service let the request
     * through.
     */
    public static class HelloController extends Controller {
        @Override
        public Result get() {
            return html("hello");
        }
    }

    /**
     * Its module id matches the service_name of the row inserted before startup, which ties this
     * service to the disabled flag.
     */
    public static class PausedModule extends RESTServiceModule {
        @Override
        protected void configureRESTService() {
            moduleId("status-paused");
            bindURI("/paused", HelloController.class);
        }
    }

    /**
     * Its URI template has a path variable, so the status check must match /running/7 and not
     * /running/7/more.
     */
    public static class RunningModule extends RESTServiceModule {
        @Override
        protected void configureRESTService() {
            moduleId("status-running");
            bindURI("/running/{id}", HelloController.class);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        db = TestDatabase.create();
        // The disabled row must exist before TestWebApp.start, because the service is expected to
        // be disabled from the first request; the enabled column holds N or Y.
        new JdbcTemplate(db).update("insert into int_service_status (int_service_status_id, application_name, service_name, service_type, url_pattern, enabled)"
                + " values (seq_int_service_status_id.nextval, 'test', 'status-paused', 'REST', '/paused', 'N')");
        app = TestWebApp.start(Config.class, db, false);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /**
     * The application, type and version keys must match those the app registers under, or every
     * attribute lookup fails.
     */
    static ObjectName adminMBean(String service) throws Exception {
        return new ObjectName("webconnect.test:application=test,service=admin,type=REST,name=" + service + ",version=3.0");
    }

    @Test
    void aDisabledServiceAnswers503AndNewServicesAreRecorded() {
        Response paused = Http.get(app.url + "/paused");
        assertEquals(503, paused.status());
        assertTrue(paused.body().contains("The current service is disabled"), paused.body());
        // The double-slash form of the path is refused as well, so a path variant still reaches
        // the disabled check.
        assertEquals(503, Http.get(app.url + "//paused").status());
        assertEquals(200, Http.get(app.url + "/running/1").status());

        // Rows are ordered by service name, so status-paused comes first and the row created for
        // status-running second.
        List<Map<String, Object>> rows = new JdbcTemplate(db).queryForList("select service_name, service_type, url_pattern, enabled, updated_by"
                + " from int_service_status where application_name = 'test' order by service_name");
        assertEquals(2, rows.size(), rows.toString());
        // The new row keeps the URI template as written, type REST, enabled Y and updated_by
        // SYSTEM, in the order of the select list.
        assertEquals(List.of("status-running", "REST", "/running/{id}", "Y", "SYSTEM"), List.copyOf(rows.get(1).values()));
    }

    @Test
    void serviceAdminMBeanDisablesAndEnablesAService() throws Exception {
        MBeanServer server = MBeanRepository.findMBeanServer();
        // The MBean reflects the flag loaded from the database at startup.
        assertEquals(true, server.getAttribute(adminMBean("status-paused"), "disabled"));
        assertEquals(false, server.getAttribute(adminMBean("status-running"), "disabled"));
        try {
            server.invoke(adminMBean("status-paused"), "enable", null, null);
            assertEquals(false, server.getAttribute(adminMBean("status-paused"), "disabled"));
            // Enabling takes effect without a restart: the same URL now returns the controller
            // body.
            assertEquals("hello", Http.get(app.url + "/paused").body());

            server.invoke(adminMBean("status-running"), "disable", null, null);
            assertEquals(503, Http.get(app.url + "/running/7").status());
            // A path the template does not match answers 404, not 503, so the disabled check
            // applies only after a URI is matched.
            assertEquals(404, Http.get(app.url + "/running/7/more").status());
        } finally {
            // Restores both flags even when an assertion fails, because the other test expects
            // status-paused disabled and status-running enabled.
            server.invoke(adminMBean("status-paused"), "disable", null, null);
            server.invoke(adminMBean("status-running"), "enable", null, null);
        }
        // Re-enabling also applies at once.
        assertEquals(200, Http.get(app.url + "/running/7").status());
    }
}
