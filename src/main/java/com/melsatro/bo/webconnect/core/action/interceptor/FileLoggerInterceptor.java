/*
 * Sends one action run's log lines to a file and handles flushing and closing it. onBefore picks
 * or reuses a log path in the context and points the injected LoggerImpl at that file. It then
 * hands the file to ActionLogContextImpl and writes a header with the action's identity and every
 * text value in the context. onAfter and onException append the outcome. onFinal writes a footer,
 * flushes only if onException set errorOccurred, and then closes the logger.
 */
package com.melsatro.bo.webconnect.core.action.interceptor;

import com.melsatro.bo.webconnect.core.action.ActionConstants;
import com.melsatro.bo.webconnect.core.action.ActionDescription;
import com.melsatro.bo.webconnect.core.action.Interceptor;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContextImpl;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;
import com.melsatro.bo.webconnect.core.property.PropertyContext;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.RandomStringUtils;

public class FileLoggerInterceptor extends Interceptor {
	
	String actionLogPathPrefix;
	LoggerImpl logger;
	AppName appName;
	ActionDescription actionDescription;
	boolean errorOccurred;
	private ActionLogContextImpl actionLogContext;
	
	@Override
	protected void onBefore(PropertyContext context) {
		
		String logFilePath = resumeOrGenerateLogFilePath(context);
		// With LogOption.ON_ERROR the file is opened for manual flushing, and only the error path
		// in onFinal calls flush.
		boolean flushManually = isFlushManually();
		
		File logFile = new File(logFilePath);
		
		logger.logToFile(logFile, flushManually);
		actionLogContext.setLogFile(logFile);
		
		logger.log("###### begin action execution ######");
		logger.log("executedTime="+new Date());
		logger.log("actionId="+actionDescription.actionId);
		logger.log("actionModuleClass="+actionDescription.actionModuleClass.value().getName());
		logger.log("actionClass="+actionDescription.actionClass.value().getName());
		
		logContext(context);
	}

	boolean isFlushManually() {
		return actionDescription.getLogOption().equals(LogOption.ON_ERROR);
	}

	@Override
	protected void onAfter(PropertyContext context) {
		logger.log("finished execution without exception");
	}
	
	@Override
	protected void onException(Throwable exception, PropertyContext context) {
		
		errorOccurred = true;		
		logger.log(exception.getMessage(), exception);
	}
	
	@Override
	protected void onFinal(PropertyContext context) {
		
		logger.log("###### end action execution ######");
		
		if(errorOccurred){
			logger.flush();
		}
		logger.close();
	}

	String resumeOrGenerateLogFilePath(PropertyContext context) {
		
		// A path already in the context is reused, so later steps and runs carrying this context
		// use the same file name. A new path is stored back into the context, where
		// ActionLogInterceptor reads it as the log file.
		String logFilePath = context.<String>get(ActionConstants.CONTEXT_FILE_LOG_PATH);
		if(logFilePath == null){
			logFilePath = generateLogFilePath(actionDescription.actionId.value(), new Date());
			context.<String>put(ActionConstants.CONTEXT_FILE_LOG_PATH, logFilePath);
		}
		return logFilePath;
	}
	private void logContext(PropertyContext context) {
		// Only the context's text values are written, one "[context] key=value" line each.
		Map<String, String> textValues = context.getTextValues();
		Set<Entry<String, String>> entrySet = textValues.entrySet();
		for(Entry<String,String> entry : entrySet){
			logger.log("[context] "+entry.getKey()+"="+entry.getValue());
		}		
	}
	
	String generateLogFilePath(ActionId actionId, Date targetDate){
		// Six random letters and digits make it unlikely that two runs of the same action on the
		// same day share a file.
		String sequence = RandomStringUtils.randomAlphanumeric(6);
		// For prefix "logs", app "shop" and action "sync" the result looks like
		// "logs/shop/sync/<four-digit year>/<two-digit month>/<two-digit day>/action.a1B2c3.log";
		// the app name and action id are written with their toString.
		return String.format("%1s/%2s/%3s/%4$tY/%4$tm/%4$td/action.%5$s.log", actionLogPathPrefix, appName, actionId, targetDate, sequence);
	}
	
	@Inject
	public void setLogger(LoggerImpl logger) {
		this.logger = logger;
	}

	@Inject
	public void setActionLogPathPrefix(@Property(value="action.fileLog.pathPrefix") String actionLogPathPrefix) {
		this.actionLogPathPrefix = actionLogPathPrefix;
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
	public void setActionLogContext(ActionLogContextImpl actionLogContext) {
		this.actionLogContext = actionLogContext;
	}

}
