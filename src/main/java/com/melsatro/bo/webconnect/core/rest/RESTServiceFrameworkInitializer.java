/*
 * Loads the injected REST service modules at startup. Each module gets its own child injector, and
 * every URI pattern the module declares is bound to a proxy factory built on that injector. The
 * injector is then indexed by module id, and the module description is collected. All three
 * setters must run before initialize, which reads the logger, the module list and the parent
 * injector. The three package-private collections hold the result for later lookups.
 */
package com.melsatro.bo.webconnect.core.rest;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.rest.intercept.ControllerProxyFactory;
import com.melsatro.bo.webconnect.core.rest.module.RESTServiceModule;
import com.melsatro.bo.webconnect.core.rest.path.URIMappings;
import com.melsatro.bo.webconnect.core.util.AssertUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RESTServiceFrameworkInitializer {
    
    private Logger logger;
    private List<RESTServiceModule> restServiceModules;
    private Injector injector;
    
    /**
     * Maps each pattern to a factory that creates controller proxies through the owning module's
     * child injector.
     */
    final URIMappings<ControllerProxyFactory> uriMappings = new URIMappings<ControllerProxyFactory>();
    /**
     * Keyed by module id; initialize rejects a second module with an id already stored here.
     */
    final Map<ActionId, Injector> restServiceInjectors = new HashMap<ActionId, Injector>();
    
    final List<RESTServiceDescription> serviceDescriptions = new ArrayList<RESTServiceDescription>();
    

    /**
     * Initialize RESTServiceModules, register URIMapping so that consumer
     * can lookup ControllerProxy through URIMappings. 
     * 
     */
    void initialize() {
        
        for (RESTServiceModule module : restServiceModules) {
            logger.log(RESTServiceFrameworkInitializer.class, 
                String.format("load rest service module, module=%s", module.getClass().getName()));
            
            // One child injector per module; every URI of this module is bound to a factory over
            // this same injector.
            Injector moduleInjector = injector.createChildInjector(module);
            
            // register URIMapping
            for (URIMapping mapping : module.serviceDescription.uriMappings) {
                Class<? extends Controller> controllerClass = mapping.controllerClass;
                uriMappings.bindURI(mapping.uriPattern, new ControllerProxyFactory(moduleInjector, controllerClass));
            }
            
            // each rest-service module holds its own child injector,
            // module ids must be unique
            ActionId moduleId = module.serviceDescription.moduleId.value();
            // Map.put returns the injector already stored under this id, or null the first time,
            // and the assertion checks that it is null.
            Injector previous = restServiceInjectors.put(moduleId, moduleInjector);
            AssertUtils.assertNull(previous, "multiple rest modules are with same name, duplicateModuleId="+moduleId);
            
            // Descriptions are appended in the order the modules are iterated.
            serviceDescriptions.add(module.serviceDescription);
        }
        
    }
    
    @Inject
    public void setLogger(Logger logger) {
        this.logger = logger;
    }
    @Inject
    public void setRESTServiceModules(List<RESTServiceModule> restServiceModules) {
        this.restServiceModules = restServiceModules;
    }
    @Inject
    public void setInjector(Injector injector) {
        this.injector = injector;
    }

}
