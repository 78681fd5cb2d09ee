/*
 * Writes ActionLog and ActionLogContextItem rows through LogAccess and runs three Hibernate
 * criteria queries over ActionLog for one appName. Each write path calls truncate() on the entity
 * first so string fields fit their columns. The queries return running actions from the last two
 * hours, recent failures that carry a retry status, and the slowest actions of the last fourteen
 * days.
 */
package com.melsatro.bo.webconnect.core.platform.log;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.util.DateUtils;
import com.melsatro.bo.webconnect.core.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class ActionLogRepository
{
    private LogAccess logAccess;
    private Logger logger;
    
    public void save(ActionLogContextItem item)
    {
        // An item with no text in its name or value is only logged and dropped. It keeps a null
        // id, so a later ActionLogContextImpl.save() will try it again.
        if (!StringUtils.hasText(item.getContextName()) ||
            !StringUtils.hasText(item.getContextValue()))
        {
            logger.log(ActionLogRepository.class, 
                       String.format("actionLogContextItem contains empty name or value, not save to db," +
                                     " name=%s, value=%s", 
                                     item.getContextName(),
                                     item.getContextValue()));
            return;
        }
        
        item.truncate();
        logAccess.persist(item);
    }
    
    public void save(ActionLog actionLog)
    {
        // Truncating here means callers need not do the truncate() step themselves before saving
        // or updating.
        actionLog.truncate();
        logAccess.persist(actionLog);
    }

    public void update(ActionLog actionLog)
    {
        actionLog.truncate();
        logAccess.update(actionLog);
    }
    
    /**
     * Returns a list of action logs with the status set to 
     * {@link ActionLog#RESULT_STARTED started}, executed within the last 2 hours.
     * 
     * @param appName
     * @return
     */
    public List<ActionLog> findCurrentActions(String appName)
    {
        return findCurrentActions(new Date(), appName);
    }
    
    /**
     * Takes the reference time as a parameter. With now at 14:00 the cutoff is 12:00, and only
     * rows whose result is started and whose executedDate is strictly after 12:00 are returned,
     * newest first.
     */
    List<ActionLog> findCurrentActions(Date now, String appName)
    {
        DetachedCriteria criteria = 
            DetachedCriteria.forClass(ActionLog.class)
            .add(Restrictions.eq("appName", appName))
            .add(Restrictions.eq("result", ActionLog.RESULT_STARTED))
            .add(Restrictions.gt(ActionLog.FIELD_EXECUTED_DATE, 
                                 DateUtils.add(now, Calendar.HOUR, -2)))
            .addOrder(Order.desc(ActionLog.FIELD_EXECUTED_DATE));
        
        return logAccess.find(criteria);
    }
    
    /**
     * Shortcut method for {@link #findLastFailedActions(int, String) findLastFailedActions(200)}
     * 
     * @param appName
     * @return
     */
    public List<ActionLog> findLast200FailedActions(String appName)
    {
        return findLastFailedActions(200, appName);
    }
    
    /**
     * Matches only failure-retry-later and failure-no-more-retry, so rows with plain failed are
     * not returned. At most maxResults rows come back, latest executedDate first.
     */
    List<ActionLog> findLastFailedActions(int maxResults, String appName)
    {
        DetachedCriteria criteria = 
            DetachedCriteria.forClass(ActionLog.class)
            .add(Restrictions.eq("appName", appName))
            .add(Restrictions.or(
                    Restrictions.eq("result", ActionLog.RESULT_FAILURE_RETRY_LATER),
                    Restrictions.eq("result", ActionLog.RESULT_FAILURE_NO_MORE_RETRY)))
            .addOrder(Order.desc(ActionLog.FIELD_EXECUTED_DATE));
        
        return logAccess.find(criteria, null, maxResults);
    }
    
    /**
     * Returns the 50 actions with the highest overall processing time,
     * limited to the last 2 weeks.
     * 
     * @param appName
     * @return
     */
    public List<ActionLog> findTop50TimeConsumingActionsWithin2Weeks(String appName)
    {
        // The cutoff is fourteen days before the current time. Results are sorted by
        // overallProcessedTime, largest first, and capped at 50 rows, so of 80 matching rows only
        // the 50 slowest are returned.
        DetachedCriteria criteria = 
            DetachedCriteria.forClass(ActionLog.class)
            .add(Restrictions.eq("appName", appName))
            .add(Restrictions.gt(ActionLog.FIELD_EXECUTED_DATE, 
                                 DateUtils.add(new Date(), Calendar.DAY_OF_MONTH, -14)))
            .addOrder(Order.desc("overallProcessedTime"));
        return logAccess.find(criteria, null, 50);
    }

    /**
     * LogAccess and Logger both arrive by setter injection. save(item) needs the logger for its
     * skip message.
     */
    @Inject
    public void setLogAccess(LogAccess logAccess)
    {
        this.logAccess = logAccess;
    }

    @Inject
    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }
   
}
