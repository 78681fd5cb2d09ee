/*
 * Base injection module that binds the shared web service infrastructure and then a list of
 * per-service modules. configure is final: it binds the singletons and calls the subclass's
 * configureWebServices, where the subclass calls install once per service module class. Only after
 * that does it turn the collected classes into a list binding of WebServiceModule.
 * WebServiceFramework receives that list and builds one service per module.
 */
package com.melsatro.bo.webconnect.core.webservice.server;

import com.melsatro.bo.webconnect.core.inject.Module;
import com.melsatro.bo.webconnect.core.inject.binding.ListNamedBindingBuilder;
import com.melsatro.bo.webconnect.core.util.AssertUtils;
import com.melsatro.bo.webconnect.core.webservice.server.cache.TimedEvictionCache;
import com.melsatro.bo.webconnect.core.webservice.server.mbean.WebServiceManagementMBean;
import com.melsatro.bo.webconnect.core.webservice.server.module.WebServiceModule;

import java.util.HashSet;
import java.util.Set;

import javax.xml.ws.WebServiceContext;

import org.apache.cxf.jaxws.context.WebServiceContextImpl;

/**
 * <li>bind {@link WebServiceContext} to {@link WebServiceContextImpl}
 * <li>bind {@link WebServiceFramework}
 * <li>bind {@link WebServiceManagementMBean}
 * <li>bind {@link TimedEvictionCache}
 * <li>call abstract method {@link #configureWebServices() configureWebServices}
 */
public abstract class AbstractWebServiceFrameworkModule extends Module {
    /**
     * Filled by install while configureWebServices runs. Because it is a HashSet, the list binding
     * follows hash order rather than install order.
     */
    final Set<Class<? extends WebServiceModule>> moduleClasses = new HashSet<Class<? extends WebServiceModule>>();

    @Override
    public final void configure() {
        bind(WebServiceContext.class).to(WebServiceContextImpl.class).asSingleton();
        bind(WebServiceFramework.class).asSingleton();
        bind(WebServiceManagementMBean.class).asSingleton();
        
        bind(TimedEvictionCache.class).asSingleton();
        
        // Must come before bindModules, because moduleClasses is only filled while
        // configureWebServices runs.
        configureWebServices();
        bindModules();
    }

    /**
     * configure web services
     */
    protected abstract void configureWebServices();

    private void bindModules() {
        ListNamedBindingBuilder<WebServiceModule> builder = bindList(WebServiceModule.class);
        for (Class<? extends WebServiceModule> moduleClass : moduleClasses) {
            builder.addItem(moduleClass);
        }
    }

    /**
     * install configuration module for one web service
     * 
     * @param moduleClass
     *            web service module class
     */
    protected final void install(Class<? extends WebServiceModule> moduleClass) {
        AssertUtils.assertNotNull(moduleClass, "moduleClass is required");
        // Installing the same class twice fails here instead of being silently absorbed by the
        // set.
        AssertUtils.assertFalse(moduleClasses.contains(moduleClass), "module has been added already, duplicatedModuleClass="
                + moduleClass.getName());
        moduleClasses.add(moduleClass);
    }
}
