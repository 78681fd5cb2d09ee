/*
 * Implements LogAccess by handing each call unchanged to the injected HibernateAccess, so the log
 * repository's writes and criteria queries all run through that layer.
 */
package com.melsatro.bo.webconnect.core.platform.log;

import com.melsatro.bo.webconnect.core.db.HibernateAccess;
import com.melsatro.bo.webconnect.core.inject.Inject;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

public class DBLogAccess implements LogAccess
{
    HibernateAccess hibernateAccess;

    @Override
    public void persist(Object entity)
    {
        hibernateAccess.persist(entity);
    }
    
    @Override
    public void update(Object entity)
    {
        hibernateAccess.update(entity);
    }
    
    @Override
    public void saveOrUpdate(Object entity)
    {
        hibernateAccess.saveOrUpdate(entity);
    }

    @Override
    public <T> List<T> find(DetachedCriteria detachedCriteria,
                            Integer firstResult,
                            Integer maxResults)
    {
        return hibernateAccess.find(detachedCriteria, firstResult, maxResults);
    }
    
    @Override
    public <T> List<T> find(DetachedCriteria detachedCriteria)
    {
        // Behaves the same as the paged form called with both paging arguments null.
        return find(detachedCriteria, null, null);
    }

    @Inject
    public void setHibernateAccess(HibernateAccess hibernateAccess)
    {
        this.hibernateAccess = hibernateAccess;
    }
}
