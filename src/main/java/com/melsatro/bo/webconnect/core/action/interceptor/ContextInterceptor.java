/*
 * Makes sure each action run's context carries an execution id and a received date before later
 * steps read them. Each value is created only when it is absent, so a value already in the
 * context, such as one carried into a later run, is kept.
 */
package com.melsatro.bo.webconnect.core.action.interceptor;

import com.melsatro.bo.webconnect.core.action.ActionConstants;
import com.melsatro.bo.webconnect.core.action.Interceptor;
import com.melsatro.bo.webconnect.core.platform.Constants;
import com.melsatro.bo.webconnect.core.property.PropertyContext;

import java.util.Date;
import java.util.UUID;

public class ContextInterceptor extends Interceptor {

	@Override
	protected void onBefore(PropertyContext context) {
		
		resumeOrGenerateExecutionId(context);
		resumeOrGenerateReceivedDate(context);
	}

	void resumeOrGenerateReceivedDate(PropertyContext context) {
		
		Date receivedDate = context.<Date>get(ActionConstants.CONTEXT_REQUEST_RECEIVED_DATE);
		if(receivedDate == null){
			context.put(ActionConstants.CONTEXT_REQUEST_RECEIVED_DATE, new Date());
		}
	}

	void resumeOrGenerateExecutionId(PropertyContext context) {
		
		String executionId = context.get(Constants.CONTEXT_EXECUTION_ID);
		if(executionId == null){
			// A random type-4 UUID string is used, 36 characters long with four hyphens.
			context.put(Constants.CONTEXT_EXECUTION_ID, UUID.randomUUID().toString());
		}
	}

}
