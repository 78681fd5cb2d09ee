/*
 * Checks that the REST framework refuses to start when its service modules are declared badly.
 * Four small module classes each bind one URI to the plain Controller. assertStartFails installs a
 * given list of them into an anonymous framework module, builds an injector next to a test app
 * module and asks for RESTServiceFramework, expecting a RuntimeException. The expected text may
 * sit at any depth of the cause chain, so the helper joins every message before searching.
 */
package com.melsatro.bo.webconnect.core.rest;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.melsatro.bo.webconnect.core.inject.configuration.InjectorBuilder;
import com.melsatro.bo.webconnect.core.rest.module.RESTServiceModule;
import com.melsatro.bo.webconnect.core.support.TestAppModule;
import com.melsatro.bo.webconnect.core.support.TestDatabase;

public class RESTServiceConfigurationTest {
    public static class First extends RESTServiceModule {
        @Override
        protected void configureRESTService() {
            // Shares the id "same" with First, so installing both trips the duplicate-id check.
            moduleId("same");
            bindURI("/first", Controller.class);
        }
    }

    public static class SameId extends RESTServiceModule {
        @Override
        protected void configureRESTService() {
            moduleId("same");
            bindURI("/second", Controller.class);
        }
    }

    public static class SameURI extends RESTServiceModule {
        @Override
        protected void configureRESTService() {
            moduleId("other");
            // Despite the trailing slash, the test expects this to collide with First's "/first"
            // and to be reported as uri=/first.
            bindURI("/first/", Controller.class);
        }
    }

    public static class NoId extends RESTServiceModule {
        @Override
        protected void configureRESTService() {
            // No moduleId call, which the framework rejects at start.
            bindURI("/none", Controller.class);
        }
    }

    static void assertStartFails(String message, List<Class<? extends RESTServiceModule>> modules) {
        Throwable failure = assertThrows(RuntimeException.class, () -> InjectorBuilder.createInjector(new TestAppModule(TestDatabase.create()),
                new AbstractRESTServiceFrameworkModule() {
                    @Override
                    protected void configureRESTServices() {
                        // Installs each class in list order; passing the same class twice is how
                        // the already-added case is built.
                        modules.forEach(this::install);
                    }
                }).getInstance(RESTServiceFramework.class));
        String messages = "";
        // Follows getCause until null, appending each message and a newline; a null message
        // becomes the text "null".
        for (Throwable cause = failure; cause != null; cause = cause.getCause())
            messages += cause.getMessage() + "\n";
        assertTrue(messages.contains(message), messages);
    }

    @Test
    void badModuleDeclarationsFailAtStart() {
        assertStartFails("multiple rest modules are with same name, duplicateModuleId=same", List.of(First.class, SameId.class));
        assertStartFails("uri has been bound by other handler, uri=/first", List.of(First.class, SameURI.class));
        assertStartFails("moduleId was not bound", List.of(NoId.class));
        // The same class twice trips the already-added check.
        assertStartFails("module has been added already", List.of(First.class, First.class));
    }
}
