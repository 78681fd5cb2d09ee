/*
 * Sends the request logger to a new file and records that file on the action log context, where
 * ActionLogInterceptor copies its path into the action log. The file path is built from a
 * configured prefix, the app name, the module id, the current date and hour, and a random suffix.
 * As in the console variant, manual flushing is requested only for the ON_ERROR log option.
 */
package com.melsatro.bo.webconnect.core.rest.log;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContextImpl;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;
import com.melsatro.bo.webconnect.core.rest.RESTServiceDescription;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang3.RandomStringUtils;

public class FileLoggerInitializer implements LoggerInitializer
{
    private String actionLogPathPrefix;
    private AppName appName;
    private RESTServiceDescription serviceDescription;
    private ActionLogContextImpl actionLogContext;

    @Override
    public void initialize(LoggerImpl logger)
    {
        boolean flushManually = serviceDescription.getLogOption().equals(LogOption.ON_ERROR);
        Date now = new Date();
        // Example: prefix "/logs", app "shop" and module "m1" give
        // /logs/shop/m1/YYYY/MM/DD/HH/service.XXXXXX.log. Month, day and hour are two digits each,
        // and the hour uses the 24-hour clock.
        String logFilePath = generateLogFilePath(serviceDescription.moduleId.value(), now);
        File logFile = new File(logFilePath);
        logger.logToFile(logFile, flushManually);

        actionLogContext.setLogFile(logFile);
    }

    String generateLogFilePath(ActionId moduleId, Date targetDate)
    {
        // Six random letters and digits keep calls in the same hour from sharing one file name in
        // all but rare cases.
        String sequence = RandomStringUtils.randomAlphanumeric(6);
        return String.format("%1s/%2s/%3s/%4$tY/%4$tm/%4$td/%4$tH/service.%5$s.log", actionLogPathPrefix, appName.value, moduleId, targetDate, sequence);
    }

    @Inject
    public void setServiceDescription(RESTServiceDescription serviceDescription)
    {
        this.serviceDescription = serviceDescription;
    }

    @Inject
    public void setAppName(AppName appName)
    {
        this.appName = appName;
    }

    @Inject
    public void setActionLogPathPrefix(@Property("action.fileLog.pathPrefix") String actionLogPathPrefix)
    {
        this.actionLogPathPrefix = actionLogPathPrefix;
    }

    @Inject
    public void setActionLogContext(ActionLogContextImpl actionLogContext)
    {
        this.actionLogContext = actionLogContext;
    }

}
