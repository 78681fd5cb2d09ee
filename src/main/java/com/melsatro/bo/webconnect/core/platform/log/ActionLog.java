package com.melsatro.bo.webconnect.core.platform.log;

import com.melsatro.bo.webconnect.core.util.StringUtils;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * <p/> Basic application action log.
 * <p/> Define the basic info to log for supporting, includes:
 * <ul> 
 * <li><b>actionId</b> - Identifier of the process, whether it is a job or a http transaction<br>
 * <b>CONSTRAINT</b>: Even if prefixed by appName by the implementation, it cannot exceed 50 characters.</li>
 * <li><b>result</b> - The general and current result state of the processing: "started", "success", "failed", "failure-retry-later", "failure-no-more-retry"</li>
 * <li><b>receivedDate</b> - Time the action is requested</li>
 * <li><b>executedDate</b> - Date for the actual processing, whether it started or completed, depending of the result</li>
 * <li><b>executedBy</b> - Machine name or instance name running the process</li>
 * <li><b>executionId</b> - Execution ID of the action if there is already two actions running in same module with same id</li>
 * <li><b>logFile</b> - Full path of the log file relating to the processing of the action</li>
 * <li><b>submittedBy</b> - Who is running this action</li>
 * <li><b>overallProcessedTime</b> - Total processing time</li>
 * <li><b>externalProcessedTime</b> - OPTIONAL processing time related to external process called from the actions (Web services, Client Bus calls)
 * <li><b>customResult</b> - OPTIONAL descriptive result of the processed action, preceedes result</li> 
 * </ul>
 *  
 * <p/> !!IMPORTANT!!: Module using this class should always call truncate() before 
 * saving to DB.
 * <p/> Usage:
 * <ul>
 * <li>Do whatever modification on the object.</li>
 * <li>Call truncate().</li>
 * <li>Save to the DB, along with the collections of ActionLogContextItem modified along the execution of the process</li>
 * <li>After any modification on the object from this point, call truncate again before re-executing the processing
 * of DB saving.</li>
 * </ul>
 */
@Entity(name = "com.melsatro.webconnect.platform.log.ActionLog")
@Table(name = "int_action_log")
@SequenceGenerator(name = "seq_int_action_log_id",
                   sequenceName = "seq_int_action_log_id")
public class ActionLog
{
    public static final int COLUMN_LENGTH_ACTION_ID = 50;
    static final int COLUMN_LENGTH_RESULT = 50;
    static final int COLUMN_LENGTH_EXECUTED_BY = 50;
    static final int COLUMN_LENGTH_SUBMITTED_BY = 50;
    static final int COLUMN_LENGTH_EXECUTION_ID = 50;
    static final int COLUMN_LENGTH_CUSTOM_RESULT = 50;
    static final int COLUMN_LENGTH_ACTION_IDENTIFIER = 50;
    /**
     * This is the entity property name, not the column name. ActionLogRepository passes it to
     * Hibernate criteria, so it must keep matching the executedDate field.
     */
    static final String FIELD_EXECUTED_DATE = "executedDate";
    
    /**
     * ActionLogRepository queries by these exact strings: "started" for current actions, and the
     * two failure-* values for failed actions.
     */
    public static final String RESULT_STARTED = "started";
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_FAILED = "failed";
    
    /**
     * Failure status which should be retried later, either that includes failed items which will be retried or that the whole action is still running
     */
    public static final String RESULT_FAILURE_RETRY_LATER = "failure-retry-later";
    /**
     * findLastFailedActions matches only this value and RESULT_FAILURE_RETRY_LATER.
     */
    public static final String RESULT_FAILURE_NO_MORE_RETRY = "failure-no-more-retry";
    
    /**
     * Stays null until the first persist assigns it from the sequence. ActionLogContextImpl.save()
     * relies on this to choose between insert and update.
     */
    @Id
    @Column(name = "int_action_log_id")
    @GeneratedValue(generator = "seq_int_action_log_id")
    private Long id;
    
    /**
     * Repository queries filter on this property as "appName", although the column is
     * action_module.
     */
    @Column(name = "action_module", nullable = false,
            length = COLUMN_LENGTH_ACTION_ID)
    private String appName;
    
    @Column(name = "action_id", nullable = false,
            length = COLUMN_LENGTH_ACTION_ID)
    private String actionId;
    
    /**
     * The search identifier of the action, optional if the actionId is already equivalent.
     * Ex. when two email action are send of the same template but having different destination, 
     * actionId should be different for each action, but identifier must be the template name 
     * (which is parameter of the request)
     */
    @Column(name = "action_identifier", length = COLUMN_LENGTH_ACTION_IDENTIFIER)
    private String identifier;
    
    @Column(name = "action_result", length = COLUMN_LENGTH_RESULT)
    private String result;
    
    /**
     * This column is not null, so receivedDate must be set before the first save or the insert is
     * rejected.
     */
    @Column(name = "received_date", nullable = false)
    private Date receivedDate;
    
    /**
     * This column is not null as well. Repository queries sort on it and compare it with a time
     * window, so it should be set to the start time or the completion time before every save.
     */
    @Column(name = "executed_date", nullable = false)
    private Date executedDate;
    
    @Column(name = "executed_by", length = COLUMN_LENGTH_EXECUTED_BY)
    private String executedBy;
    
