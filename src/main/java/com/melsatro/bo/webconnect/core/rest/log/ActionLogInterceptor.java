/*
 * Records an action log entry around a controller call. onBefore fills the entry from the
 * execution context, service description, request and host, and then the call runs. Next, onAfter
 * or onException sets the result, and onFinally stamps the elapsed time. Saving depends on the
 * service's log option: with ALWAYS the entry is saved at the start and again at the end;
 * otherwise it is saved only when an exception occurred.
 */
package com.melsatro.bo.webconnect.core.rest.log;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.platform.context.ExecutionContext;
import com.melsatro.bo.webconnect.core.platform.log.ActionLog;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContextImpl;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;
import com.melsatro.bo.webconnect.core.rest.RESTServiceDescription;
import com.melsatro.bo.webconnect.core.rest.intercept.Interceptor;
import com.melsatro.bo.webconnect.core.rest.intercept.Invocation;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.util.NetworkUtils;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class ActionLogInterceptor implements Interceptor
{
    private AppName appName;
    private RESTServiceDescription serviceDescription;
    private ExecutionContext executionContext;
    private ActionLogContextImpl actionLogContext;
    private HttpServletRequest httpRequest;

    @Override
    public Result intercept(Invocation invocation) throws Exception
    {
        boolean errorOccurred = false;
        try {
            // onBefore sits inside the try, so an exception it throws is also marked failed and
            // saved.
            onBefore();
            Result result = invocation.proceed();
            onAfter();
            return result;
        } catch (Exception e) {
            errorOccurred = true;
            onException(e);
            // The original exception is rethrown after marking, so outer interceptors and the
            // caller still see it.
            throw e;
        } finally {
            onFinally(errorOccurred);
        }
    }

    private void onBefore()
    {
        ActionLog actionLog = actionLogContext.getActionLog();
        actionLog.setExecutionId(executionContext.getExecutionId());
        actionLog.setResult("started");
        actionLog.setAppName(String.valueOf(appName));
        actionLog.setActionId(String.valueOf(serviceDescription.moduleId));

        // The received and executed dates share one instant, taken when this interceptor starts.
        Date now = new Date();
        actionLog.setReceivedDate(now);
        actionLog.setExecutedDate(now);

        // The log file must already be set on the action log context, for example by
        // FileLoggerInitializer, because its path is copied into the entry here.
        actionLog.setLogFile(actionLogContext.getLogFile().getAbsolutePath());
        actionLog.setSubmittedBy(String.valueOf(executionContext.getRemoteAddress()));
        actionLog.setExecutedBy(NetworkUtils.localHostName());
        actionLogContext.logContext("requestURI", httpRequest.getServletPath());

        // The early save with ALWAYS records the "started" state, so an entry exists before the
        // call finishes.
        if (serviceDescription.getLogOption().equals(LogOption.ALWAYS)) {
            actionLogContext.save();
        }
    }

    private void onAfter()
    {
        actionLogContext.getActionLog().setResult("success");
    }

    private void onException(Exception e)
    {
        actionLogContext.logContext("exceptionClass", e.getClass().getName());
        actionLogContext.getActionLog().setResult("failed");
    }

    private void onFinally(boolean errorOccurred)
    {
        actionLogContext.getActionLog().setOverallProcessedTime(executionContext.getCurrentElapsedTime());
        // Example: with LogOption.ON_ERROR and a successful call, errorOccurred stays false and
        // nothing is ever saved. With the same option and a thrown exception, one entry marked
        // "failed" is saved.
        if (serviceDescription.getLogOption().equals(LogOption.ALWAYS) || errorOccurred) {
            actionLogContext.save();
        }
    }

    @Inject
    public void setServiceDescription(RESTServiceDescription serviceDescription)
    {
        this.serviceDescription = serviceDescription;
    }

    @Inject
    public void setExecutionContext(ExecutionContext executionContext)
    {
        this.executionContext = executionContext;
    }

    @Inject
    public void setActionLogContext(ActionLogContextImpl actionLogContext)
    {
        this.actionLogContext = actionLogContext;
    }

    @Inject
    public void setHTTPRequest(HttpServletRequest httpRequest)
    {
        this.httpRequest = httpRequest;
    }

    @Inject
    public void setAppName(AppName appName)
    {
        this.appName = appName;
    }

}
