/*
 * Implements LogAccess by writing each entity's toString text at info level to a commons-logging
 * log; update and saveOrUpdate route through persist, and both find variants return null.
 */
package com.melsatro.bo.webconnect.core.platform.log;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.DetachedCriteria;

public class FileLogAccess implements LogAccess {

    /**
     * Named after the LogAccess interface, not this class, so logging configuration must use that
     * name to route these entries.
     */
    private static Log logger = LogFactory.getLog(LogAccess.class);

    /* (non-Javadoc)
     * @see com.melsatro.bo.webconnect.core.platform.log.LogAccess#persist(java.lang.Object)
     */
    @Override
    public void persist(Object entity) {
        // A null entity throws NullPointerException here.
        logger.info(entity.toString());
    }

    @Override
    public void update(Object entity){
        persist(entity);
    }

    @Override
    public void saveOrUpdate(Object entity){
        persist(entity);
    }

    /**
     * FileLogAccess 未提供查询功能
     */
    @Override
    public <T> List<T> find(DetachedCriteria detachedCriteria, Integer firstResult, Integer maxResults){
        return null;
    }

    /**
     * FileLogAccess 未提供查询功能
     */
    @Override
    public <T> List<T> find(DetachedCriteria detachedCriteria){
        return null;
    }
}
