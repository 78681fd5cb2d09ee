/*
 * Describes one REST service module: its id, description, console-only logging flag, module class,
 * security description, URI mappings and log option. All fields except logOption are final public
 * holders whose contents are filled in after construction; uriMappings is a mutable ArrayList.
 */
package com.melsatro.bo.webconnect.core.rest;

import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;
import com.melsatro.bo.webconnect.core.rest.module.RESTServiceModule;
import com.melsatro.bo.webconnect.core.rest.security.SecurityDescription;
import com.melsatro.bo.webconnect.core.util.ReadOnly;

import java.util.ArrayList;
import java.util.List;

public final class RESTServiceDescription {
	
	public final ReadOnly<ActionId> moduleId = new ReadOnly<ActionId>();
	public final ReadOnly<String> description = new ReadOnly<String>();
	public final ReadOnly<Boolean> logToConsoleOnly = new ReadOnly<Boolean>();
	public final ReadOnly<Class<? extends RESTServiceModule>> moduleClass = new ReadOnly<Class<? extends RESTServiceModule>>();
	
	public final SecurityDescription securityDescription = new SecurityDescription();
	public final List<URIMapping> uriMappings = new ArrayList<URIMapping>();
	
	/**
	 * The only field replaced through a setter rather than held in a final holder.
	 */
	private LogOption logOption;

	public LogOption getLogOption() {
		return logOption;
	}

	public void setLogOption(LogOption logOption) {
		this.logOption = logOption;
	}
}
