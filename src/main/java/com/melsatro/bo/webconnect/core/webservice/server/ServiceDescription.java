/*
 * Describes one published web service: its id, address, implementation class, module, security
 * settings and documentation fields, each held in a ReadOnly wrapper. Each service module's child
 * injector supplies one instance. WebServiceFramework reads it to register the service, and
 * WebServiceBuilder reads it to build the endpoint and choose interceptors.
 */
package com.melsatro.bo.webconnect.core.webservice.server;

import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;
import com.melsatro.bo.webconnect.core.util.ReadOnly;
import com.melsatro.bo.webconnect.core.webservice.server.module.WebServiceModule;
import com.melsatro.bo.webconnect.core.webservice.server.security.SecurityDescription;

public final class ServiceDescription {

    public final ReadOnly<ActionId> serviceId = new ReadOnly<ActionId>();

    public final ReadOnly<String> address = new ReadOnly<String>();

    public final ReadOnly<Class<?>> serviceClass = new ReadOnly<Class<?>>();

    public final ReadOnly<Class<? extends WebServiceModule>> serviceModuleClass = new ReadOnly<Class<? extends WebServiceModule>>();

    public final ReadOnly<String> description = new ReadOnly<String>();

    public final SecurityDescription securityDescription = new SecurityDescription();

    public final ReadOnly<String> owner = new ReadOnly<String>();

    public final ReadOnly<String> deprecateDescription = new ReadOnly<String>();
    
    /**
     * A plain mutable field, unlike the ReadOnly wrappers above.
     */
    private LogOption logOption;

    public void setLogOption(LogOption logOption){
        this.logOption = logOption;
    }
    
    public LogOption getLogOption(){
        return logOption;
    }
}
