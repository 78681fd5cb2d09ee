/*
 * First step of the logging chain: choose console or database output.
 */
package com.melsatro.bo.webconnect.core.rest.module;

import com.melsatro.bo.webconnect.core.platform.log.LogLevelConfig;

public interface LogConfig {
    LogLevelConfig toConsole();
    LogLevelConfig toDB();
}
