/*
 * Names the property keys the action framework reads and writes for retry settings, execution
 * mode, the executing service, caller address, request time, log file path and scheduler times.
 * PROPERTY_MAX_ATTEMPTS and CONTEXT_MAX_ATTEMPTS carry the same name text, as do the two
 * retry-interval constants, so each string and its typed key refer to one property.
 * ActionFrameworkImpl puts CONTEXT_EXECUTE_MODE before every synchronous or asynchronous run.
 * PROPERTY_SCHEDULER_ONE_TIME_TRIGGER_URL has the same text as the property SchedulerClient
 * injects for its target URL.
 */
package com.melsatro.bo.webconnect.core.action;

import com.melsatro.bo.webconnect.core.platform.context.RemoteAddress;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.TimeLength;

import java.util.Date;

/**
 * Action框架中用到的一些属性key定义
 * 
 */
public final class ActionConstants {

	// 默认的时间间隔
	public static final String PROPERTY_RETRY_INTERVAL = "action.retry.retryInterval";

	// 默认最大执行次数
	public static final String PROPERTY_MAX_ATTEMPTS = "action.retry.maxAttempts";

	// scheduler URL地址
	public static final String PROPERTY_SCHEDULER_ONE_TIME_TRIGGER_URL = "scheduler.oneTimeTrigger.url";

	// 最大尝试次数
	public static final PropertyKey<Integer> CONTEXT_MAX_ATTEMPTS = PropertyKey
			.intKey("action.retry.maxAttempts");

	// 执行之间的间隔
	public static final PropertyKey<TimeLength> CONTEXT_RETRY_INTERVAL = new PropertyKey<TimeLength>(
			"action.retry.retryInterval", TimeLength.class);
	// 当前执行的次数
	public static final PropertyKey<Integer> CONTEXT_CURRENT_NUMBER_OF_ATTEMPTS = PropertyKey
			.intKey("retryInterceptor.numberOfAttempts");

	// 是否要重试
	public static final PropertyKey<Boolean> CONTEXT_RETRY_LATER = PropertyKey
			.booleanKey("retryInterceptor.retryLater");

	// 执行模式 sync/async
	public static final PropertyKey<ExecuteMode> CONTEXT_EXECUTE_MODE = new PropertyKey<ExecuteMode>(
			"actionExecution.executeMode", ExecuteMode.class);

	// 执行这个action的server名称
	public static final PropertyKey<String> CONTEXT_EXECUTED_BY_SERVICE = PropertyKey
			.stringKey("actionExecution.executedByService");

	// 执行时client的地址
	public static final PropertyKey<RemoteAddress> CONTEXT_REMOTE_ADDRESS = new PropertyKey<RemoteAddress>(
			"actionExecution.remoteAddress", RemoteAddress.class);

	// 接受到请求的时间
	public static final PropertyKey<Date> CONTEXT_REQUEST_RECEIVED_DATE = PropertyKey
			.dateKey("action.context.receivedDate");

	// 文件log相关
	public static final PropertyKey<String> CONTEXT_FILE_LOG_PATH = PropertyKey
			.stringKey("action.context.logFilePath");

	// 预定的开始时间
	public static final PropertyKey<Date> CONTEXT_SCHEDULED_TIME = PropertyKey
			.dateKey("scheduler.trigger.scheduledTime");

	// 实际执行的时间
	public static final PropertyKey<Date> CONTEXT_FIRE_TIME = PropertyKey
			.dateKey("scheduler.trigger.fireTime");

	/**
	 * The private constructor stops instantiation, since the class only holds constants.
	 */
	private ActionConstants() {
	}
}
