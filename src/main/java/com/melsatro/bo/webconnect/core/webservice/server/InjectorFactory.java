/*
 * Lets CXF obtain each service instance from the per-request injector that ContextInterceptor
 * stores on the exchange, so the service class is resolved with that request's bindings.
 */
package com.melsatro.bo.webconnect.core.webservice.server;

import com.melsatro.bo.webconnect.core.webservice.server.context.ContextInterceptor;
import com.melsatro.bo.webconnect.core.webservice.server.context.InjectorContext;

import org.apache.cxf.message.Exchange;
import org.apache.cxf.service.invoker.Factory;

public class InjectorFactory implements Factory {

    final ServiceDescription serviceDescription;

    public InjectorFactory(ServiceDescription serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    /**
     * Called for each invocation, and it depends on ContextInterceptor having already run on the
     * same exchange.
     */
    public Object create(Exchange exchange) throws Throwable {
        InjectorContext injectorContext = ContextInterceptor.getInjectorContext(exchange);
        return injectorContext.getInstance(serviceDescription.serviceClass.value());
    }

    public void release(Exchange exchange, Object instance) {

    }

}
