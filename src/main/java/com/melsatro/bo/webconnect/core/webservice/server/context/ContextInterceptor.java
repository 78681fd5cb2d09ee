/*
 * Runs in the CXF RECEIVE phase for each SOAP request that is not a WSDL GET. It creates a fresh
 * InjectorContext and stores it on the message exchange, where later interceptors fetch it through
 * getInjectorContext. It then fills the ExecutionContext resolved from that context with the
 * client address, an execution id and an executor label. LogInInterceptor reads the context on the
 * same exchange, so this interceptor must run before it. For GET requests nothing is stored, and
 * getInjectorContext then returns null.
 */
package com.melsatro.bo.webconnect.core.webservice.server.context;

import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.platform.Constants;
import com.melsatro.bo.webconnect.core.platform.context.ExecutionContext;
import com.melsatro.bo.webconnect.core.platform.context.RemoteAddress;
import com.melsatro.bo.webconnect.core.util.StringUtils;
import com.melsatro.bo.webconnect.core.webservice.server.SOAPMessageHelper;
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.common.injection.NoJSR250Annotations;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.phase.Phase;

/**
 * Sets up the injector context and execution context for each request
 *
 */
@NoJSR250Annotations
public class ContextInterceptor extends AbstractSoapInterceptor {
    /**
     * The key is prefixed with the class name so it does not clash with other entries that CXF or
     * other interceptors put on the exchange.
     */
    private static final String INJECTOR_CONTEXT_EXCHANGE_KEY = ContextInterceptor.class.getName() + ".injectorContext";

    /**
     * Returns the context that handleMessage stored for this exchange, or null if handleMessage
     * skipped the request or has not run yet.
     */
    public static InjectorContext getInjectorContext(Exchange exchange) {
        return (InjectorContext) exchange.get(INJECTOR_CONTEXT_EXCHANGE_KEY);
    }

    private final Injector serviceInjector;
    private final ServiceDescription serviceDescription;

    public ContextInterceptor(Injector serviceInjector, ServiceDescription serviceDescription) {
        super(Phase.RECEIVE);
        this.serviceInjector = serviceInjector;
        this.serviceDescription = serviceDescription;
    }

    @Override
    public void handleMessage(SoapMessage message) throws Fault {
        //ignore the wsdl Get Request
        if (SOAPMessageHelper.isGetRequest(message)) {
            return;
        }
        // The context is created first because the ExecutionContext below is resolved through it,
        // which gives a request-scoped instance.
        InjectorContext injectorContext = initializeInjectionContext(message);
        ExecutionContext executionContext = injectorContext.getInstance(ExecutionContext.class);
        // "HTTP.REQUEST" is the key under which the CXF servlet transport puts the
        // HttpServletRequest on the message.
        HttpServletRequest httpRequest = (HttpServletRequest) message.get("HTTP.REQUEST");
        executionContext.setRemoteAddress(RemoteAddress.get(httpRequest));
        String executionId = resumeOrGenerateExecutionId(httpRequest);
        executionContext.setExecutionId(executionId);
        // The label is "webservice:" followed by the service id's string form. For example, a
        // service id printing as OrderService gives "webservice:OrderService".
        executionContext.setExecutor("webservice:" + serviceDescription.serviceId);
    }

    /**
     * Reuses an execution id that the caller sent in the header named after CONTEXT_EXECUTION_ID,
     * so one id can follow a call across systems. If the header is missing, empty or only
     * whitespace, a new random UUID string is used instead.
     */
    String resumeOrGenerateExecutionId(HttpServletRequest httpRequest) {
        String executionId = httpRequest.getHeader(Constants.CONTEXT_EXECUTION_ID.name());
        if (!StringUtils.hasText(executionId)) {
            executionId = UUID.randomUUID().toString();
        }
        return executionId;
    }

    private InjectorContext initializeInjectionContext(SoapMessage message) {
        InjectorContext injectorContext = new InjectorContext(serviceInjector);
        // Storing the context on the exchange makes it live for this request only and lets later
        // interceptors in the chain find it.
        message.getExchange().put(INJECTOR_CONTEXT_EXCHANGE_KEY, injectorContext);
        return injectorContext;
    }

}
