/*
 * Publishes all web service modules on one CXF bus when the injector runs the @PostConstruct
 * initialize method. Setter injection must first supply the modules, the injector and the logger.
 * initialize eagerly creates two singletons and creates the bus. Then, for each module, it makes a
 * child injector, gets that module's ServiceDescription, publishes the service through a
 * WebServiceBuilder and registers the builder by service id. The resulting read-only map serves
 * later lookups, and WebServiceServlet takes the bus from here.
 */
package com.melsatro.bo.webconnect.core.webservice.server;

import com.melsatro.bo.webconnect.core.cache.SpymemcachedClientFactory;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.webservice.server.cache.TimedEvictionCache;
import com.melsatro.bo.webconnect.core.webservice.server.module.WebServiceModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.cxf.Bus;
import org.apache.cxf.bus.CXFBusFactory;

/**
 * <li>initialize CXF bus, see {@link CXFBusFactory}
 * <li>initialize {@link TimedEvictionCache}, see {@link #initSingletons()}
 * <li>load web service module, see {@link #loadWebServiceModules()}
 */
public class WebServiceFramework {

    private List<WebServiceModule> modules;

    private Injector injector;

    private Bus bus;

    private Map<ActionId, WebServiceBuilder> builders;

    private Logger logger;

    @PostConstruct
    public void initialize() {
        initSingletons();

        // The bus must exist before loadWebServiceModules runs, because that method publishes
        // every service on it.
        bus = new CXFBusFactory().createBus();

        // Wrapped as unmodifiable so callers of webServiceBuilders cannot change the registry.
        this.builders = Collections.unmodifiableMap(loadWebServiceModules());
    }

    /**
     * eagerly creates the {@link TimedEvictionCache} and
     * {@link SpymemcachedClientFactory} singletons
     */
    private void initSingletons() {
        injector.getInstance(TimedEvictionCache.class);
        injector.getInstance(SpymemcachedClientFactory.class);

    }

    private Map<ActionId, WebServiceBuilder> loadWebServiceModules() {
        Map<ActionId, WebServiceBuilder> builders = new HashMap<ActionId, WebServiceBuilder>();
        for (WebServiceModule module : modules) {
            logger.log(WebServiceFramework.class, String.format("load web service module, module=%s",
                    module.getClass().getName()));

            // Each module gets its own child injector, so its ServiceDescription and service
            // bindings stay per service while shared bindings come from the parent.
            Injector serviceInjector = injector.createChildInjector(module);

            ServiceDescription serviceDescription = serviceInjector
                    .getInstance(ServiceDescription.class);

            WebServiceBuilder builder = new WebServiceBuilder(serviceDescription, serviceInjector);
            builder.build(bus);

            ServiceDescription description = builder.getServiceDescription();
            logger.log(WebServiceFramework.class, String.format(
                    "published web service, serviceId=%s, address=%s", description.serviceId,
                    description.address));

            // put returns the builder already registered for that id. A second module with the
            // same serviceId ends initialization with IllegalArgumentException, and this check
            // runs after build has published that service.
            WebServiceBuilder previous = builders.put(description.serviceId.value(), builder);
            if (previous != null)
                throw new IllegalArgumentException(
                        "multiple web services are with same serviceId, duplicateServiceId="
                                + description.serviceId);
        }
        return builders;
    }

    /**
     * Package-private accessor for WebServiceServlet; it returns null until initialize has run.
     */
    Bus bus() {
        return bus;
    }

    /**
     * Throws for an unknown id rather than returning null.
     */
    public WebServiceBuilder webServiceBuilder(ActionId serviceId) {
        WebServiceBuilder builder = builders.get(serviceId);
        if (builder == null)
            throw new IllegalArgumentException("can not find web service builder, serviceId="
                    + serviceId);
        return builder;
    }

    public Iterable<WebServiceBuilder> webServiceBuilders() {
        return builders.values();
    }

    @Inject
    public void setModules(List<WebServiceModule> modules) {
        this.modules = modules;
    }

    @Inject
    public void setInjector(Injector injector) {
        this.injector = injector;
    }

    @Inject
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

}
