/*
 * Base injection module for the REST setup. configure binds the framework and its management MBean
 * as singletons, lets the subclass register service module classes through install inside
 * configureRESTServices, and then binds every registered class into one list of RESTServiceModule.
 * install only records classes, and the recorded set is read once, in bindModules, so install
 * calls take effect only when made from configureRESTServices.
 */
package com.melsatro.bo.webconnect.core.rest;

import com.melsatro.bo.webconnect.core.inject.Module;
import com.melsatro.bo.webconnect.core.inject.binding.ListNamedBindingBuilder;
import com.melsatro.bo.webconnect.core.rest.mbean.RESTServiceManagementMBean;
import com.melsatro.bo.webconnect.core.rest.module.RESTServiceModule;
import com.melsatro.bo.webconnect.core.util.AssertUtils;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractRESTServiceFrameworkModule extends Module {
	
	/**
	 * Because this is a HashSet, the order of the bound list does not follow install order, and
	 * duplicates are rejected by install instead of being merged.
	 */
	final Set<Class<? extends RESTServiceModule>> moduleClasses = new HashSet<Class<? extends RESTServiceModule>>();

	@Override
	public final void configure() {
		bind(RESTServiceFramework.class).asSingleton();
		bind(RESTServiceManagementMBean.class).asSingleton();
		// Must run before bindModules so that the classes installed by the subclass are present
		// when the list is bound.
		configureRESTServices();
		
		bindModules();
	}

	protected abstract void configureRESTServices();
	
	private void bindModules() {
		ListNamedBindingBuilder<RESTServiceModule> builder = bindList(RESTServiceModule.class);
		
		for (Class<? extends RESTServiceModule> moduleClass : moduleClasses) {
			builder.addItem(moduleClass);
		}
	}

	protected final void install(Class<? extends RESTServiceModule> moduleClass) {
		AssertUtils.assertNotNull(moduleClass, "moduleClass is required");
		// Installing the same class twice fails here, and a null class fails one step earlier,
		// before the set is touched.
		AssertUtils.assertFalse(moduleClasses.contains(moduleClass), "module has been added already, duplicatedModuleClass=" + moduleClass.getName());
		
		moduleClasses.add(moduleClass);
	}

}
