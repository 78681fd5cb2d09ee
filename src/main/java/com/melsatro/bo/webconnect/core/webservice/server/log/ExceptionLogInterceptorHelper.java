/*
 * Remembers an exception raised while a web-service call is handled and, in onFinal, writes it as
 * an ExceptionLog row through ExceptionLogDBAccess. The exception and a flag are kept in static
 * thread-locals, so onException and onFinal share them even on different instances, as long as
 * both run on the same thread. onFinal builds the row from the exception's stack, the action log,
 * the service description and the execution context. Any exception while building or inserting the
 * row is printed to the console instead of being thrown. The thread-locals are always cleared at
 * the end of onFinal.
 */
package com.melsatro.bo.webconnect.core.webservice.server.log;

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
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class ExceptionLogInterceptorHelper {

    private AppName appName;
    private ServiceDescription serviceDescription;
    private ExecutionContext executionContext;
    private ActionLogContextImpl actionLogContext;
    private ExceptionLogDBAccess exceptionLogAccess;
    private ExceptionLogHelper exceptionLogHelper;
    /**
     * An absent property or any casing of "TRUE" turns database logging on; any other value, such
     * as "false", turns it off.
     */
    private String logToDB;
    /**
     * Starts as FALSE, so onFinal on a thread where onException was not called writes nothing.
     */
    private static final ThreadLocal<Boolean> HAS_EXCEPTION = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };
    private static final ThreadLocal<Exception> ORIGINAL_EXCEPTION = new ThreadLocal<Exception>() {
        @Override
        protected Exception initialValue() {
            return null;
        }
    };

    public void onException(Exception exception) {
        LoggerImpl consoleLogger = new LoggerImpl();
        consoleLogger.log(ExceptionLogInterceptorHelper.class, "method onException begin.");
        // A second onException on the same thread before onFinal replaces the first exception, so
        // only the last one is written.
        HAS_EXCEPTION.set(Boolean.TRUE);
        ORIGINAL_EXCEPTION.set(exception);
        consoleLogger.log(ExceptionLogInterceptorHelper.class, "method onException end.");
    }

    public void onFinal() {
        LoggerImpl consoleLogger = new LoggerImpl();
        consoleLogger.log(ExceptionLogInterceptorHelper.class, "method onFinal begin.");
        try {
            consoleLogger.log(ExceptionLogInterceptorHelper.class, "hasException=" + HAS_EXCEPTION.get().toString());
            // Both checks must pass: logging is enabled and an exception was recorded on this
            // thread.
            if ((logToDB == null || "TRUE".equalsIgnoreCase(logToDB)) && HAS_EXCEPTION.get().booleanValue() == true) {
                consoleLogger.log(ExceptionLogInterceptorHelper.class, "===>>> prepare logging exception to DB.");
                // The action log gives the id, log file and submitter that tie this row to the
                // call's action record.
                ActionLog actionLog = actionLogContext.getActionLog();
                ExceptionLog exceptionLog = new ExceptionLog();
                exceptionLog.jvmId = exceptionLogHelper.buildJVMID();
                exceptionLog.exceptionDate = new Date();
                exceptionLog.classType = exceptionLogHelper.buildClassType(ORIGINAL_EXCEPTION.get().getClass().getSimpleName());
                exceptionLog.message = exceptionLogHelper.buildMessage(ORIGINAL_EXCEPTION.get().getMessage());
                // Only the top frame is used for the source class and line number. An exception
                // with an empty stack trace makes index 0 throw here; the catch below logs that,
                // and no row is written.
                StackTraceElement[] stackTraceElement = ORIGINAL_EXCEPTION.get().getStackTrace();
                exceptionLog.sourceClass = exceptionLogHelper.buildSourceClass(stackTraceElement[0].getClassName() + "." +
                        stackTraceElement[0].getMethodName());
                exceptionLog.lineNumber = stackTraceElement[0].getLineNumber();
                exceptionLog.stackTrace = exceptionLogHelper.buildStackTrace(exceptionLogHelper.getStackTrace(ORIGINAL_EXCEPTION.get()));
                // The user context and product line are fixed values for every row written here.
                exceptionLog.userContext = "WEBCONNECT";
                exceptionLog.productLine = "Unknown";
                // appName is added through its string form here, whereas
                // ActionLogInterceptorHelper uses its value field.
                exceptionLog.otherDetails = exceptionLogHelper.buildOtherDetails("application-name=" + appName +
                        ", service-id=" + serviceDescription.serviceId.value() +
                        ", execution-id=" + executionContext.getExecutionId() +
                        ", action-log-id=" + actionLog.getId());
                exceptionLog.logFileName = exceptionLogHelper.buildLogFileName(actionLog.getLogFile());
                exceptionLog.clientIp = exceptionLogHelper.buildClientIP(actionLog.getSubmittedBy());
                // The insert runs inside the log call, and its result is printed as part of the
                // message.
                consoleLogger.log(ExceptionLogInterceptorHelper.class, "===>>> insert ExceptionLog to DB result=" + exceptionLogAccess.insert(exceptionLog) + ".");
            }
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw, true));
            consoleLogger.log(ExceptionLogInterceptorHelper.class, sw.toString());
        } finally {
            // Clearing in finally keeps a pooled thread from carrying this exception into the next
            // request it serves, whether or not the insert succeeded.
            HAS_EXCEPTION.set(Boolean.FALSE);
            ORIGINAL_EXCEPTION.set(null);
            consoleLogger.log(ExceptionLogInterceptorHelper.class, "method onFinal end.");
        }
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
    public void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    @Inject
    public void setActionLogContext(ActionLogContextImpl actionLogContext) {
        this.actionLogContext = actionLogContext;
    }

    @Inject
    public void setExceptionLogAccess(ExceptionLogDBAccess exceptionLogAccess) {
        this.exceptionLogAccess = exceptionLogAccess;
    }

    @Inject
    public void setExceptionLogHelper(ExceptionLogHelper exceptionLogHelper) {
        this.exceptionLogHelper = exceptionLogHelper;
    }

    @Inject
    public void setLogToDB(@Property(value = "webconnect.exception.logging.enable", optional = true) String logToDB) {
        this.logToDB = logToDB;
    }
}
