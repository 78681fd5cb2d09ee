/*
 * Chooses where a request's LoggerImpl writes, before LogInterceptor starts logging.
 */
package com.melsatro.bo.webconnect.core.rest.log;

import com.melsatro.bo.webconnect.core.log.LoggerImpl;

public interface LoggerInitializer
{

    void initialize(LoggerImpl logger);

}
