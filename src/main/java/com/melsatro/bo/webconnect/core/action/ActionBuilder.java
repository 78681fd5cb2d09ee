/*
 * Creates ActionProxy instances for one action from that action's child injector. Builder-level
 * overrides and per-request overrides are merged into a PropertyContext, which is handed to the
 * injector through a CustomInjectionContext. listProperties reports the injector's visited
 * property values combined with the builder-level overrides.
 */
package com.melsatro.bo.webconnect.core.action;

import com.melsatro.bo.webconnect.core.inject.CustomInjectionContext;
import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.property.PropertyContext;
import com.melsatro.bo.webconnect.core.util.Visitor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionBuilder {

	//action描述信息
	private final ActionDescription actionDescription;

	private final Injector actionInjector; // 子Injector

	/**
	 * Null until the first overrideProperty call, and stays null if none is ever set.
	 */
	private Map<String, String> overrideProperties;

	public ActionBuilder(ActionDescription actionDescription, Injector actionInjector) {
		this.actionDescription = actionDescription;
		this.actionInjector = actionInjector;
	}

	public ActionProxy createAction(Map<String, String> overridePropertiesByRequest) {

		PropertyContext propertyContext = new PropertyContext();

		if (overrideProperties != null) {
			propertyContext.putAll(overrideProperties);
		}

		// Request values are put after the builder overrides, so on a shared key the request wins:
		// a builder value timeout=10 and a request value timeout=5 give 5.
		if (overridePropertiesByRequest != null) {
			propertyContext.putAll(overridePropertiesByRequest);
		}
		//创建CustomInjectionContext
		CustomInjectionContext injectionContext = new CustomInjectionContext();
		injectionContext.setOverrideProperties(propertyContext);

		// The merged overrides go to the child injector with the request to resolve ActionProxy.
		return actionInjector.getInstance(Key.bean(ActionProxy.class), injectionContext);
	}

	public void overrideProperty(String key, String value) {
		if (overrideProperties == null) {
			overrideProperties = new ConcurrentHashMap<String, String>();
		}

		// ConcurrentHashMap throws NullPointerException on a null key or a null value.
		overrideProperties.put(key, value);
	}

	public Map<String, String> listProperties() {

		final Map<String, String> properties = new HashMap<String, String>();

		actionInjector.visitProperties(new Visitor<PropertyContext>() {

			@Override
			public void visit(PropertyContext context) {
				properties.putAll(context.getTextValues());
			}
		});

		// Overrides are applied last, so they replace same-named values collected from the
		// injector.
		if (overrideProperties != null) {
			properties.putAll(overrideProperties);
		}

		return properties;
	}

	public ActionDescription actionDescription() {
		return this.actionDescription;
	}

	public Injector actionInjector() {
		return this.actionInjector;
	}

}
