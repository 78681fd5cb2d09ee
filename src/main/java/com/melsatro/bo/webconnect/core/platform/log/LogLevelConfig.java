package com.melsatro.bo.webconnect.core.platform.log;

/**
 * Both choices return LogFilterConfig, so a filter is always named after the level.
 */
public interface LogLevelConfig {
//贯穿方法链用的类型

    /**
     * 始终记录日志
     * @return 用于指定日志过滤器的配置
     */
    public LogFilterConfig always();

    /**
     * 仅在出错时记录日志
     * @return 用于指定日志过滤器的配置
     */
    public LogFilterConfig onError();


}
