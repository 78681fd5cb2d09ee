/*
 * Describes one action: its id, module class, entry Action class, description text and log option.
 * ActionFrameworkInitializer takes one from each module's child injector and keys the action table
 * by actionId.value(), so two modules with the same id fail startup.
 */
package com.melsatro.bo.webconnect.core.action;

import com.melsatro.bo.webconnect.core.action.module.ActionModule;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;
import com.melsatro.bo.webconnect.core.util.ReadOnly;

/**
 * javabean, 描述一个action的一些信息
 * 
 */
public final class ActionDescription {

	//用readonly包一下，防止误用
	public final ReadOnly<ActionId> actionId = new ReadOnly<ActionId>();

	// ActionModule
	public final ReadOnly<Class<? extends ActionModule>> actionModuleClass = new ReadOnly<Class<? extends ActionModule>>();

	// 事件入口
	public final ReadOnly<Class<? extends Action>> actionClass = new ReadOnly<Class<? extends Action>>();

	// 事件描述
	public final ReadOnly<String> description = new ReadOnly<>();

	// 日志选项
	private LogOption logOption;

	public LogOption getLogOption() {
		return logOption;
	}

	public void setLogOption(LogOption logOption) {
		this.logOption = logOption;
	}

}
