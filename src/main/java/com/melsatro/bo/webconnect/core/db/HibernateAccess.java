/*
 * Runs Hibernate work through a HibernateTemplate built from the injected SessionFactory. Each
 * query or write goes through execute, which times the callback and logs a message with the
 * elapsed time. Evict and flush call the template directly and are not timed or logged.
 * setSessionFactory and setLogger must be called before use.
 */
package com.melsatro.bo.webconnect.core.db;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.Name;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.util.StopWatch;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.HibernateTemplate;

public class HibernateAccess{
	HibernateTemplate hibernateTemplate;
	Logger logger;
	
	/**
	 * The log line is written in finally, so it is written even when the callback throws, and the
	 * exception still reaches the caller.
	 */
	Object execute(HibernateCallback callback, String logMessage){
		StopWatch watch =new StopWatch();
		try{
			return hibernateTemplate.execute(callback);
		}
		finally{
			logger.log(HibernateAccess.class,String.format("%s, elapsedTime=%d", logMessage, watch.elapsedTime()));
		}		
	}


	/**
	 * A null firstResult or maxResults leaves that limit unset, so find(criteria) returns every
	 * matching row.
	 */
	public <T> List<T> find(final DetachedCriteria detachedCriteria,
			final Integer firstResult, final Integer maxResults) {

		return (List<T>) execute(new HibernateCallback() {
			public Object doInHibernate(Session session)	throws HibernateException, SQLException {
				Criteria criteria = detachedCriteria.getExecutableCriteria(session);
				if (firstResult != null) {
					criteria.setFirstResult(firstResult);
				}

				if (maxResults != null) {
					criteria.setMaxResults(maxResults);
				}

				return criteria.list();
			}
		}, String.format("find list by criteria, criteria=%s, firstResult=%d, maxResults=%d", detachedCriteria, firstResult,maxResults));
	}
	
	public <T> List<T> find(final DetachedCriteria detachedCriteria) {
		return find(detachedCriteria, null, null);
	}
	
	/**
	 * this method leverage the native hibernate Criteria
	 * 
	 * @param detachedCriteria
	 *            the criteria
	 * @param <T>
	 *            the type
	 * @return
	 */
	public <T> T findUniqueResult(final DetachedCriteria detachedCriteria) {
		// uniqueResult gives null when no row matches and makes Hibernate throw when more than one
		// does.
		return (T) execute(new HibernateCallback() {
			public Object doInHibernate(Session session)	throws HibernateException, SQLException {
				Criteria criteria = detachedCriteria.getExecutableCriteria(session);
				return criteria.uniqueResult();
			}
		}, String.format("find unique result by criteria, criteria=%s", detachedCriteria));
	}

	/**
	 * entity must not be null: the log message calls getClass before the callback runs. The same
	 * holds for update, saveOrUpdate, merge and delete.
	 */
	public void persist(final Object entity) {
		execute(new HibernateCallback() {
			public Object doInHibernate(Session session)	throws HibernateException, SQLException {
				session.persist(entity);
				return null;
			}
		}, String.format("persist, entityClass=%s, value=%s", entity.getClass().getName(), entity));
	}	
	
	public void update(final Object entity){
		execute(new HibernateCallback() {
			public Object doInHibernate(Session session)	throws HibernateException, SQLException {
				session.update(entity);
				return null;
			}
		},String.format("update, entityClass=%s, value=%s", entity.getClass().getName(), entity));
	}	
	
	public void saveOrUpdate(final Object entity){
		execute(new HibernateCallback() {
			public Object doInHibernate(Session session)	throws HibernateException, SQLException {
				session.saveOrUpdate(entity);
				return null;
			}
		},String.format("save or update, entityClass=%s, value=%s", entity.getClass().getName(), entity));		
	}
	
	public void merge(final Object entity){
		execute(new HibernateCallback() {
			public Object doInHibernate(Session session)	throws HibernateException, SQLException {
				session.merge(entity);
				return null;
			}
		},String.format("merge, entityClass=%s, value=%s", entity.getClass().getName(), entity));		
	}	
	
	public <T> T get(final Class<T> entityClass, final Serializable id) {
		return (T) execute(new HibernateCallback() {
			public Object doInHibernate(Session session)	throws HibernateException, SQLException {
				return session.get(entityClass, id);
			}
		},String.format("get, entityClass=%s, id=%s", entityClass.getName(), id));			
	}
	
	public void delete(final Object entity) {
		execute(new HibernateCallback() {
			public Object doInHibernate(Session session)	throws HibernateException, SQLException {
				session.delete(entity);
				return null;
			}
		},String.format("delete, entityClass=%s, value=%s", entity.getClass().getName(), entity));			
	}	
	
	public void evict(final Object entity){
		// Goes straight to the template, so no time is measured and nothing is logged.
		hibernateTemplate.evict(entity);
	}
	
	public void flush(){
		hibernateTemplate.flush();
	}
	
	@Inject
	public void setSessionFactory( @Name("sessionFactory")SessionFactory sessionFactory){
		// Each call builds a new template, replacing the one before.
		this.hibernateTemplate= new HibernateTemplate(sessionFactory);
	}
	
	@Inject
	public void setLogger(Logger logger){
		this.logger=logger;
	}

}
