/*
 * Last step of the logging configuration chain, taking the class of the LogFilter to apply.
 */
package com.melsatro.bo.webconnect.core.platform.log;

import com.melsatro.bo.webconnect.core.log.LogFilter;

public interface LogFilterConfig {

    /**
     * 需要指定一个日志记录过滤器
     * @param filterClass 日志记录过滤器
     */
    public void filterBy(Class<? extends LogFilter> filterClass);

}
