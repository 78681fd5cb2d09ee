package com.melsatro.bo.webconnect.core.platform.log;

import java.io.File;

/**
 * Collects data about one action while it runs: context entries, extra files, external time and a
 * custom result. ActionLogContextImpl holds all of this in one ActionLog and its item list until
 * save().
 */
public interface ActionLogContext
{
    /**
     * Write the big String to a file, also write the file path to 
     * the ACTION_LOG_CONTEXT.
     * <p/>
     * Works only when logging to DB and file is enabled.
     * Fails an assertion if logFile is null.
     * 
     * @param key - will be used as last part of the file name
     * @param value 
     */
    File logContextToFile(String key, String value);
    
    /**
     * Write the bytes to a file, also write the file path to
     * the ACTION_LOG_CONTEXT.
     * <p/>
     * Works only when logging to DB and file is enabled.
     * Fails an assertion if logFile is null.
     * 
     * @param key will be used as last part of the file name
     * @param value 
     */
    File logContextToFile(String key, byte[] value);
    /**
     * Keeps context information for a DB table, for additional 
     * info which cannot be held by ActionLog.
     * 
     * @param key
     * @param value
     */
    void logContext(String key, String value);

    /**
     * Time took up by external methods which is used in conjunction with
     * the action. Used for seperating the time used by the webconnect app 
     * against the time that external methods used. 
     * @param elapsedTime
     */
    void addExternalProcessedTime(long elapsedTime);
    
    /**
     * Supplemental short description of the result.
     * Should used when result description cannot fit into result field 
     * in action_log table.
     * @param customResult
     */
    void setCustomResult(String customResult);
    
    /**
     * Returns the running total of every addExternalProcessedTime() call, starting from 0.
     */
    long getExternalProcessedTime();
    String getCustomResult();
}
