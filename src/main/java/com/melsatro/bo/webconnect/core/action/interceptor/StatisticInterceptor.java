/*
 * Reports each action outcome to an ActionStatisticMBean: onAfter counts a success, and
 * onException counts a failure together with whether a retry was scheduled. The retry flag is read
 * from the context, so it reflects RetryInterceptor's decision only if that interceptor's
 * onException ran first.
 */
package com.melsatro.bo.webconnect.core.action.interceptor;

import com.melsatro.bo.webconnect.core.action.ActionConstants;
import com.melsatro.bo.webconnect.core.action.ActionDescription;
import com.melsatro.bo.webconnect.core.action.Interceptor;
import com.melsatro.bo.webconnect.core.action.mbean.ActionStatisticMBean;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.property.PropertyContext;

public class StatisticInterceptor extends Interceptor {
	
	ActionDescription actionDescription;
	ActionStatisticMBean actionStatistic;

	@Override
	protected void onAfter(PropertyContext context) {
		actionStatistic.succeed();
	}

	@Override
	protected void onException(Throwable exception, PropertyContext context) {
		
		boolean retryLater = getRetryLater(context);
		
		actionStatistic.fail(exception, retryLater);
	}

	boolean getRetryLater(PropertyContext context) {
		// An absent or false flag both mean no retry; only Boolean.TRUE counts as one.
		return Boolean.TRUE.equals(context.get(ActionConstants.CONTEXT_RETRY_LATER));
	}
	
	@Inject
	public void setActionDescription(ActionDescription actionDescription) {
		this.actionDescription = actionDescription;
	}
	
	@Inject
	public void setActionStatistic(ActionStatisticMBean actionStatistic) {
		this.actionStatistic = actionStatistic;
	}
}
