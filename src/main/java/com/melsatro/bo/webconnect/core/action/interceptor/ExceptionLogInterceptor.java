/*
 * Writes a failed action's exception to the database as an ExceptionLog row, built from the
 * exception, the current ActionLog and injected settings. onException does all the work: the
 * helper formats each field, ExceptionLogDBAccess inserts the row, and a fresh console LoggerImpl
 * marks the start and end of the method. Any exception while building or inserting the row is
 * caught and printed to the console, so a logging failure does not propagate out of onException.
 */
package com.melsatro.bo.webconnect.core.action.interceptor;

import com.melsatro.bo.webconnect.core.action.ActionDescription;
import com.melsatro.bo.webconnect.core.action.Interceptor;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.platform.log.ActionLog;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContextImpl;
import com.melsatro.bo.webconnect.core.platform.log.ExceptionLog;
import com.melsatro.bo.webconnect.core.platform.log.ExceptionLogDBAccess;
import com.melsatro.bo.webconnect.core.platform.log.ExceptionLogHelper;
import com.melsatro.bo.webconnect.core.property.PropertyContext;
import com.melsatro.bo.webconnect.core.util.StopWatch;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class ExceptionLogInterceptor extends Interceptor {
	
	AppName appName;
	StopWatch watch;
	ActionDescription actionDescription;
	ActionLogContextImpl actionLogContext;
	ExceptionLogDBAccess exceptionLogAccess;
	ExceptionLogHelper exceptionLogHelper;
	/**
	 * Comes from the optional webconnect.exception.logging.enable property and is null when that
	 * property is unset.
	 */
	private String logToDB;
	
	@Override
	protected void onException(Throwable exception, PropertyContext context) {
		
		LoggerImpl consoleLogger = new LoggerImpl();
		consoleLogger.log(ExceptionLogInterceptor.class,"method onException begin.");
		try{
			// An unset property, or "TRUE" in any case such as "true", enables database logging;
			// any other value, such as "false" or "yes", skips it.
			if(logToDB == null || "TRUE".equalsIgnoreCase(logToDB)) {
				ActionLog actionLog = actionLogContext.getActionLog();
				ExceptionLog exceptionLog = new ExceptionLog();
				exceptionLog.jvmId = exceptionLogHelper.buildJVMID();
				exceptionLog.exceptionDate = new Date();
				exceptionLog.classType = exceptionLogHelper.buildClassType(exception.getClass().getSimpleName());
				exceptionLog.message = exceptionLogHelper.buildMessage(exception.getMessage());
				StackTraceElement[] stackTraceElement = exception.getStackTrace(); 
				// The source class and line come from the top stack frame. An exception with an
				// empty stack trace makes index 0 throw; the catch below turns that into a console
				// trace, and no row is written.
				exceptionLog.sourceClass = exceptionLogHelper.buildSourceClass(stackTraceElement[0].getClassName() + "."+ stackTraceElement[0].getMethodName());
				exceptionLog.lineNumber = stackTraceElement[0].getLineNumber();
				exceptionLog.stackTrace = exceptionLogHelper.buildStackTrace(exceptionLogHelper.getStackTrace(exception));
				exceptionLog.userContext = "WEBCONNECT";
				exceptionLog.productLine = "Unknown";
				// Before the helper formats them, the details read like "application-name=<app>,
				// action-id=<id>, execution-id=<uuid>, action-log-id=<id>"; the last two come from
				// the ActionLog, so they reflect what had been set on it by then.
				exceptionLog.otherDetails = exceptionLogHelper.buildOtherDetails("application-name="+appName+", action-id="+actionDescription.actionId.value()+", execution-id="+actionLog.getExecutionId()+", action-log-id="+actionLog.getId());
				exceptionLog.logFileName = exceptionLogHelper.buildLogFileName(actionLog.getLogFile()); 
				exceptionLog.clientIp = exceptionLogHelper.buildClientIP(actionLog.getSubmittedBy());
				exceptionLogAccess.insert(exceptionLog);
			}
		}catch(Exception exp){
			StringWriter stringWriter = new StringWriter();
			// The failure's stack trace is written into a string so it can be passed to the
			// console logger as a single message.
			exp.printStackTrace(new PrintWriter(stringWriter, true));
			consoleLogger.log(ExceptionLogInterceptor.class, stringWriter.toString());
		}finally{
			consoleLogger.log(ExceptionLogInterceptor.class,"method onException end.");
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
	public void setActionLogContext(ActionLogContextImpl actionLogContext) {
		this.actionLogContext = actionLogContext;
	}
	
	@Inject
	public void setExceptionLogAccess(ExceptionLogDBAccess exceptionLogAccess) {
		this.exceptionLogAccess = exceptionLogAccess;
	}

	@Inject
	public void setExceptionLogHelper(ExceptionLogHelper exceptionLogHelper) {
		this.exceptionLogHelper = exceptionLogHelper;
	}
	
	@Inject
	public void setLogToDB(@Property(value="webconnect.exception.logging.enable",optional = true) String logToDB) {
		this.logToDB = logToDB;
	}
}
