/*
 * Opens a separate log file for each web-service call on the injected logger and writes a header
 * describing the call; on failure it logs the exception to the console and to that file. onBefore
 * builds a path under the configured prefix, points the logger at it, and records the file on the
 * action log context, where ActionLogInterceptorHelper reads the path. The header prints the
 * execution id and remote address, so ContextInterceptor must have filled the ExecutionContext
 * before onBefore runs.
 */
package com.melsatro.bo.webconnect.core.webservice.server.log;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.platform.context.ExecutionContext;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContextImpl;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang3.RandomStringUtils;

public class LogInterceptorHelper {

    private String actionLogPathPrefix;
    private AppName appName;
    private ServiceDescription serviceDescription;
    private LoggerImpl logger;
    private ExecutionContext executionContext;
    private ActionLogContextImpl actionLogContext;


    /**
     * The file must be opened before logContext writes, otherwise the header lines would not go to
     * this call's file.
     */
    void onBefore() {
        initializeFileLogging();

        //Log
        Date now = new Date();
        logContext(now);
    }


    void onException(Exception fault) {
        LoggerImpl consoleLogger = new LoggerImpl();
        consoleLogger.log(LogInterceptorHelper.class, "failed to execute webservice, appName=" +
                appName + ", serviceId=" + serviceDescription.serviceId,
                fault);
        // The exception is logged twice: to the console together with app and service id, and to
        // the call's own file with just its message.
        logger.log(LogInterceptorHelper.class, fault.getMessage(), fault);
    }

    private void logContext(Date now) {
        logger.log("###### begin web service execution ######");
        logger.log("executedTime=" + now);
        logger.log("executionId=" + executionContext.getExecutionId());
        logger.log("serviceId=" + serviceDescription.serviceId);
        logger.log("address=" + serviceDescription.address);
        logger.log("serviceClass=" + serviceDescription.serviceClass.value().getName());
        logger.log("serviceModuleClass=" + serviceDescription.serviceModuleClass.value().getName());
        logger.log("remoteAddress=" + executionContext.getRemoteAddress());
    }

    private void initializeFileLogging() {
        String logPath = generateLogFilePath(serviceDescription.serviceId.value(), new Date());
        // Manual flushing is chosen only when the service logs ON_ERROR.
        boolean flushManually = serviceDescription.getLogOption().equals(LogOption.ON_ERROR);
        File logFile = new File(logPath);
        logger.logToFile(logFile, flushManually);
        actionLogContext.setLogFile(logFile);
    }

    /**
     * Builds prefix/app/service/year/month/day/hour/service.<sequence>.log, with app and service
     * id in their string form. The month and day have two digits, and the hour is two digits on
     * the 24-hour clock, so month 3 becomes 03 and hour 14 becomes 14. A prefix of /logs, app shop
     * and service Orders at hour 14 gives a path like
     * /logs/shop/Orders/<year>/03/<day>/14/service.a1B2c3.log. The six random alphanumeric
     * characters keep calls in the same hour from likely sharing a file.
     */
    String generateLogFilePath(ActionId serviceId, Date targetDate) {
        String sequence = RandomStringUtils.randomAlphanumeric(6);
        return String.format(
                "%1$s/%2$s/%3$s/%4$tY/%4$tm/%4$td/%4$tH/service.%5$s.log",
                actionLogPathPrefix,
                appName,
                serviceId,
                targetDate,
                sequence
        );
    }

    @Inject
    public void setLogger(LoggerImpl logger) {
        this.logger = logger;
    }


    @Inject
    public void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    @Inject
    public void setActionLogPathPrefix(@Property("action.fileLog.pathPrefix") String actionLogPathPrefix) {
        this.actionLogPathPrefix = actionLogPathPrefix;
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
}
