/*
 * The single entry point an action implements; it receives the context of one execution.
 */
package com.melsatro.bo.webconnect.core.action;

import com.melsatro.bo.webconnect.core.property.PropertyContext;

/**
 * 事件相应接口
 * 
 */
public interface Action {

	public void execute(PropertyContext context) throws Exception;

}
