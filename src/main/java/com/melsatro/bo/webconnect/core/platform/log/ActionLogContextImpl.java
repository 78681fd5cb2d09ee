/*
 * Collects the log data for one action: an ActionLog row, its context items and any context files,
 * and writes them through ActionLogRepository. Callers fill in the log and add context with
 * logContext or logContextToFile, which only append items in memory. Nothing reaches the database
 * until save() runs. logContextToFile needs setLogFile to have been called first; it writes the
 * data next to that log file and then records the new file's path as a context item. The external
 * time and custom result methods read and write the ActionLog fields directly.
 */
package com.melsatro.bo.webconnect.core.platform.log;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.log.LogFilter;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.util.AssertUtils;
import com.melsatro.bo.webconnect.core.util.IOUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;

public class ActionLogContextImpl implements ActionLogContext
{
    /**
     * One ActionLog per context. save() inserts it on the first call and updates it after that,
     * and every context item is linked to it.
     */
    final ActionLog actionLog = new ActionLog();
    /**
     * Grows with each logContext call and is never cleared, so it holds every item added in this
     * context, whether saved or not.
     */
    final List<ActionLogContextItem> contextItems = new ArrayList<ActionLogContextItem>();
    Logger logger;
    LogFilter logFilter;
    ActionLogRepository actionLogRepository;
    
    /**
     * Set through setLogFile. While it is null, both logContextToFile methods fail their
     * assertion.
     */
    private File logFile;

    public ActionLog getActionLog()
    {
        return actionLog;
    }

    public File getLogFile()
    {
        return logFile;
    }

    /**
     * Inserts the log when it has no id yet and updates it otherwise. It then saves only the items
     * that still lack an id, so a second save() after more logContext calls adds just the new
     * ones, as long as persisting gives saved items an id. The ActionLog columns for appName,
     * actionId, receivedDate and executedDate are non-null, so set them before calling.
     */
    public void save()
    {
        if (actionLog.getId() == null)
        {
            actionLogRepository.save(actionLog);
        }
        else
        {
            actionLogRepository.update(actionLog);
        }
        
        for (ActionLogContextItem contextItem : contextItems)
        {
            if (contextItem.getId() == null)
            {
                // Links the item to this context's log again before persisting, because the item's
                // join column is non-null.
                contextItem.setActionLog(actionLog);
                actionLogRepository.save(contextItem);
            }
        }
    }

    @Override
    public File logContextToFile(String key, String value)
    {
        // The text passes through the LogFilter first and is then written as bytes in the platform
        // default charset.
        value = logFilter.filter(ActionLogContext.class, value);
        return logContextToFile(key, value.getBytes(Charset.defaultCharset()));
    }
    
    @Override
    public File logContextToFile(String key, byte[] value)
    {
        AssertUtils.assertNotNull(logFile, "db and file logging should be enabled in order to use actionLogContext");
        // For example, log file /logs/job.log and key request give a path such as
        // /logs/job.log.request.a7Q, where the last part is three random letters or digits.
        // Repeated writes with one key therefore usually land in different files.
        String contextFilePath = generateLogFilePath(key, logFile.getAbsolutePath());
        File contextFile = new File(contextFilePath);
        IOUtils.write(contextFile, value);
        // The file's absolute path, not its content, becomes the context item's value.
        logContext(key, contextFile.getAbsolutePath());
        return contextFile;
    }

    String generateLogFilePath(String key, String actionLogFilePath)
    {
        String suffix = RandomStringUtils.randomAlphanumeric(3);
        return String.format("%s.%s.%s", actionLogFilePath, key, suffix);
    }

    @Override
    public void logContext(String key, String value)
    {
        // Each entry is also sent to the logger as [action-log-context] key=value, whether or not
        // save() is called later.
        logger.log(ActionLogContextImpl.class, 
                   String.format("[action-log-context] %s=%s", key, value));
        ActionLogContextItem item = new ActionLogContextItem();
        item.setContextName(key);
        item.setContextValue(value);
        item.setActionLog(actionLog);
        // A repeated key adds a second item rather than replacing the first one.
        contextItems.add(item);
    }
    
    public void setLogFile(File logFile)
    {
        this.logFile = logFile;
    }

    @Override
    public void addExternalProcessedTime(long elapsedTime)
    {
        // Adds to the total rather than replacing it: calls with 120 and then 30 leave 150 on the
        // log.
        long externalProcessedTime = actionLog.getExternalProcessedTime();
        actionLog.setExternalProcessedTime(externalProcessedTime + elapsedTime);
    }
    
    @Override
    public void setCustomResult(String customResult)
    {
        actionLog.setCustomResult(customResult);
    }

    @Override
    public long getExternalProcessedTime()
    {
        return actionLog.getExternalProcessedTime();
    }

    @Override
    public String getCustomResult()
    {
        return actionLog.getCustomResult();
    }

    /**
     * Logger, ActionLogRepository and LogFilter are supplied by setter injection and must all be
     * set before logging or saving.
     */
    @Inject
    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }


    @Inject
    public void setActionLogRepository(ActionLogRepository actionLogRepository)
    {
        this.actionLogRepository = actionLogRepository;
    }

    @Inject
    public void setLogFilter(LogFilter logFilter)
    {
        this.logFilter = logFilter;
    }
}
