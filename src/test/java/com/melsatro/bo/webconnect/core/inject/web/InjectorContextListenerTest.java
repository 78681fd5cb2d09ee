/*
 * Checks that the servlet-context listener builds an injector from the configuration class named
 * in a context init parameter and stores it on the context. One test starts a test web app with a
 * working configuration. It checks that the stored injector resolves bindings and is the same
 * instance the Spring-side locator returns. The other test drives the listener directly on a bare
 * context handler. It first names a class that cannot be loaded, then a configuration whose
 * binding cannot be satisfied, and checks that no injector is left behind.
 */
package com.melsatro.bo.webconnect.core.inject.web;

import static org.junit.jupiter.api.Assertions.*;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorConfiguration;
import com.melsatro.bo.webconnect.core.inject.exception.UnsatisfiedDependencyException;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.rest.module.RESTServiceModule;
import com.melsatro.bo.webconnect.core.spring.InjectorLocator;
import com.melsatro.bo.webconnect.core.support.TestAppModule;
import com.melsatro.bo.webconnect.core.support.TestDatabase;
import com.melsatro.bo.webconnect.core.support.TestWebApp;

public class InjectorContextListenerTest {
    /**
     * Working configuration: the test app module on a fresh test database, plus the REST service
     * module list bound in its test hook.
     */
    public static class WebConfiguration extends InjectorConfiguration {
        @Override
        protected void configure() {
            install(new TestAppModule(TestDatabase.create()) {
                @Override
                protected void configureTest() {
                    bindList(RESTServiceModule.class);
                }
            });
        }
    }

    public static class BrokenConfiguration extends InjectorConfiguration {
        /**
         * NeedsProperty asks for a property that nothing defines, so building the injector for
         * this configuration fails with an unsatisfied dependency.
         */
        public static class NeedsProperty { @Inject @Property("no.such.property") String value; }
        @Override
        protected void configure() {
            install(new TestAppModule(TestDatabase.create()) {
                @Override
                protected void configureTest() {
                    bind(NeedsProperty.class);
                }
            });
        }
    }

    @Test
    public void storesTheInjectorBuiltFromTheConfiguredClass() throws Exception {
        // TestWebApp is closed by try-with-resources, so the server stops even when an assertion
        // fails.
        try (TestWebApp app = TestWebApp.start(WebConfiguration.class, null, false)) {
            ServletContext context = app.context.getServletContext();
            Injector injector = InjectorContextListener.getInjector(context);
            assertEquals("test", injector.getInstance(AppName.class).value);
            // The listener's own lookup and the locator must hand back the very same injector
            // object.
            assertSame(injector, InjectorLocator.getInjector(context));
        }
    }

    @Test
    public void failsOnAWrongConfigurationAndStoresNothing() {
        ServletContextHandler handler = new ServletContextHandler();
        ServletContext context = handler.getServletContext();
        ServletContextEvent event = new ServletContextEvent(context);
        InjectorContextListener listener = new InjectorContextListener();

        // A class name that cannot be loaded must come back wrapped in the listener's
        // initialization exception, with ClassNotFoundException as its cause.
        handler.setInitParameter(InjectorContextListener.PARAM_INJECTOR_CONFIGURATION, "no.such.Configuration");
        InjectorConfigurationInitializationException e =
                assertThrows(InjectorConfigurationInitializationException.class, () -> listener.contextInitialized(event));
        assertTrue(e.getCause() instanceof ClassNotFoundException);

        // The same listener and event are reused; a loadable but broken configuration must surface
        // as an UnsatisfiedDependencyException.
        handler.setInitParameter(InjectorContextListener.PARAM_INJECTOR_CONFIGURATION, BrokenConfiguration.class.getName());
        assertThrows(UnsatisfiedDependencyException.class, () -> listener.contextInitialized(event));
        // After both failed initializations the context must still hold no injector.
        assertNull(InjectorContextListener.getInjector(context));
    }
}
