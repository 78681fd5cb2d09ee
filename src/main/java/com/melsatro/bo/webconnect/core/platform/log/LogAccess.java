package com.melsatro.bo.webconnect.core.platform.log;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Storage abstraction for log entities, queried through Hibernate DetachedCriteria. An
 * implementation without query support returns null from find.
 */
public interface LogAccess {
    /**
     * 持久化一个日志实体
     * @param entity 日志实体
     */
    public void persist(Object entity);

    /**
     * 修改一个日志实体
     * @param entity 日志实体
     */
    public void update(Object entity);

    /**
     * 持久化或修改一个日志实体
     * @param entity 日志实体
     */
    public void saveOrUpdate(Object entity);

    /**
     * 借助详尽标准（DetachedCriteria）缩小查询范围
     * @param detachedCriteria 详尽标准
     * @param firstResult 起始行
     * @param maxResults 查询行数
     * @param <T> 泛型
     * @return 日志集合
     */
    public <T> List<T> find(DetachedCriteria detachedCriteria, Integer firstResult, Integer maxResults);

    /**
     * 借助详尽标准（DetachedCriteria）缩小查询范围
     * @param detachedCriteria 详尽标准
     * @param <T> 泛型
     * @return 日志集合
     */
    public <T> List<T> find(DetachedCriteria detachedCriteria);
}
