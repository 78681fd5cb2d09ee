/*
 * Stamps tracing data onto the shared execution context before passing control to the rest of the
 * invocation chain. It sets the execution id, the remote address and the executor, all read from
 * the injected HTTP request. Both setters must have run before intercept is called.
 */
package com.melsatro.bo.webconnect.core.rest.context;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.platform.Constants;
import com.melsatro.bo.webconnect.core.platform.context.ExecutionContext;
import com.melsatro.bo.webconnect.core.platform.context.RemoteAddress;
import com.melsatro.bo.webconnect.core.rest.intercept.Interceptor;
import com.melsatro.bo.webconnect.core.rest.intercept.Invocation;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.util.StringUtils;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/**
 * Fills the execution context before the call proceeds: the execution id
 * is taken from the request header or newly generated, together with the
 * remote address and the executor.
 */
public class ContextInterceptor implements Interceptor {
    
    private HttpServletRequest httpRequest;
    private ExecutionContext executionContext;
    
    @Override
    public Result intercept(Invocation invocation) throws Exception {
        resumeOrGenerateExecutionId();
        
        executionContext.setRemoteAddress(RemoteAddress.get(httpRequest));
        // The executor is the prefix "rest:" plus the servlet path, so a servlet path of "/orders"
        // gives "rest:/orders".
        executionContext.setExecutor("rest:" + httpRequest.getServletPath());
        
        // The context is filled before proceeding so later interceptors and the controller can
        // read it; the chain's result is returned unchanged.
        return invocation.proceed();
    }
    
    private void resumeOrGenerateExecutionId() {
        // The header name is the enum constant's name() string, which lets a caller pass an
        // execution id along to continue its trace.
        String executionId = httpRequest.getHeader(Constants.CONTEXT_EXECUTION_ID.name());
        if (!StringUtils.hasText(executionId)) {
            // When the header is absent or has no text, a random UUID in its standard 36-character
            // text form is used instead.
            executionId = UUID.randomUUID().toString();
        }
        executionContext.setExecutionId(executionId);
    }
    
    @Inject
    public void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }
    
    @Inject
    public void setHTTPRequest(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

}
