/*
 * Writes a database record for any exception thrown further down the chain, then rethrows it
 * unchanged. The record combines the exception's type, message and top stack frame with the app
 * name, module id, execution id, action log id and client address. Each value is passed through
 * ExceptionLogHelper, and the record is inserted through ExceptionLogDBAccess. Failures while
 * building or inserting the record are caught and written to a separate logger, so they never
 * replace the original exception.
 */
package com.melsatro.bo.webconnect.core.rest.log;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.platform.context.ExecutionContext;
import com.melsatro.bo.webconnect.core.platform.log.ActionLog;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContextImpl;
import com.melsatro.bo.webconnect.core.platform.log.ExceptionLog;
import com.melsatro.bo.webconnect.core.platform.log.ExceptionLogDBAccess;
import com.melsatro.bo.webconnect.core.platform.log.ExceptionLogHelper;
import com.melsatro.bo.webconnect.core.rest.RESTServiceDescription;
import com.melsatro.bo.webconnect.core.rest.intercept.Interceptor;
import com.melsatro.bo.webconnect.core.rest.intercept.Invocation;
import com.melsatro.bo.webconnect.core.rest.result.Result;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class ExceptionLoginterceptor implements Interceptor
{
    private AppName appName;
    private RESTServiceDescription serviceDescription;
    private ExecutionContext executionContext;
    private ActionLogContextImpl actionLogContext;

    private ExceptionLogDBAccess exceptionLogAccess;
    private ExceptionLogHelper exceptionLogHelper;
    /**
     * Read from the optional property webconnect.exception.logging.enable; it stays null when the
     * property is absent.
     */
    private String logToDB;

    @Override
    public Result intercept(Invocation invocation) throws Exception
    {
        try {
            return invocation.proceed();
        } catch (Exception e) {
            onException(e);
            // Rethrown as-is, so the exception record is a side effect and does not change what
            // outer interceptors see.
            throw e;
        }
    }

    private void onException(Exception exception)
    {
         // A new LoggerImpl is created on each call rather than injected. The begin, failure and
         // end lines below all go to it.
         LoggerImpl consoleLogger = new LoggerImpl();
         consoleLogger.log(ExceptionLoginterceptor.class, "method onException begin.");
         try {
             //default this is enabled
             if(logToDB==null || "TRUE".equalsIgnoreCase(logToDB)) {
                 // Logging is on when the property is unset or equals "true" in any case. Any
                 // other value, such as "false" or "yes", skips the insert.
                 ActionLog actionLog  = actionLogContext.getActionLog();
                 ExceptionLog exceptionLog = new ExceptionLog();
                 exceptionLog.jvmId = exceptionLogHelper.buildJVMID();
                 exceptionLog.exceptionDate = new Date();
                 exceptionLog.classType = exceptionLogHelper.buildClassType(exception.getClass().getSimpleName());
                 exceptionLog.message = exceptionLogHelper.buildMessage(exception.getMessage());
                 StackTraceElement[] stackTraceElement = exception.getStackTrace();
                 // Only the top frame is used for the source class and line number. An exception
                 // with an empty stack trace fails here and lands in the catch below, so no record
                 // is written.
                 exceptionLog.sourceClass = exceptionLogHelper.buildSourceClass(stackTraceElement[0].getClassName()+"."+stackTraceElement[0].getMethodName());
                 exceptionLog.lineNumber = stackTraceElement[0].getLineNumber();
                 exceptionLog.stackTrace = exceptionLogHelper.buildStackTrace(exceptionLogHelper.getStackTrace(exception));
                 // userContext and productLine are fixed strings, not taken from the request.
                 exceptionLog.userContext = "WEBCONNECT";
                 exceptionLog.productLine = "Unknown";
                 // Example: otherDetails reads "application-name=X, module-id=Y, execution-id=Z,
                 // action-log-id=N", with appName rendered through its toString.
                 exceptionLog.otherDetails = exceptionLogHelper.buildOtherDetails("application-name="+ appName+ ", module-id="+ serviceDescription.moduleId.value()+", execution-id="+ executionContext.getExecutionId() +", action-log-id="+actionLog.getId());
                 exceptionLog.logFileName = exceptionLogHelper.buildLogFileName(actionLog.getLogFile());
                 exceptionLog.clientIp =  exceptionLogHelper.buildClientIP(executionContext.getRemoteAddress().getRemoteAddress());
                 exceptionLogAccess.insert(exceptionLog);
             }
         } catch (Exception exp) {
             //Do good to stop any exception thrown from this logging
             StringWriter stringWriter= new StringWriter();
             // The logging failure's full stack trace is captured as text so it can go through the
             // same single-string log call.
             exp.printStackTrace(new PrintWriter(stringWriter, true));
             consoleLogger.log(ExceptionLoginterceptor.class, stringWriter.toString());
         } finally {
             // The end line is written whether or not the insert succeeded.
             consoleLogger.log(ExceptionLoginterceptor.class, "method onException end.");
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
    public void setAppName(AppName appName)
    {
        this.appName = appName;
    }

    @Inject
    public void setExceptionLogAccess(ExceptionLogDBAccess exceptionLogAccess)
    {
        this.exceptionLogAccess = exceptionLogAccess;
    }

    @Inject
    public void setExceptionLogHelper(ExceptionLogHelper exceptionLogHelper)
    {
        this.exceptionLogHelper = exceptionLogHelper;
    }

    @Inject
    public void setLogToDB(@Property(value = "webconnect.exception.logging.enable", optional = true) String logToDB)
    {
        this.logToDB = logToDB;
    }
}