    /**
     * A primitive long, so it defaults to 0 and is never null in the row.
     */
    @Column(name = "overall_process_time")
    private long overallProcessedTime;
    
    @Column(name = "log_file_path", length = 500)
    String logFile;
    
    @Column(name = "submitted_by", length = COLUMN_LENGTH_SUBMITTED_BY)
    String submittedBy;
    
    @Column(name = "execution_id", length = COLUMN_LENGTH_EXECUTION_ID)
    String executionId;
    
    /**
     * This field starts at 0, and ActionLogContextImpl.addExternalProcessedTime() adds each
     * elapsed time to it rather than replacing it.
     */
    @Column(name = "external_process_time")
    private long externalProcessedTime;
    
    @Column(name = "custom_result", length = COLUMN_LENGTH_CUSTOM_RESULT)
    String customResult;
    
    /**
     * !!IMPORTANT!!: Module using this class should always call truncate() before 
     * saving to DB.
     * <p/> Usage:
     * <ul>
     * <li>Do whatever modification on the object.</li>
     * <li>Call truncate().</li>
     * <li>Save to the DB, along with the collections of ActionLogContextItem modified along the execution of the process</li>
     * <li>After any modification on the object from this point, call truncate again before re-executing the processing
     * of DB saving.</li>
     * </ul>   
     * <p/> Fields concerned:<br>
     * <pre>
     * actionId ({@value #COLUMN_LENGTH_ACTION_ID})
     * identifier ({@value #COLUMN_LENGTH_ACTION_IDENTIFIER})
     * result ({@value #COLUMN_LENGTH_RESULT})
     * executedBy ({@value #COLUMN_LENGTH_EXECUTED_BY})
     * submittedBy ({@value #COLUMN_LENGTH_SUBMITTED_BY})
     * executionId ({@value #COLUMN_LENGTH_EXECUTION_ID})
     * customResult ({@value #COLUMN_LENGTH_CUSTOM_RESULT})
     * </pre>
     */
    public void truncate(){
        // Each capped field is replaced with a value no longer than its column length.
        // ActionLogRepository calls this before every persist and update, so values saved through
        // it are always capped. The call mutates this object, so the caller also sees the
        // shortened values.
        setActionId(StringUtils.truncate(getActionId(), COLUMN_LENGTH_ACTION_ID));
        setIdentifier(StringUtils.truncate(getIdentifier(), COLUMN_LENGTH_ACTION_IDENTIFIER));
        setResult(StringUtils.truncate(getResult(), COLUMN_LENGTH_RESULT));
        setExecutedBy(StringUtils.truncate(getExecutedBy(), COLUMN_LENGTH_EXECUTED_BY));
        setSubmittedBy(StringUtils.truncate(getSubmittedBy(), COLUMN_LENGTH_SUBMITTED_BY));
        setExecutionId(StringUtils.truncate(getExecutionId(), COLUMN_LENGTH_EXECUTION_ID));
        setCustomResult(StringUtils.truncate(getCustomResult(), COLUMN_LENGTH_CUSTOM_RESULT));
    }
    
    @Override
    public String toString()
    {
        // id is null before the first save; String.format prints "null" for it rather than failing
        // on %d.
        return String.format("ActionLog{id=%d, appName=%s, actionId=%s, result=%s, "+
                             "receivedDate=%s, executedDate=%s, executedBy=%s, overallProcessedTime=%d, "+
                             "logFile=%s, submittedBy=%s, executionId=%s, "+
                             "externalProcessedTime=%d, customResult=%s}",
                             id, appName, actionId, result,
                             receivedDate , executedDate, executedBy, overallProcessedTime,
                             logFile, submittedBy, executionId, 
                             externalProcessedTime, customResult);
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getActionId()
    {
        return actionId;
    }

    public void setActionId(String actionId)
    {
        this.actionId = actionId;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public String getResult()
    {
        return result;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    public Date getExecutedDate()
    {
        return executedDate;
    }

    public void setExecutedDate(Date executedDate)
    {
        this.executedDate = executedDate;
    }

    public String getExecutedBy()
    {
        return executedBy;
    }

    public void setExecutedBy(String executedBy)
    {
        this.executedBy = executedBy;
    }

    public long getOverallProcessedTime()
    {
        return overallProcessedTime;
    }

    public void setOverallProcessedTime(long overallProcessedTime)
    {
        this.overallProcessedTime = overallProcessedTime;
    }
        
    public long getExternalProcessedTime()
    {
        return externalProcessedTime;
    }

    public void setExternalProcessedTime(long externalProcessedTime)
    {
        this.externalProcessedTime = externalProcessedTime;
    }

    public Date getReceivedDate()
    {
        return receivedDate;
    }

    public void setReceivedDate(Date receivedDate)
    {
        this.receivedDate = receivedDate;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getLogFile()
    {
        return logFile;
    }

    public void setLogFile(String logFile)
    {
        this.logFile = logFile;
    }

    public String getSubmittedBy()
    {
        return submittedBy;
    }

    public void setSubmittedBy(String submittedBy)
    {
        this.submittedBy = submittedBy;
    }

    public String getExecutionId()
    {
        return executionId;
    }

    public void setExecutionId(String executionId)
    {
        this.executionId = executionId;
    }

    public String getCustomResult()
    {
        return customResult;
    }

    public void setCustomResult(String customResult)
    {
        this.customResult = customResult;
    }
}
