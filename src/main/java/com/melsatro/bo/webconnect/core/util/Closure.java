package com.melsatro.bo.webconnect.core.util;

/**
 * A generic interface to capture a block of code, for later execution.
 */
public interface Closure<T> {
    
    /**
     * Performs the code block.
     * 
     * @throws Exception
     *             the exception happened during the execution
     */
    void with(T input) throws Exception;
    
}
