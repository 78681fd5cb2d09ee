/*
 * Asks an external scheduler, with an HTTP form POST, to call this app's action trigger URL once
 * at a given time. The post goes to the configured one-time-trigger URL. It carries the context's
 * execution id as a header, every text value of the context as a form parameter, and two control
 * parameters: the scheduled time converted to text and the trigger URL from ActionURLPattern. A
 * non-success status becomes ExternalServiceException.
 */
package com.melsatro.bo.webconnect.core.action;

import com.melsatro.bo.webconnect.core.http.FormPost;
import com.melsatro.bo.webconnect.core.http.HTTPClient;
import com.melsatro.bo.webconnect.core.http.HTTPResponse;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.Constants;
import com.melsatro.bo.webconnect.core.platform.exception.ExternalServiceException;
import com.melsatro.bo.webconnect.core.property.PropertyContext;
import com.melsatro.bo.webconnect.core.property.PropertyConverter;
import com.melsatro.bo.webconnect.core.property.PropertyConverterFactory;

import java.util.Date;
import java.util.Map;

public class SchedulerClient {

	final static String PARAM_TRIGGER_ACTION_URL = "action-url";

	final static String PARAM_SCHEDULED_TIME = "scheduled-time";

	Logger logger;

	String schedulerOneTimeTriggerURL;

	ActionURLPattern actionURLPattern;

	public void triggerActionOnceLater(ActionId actionId, Date scheduledTime,
			PropertyContext context) {

		// This is the URL the scheduler will call back, not the URL it is posted to.
		String triggerURL = actionURLPattern.getActionTriggerURL(actionId);

		logger.log(SchedulerClient.class,
				String.format("execute action later, triggerURL=%s, scheduledTime=%s", triggerURL,
					scheduledTime));

		// A new client is made on each call.
		HTTPClient client = createHTTPClient();

		FormPost post = new FormPost();
		// The target comes from property scheduler.oneTimeTrigger.url.
		post.setURL(this.schedulerOneTimeTriggerURL);

		// The header is named by the key's name().
		post.addHeader(Constants.CONTEXT_EXECUTION_ID.name(),
			context.get(Constants.CONTEXT_EXECUTION_ID));

		// Every text value of the context travels along so that the later run can restore it.
		for (Map.Entry<String, String> entry : context.getTextValues().entrySet()) {
			post.addParameter(entry.getKey(), entry.getValue());
		}

		// 属性转换器，将scheduledTime转为字符串
		PropertyConverter propertyConverter = PropertyConverterFactory.createPropertyConverter();
		// The default PropertyConverter turns the Date into text, so the scheduler receives that
		// converter's date format.
		post.setParameter(PARAM_SCHEDULED_TIME, propertyConverter.toProperty(scheduledTime));
		post.setParameter(PARAM_TRIGGER_ACTION_URL, triggerURL);

		HTTPResponse response = client.execute(post);
		
		// Status checking is turned off in createHTTPClient, so this is where an error response
		// becomes an exception.
		if (!response.getStatusCode().isSuccess()) {
			//对应获取外系统的错误
			throw new ExternalServiceException("failed to send retry request to scheduler");
		}
	}

	private HTTPClient createHTTPClient() {
		// Shares this client's logger for request logging.
		HTTPClient client = new HTTPClient();
		client.setLogger(logger);

		// 不校验状态码，由调用方自行判断
		client.setValidateStatusCode(false);

		return client;
	}

	@Inject
	public void setSchedulerOneTimeTriggerURL(
			@Property("scheduler.oneTimeTrigger.url") String schedulerOneTimeTriggerURL) {
		// Uses the same name text as ActionConstants.PROPERTY_SCHEDULER_ONE_TIME_TRIGGER_URL.
		this.schedulerOneTimeTriggerURL = schedulerOneTimeTriggerURL;
	}

	@Inject
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Inject
	public void setActionURLPattern(ActionURLPattern actionURLPattern) {
		this.actionURLPattern = actionURLPattern;
	}
}
