/*
 * Blocks an action before it runs when the configuration store marks it as disabled for this
 * application. onBefore passes the injected ActionDescription's action id to the injected
 * ActionConfigurationRepository and throws on a disabled result, so both setters must have been
 * called first.
 */
package com.melsatro.bo.webconnect.core.action.config;

import com.melsatro.bo.webconnect.core.action.ActionDescription;
import com.melsatro.bo.webconnect.core.action.Interceptor;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.property.PropertyContext;

public class ActionConfigurationInterceptor extends Interceptor {
	
	private ActionDescription actionDescription;
	private ActionConfigurationRepository actionConfigurationRepository;

	@Override
	protected void onBefore(PropertyContext context) {
		boolean isActionDisabled = actionConfigurationRepository.isActionDisabled(actionDescription.actionId.value());
		// The exception is unchecked, so it can leave onBefore without a throws clause; its
		// message carries the action id.
		if(isActionDisabled)
			throw new ActionDisabledException("action is disabled, actionId="+actionDescription.actionId);
	}

	@Inject
	public void setActionDescription(ActionDescription actionDescription) {
		this.actionDescription = actionDescription;
	}

	@Inject
	public void setActionConfigurationRepository(ActionConfigurationRepository actionConfigurationRepository) {
		this.actionConfigurationRepository = actionConfigurationRepository;
	}

}
