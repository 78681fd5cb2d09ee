/*
 * Records one ActionLog per action run in the shared ActionLogContextImpl and decides when to save
 * it. onBefore fills the log and starts a StopWatch. onAfter marks success. onException marks
 * failure from the retry flag and records the exception class. onFinal stores the elapsed time.
 * onFinal reads the watch created in onBefore and the errorOccurred flag set in onException, so it
 * relies on those hooks having run earlier for the same run.
 */
package com.melsatro.bo.webconnect.core.action.interceptor;

import com.melsatro.bo.webconnect.core.action.ActionConstants;
import com.melsatro.bo.webconnect.core.action.ActionDescription;
import com.melsatro.bo.webconnect.core.action.Interceptor;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.platform.Constants;
import com.melsatro.bo.webconnect.core.platform.context.RemoteAddress;
import com.melsatro.bo.webconnect.core.platform.log.ActionLog;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContextImpl;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;
import com.melsatro.bo.webconnect.core.property.PropertyContext;
import com.melsatro.bo.webconnect.core.util.NetworkUtils;
import com.melsatro.bo.webconnect.core.util.StopWatch;

import java.util.Date;

public class ActionLogInterceptor extends Interceptor {
	
	AppName appName;
	ActionDescription actionDescription;
	StopWatch watch;
	Logger logger;
	ActionLogContextImpl actionLogContext;
	boolean errorOccurred;

	@Override
	protected void onBefore(PropertyContext context) {
		watch	= new StopWatch();
		ActionLog actionLog = actionLogContext.getActionLog();
		// The execution id and received date are read from the context, so they are null here
		// unless something put them there earlier, as ContextInterceptor does.
		actionLog.setExecutionId(context.<String>get(Constants.CONTEXT_EXECUTION_ID));
		actionLog.setResult("started");
		actionLog.setAppName(String.valueOf(appName));
		actionLog.setActionId(String.valueOf(actionDescription.actionId));
		actionLog.setReceivedDate(context.<Date>get(ActionConstants.CONTEXT_REQUEST_RECEIVED_DATE));
		actionLog.setExecutedDate(new Date());
		actionLog.setLogFile(context.<String>get(ActionConstants.CONTEXT_FILE_LOG_PATH));
		RemoteAddress address = context.get(ActionConstants.CONTEXT_REMOTE_ADDRESS);
		// Without a remote address, submittedBy is left unset.
		if(address != null){
			actionLog.setSubmittedBy(String.valueOf(address));
		}
		actionLog.setExecutedBy(NetworkUtils.localHostName());
		// With LogOption.ALWAYS the "started" record is saved at once and onFinal saves it again,
		// so such a run is saved twice; any other option saves only in onFinal, and only after an
		// error.
		if (actionDescription.getLogOption().equals(LogOption.ALWAYS)){
			actionLogContext.save();
		}
	}

	@Override
	protected void onAfter(PropertyContext context) {
		ActionLog actionLog = actionLogContext.getActionLog();
		actionLog.setResult("success");
	}

	@Override
	protected void onException(Throwable exception, PropertyContext context) {
		errorOccurred = true;
		setResult(actionLogContext.getActionLog(), context);
		logExceptionClass(exception);
	}
	
	@Override
	protected void onFinal(PropertyContext context) {
		
		ActionLog actionLog = actionLogContext.getActionLog();
		actionLog.setOverallProcessedTime(watch.elapsedTime());
		
		if (actionDescription.getLogOption().equals(LogOption.ALWAYS)||errorOccurred){
			actionLogContext.save();
		}
	}

	void logExceptionClass(Throwable exception) {
		actionLogContext.logContext("exceptionClass", exception.getClass().getName());
	}

	void setResult(ActionLog actionLog, PropertyContext context) {
		// A missing flag counts as no retry: only Boolean.TRUE gives "failure-retry-later", while
		// null or false gives "failure-no-more-retry". RetryInterceptor writes this flag, so the
		// result reflects it only if that interceptor's onException ran first.
		Boolean retryLater = context.get(ActionConstants.CONTEXT_RETRY_LATER);
		if(Boolean.TRUE.equals(retryLater)) {
			actionLog.setResult("failure-retry-later");
		}else{
			actionLog.setResult("failure-no-more-retry");
		}
	}

	@Inject
	public void setAppName(AppName appName) {
		this.appName = appName;
	}

	@Inject
	public void setActionDescription(ActionDescription actionDescription) {
		this.actionDescription = actionDescription;
	}

	@Inject
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Inject
	public void setActionLogContext(ActionLogContextImpl actionLogContext) {
		this.actionLogContext = actionLogContext;
	}
}
