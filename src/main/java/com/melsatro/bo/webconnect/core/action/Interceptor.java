/*
 * Hooks default to empty, so a subclass overrides only the phases it needs; ActionProxy decides
 * the calling order.
 */
package com.melsatro.bo.webconnect.core.action;

import com.melsatro.bo.webconnect.core.property.PropertyContext;

//拦截器
public abstract class Interceptor {

	// 按顺序执行
	protected void onBefore(PropertyContext context) {
	}

	// 按与before相反的顺序执行
	protected void onAfter(PropertyContext context) {
	}

	/**
	 * Called in reverse list order when a before phase, the action or an after phase throws.
	 */
	protected void onException(Throwable exception, PropertyContext context) {
	}

	protected void onFinal(PropertyContext context) {
	}
}
