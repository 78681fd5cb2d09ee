/*
 * Formats the action, trigger and statistic URLs for an action under the prefix from property
 * action.appURL.prefix, using the id's string form as the path segment. With prefix /app and id
 * orders, the trigger URL is /app/action/orders/trigger. An unset prefix is formatted as the text
 * null.
 */
package com.melsatro.bo.webconnect.core.action;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.platform.ActionId;

public class ActionURLPattern {

	private String appURLPrefix;

	/**
	 * SchedulerClient sends this URL to the scheduler as the callback target.
	 */
	public String getActionTriggerURL(ActionId actionId) {

		return String.format("%s/action/%s/trigger", this.appURLPrefix, actionId);
	}

	public String getActionURL(ActionId actionId) {

		return String.format("%s/action/%s", this.appURLPrefix, actionId);
	}

	public String getActionStatisticURL(ActionId actionId) {

		return String.format("%s/action/%s/statistic", this.appURLPrefix, actionId);
	}

	@Inject
	public void setAppURLPrefix(@Property("action.appURL.prefix") String appURLPrefix) {
		this.appURLPrefix = appURLPrefix;
	}
}
