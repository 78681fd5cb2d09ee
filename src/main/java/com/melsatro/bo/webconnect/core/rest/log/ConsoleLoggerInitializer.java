/*
 * Points the request logger at the console. The manual-flush flag is passed as true only when the
 * service's log option is ON_ERROR, which matches LogInterceptor flushing only after an exception.
 */
package com.melsatro.bo.webconnect.core.rest.log;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;
import com.melsatro.bo.webconnect.core.rest.RESTServiceDescription;

public class ConsoleLoggerInitializer implements LoggerInitializer
{
    private RESTServiceDescription serviceDescription;

    @Override
    public void initialize(LoggerImpl logger)
    {
        boolean flushManually = serviceDescription.getLogOption().equals(LogOption.ON_ERROR);
        logger.logToConsole(flushManually);
    }

    @Inject
    public void setServiceDescription(RESTServiceDescription serviceDescription)
    {
        this.serviceDescription = serviceDescription;
    }

}
