/*
 * Maps one name/value pair of extra detail for an action to a row of int_action_log_context, tied
 * to its parent ActionLog through the int_action_log_id foreign key. truncate() trims the name and
 * value to their column widths, and ActionLogRepository calls it on each save. equals and hashCode
 * rest on the generated id alone.
 */
package com.melsatro.bo.webconnect.core.platform.log;

import com.melsatro.bo.webconnect.core.util.StringUtils;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity(name = "com.melsatro.webconnect.platform.log.ActionLogContextItem")
@Table(name = "int_action_log_context")
@SequenceGenerator(name = "seq_int_action_log_context_id", 
                   sequenceName = "seq_int_action_log_context_id")
public class ActionLogContextItem
{
    /**
     * Limits applied by truncate(): a name longer than 100 characters or a value longer than 4000
     * is cut down to that length.
     */
    private static final int COLUMN_LENGTH_CONTEXT_NAME = 100;
    private static final int COLUMN_LENGTH_CONTEXT_VALUE = 4000;
    
    @Id
    @Column(name = "int_action_log_context_id")
    @GeneratedValue(generator = "seq_int_action_log_context_id")
    private Long id;

    /**
     * The join column is non-null, so an item must have its ActionLog set before it is persisted.
     * ActionLogContextImpl sets it both when creating the item and in save().
     */
    @ManyToOne
    @JoinColumn(name = "int_action_log_id", nullable = false)
    private ActionLog actionLog;
    
    @Column(name = "context_name", nullable = false, length = COLUMN_LENGTH_CONTEXT_NAME)
    private String contextName;
    
    /**
     * Both columns are non-null. ActionLogRepository does not persist items whose name or value
     * has no text.
     */
    @Column(name = "context_value", nullable = false, length = COLUMN_LENGTH_CONTEXT_VALUE)
    private String contextValue;

    /**
     * !!IMPORTANT!!: Module using this class should always call truncate() before 
     * saving to DB.
     * <p/> Usage:
     * <ul>
     * <li>Do whatever modification on the object.</li>
     * <li>Call truncate().</li>
     * <li>Save to the DB.</li>
     * <li>After any modification on the object from this point, call truncate again before re-executing the processing
     * of DB saving.</li>
     * </ul>
     * <p/> Fields concerned:<br>
     * <pre>
     * contextName ({@value #COLUMN_LENGTH_CONTEXT_NAME})
     * contextValue ({@value #COLUMN_LENGTH_CONTEXT_VALUE})
     * </pre> 
     */
    public void truncate()
    {
        setContextName(StringUtils.truncate(getContextName(), COLUMN_LENGTH_CONTEXT_NAME));
        setContextValue(StringUtils.truncate(getContextValue(), COLUMN_LENGTH_CONTEXT_VALUE));
    }
    

    @Override
    public String toString()
    {
        // Shows only the name and value; the id and the linked ActionLog are left out.
        return String.format("ActionLogContextItem{contextName=%s, contextValue=%s}",
                contextName, contextValue);
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public ActionLog getActionLog()
    {
        return actionLog;
    }

    public void setActionLog(ActionLog actionLog)
    {
        this.actionLog = actionLog;
    }

    public String getContextName()
    {
        return contextName;
    }

    public void setContextName(String contextName)
    {
        this.contextName = contextName;
    }

    public String getContextValue()
    {
        return contextValue;
    }

    public void setContextValue(String contextValue)
    {
        this.contextValue = contextValue;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof ActionLogContextItem))
            return false;

        ActionLogContextItem that = (ActionLogContextItem) o;

        // Compares by id only. Two items that both have a null id are equal, and items with
        // different names but the same id are equal too.
        return id != null ? id.equals(that.id) : that.id == null;

    }

    @Override
    public int hashCode()
    {
        // Matches equals: it returns 0 for any item without an id, so the hash changes once an id
        // is assigned.
        return id != null ? id.hashCode() : 0;
    }
}
