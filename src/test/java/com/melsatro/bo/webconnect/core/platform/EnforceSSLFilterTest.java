/*
 * Starts a test web app whose single REST module answers "hello". It then registers
 * EnforceSSLFilter directly on the Jetty servlet handler, ahead of every existing mapping. The
 * test checks that plain HTTP requests, including ones forwarded as "http", get 403 with an error
 * body, while requests whose x-forwarded-proto header is "https" reach the controller unchanged.
 */
package com.melsatro.bo.webconnect.core.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melsatro.bo.webconnect.core.inject.configuration.InjectorConfiguration;
import com.melsatro.bo.webconnect.core.platform.filter.EnforceSSLFilter;
import com.melsatro.bo.webconnect.core.rest.AbstractRESTServiceFrameworkModule;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.module.RESTServiceModule;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.support.Http;
import com.melsatro.bo.webconnect.core.support.Http.Response;
import com.melsatro.bo.webconnect.core.support.TestAppModule;
import com.melsatro.bo.webconnect.core.support.TestDatabase;
import com.melsatro.bo.webconnect.core.support.TestWebApp;

public class EnforceSSLFilterTest {
    static TestWebApp app;

    public static class Config extends InjectorConfiguration {
        @Override
        protected void configure() {
            install(new TestAppModule(TestDatabase.create()));
            install(new AbstractRESTServiceFrameworkModule() {
                @Override
                protected void configureRESTServices() {
                    install(HelloModule.class);
                }
            });
        }
    }

    public static class HelloController extends Controller {
        @Override
        public Result get() {
            return html("hello");
        }
    }

    public static class HelloModule extends RESTServiceModule {
        @Override
        protected void configureRESTService() {
            moduleId("ssl-hello");
            bindURI("/hello", HelloController.class);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        app = TestWebApp.start(Config.class, null, false);
        ServletHandler handler = app.context.getServletHandler();
        // The filter is added to the running handler rather than being declared through the
        // application's modules.
        FilterHolder holder = handler.newFilterHolder(org.eclipse.jetty.servlet.Source.EMBEDDED);
        holder.setHeldClass(EnforceSSLFilter.class);
        holder.setName("enforceSSL");
        FilterMapping mapping = new FilterMapping();
        mapping.setFilterName("enforceSSL");
        mapping.setPathSpec("/*");
        // The filter is mapped to every path, but only for direct requests, not forwards or
        // includes.
        mapping.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
        handler.addFilter(holder);
        // Prepending puts this mapping before any filters the app already installed, so the check
        // happens first.
        handler.prependFilterMapping(mapping);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    @Test
    void plainHttpIsRefusedAndForwardedHttpsPasses() {
        Response plain = Http.get(app.url + "/hello");
        // The test connection is plain HTTP, so without a forwarding header the request is
        // refused.
        assertEquals(403, plain.status());
        assertEquals("<invalid-request>https is required</invalid-request>", plain.body());
        // A forwarded "http" is refused as well: only "https" lets the request through.
        assertEquals(403, Http.get(app.url + "/hello", "x-forwarded-proto", "http").status());

        // With "https" forwarded the filter passes the request on and the controller's body comes
        // back untouched.
        Response forwarded = Http.get(app.url + "/hello", "x-forwarded-proto", "https");
        assertEquals(200, forwarded.status());
        assertEquals("hello", forwarded.body());
    }
}
