package com.melsatro.bo.webconnect.core.action;

import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.property.PropertyContext;

import java.util.Date;

/**
 * ActionFramework实现Action的框架，所有Action执行直接调用ActionFramework
 * 
 */
public interface ActionFramework {

	/**
	 * 同步执行Action
	 */
	public void execute(ActionId actionId, PropertyContext context) throws Exception;

	/**
	 * 用线程池异步执行
	 */
	public void executeAsync(ActionId actionId, PropertyContext context);

	/**
	 * 稍后执行 通过scheduler实现
	 */
	public void executeLater(ActionId actionId, Date scheduledTime, PropertyContext context);

	/**
	 * 判断Action是否注册
	 */
	public boolean isActionRegistered(ActionId actionId);
}
