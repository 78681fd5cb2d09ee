/*
 * Builds the actionId-to-ActionBuilder table at startup from the injected ActionModule list. Each
 * module, in list order, gets its own child injector; that injector's ActionDescription and the
 * injector itself are paired in an ActionBuilder. The LinkedHashMap keeps module order, and a
 * repeated actionId stops initialization with IllegalArgumentException.
 */
package com.melsatro.bo.webconnect.core.action;

import com.melsatro.bo.webconnect.core.action.module.ActionModule;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.platform.ActionId;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActionFrameworkInitializer {

	private Logger logger;
	

	private List<ActionModule> actionModules;

	private Injector injector;

	public Map<ActionId, ActionBuilder> initialize() {

		// A new map on each call, which the caller wraps read-only.
		Map<ActionId, ActionBuilder> actionBuilders = new LinkedHashMap<ActionId, ActionBuilder>();

		for (ActionModule actionModule : this.actionModules) {
			addActionModule(actionBuilders, actionModule);
		}

		return actionBuilders;
	}

	//加载Action配置信息
	private void addActionModule(Map<ActionId, ActionBuilder> actionBuilders, ActionModule actionModule) {
		// Logs each module before it is loaded, so a failing module can be identified from the
		// last entry.
		logger.log(ActionFrameworkInitializer.class,
				String.format("load action module, module=%s", actionModule.getClass().getName()));
		//每个ActionModule生成一个独立的子Injector
		Injector actionInjector = injector.createChildInjector(actionModule);
		// Resolved from the child injector, so each module supplies its own description.
		ActionDescription actionDescription = actionInjector.getInstance(ActionDescription.class);
		
		//ActionBuilder需要actionDescription和actionInjector，用于生成对应的ActionProxy对象
		ActionBuilder actionBuilder = new ActionBuilder(actionDescription, actionInjector);
		//同一个App下所有action的actionId不能一样
		ActionBuilder previous = actionBuilders.put(actionDescription.actionId.value(),
				actionBuilder);

		// Map.put returns the value it replaced. If two modules both declare id X, the second
		// builder is already in the map when this exception aborts startup.
		if (previous != null) {
			throw new IllegalArgumentException(
					"multiple actions are with same actionId, duplicateActionId="
							+ actionDescription.actionId);
		}

	}

	@Inject
	public void setInjector(Injector injector) {
		this.injector = injector;
	}

	@Inject
	public void setActionModules(List<ActionModule> actionModules) {
		this.actionModules = actionModules;
	}

	@Inject
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

}
