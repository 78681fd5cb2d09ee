/*
 * Collects ActionModule classes registered by a subclass and binds them as a list, in registration
 * order, for whatever injects List<ActionModule>. configure binds the framework and the management
 * bean as singletons, runs the subclass hook configureActions, and only then builds the list.
 * Modules installed from inside configureActions are therefore included, and the list cannot
 * change once configure has finished.
 */
package com.melsatro.bo.webconnect.core.action;

import com.melsatro.bo.webconnect.core.action.mbean.ActionManagementMBean;
import com.melsatro.bo.webconnect.core.action.module.ActionModule;
import com.melsatro.bo.webconnect.core.inject.Module;
import com.melsatro.bo.webconnect.core.inject.binding.ListNamedBindingBuilder;
import com.melsatro.bo.webconnect.core.util.AssertUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 配置ActionFramework。
 * 
 */
public abstract class AbstractActionFrameworkModule extends Module {

	/**
	 * Insertion order is kept, so the order of install calls becomes the order of the bound module
	 * list.
	 */
	final Set<Class<? extends ActionModule>> moduleClasses = new LinkedHashSet<>();

	@Override
	public final void configure() {
		bind(ActionFramework.class).to(ActionFrameworkImpl.class).asSingleton();
		bind(ActionManagementMBean.class).asSingleton();

		configureActions();

		bindModules();
	}

	protected abstract void configureActions();

	private void bindModules() {
		// 装载ActionModule
		ListNamedBindingBuilder<ActionModule> builder = bindList(ActionModule.class);

		for (Class<? extends ActionModule> moduleClass : this.moduleClasses) {
			builder.addItem(moduleClass);
		}
	}

	protected final void install(Class<? extends ActionModule> moduleClass) {
		AssertUtils.assertNotNull(moduleClass, "moduleClass is required");

		// A second install of the same class fails here instead of being silently absorbed by the
		// set.
		AssertUtils.assertFalse(moduleClasses.contains(moduleClass), "module has been added already, duplicatedModuleClass="
				+ moduleClass.getName());
		moduleClasses.add(moduleClass);
	}

}
