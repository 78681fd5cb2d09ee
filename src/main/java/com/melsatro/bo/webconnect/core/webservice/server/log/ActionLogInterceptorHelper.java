/*
 * Maintains the action log record for one web-service call. onBefore fills in start data with the
 * result "started", onException marks it "failed" and records the exception class, and onFinal
 * sets the final result and elapsed time, then saves. The service's LogOption changes when saving
 * happens: with ON_ERROR, onBefore never saves and onFinal saves only a record that did not end in
 * "success". The record's log file is read from the action log context, so a file must already be
 * set there. LogInInterceptor ensures this by calling LogInterceptorHelper.onBefore first.
 */
package com.melsatro.bo.webconnect.core.webservice.server.log;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.platform.context.ExecutionContext;
import com.melsatro.bo.webconnect.core.platform.log.ActionLog;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContextImpl;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;
import com.melsatro.bo.webconnect.core.util.NetworkUtils;
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;

import java.util.Date;

public class ActionLogInterceptorHelper {

    private AppName appName;
    private ServiceDescription serviceDescription;
    private ActionLogContextImpl actionLogContext;
    private ExecutionContext executionContext;

    void onBefore() {
        Date now = new Date();
        initializeActionLog(now);
        // Under ON_ERROR the start record is kept in memory only, so a call that succeeds leaves
        // nothing saved.
        if (serviceDescription.getLogOption().equals(LogOption.ON_ERROR)) {
            return;
        }
        // Under other options the record is saved right away with result "started", and onFinal
        // saves it again at the end.
        actionLogContext.save();
    }

    /**
     * A "failed" result stops onFinal from turning it into "success", and it also makes onFinal
     * save the record under ON_ERROR.
     */
    void onException(Exception fault) {
        LoggerImpl consoleLogger = new LoggerImpl();
        consoleLogger.log(ActionLogInterceptorHelper.class, "method onException begin.");
        String exceptionClassName = getFaultClassName(fault);
        actionLogContext.logContext("exceptionClass", exceptionClassName);
        actionLogContext.getActionLog().setResult("failed");
        consoleLogger.log(ActionLogInterceptorHelper.class, "method onException end.");
    }

    public void onFinal() {
        LoggerImpl consoleLogger = new LoggerImpl();
        consoleLogger.log(ActionLogInterceptorHelper.class, "method onFinal begin.");
        ActionLog actionLog = actionLogContext.getActionLog();
        // Only a result still at "started" becomes "success"; a "failed" result set by onException
        // stays as it is.
        if ("started".equals(actionLog.getResult())) {
            actionLog.setResult("success");
        }
        actionLog.setOverallProcessedTime(executionContext.getCurrentElapsedTime());
        //with ON_ERROR, save only when the action did not succeed
        if(serviceDescription.getLogOption().equals(LogOption.ON_ERROR) &&
            "success".equals(actionLog.getResult())) {
            return;
        }
        actionLogContext.save();
        consoleLogger.log(ActionLogInterceptorHelper.class, "method onFinal end.");
    }

    /**
     * Received and executed dates get the same instant, because the service call is handled on
     * receipt.
     */
    private void initializeActionLog(Date now)  {
        ActionLog actionLog = actionLogContext.getActionLog();
        actionLog.setExecutionId(executionContext.getExecutionId());
        actionLog.setResult("started");
        actionLog.setAppName(appName.value);
        actionLog.setActionId(String.valueOf(serviceDescription.serviceId));
        actionLog.setReceivedDate(now);
        actionLog.setExecutedDate(now);
        actionLog.setLogFile(actionLogContext.getLogFile().getAbsolutePath());
        // String.valueOf writes the text "null" when no remote address was set, instead of
        // throwing.
        actionLog.setSubmittedBy(String.valueOf(executionContext.getRemoteAddress()));
        actionLog.setExecutedBy(NetworkUtils.localHostName());
    }

    /**
     * The direct cause's class is preferred because the exception passed in often wraps the real
     * failure. For example, a Fault caused by an SQLException records java.sql.SQLException. Only
     * one level is unwrapped.
     */
    private String getFaultClassName(Exception fault) {
        Throwable cause = fault.getCause();
        if (cause != null) {
            return cause.getClass().getName();
        }
        return fault.getClass().getName();
    }


    @Inject
    public void setAppName(AppName appName) {
        this.appName = appName;
    }

    @Inject
    public void setServiceDescription(ServiceDescription serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    @Inject
    public void setActionLogContext(ActionLogContextImpl actionLogContext) {
        this.actionLogContext = actionLogContext;
    }

    @Inject
    public void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }
}
