/*
 * Answers whether an action is switched off for the current application by counting
 * ActionConfiguration rows with Hibernate criteria. The app name and HibernateAccess come from the
 * injected setters, which must run before isActionDisabled.
 */
package com.melsatro.bo.webconnect.core.action.config;

import com.melsatro.bo.webconnect.core.db.HibernateAccess;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.AppName;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class ActionConfigurationRepository {
	
	private HibernateAccess hibernateAccess;
	private AppName appName;
	
	public boolean isActionDisabled(ActionId actionId) {
		// Only rows whose enable is false are counted, so an action with no configuration row, or
		// with only enabled rows, counts as enabled; the action id is compared in its
		// String.valueOf form.
		DetachedCriteria criteria = DetachedCriteria.forClass(ActionConfiguration.class)
				.add(Restrictions.eq("id.appName", appName.value))
				.add(Restrictions.eq("id.actionId", String.valueOf(actionId)))
				.add(Restrictions.eq("enable", false))
				.setProjection(Projections.rowCount());
		
		Long count = hibernateAccess.findUniqueResult(criteria);
		return count > 0;
	}
	
	@Inject
	public void setAppName(AppName appName) {
		this.appName = appName;
	}

	@Inject
	public void setHibernateAccess(HibernateAccess hibernateAccess) {
		this.hibernateAccess = hibernateAccess;
	}

}
