/*
 * Counts the attempts of an action run and, when a run fails, asks the scheduler to trigger the
 * same action again later. onBefore stores the attempt number in the context. onException uses
 * shouldRetry to decide whether to schedule a retry, and on every path writes the
 * CONTEXT_RETRY_LATER flag that other interceptors read. The whole context, including the attempt
 * count, is passed to the scheduler with the retry request.
 */
package com.melsatro.bo.webconnect.core.action.interceptor;

import com.melsatro.bo.webconnect.core.action.ActionConstants;
import com.melsatro.bo.webconnect.core.action.ActionDescription;
import com.melsatro.bo.webconnect.core.action.ExecuteMode;
import com.melsatro.bo.webconnect.core.action.Interceptor;
import com.melsatro.bo.webconnect.core.action.SchedulerClient;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.Name;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.property.PropertyContext;
import com.melsatro.bo.webconnect.core.util.Convert;
import com.melsatro.bo.webconnect.core.util.TimeLength;

import java.util.Date;
import java.util.List;

public class RetryInterceptor extends Interceptor {
	
	public static final String RETRY_ON_EXCEPTION_CLASSES = "action.retry.onExceptionClasses";
	Logger logger;
	/**
	 * Defaults to five minutes when the optional action.retry.retryInterval property is unset.
	 */
	TimeLength retryInterval = TimeLength.minutes(5);
	/**
	 * Defaults to two attempts in total when action.retry.maxAttempts is unset, which allows at
	 * most one scheduled retry.
	 */
	Integer maxAttempts = 2;
	List<Class<? extends Exception>> onExceptionClasses;
	SchedulerClient schedulerClient;
	ActionDescription actionDescription;

	@Override
	protected void onBefore(PropertyContext context) {
		
		Integer attempts = context.<Integer>get(ActionConstants.CONTEXT_CURRENT_NUMBER_OF_ATTEMPTS);
		
		// A run with no count gets 1; a run whose context already holds 1 gets 2.
		if(attempts == null){
			attempts = 1;
		}else{
			attempts = attempts + 1;
		}
		
		context.<Integer>put(ActionConstants.CONTEXT_CURRENT_NUMBER_OF_ATTEMPTS, attempts);
	}

	@Override
	protected void onException(Throwable exception, PropertyContext context) {
		
		// The count is unboxed to int, so the value written by onBefore must be present when this
		// runs.
		int attempts = context.<Integer>get(ActionConstants.CONTEXT_CURRENT_NUMBER_OF_ATTEMPTS);
		ExecuteMode executionMode = context.<ExecuteMode>get(ActionConstants.CONTEXT_EXECUTE_MODE);
		
		if (shouldRetry(attempts, exception, executionMode)){
			try{
				// The flag is true only after the request was sent without error; a failed send is
				// logged and recorded as no retry.
				sendRetryRequest(context);
				context.<Boolean>put(ActionConstants.CONTEXT_RETRY_LATER, true);
			}catch(Exception e){
				logger.log(RetryInterceptor.class, e.getMessage(), e);
				context.<Boolean>put(ActionConstants.CONTEXT_RETRY_LATER, false);
			}
		}else{
			context.<Boolean>put(ActionConstants.CONTEXT_RETRY_LATER, false);
			logger.log(RetryInterceptor.class, "stop attempting (reached max attempts or with ignored exception), "
						+ "attempts="+attempts+", maxAttempts="+maxAttempts+", exceptionClass="+exception.getClass().getName());
		}
	}
	
	private void sendRetryRequest(PropertyContext context) {
		
		Date nextAttemptTime = getNextAttemptTime();
		logger.log(RetryInterceptor.class, "will retry on "+ Convert.toString(nextAttemptTime, "MM/dd/yyyy'T'HH:mm:ss"));
		schedulerClient.triggerActionOnceLater(actionDescription.actionId.value(), nextAttemptTime, context);
		logger.log(RetryInterceptor.class, "finish sending retry request");
	}

	private Date getNextAttemptTime() {

		// With the default interval, this is the current time plus 300000 milliseconds.
		long nextAttemptTime = System.currentTimeMillis() + retryInterval.toMilliseconds();
		return new Date(nextAttemptTime);
	}

	boolean shouldRetry(int attempts, Throwable exception, ExecuteMode executionMode) {
		
		// Synchronous runs are never retried, whatever the exception or count.
		if(ExecuteMode.SYNC.equals(executionMode))
			return false;
		
		// With maxAttempts 2, attempt 1 can still retry, while attempt 2 returns false here.
		if(attempts >= maxAttempts){
			return false;
		}
		
		// The exception must be an instance of one of the listed classes, subclasses included; an
		// empty list means no retry.
		for(Class<? extends Exception> onExceptionClass : onExceptionClasses){
			if(onExceptionClass.isInstance(exception))
				return true;
		}
		return false;
	}
	
	@Inject
	public void setRetryInterval(@Property(value="action.retry.retryInterval", optional = true) TimeLength retryInterval) {
		if (retryInterval != null)
			this.retryInterval = retryInterval;
	}
	
	@Inject
	public void setMaxAttempts(@Property(value="action.retry.maxAttempts", optional = true) Integer maxAttempts) {
		if (maxAttempts != null)
			this.maxAttempts = maxAttempts;
	}
	
	@Inject
	public void setOnExceptionClasses(@Name("action.retry.onExceptionClasses") List<Class<? extends Exception>> onExceptionClasses) {
		this.onExceptionClasses = onExceptionClasses;
	}
	
	@Inject
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	@Inject
	public void setSchedulerClient(SchedulerClient schedulerClient) {
		this.schedulerClient = schedulerClient;
	}
	
	@Inject
	public void setActionDescription(ActionDescription actionDescription) {
		this.actionDescription = actionDescription;
	}

}
