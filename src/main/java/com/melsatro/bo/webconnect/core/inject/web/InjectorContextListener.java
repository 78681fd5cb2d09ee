/*
 * Creates the application's Injector when the servlet context starts and stores it as a context
 * attribute. contextInitialized reads the configuration class name from the init parameter and
 * instantiates that class. It then asks the configuration for an Injector and publishes it under
 * ATTRIBUTE_INJECTOR. getInjector reads that attribute back, so it returns null until the listener
 * has run. Nothing is released on shutdown.
 */
package com.melsatro.bo.webconnect.core.inject.web;

import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorConfiguration;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class InjectorContextListener implements ServletContextListener {

    public static final String PARAM_INJECTOR_CONFIGURATION = "injectorConfiguration";

    public static final String ATTRIBUTE_INJECTOR = "injector";

    public static Injector getInjector(ServletContext context) {
        return (Injector) context.getAttribute(ATTRIBUTE_INJECTOR);
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        // A missing init parameter yields null here.
        String configurationClassName = context.getInitParameter(PARAM_INJECTOR_CONFIGURATION);
        InjectorConfiguration configuration = loadInjectorConfiguration(configurationClassName);
        Injector injector = configuration.createInjector();
        context.setAttribute(ATTRIBUTE_INJECTOR, injector);
    }

    /**
     * instantiates the configuration class by name; the load logic can be overridden
     */
    InjectorConfiguration loadInjectorConfiguration(String configurationClassName) {
        try {
            // newInstance needs an accessible no-argument constructor. Each checked failure below
            // is rethrown wrapped in the unchecked exception, which then escapes
            // contextInitialized.
            Class<? extends InjectorConfiguration> configurationClass =
                    (Class<? extends InjectorConfiguration>) Class.forName(configurationClassName);
            return configurationClass.newInstance();
        } catch (ClassNotFoundException e) {
            throw new InjectorConfigurationInitializationException(e);
        } catch (InstantiationException e) {
            throw new InjectorConfigurationInitializationException(e);
        } catch (IllegalAccessException e) {
            throw new InjectorConfigurationInitializationException(e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {}
}
