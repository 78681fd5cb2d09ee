/*
 * Writes a per-request log around the controller call. It first lets the injected
 * LoggerInitializer choose the log target, then logs a begin banner, the request context, the
 * result or the exception, and an end banner. The logger is flushed only when an exception
 * occurred and is closed on both paths once the chain has run. Credential headers are masked
 * before logging, while parameters and the body are written as received.
 */
package com.melsatro.bo.webconnect.core.rest.log;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.platform.context.ExecutionContext;
import com.melsatro.bo.webconnect.core.rest.RESTRequestWrapper;
import com.melsatro.bo.webconnect.core.rest.RESTServiceDescription;
import com.melsatro.bo.webconnect.core.rest.intercept.Interceptor;
import com.melsatro.bo.webconnect.core.rest.intercept.Invocation;
import com.melsatro.bo.webconnect.core.rest.result.Result;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class LogInterceptor implements Interceptor
{
    private LoggerImpl logger;
    private RESTServiceDescription serviceDescription;
    private RESTRequestWrapper request;
    private ExecutionContext executionContext;
    private LoggerInitializer loggerInitializer;

    @Override
    public Result intercept(Invocation invocation) throws Exception
    {
        // Must run before the first log line, so that every line goes to the target the
        // initializer picks.
        loggerInitializer.initialize(logger);

        boolean errorOccurred = false;
        try {
            logger.log("###### begin rest service execution ######");
            logContext(invocation);
            Result result = invocation.proceed();
            // The result is logged through its toString.
            logger.log("result=" + result);
            return result;
        } catch (Exception e) {
            errorOccurred = true;
            // The exception is passed to the logger along with its message, then the same
            // exception is rethrown.
            logger.log(LogInterceptor.class, e.getMessage(), e);
            throw e;
        } finally {
            logger.log("###### end rest service execution ######");
            flushLoggerIfNeeded(errorOccurred);
            // The logger is closed on both paths, after the end banner and any flush.
            logger.close();
        }
    }

    private void logContext(Invocation invocation) throws IOException
    {
        logger.log("executedTime=" + new Date());
        logger.log("executionId=" + executionContext.getExecutionId());
        logger.log("moduleId=" + serviceDescription.moduleId);
        logger.log("moduleClass=" + serviceDescription.moduleClass.value().getName());
        logger.log("controllerClass=" + invocation.getController().getClass().getName());
        logger.log("requestURL=" + request.getRequestURL());
        logger.log("servletPath=" + request.getServletPath());
        logger.log("remoteAddress=" + executionContext.getRemoteAddress());
        logger.log("httpMethod=" + request.getMethod());
        logger.log("requestContentType=" + request.getContentType());
        logger.log("accept=" + request.getAccept());
        logHeaders();
        logParameters();
        logger.log("requestBody=" + request.getBody());
    }

    private void logParameters()
    {
        Enumeration parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String paramName = (String)parameterNames.nextElement();
            logger.log(String.format("[param] %s=%s", paramName, request.getParameter(paramName)));
        }
    }

    private void logHeaders()
    {
        Enumeration headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = (String) headerNames.nextElement();
            String headerValue = request.getHeader(headerName);
            // For ehi-authorization only the part after the first colon is hidden: "acct:p:w"
            // splits into "acct" and "p:w" and is logged as "acct:********". A value without a
            // colon falls through to the full mask below.
            if ("ehi-authorization".equalsIgnoreCase(headerName)) {
                String[] accountAndPassword = headerValue.split(":", 2);
                if (accountAndPassword.length == 2) {
                    logger.log(String.format("[header] %s=%s", headerName, accountAndPassword[0] + ":********"));
                    continue;
                }
            }
            // authorization, proxy-authorization, cookie and colon-less ehi-authorization values
            // are replaced entirely by asterisks. Header names are compared ignoring case.
            if (isCredentialHeader(headerName)) {
                logger.log(String.format("[header] %s=%s", headerName, "********"));
                continue;
            }
            logger.log(String.format("[header] %s=%s", headerName, headerValue));
        }
    }

    private boolean isCredentialHeader(String headerName)
    {
        return "authorization".equalsIgnoreCase(headerName)
            || "ehi-authorization".equalsIgnoreCase(headerName)
            || "proxy-authorization".equalsIgnoreCase(headerName)
            || "cookie".equalsIgnoreCase(headerName);
    }

    private void flushLoggerIfNeeded(boolean errorOccurred)
    {
        // Flushing only on error matches the manual-flush flag that both initializers set for the
        // ON_ERROR option.
        if (errorOccurred) {
            logger.flush();
        }
    }

    @Inject
    public void setLogger(LoggerImpl logger)
    {
        this.logger = logger;
    }

    @Inject
    public void setServiceDescription(RESTServiceDescription serviceDescription)
    {
        this.serviceDescription = serviceDescription;
    }

    @Inject
    public void setHTTPRequest(HttpServletRequest request)
    {
        // The injected request must be a RESTRequestWrapper, or the cast throws
        // ClassCastException; the wrapper supplies getAccept and getBody.
        this.request = (RESTRequestWrapper)request;
    }

    @Inject
    public void setExecutionContext(ExecutionContext executionContext)
    {
        this.executionContext = executionContext;
    }

    @Inject
    public void setLoggerInitializer(LoggerInitializer loggerInitializer)
    {
        this.loggerInitializer = loggerInitializer;
    }

}
