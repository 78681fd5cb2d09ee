/*
 * Checks the bridge between the injector and a Spring web context. springWithInjector registers
 * plain beans, two of them of the Mailer type, plus an InjectorSpringFactoryBean given one
 * AppModule, then refreshes the context. The first test shows that the injector obtained as a
 * Spring bean fills dependencies it has no binding for from Spring, by type or by @Resource name,
 * while its own bindings win. The second shows how InjectorLocator chooses between the listener's
 * injector and Spring's.
 */
package com.melsatro.bo.webconnect.core.spring;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import javax.annotation.Resource;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.inject.Module;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorBuilder;
import com.melsatro.bo.webconnect.core.inject.exception.UnsatisfiedDependencyException;
import com.melsatro.bo.webconnect.core.inject.web.InjectorContextListener;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.spring.inject.InjectorSpringFactoryBean;

public class SpringBridgeTest {
    public static class Repository {}
    public static class Mailer {}
    public static class Bound {}
    public static class UsesSpring {
        @Inject Repository repository;
        /**
         * Two Mailer beans exist, so only the name mailer2 makes this field resolvable.
         */
        @Resource(name = "mailer2") Mailer named;
        /**
         * Spring also has a Bound bean, but AppModule binds Bound itself and that binding is
         * expected.
         */
        @Inject Bound bound;
    }
    /**
     * Asks for a Mailer by type alone, which matches two Spring beans and must fail.
     */
    public static class NeedsAnyMailer { @Inject Mailer mailer; }

    public static class AppModule extends Module {
        static final Bound BOUND = new Bound();
        @Override
        public void configure() {
            setProperty(PropertyKey.stringKey("log.target"), "file");
            bind(Bound.class).toInstance(BOUND);
        }
    }

    static GenericWebApplicationContext springWithInjector() {
        GenericWebApplicationContext spring = new GenericWebApplicationContext();
        spring.registerBeanDefinition("repository", new RootBeanDefinition(Repository.class));
        spring.registerBeanDefinition("mailer1", new RootBeanDefinition(Mailer.class));
        spring.registerBeanDefinition("mailer2", new RootBeanDefinition(Mailer.class));
        spring.registerBeanDefinition("bound", new RootBeanDefinition(Bound.class));
        RootBeanDefinition injector = new RootBeanDefinition(InjectorSpringFactoryBean.class);
        // The modules property receives one AppModule instance, from which the factory bean builds
        // the injector.
        injector.getPropertyValues().add("modules", Collections.singletonList(new AppModule()));
        spring.registerBeanDefinition("injector", injector);
        // refresh creates the beans, so callers get a ready context and must close it.
        spring.refresh();
        return spring;
    }

    @Test
    public void injectorAsSpringBeanTakesMissingDependenciesFromSpring() {
        GenericWebApplicationContext spring = springWithInjector();
        try {
            Injector injector = (Injector) spring.getBean("injector");
            // Two lookups give the same object, so the factory bean yields a singleton injector.
            assertSame(injector, spring.getBean("injector"));
            UsesSpring bean = injector.getInstance(UsesSpring.class);
            assertSame(spring.getBean("repository"), bean.repository);
            assertSame(spring.getBean("mailer2"), bean.named);
            assertSame(AppModule.BOUND, bean.bound, "the injector's own binding comes first");
            assertThrows(UnsatisfiedDependencyException.class, () -> injector.getInstance(NeedsAnyMailer.class),
                    "two beans of the type and no name");
        } finally {
            spring.close();
        }
    }

    @Test
    public void locatorPrefersTheListenerInjectorAndFallsBackToSpring() {
        ServletContextHandler handler = new ServletContextHandler();
        // With neither context attribute set, lookup fails with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> InjectorLocator.getInjector(handler.getServletContext()));

        GenericWebApplicationContext spring = springWithInjector();
        try {
            // Only the Spring root context is present, so the locator takes its injector bean.
            handler.getServletContext().setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring);
            assertSame(spring.getBean("injector"), InjectorLocator.getInjector(handler.getServletContext()));

            Injector own = InjectorBuilder.createInjector(new AppModule());
            // Once the listener attribute is also set, it wins over the Spring context.
            handler.getServletContext().setAttribute(InjectorContextListener.ATTRIBUTE_INJECTOR, own);
            assertSame(own, InjectorLocator.getInjector(handler.getServletContext()));
        } finally {
            spring.close();
        }
    }
}
